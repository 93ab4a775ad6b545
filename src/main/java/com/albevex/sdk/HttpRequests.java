/*
 * Builds unconnected HttpURLConnection objects for GET, POST and PUT calls. Each verb method first
 * calls openConnection, which parses the URL and sets the method, User-Agent, a default Accept,
 * the caller's extra headers and the timeouts. The verb method then adds its own headers and
 * input/output flags on top. The caller writes any body, reads the response and disconnects.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.albevex.sdk.internal.SdkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HttpRequests {

    /**
     * Default timeout value for reading from endpoints (wait time between
     * reads before timeout).
     */
    public static final int READ_TIMEOUT_MS = 20000;

    /**
     * Default timeout value for connecting to an endpoint.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;

    public HttpURLConnection get(
            @NonNull String endpoint,
            @Nullable String authHeader,
            @Nullable Map<String, String> headerProperties
    ) throws IOException {
        // all types
        final HttpURLConnection connection = openConnection(endpoint, "GET", headerProperties);
        // This is set after openConnection, so it replaces any Accept the caller put in
        // headerProperties; the Authorization header below does the same.
        connection.setRequestProperty("Accept", "*/*");

        // options
        if (!SdkUtils.isBlank(authHeader)) {
            // The header is skipped when SdkUtils.isBlank reports authHeader blank. Otherwise the
            // value is sent as given after the Basic prefix, with no encoding here.
            connection.setRequestProperty("Authorization", "Basic " + authHeader);
        }
        connection.setDoInput(true);
        // GET sends no request body, so output stays disabled.
        connection.setDoOutput(false);
        return connection;
    }

    /**
     * POST and PUT differ only in the method string. Both declare a JSON body and enable output,
     * so the caller can write the body through getOutputStream.
     */
    public HttpURLConnection post(
            @NonNull String endpoint,
            @Nullable String authHeader,
            @Nullable Map<String, String> headerProperties
    ) throws IOException {
        final HttpURLConnection connection = openConnection(endpoint, "POST", headerProperties);
        // all types
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "*/*");

        // options
        if (!SdkUtils.isBlank(authHeader)) {
            connection.setRequestProperty("Authorization", "Basic " + authHeader);
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    public HttpURLConnection put(
            @NonNull String endpoint,
            @Nullable String authHeader,
            @Nullable Map<String, String> headerProperties
    ) throws IOException {
        final HttpURLConnection connection = openConnection(endpoint, "PUT", headerProperties);
        // all types
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "*/*");

        // options
        if (!SdkUtils.isBlank(authHeader)) {
            connection.setRequestProperty("Authorization", "Basic " + authHeader);
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * It can be called directly for other methods, but it sets no Content-Type or Authorization
     * and no doInput/doOutput flags.
     */
    public final HttpURLConnection openConnection(
            @NonNull String endpoint,
            @NonNull String httpMethod,
            @Nullable Map<String, String> headerProperties
    ) throws IOException {
        final URL url;
        // Build the url
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Wrapping the parse error leaves IOException as the only checked exception callers
            // handle, and the message keeps the endpoint.
            throw new IOException("Attempted to use malformed url: " + endpoint, e);
        }
        // url.openConnection does not contact the server yet, so the settings below still take
        // effect. A URL scheme not served by HttpURLConnection fails this cast.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // all types
        connection.setRequestMethod(httpMethod);
        connection.setRequestProperty("User-Agent", "albevex/" + AlbevexSDKManager.getVersion());
        connection.setRequestProperty("Accept", "*/*");

        // client supplied options
        if (headerProperties != null) {
            // These are applied after User-Agent and Accept, so an entry with either name replaces
            // the default set above.
            for (Map.Entry<String, String> entry : headerProperties.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Connecting waits up to 15 s, and each read waits up to 20 s, before a
        // SocketTimeoutException.
        connection.setConnectTimeout(HttpRequests.CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(HttpRequests.READ_TIMEOUT_MS);

        return connection;
    }
}
