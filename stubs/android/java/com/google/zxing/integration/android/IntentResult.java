package com.google.zxing.integration.android;

/**
 * Stand-in (see IntentIntegrator): the text a barcode scan gave, or null.
 */
public class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
