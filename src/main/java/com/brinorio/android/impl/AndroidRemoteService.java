/*
 * Sends HTTP requests to a server whose base URL is fixed at construction, building a new Apache
 * HttpClient for every request. callRaw and uploadRaw wrap a byte array or a file in an entity and
 * pass it to makeCall. makeCall picks GET or POST, adds the User-Agent and any Basic authorization
 * header, and turns every status other than 200 into an HttpException. callHttp instead targets
 * the "endpoints" path for a given app id, supports five methods, and returns the status, the
 * whole body and the headers whatever the status. Requests carry credentials only after
 * setAuthDetails has run, and each entry point checks the running flag before sending.
 */
package com.brinorio.android.impl;

import android.content.Context;

import com.brinorio.Encoding;
import com.brinorio.UUID;
import com.brinorio.android.DeviceData;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AndroidRemoteService extends RemoteService {

    private static final Logger log = Logger.get("AndroidRemoteService");
    private Context context;
    private String baseUrl;
    private String authHeader;
    /**
     * When false, checkRunning makes each request fail with IOException("Request cancelled")
     * before the network call is made.
     */
    private boolean running = true;
    
    public AndroidRemoteService(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }
    
    public Context getContext() {
        return context;
    }
    
    /**
     * The token is "<enrollmentId>:<key>" turned into bytes with the platform default charset,
     * then base64-encoded. For example, key 42 gives "<uuid>:42". Requests made before this call
     * carry no Authorization header.
     */
    public void setAuthDetails(UUID enrollmentId, long key) {
        String token = enrollmentId.toString() + ":" + key;
        String encoded = Encoding.base64Encode(token.getBytes());
        authHeader = "Basic " + encoded;
    }
    
    @Override
    protected InputStream callRaw(String path, String ctype, byte[] data) throws IOException {
        // getUrl only concatenates, so the path must supply any separator the base URL lacks. A
        // null data array leaves the body null, which makes makeCall issue a GET; otherwise it
        // POSTs with the given content type.
        String url = getUrl(path);
        String auth = getAuthHeader();
        ByteArrayEntity body = null;
        if (data != null) {
            body = new ByteArrayEntity(data);
            body.setContentType(ctype);
        }
        return makeCall(url, auth, body);
    }
    
    @Override
    protected InputStream uploadRaw(String path, String ctype, File file) throws IOException {
        String url = getUrl(path);
        String auth = getAuthHeader();
        // The entity is never null here, so uploads always go out as POST with the file as the
        // body.
        return makeCall(url, auth, new FileEntity(file, ctype));
    }
    
    @Override
    public HttpCallResponse callHttp(String appId, String method, String path, byte[] payload, Map<String,String> headers) throws IOException {
        synchronized (this) {
            checkRunning();
        }
        // The path is normalised so that "items" and "/items" both give baseUrl + "endpoints/" +
        // appId + "/items".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String url = getUrl("endpoints") + "/" + appId + path;
        long start = System.currentTimeMillis();
        // Uses a 60 s read timeout instead of the 30 s that makeCall uses; the connect timeout
        // stays at 15 s.
        HttpClient client = makeClient(60000);
        HttpRequestBase call = null;
        // Method names are compared case-sensitively and only in lower case, so "GET" throws
        // IllegalArgumentException.
        if (method.equals("get")) {
            call = new HttpGet(url);
        } else if (method.equals("post")) {
            call = new HttpPost(url);
        } else if (method.equals("put")) {
            call = new HttpPut(url);
        } else if (method.equals("head")) {
            call = new HttpHead(url);
        } else if (method.equals("delete")) {
            call = new HttpDelete(url);
        } else {
            throw new IllegalArgumentException(method + " is not supported");
        }
        // Caller headers are set first, so the User-Agent and Authorization set afterwards replace
        // any caller header with the same name.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            call.setHeader(header.getKey(), header.getValue());
        }
        call.setHeader("User-Agent", getUserAgent());
        if (authHeader != null) {
            call.setHeader("Authorization", authHeader);
        }
        // A payload is silently dropped for GET, HEAD and DELETE, since only entity-enclosing
        // requests take a body. Its content type is looked up under the exact key "Content-Type"
        // and is null if the caller used another casing.
        if (payload != null && call instanceof HttpEntityEnclosingRequestBase) {
            ByteArrayEntity body = new ByteArrayEntity(payload);
            body.setContentType(headers.get("Content-Type"));
            ((HttpEntityEnclosingRequestBase)call).setEntity(body);
        }
        // Checks again right before execution, after request building.
        checkRunning();
        HttpResponse response = client.execute(call);
        long time = System.currentTimeMillis() - start;
        log.debug("HTTP response in " + time + "ms");
        // The whole body is read into memory. Unlike makeCall, a non-200 status is returned to the
        // caller, not thrown. A response without a body (HEAD, 204) gives an empty one.
        byte[] responsePayload = response.getEntity() == null ? new byte[0] : IOUtils.toByteArray(response.getEntity().getContent());
        // A case-insensitive map lets callers look up "content-type" in any casing. When a header
        // repeats, the last value wins.
        Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : response.getAllHeaders()) {
            responseHeaders.put(header.getName(), header.getValue());
        }
        return new HttpCallResponse(response.getStatusLine().getStatusCode(), responsePayload, responseHeaders);
    }
    
    private String getUrl(String path) {
        return baseUrl + path;
    }
    
    public String getAuthHeader() {
        return authHeader;
    }
    
    public String getUserAgent() {
    	return DeviceData.getUserAgent(context);
    }

    private HttpClient makeClient() {
        return makeClient(30 * 1000);
    }
    
    /**
     * The connection timeout is always 15 s; only the socket read timeout varies, with 30 s from
     * the no-argument overload and 60 s from callHttp.
     */
    private HttpClient makeClient(int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        HttpConnectionParams.setSoTimeout(params, timeout);
        return new DefaultHttpClient(params);
    }

    /* Make an HTTP GET (or POST when a body is given), return InputStream of contents
     * 
     */
    private InputStream makeCall(String url, String auth, HttpEntity body) throws IOException,
            SecurityException {
        // The timer starts before client creation, so the logged time covers building, connecting
        // and waiting for headers, but not reading the body.
        synchronized (this) {
            checkRunning();
        }
        long start = System.currentTimeMillis();
        try {
            HttpClient client = makeClient();
            HttpRequestBase call = null;
            if (body == null) {
                call = new HttpGet(url);
            } else {
                call = new HttpPost(url);
            }
            call.setHeader("User-Agent", getUserAgent());
            if (auth != null) {
                call.setHeader("Authorization", auth);
            }
            if (body != null) {
                // Checks whether requests are still allowed once the upload body is about to be
                // attached.
                checkRunning();
                ((HttpPost)call).setEntity(body);
            }
            checkRunning();
            HttpResponse response = client.execute(call);
            int code = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success. A 201 or 204, for example, throws HttpException
            // with the status code and reason phrase.
            if (code != HttpStatus.SC_OK) {
                throw new HttpException(code, response.getStatusLine().getReasonPhrase());
            }
            // The body stream is returned unread, and the caller owns it and must read and close
            // it.
            InputStream in = response.getEntity().getContent();
            long time = System.currentTimeMillis() - start;
            log.debug("HTTP response in " + time + "ms");
            return in;
        } catch (IOException ioe) {
            long time = System.currentTimeMillis() - start;
            log.warn("HTTP request failed in " + time);
            throw ioe;
        }
    }
    
    private void checkRunning() throws IOException {
        if (!running) {
            throw new IOException("Request cancelled");
        }
    }
}
