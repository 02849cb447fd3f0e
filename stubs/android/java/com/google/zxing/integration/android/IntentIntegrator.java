package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the barcode-scanning integration library whose builder API EnrollActivity calls
 * (not served here): asks a barcode scanner app for a scan with the standard scan intent and
 * reads its answer. The scanner is another program; its result comes back as an activity result.
 */
public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");

    private final Activity activity;
    private String prompt;
    private Collection<String> formats;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public IntentIntegrator setDesiredBarcodeFormats(Collection<String> formats) {
        this.formats = formats;
        return this;
    }

    public void initiateScan() {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        if (prompt != null) {
            scan.putExtra("PROMPT_MESSAGE", prompt);
        }
        if (formats != null) {
            scan.putExtra("SCAN_FORMATS", TextUtils.join(",", formats));
        }
        activity.startActivityForResult(scan, REQUEST_CODE);
    }

    /** Null for another request's result; a result without contents when the scan was cancelled. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult(null);
        }
        return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
    }
}
