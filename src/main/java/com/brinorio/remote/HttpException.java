package com.brinorio.remote;

import java.io.IOException;

/**
 * The server answered with an HTTP status other than the one expected.
 */
public class HttpException extends IOException {
    private final int code;

    public HttpException(int code, String reason) {
        super("HTTP " + code + ": " + reason);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
