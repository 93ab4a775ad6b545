/*
 * Wraps connections built by HttpRequests in ConnectionStream objects. getRequest, postRequest and
 * putRequest pass the stored token only when requiresAuthorization is true. fetch is an authorized
 * GET of the stored path that does not keep the body. openRequest opens an output stream for
 * non-GET methods. Its close() then sends the request, checks the status, keeps the body when
 * asked and throws HttpStatusException for codes of 300 or more. Callers write the body, then must
 * call close to complete the exchange. openResponse instead exposes the response input stream
 * right away.
 */
package com.albevex.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.albevex.sdk.internal.SdkUtils;

/**
 * Sends requests through HttpRequests and passes the token only when a request asks for
 * authorization.
 */
public class HttpClient {

    public final String path;
    public final String token;
    public final HttpRequests client;

    /**
     * Extends IOException, so it passes through every method here without extra throws clauses.
     * For example, 404, "Not Found" and body "x" give the message "HTTP 404: Not Found. Response:
     * x".
     */
    public static class HttpStatusException extends IOException {
        public final int statusCode;
        public final String statusMessage;
        public final String responseBody;

        public HttpStatusException(int statusCode, String statusMessage, String responseBody) {
            super("HTTP " + statusCode + ": " + statusMessage + ". Response: " + responseBody);
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.responseBody = responseBody;
        }

        /**
         * True only for 400 to 499: 404 gives true, while 399 and 500 give false.
         */
        public boolean isClientError() {
            return statusCode >= 400 && statusCode < 500;
        }
    }

    public HttpClient(String path, String token, HttpRequests client) {
        this.path = path;
        this.token = token;
        this.client = client;
    }

    public ConnectionStream fetch() throws IOException {
        return getRequest(path, true, null, false);
    }

    public ConnectionStream getRequest(@NonNull String path, boolean requiresAuthorization,
            @Nullable Map<String, String> headerProperties, boolean expectResponseBody) throws IOException {
        // With requiresAuthorization false, null goes to HttpRequests in place of the token.
        return openRequest(client.get(path, requiresAuthorization ? token : null, headerProperties), expectResponseBody);
    }

    public ConnectionStream postRequest(@NonNull String path, boolean requiresAuthorization,
            @Nullable Map<String, String> headerProperties, boolean expectResponseBody) throws IOException {
        return openRequest(client.post(path, requiresAuthorization ? token : null, headerProperties), expectResponseBody);
    }

    public ConnectionStream putRequest(@NonNull String path, boolean requiresAuthorization,
            @Nullable Map<String, String> headerProperties, boolean expectResponseBody) throws IOException {
        return openRequest(client.put(path, requiresAuthorization ? token : null, headerProperties), expectResponseBody);
    }

    public static abstract class ConnectionStream implements Closeable {
        public final HttpURLConnection connection;
        public final InputStream inputStream;
        public final OutputStream outputStream;
        /**
         * Stays null unless close() reads a 200 response with expectResponseBody set.
         */
        public String body;

        public ConnectionStream(HttpURLConnection connection, InputStream inputStream, OutputStream outputStream) {
            // close() always disconnects this connection, so it must be present; either stream may
            // be null.
            if (connection == null) {
                throw new IllegalArgumentException("connection == null");
            }

            this.connection = connection;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.body = null;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        @Override
        public void close() throws IOException {
            this.connection.disconnect();
        }
    }

    public static ConnectionStream openRequest(final HttpURLConnection connection,
            final boolean expectResponseBody) throws IOException {
        OutputStream outputStream = null;
        // Only non-GET methods get an output stream; for GET it stays null, and close skips
        // finishing and closing it.
        if (!TextUtils.equals("GET", connection.getRequestMethod())) {
            // Gzip wrapping happens only for the exact value "gzip"; TextUtils.equals treats a
            // missing header as not equal.
            if (TextUtils.equals("gzip", connection.getRequestProperty("Content-Encoding"))) {
                outputStream = new GZIPOutputStream(connection.getOutputStream());
            } else {
                outputStream = connection.getOutputStream();
            }
        }

        return new ConnectionStream(connection, null, outputStream) {
            @Override
            public void close() throws IOException {
                try {
                    // The gzip trailer is written before the request is sent.
                    if (outputStream instanceof GZIPOutputStream) {
                        ((GZIPOutputStream) outputStream).finish();
                    }
                    // On HttpURLConnection, getResponseCode sends the request if needed and waits
                    // for the status, so everything must already be written and finished.
                    int code = connection.getResponseCode();
                    // Read the body for errors, or for a 200 when the caller wants it
                    if ((code >= 300) || (code == HttpURLConnection.HTTP_OK && expectResponseBody)) {
                        InputStream responseStream = null;
                        String body = null;
                        try {
                            responseStream = SdkUtils.getResponseStream(connection);
                            body = SdkUtils.readStream(responseStream);
                        } catch (IOException exception) {
                            // A failed read does not stop close; this text takes the place of the
                            // body in the exception, or in getBody on a 200.
                            body = "Could not read response body for rejected message: " + exception.toString();
                        } finally {
                            // Closed in finally so a read error does not leave the response stream
                            // open.
                            if (responseStream != null) {
                                responseStream.close();
                            }
                        }
                        // Only reached for 200 with a body wanted, or 300 and up. For example, 500
                        // reads the body and throws; 200 stores the body; 204, or 200 without
                        // expectResponseBody, skips this block and neither reads nor throws.
                        if(code != HttpURLConnection.HTTP_OK) {
                            throw new HttpStatusException(code, connection.getResponseMessage(), body);
                        }
                        setBody(body);
                    }
                } finally {
                    // Runs even when HttpStatusException is thrown: the connection is disconnected
                    // first, then the output stream is closed.
                    super.close();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        };
    }

    /**
     * The response stream is opened here, so an IOException comes from this call and not later;
     * close disconnects before closing the stream.
     */
    public static ConnectionStream openResponse(final HttpURLConnection connection) throws IOException {
        return new ConnectionStream(connection, SdkUtils.getResponseStream(connection), null){
            @Override
            public void close() throws IOException {
                super.close();
                inputStream.close();
            }
        };
    }

}
