package com.brinorio.rhino;

/**
 * An app definition, and which version of the definition format it is written in.
 */
public class Application {
    private boolean v3;
    private boolean v3_1;

    public Application(boolean v3, boolean v3_1) {
        this.v3 = v3;
        this.v3_1 = v3_1;
    }

    public boolean isV3() {
        return v3;
    }

    public boolean isV3_1() {
        return v3_1;
    }
}
