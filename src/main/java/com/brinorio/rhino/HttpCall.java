package com.brinorio.rhino;

import com.brinorio.remote.RemoteService;

import java.nio.charset.Charset;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

/**
 * A call of one of the app's HTTP endpoints (RemoteService.callHttp), asked for by a script
 * through journey.http. The answer goes back to the script function named as the callback.
 */
public class HttpCall implements Flow {
    private String method;
    private String path;
    private byte[] payload;
    private Map<String, String> headers;
    private String callback;

    public HttpCall(String method, String path, byte[] payload, Map<String, String> headers, String callback) {
        this.method = method;
        this.path = path;
        this.payload = payload;
        this.headers = headers;
        this.callback = callback;
    }

    /** get, post, put, head or delete, in lower case. */
    public String getMethod() {
        return method;
    }

    /** The endpoint's path under the app's endpoints. */
    public String getPath() {
        return path;
    }

    /** The request body, or null. */
    public byte[] getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The call of the callback with the response as {status, body (text), headers}; null when
     * the script named no callback.
     */
    public FunctionCall getCallback(RemoteService.HttpCallResponse response) {
        if (callback == null) {
            return null;
        }
        NativeObject responseHeaders = new NativeObject();
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            responseHeaders.put(header.getKey(), responseHeaders, header.getValue());
        }
        NativeObject result = new NativeObject();
        result.put("status", result, response.getStatus());
        result.put("body", result, new String(response.getPayload(), Charset.forName("UTF-8")));
        result.put("headers", result, responseHeaders);
        return new FunctionCall(callback, result);
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
