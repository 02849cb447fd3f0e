package com.brinorio.remote;

import com.brinorio.JourneyJSON;
import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Represents the connection to a remote Journey service so you can make
 * calls and synchronize data.
 */
public abstract class RemoteService {

    /**
     * Sends an RPC request to the "rpc" endpoint and returns the serialized response.
     *
     * @param type the RPC method to call.
     * @param request the message to send to the server, or null to send no request data.
     * @throws IOException if the call failed to reach the server.
     * @throws RemoteException if the server responded with an error.
     * @return the serialized response data sent back from the server.
     */
    public ByteString call(Message.Request.Type type, MessageLite request) throws IOException, RemoteException {
        // The enum's numeric value is sent as the method, wrapped with the request bytes in a
        // Message.Request envelope.
        byte[] rpcRequest = createRequest(type.getNumber(), request);
        InputStream result = callRaw("rpc", "application/octet-stream", rpcRequest);
        Message.Response response = Message.Response.parseFrom(result);
        result.close();
        // An error in the envelope becomes a RemoteException, so a caller only gets the serialized
        // response when the server reported no error.
        if(response.hasError())
            throw new RemoteException(response.getError());
        return response.getSerializedResponse();
    }

    protected byte[] createRequest(int method, MessageLite data) {
        Message.Request.Builder r = Message.Request.newBuilder();
        r.setMethod(method);
        // With null data the serialized request field stays unset, so the server receives only the
        // method number.
        if(data != null)
            r.setSerializedRequest(data.toByteString());
        return r.build().toByteArray();
    }

    /**
     * Performs an HTTP call. This base implementation does not support it and always returns null.
     *
     * @param endpoint the endpoint to call.
     * @param method the HTTP method such as GET, POST, PUT or DELETE.
     * @param path the request path.
     * @param payload the request body.
     * @param headers any custom headers to send.
     * @throws IOException if the call failed.
     */
    public HttpCallResponse callHttp(String endpoint, String method, String path, byte[] payload,
                                     Map<String, String> headers) throws IOException {
        // Callers of this base version always get null and must handle it.
        return null;
    }

    /**
     * Uploads a file (such as an attachment or image) to the server.
     * @param id the UUID of the attachment.
     * @param input the file to upload.
     * @param contentType the MIME type of the file.
     * @throws IOException
     */
    public void uploadAttachment(UUID id, File input, String contentType) throws IOException {
        uploadRaw("upload_attachment?id=" + id, contentType, input);
    }

    public InputStream downloadAttachment(UUID id) throws IOException {
        // The stream from callRaw is returned unread.
        return callRaw("attachment/" + id, null, null);
    }

    /**
     * Calls a JSON endpoint and returns the decoded response.
     *
     * @param endpoint the endpoint to call.
     * @param object the request to send as JSON, or null to send no body.
     * @return the map of data received from the service.
     */
    public Map<String, Object> callJSON(String endpoint, Object object) throws IOException {
        InputStream result;
        // With no object, callRaw gets a null content type and a null body.
        if(object == null)
            result = callRaw(endpoint, null, null);
        else
            result = callRaw(endpoint, JSON_CONTENT_TYPE, JourneyJSON.encode(object).getBytes("UTF-8"));
        // The whole response is read into memory before it is decoded.
        byte[] encoded = IOUtils.toByteArray(result);
        String json = new String(encoded, "UTF-8");
        return JourneyJSON.mapFrom(json);
    }

    /**
     * Callers pass null for contentType and body when there is no request body.
     */
    protected abstract InputStream callRaw(String endpoint, String contentType, byte[] body) throws IOException;
    protected abstract InputStream uploadRaw(String endpoint, String contentType, File body) throws IOException;

    /**
     * The result of a Journey Remote Service HTTP call.
     */
    public static class HttpCallResponse {
        private int status;
        private byte[] payload;
        private Map<String, String> headers;

        public HttpCallResponse(int status, byte[] payload, Map<String, String> headers) {
            this.status = status;
            this.payload = payload;
            this.headers = headers;
        }

        /** The map of HTTP headers received. */
        public Map<String, String> getHeaders() {
            return headers;
        }

        /** The raw bytes received from the server. */
        public byte[] getPayload() {
            return payload;
        }

        /** The HTTP status code, for example if this value is 404 then the request wasn't found. */
        public int getStatus() {
            return status;
        }

        /** Returns true if the HTTP status code was 2xx. */
        public boolean isSuccess() {
            // HTTP_OK is 200, so statuses 200 to 299 count as success and 300 does not.
            return status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_OK + 100;
        }
    }

    protected static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

}
