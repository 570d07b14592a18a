/*
 * Sends JSON requests over HttpURLConnection and returns the status and body, or throws
 * HttpException for a missing token, transport failures and statuses outside 200–399. sendRequest
 * runs a fixed pipeline: check the token, attach stored cookies, optionally add TLS details to the
 * payload, serialize, gzip, XOR-encrypt, set headers, connect, write, store response cookies,
 * check the status, then read the body. A process-wide cookie store and a lazily built TlsConfig
 * are static state shared by all calls. execute is a bare variant with no body, headers or cookies
 * that also returns the response headers.
 */
package com.teltatec.signalssdk.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.json.JsonUtils;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.util.GzipCompressor;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.XorCipher;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class HttpClient {
    /**
     * Shared by every request in the process. storeCookies adds response cookies here with a null
     * URI, and addCookies sends all stored cookies back on every request, whatever the host.
     */
    private static final CookieManager cookieManager = new CookieManager();
    /**
     * Stays null until the first addTlsParams call reaches the assignment, then is reused
     * afterward.
     */
    private static TlsConfig tlsParams;

    /**
     * attempt is only forwarded as a header, so retry counting belongs to the caller. Failures
     * surface as HttpException: 401 for an empty token, the HTTP status for rejected responses,
     * and 0 for exceptions while connecting, writing or reading.
     */
    @NonNull
    public static <T> HttpResponse sendRequest(@NonNull Globals globals, @NonNull RequestProperties<T> requestProperties, int attempt) throws HttpException {
        if (hasAuthToken(requestProperties.getAuthToken())) {
            final HttpURLConnection connection;
            byte[] payload;
            try {
                connection = (HttpURLConnection) new URL(requestProperties.getUrl()).openConnection();
                addCookies(connection);
                // The TLS details must be attached before serialization below; otherwise they
                // would not be part of the JSON body.
                if (requestProperties.getPayload() instanceof TlsConfigListener) {
                    addTlsParams((TlsConfigListener) requestProperties.getPayload());
                }
                payload = JsonUtils.toJsonString(requestProperties.getPayload()).getBytes();
                // Compression runs before encryption, so an encrypted body holds XOR'd gzip bytes.
                // If the compressor returns null, the plain JSON is kept and no Content-Encoding
                // header is set.
                if (requestProperties.isGzip()) {
                    final byte[] compressed = new GzipCompressor().compress(payload);
                    payload = compressed != null ? compressed : payload;
                    if (compressed != null) {
                        connection.setRequestProperty("Content-Encoding", "gzip");
                    }
                }
                // The "encrypted" header is set only when the cipher returned bytes, so it is
                // present only when the body was actually transformed.
                if (requestProperties.isEncrypt()) {
                    final byte[] encrypted = XorCipher.xorEncrypt(payload, EncryptionKeys.ENCRYPTION_KEY);
                    payload = encrypted != null ? encrypted : payload;
                    if (encrypted != null) {
                        connection.setRequestProperty("encrypted", "1");
                    }
                }
                // Headers are applied only once the payload is final, because applyRequestHeaders
                // uses its length to decide whether to enable output and set Content-Type.
                applyRequestHeaders(globals, connection, requestProperties, payload, attempt);
                connection.setRequestMethod(requestProperties.getMethodName());
                connection.connect();
            } catch (Exception e) {
                throw new HttpException(requestProperties.getUrl(), 0, e);
            }
            try {
                // An empty payload skips writing, so no output stream is opened.
                if (payload.length > 0) {
                    writeBody(connection, payload);
                }
            } catch (Exception e) {
                throw new HttpException(requestProperties.getUrl(), 0, e);
            }

            // Cookies are stored before the status check, so Set-Cookie headers from error
            // responses are still kept.
            storeCookies(connection);
            // A rejected status throws here, and the body is never read.
            final int responseCode = checkResponseCode(connection, requestProperties.getUrl());
            try {
                final String response = readResponse(connection);
                return new HttpResponse(responseCode, response);
            } catch (Exception e) {
                throw new HttpException(requestProperties.getUrl(), 0, e);
            }
        } else {
            throw new HttpException(requestProperties.getUrl(), HttpURLConnection.HTTP_UNAUTHORIZED, "Aborted, Auth token is missing");
        }
    }

    /**
     * Opens the URL with the given method and no body, timeouts, auth or cookies, then returns the
     * body with all response headers. Any failure, including a status outside 200–399, is wrapped
     * in a new HttpException with code 0, so the real status is only available from its cause.
     */
    @NonNull
    public static HttpResult execute(@NonNull String url, @NonNull RequestProperties.HttpMethod method) throws HttpException {
        final HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.connect();
            checkResponseCode(connection, url);
            final String response = readResponse(connection);
            final Map<String, List<String>> headers = connection.getHeaderFields();
            return new HttpResult(response, headers);
        } catch (Exception e) {
            throw new HttpException(url, 0, e);
        }
    }

    // The TLS parameters are computed once and reused for every request body
    public static <T extends TlsConfigListener> void addTlsParams(@NonNull T body) {
        try {
            // The first call fills the cache. Later calls go straight to onConfig, so every body
            // receives the same TlsConfig instance.
            if (tlsParams == null) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null arguments make the context use the platform's default key managers, trust
                // managers and random source, so the reported parameters reflect the device
                // defaults.
                sc.init(null, null, null);
                tlsParams = new TlsConfig();
                // The supported list covers everything the platform could negotiate, while the
                // enabled list holds its defaults. Each becomes a comma-separated code string, or
                // null when no name is in the mapper's table.
                tlsParams.setSupportedCiphers(CipherSuiteMapper.convertCipherSuites(sc.getSupportedSSLParameters().getCipherSuites()));
                tlsParams.setEnabledCiphers(CipherSuiteMapper.convertCipherSuites(sc.getDefaultSSLParameters().getCipherSuites()));
                String[] enabledProtocols = sc.getDefaultSSLParameters().getProtocols();
                if (enabledProtocols != null) {
                    // Arrays.toString yields "[TLSv1.2, TLSv1.3]", and stripping the brackets
                    // leaves "TLSv1.2, TLSv1.3", with a space after each comma, unlike the cipher
                    // lists.
                    tlsParams.setEnabledProtocols(Arrays.toString(enabledProtocols).replace("[", "").replace("]", "").trim());
                }
                String[] supportedProtocols = sc.getSupportedSSLParameters().getProtocols();
                if (supportedProtocols != null) {
                    tlsParams.setSupportedProtocols(Arrays.toString(supportedProtocols).replace("[", "").replace("]", "").trim());
                }
            }
            // Any failure is only logged, so the request still goes out, without TLS details if
            // none were attached.
            body.onConfig(tlsParams);
        } catch (Exception e) {
            Logger.warn("failed to add tls params to request body");
        }
    }

    private static boolean hasAuthToken(final @Nullable String authToken) {
        return !TextUtils.isEmpty(authToken);
    }

    private static <T> void applyRequestHeaders(
            @NonNull Globals globals,
            @NonNull HttpURLConnection connection,
            @NonNull RequestProperties<T> requestProperties,
            @NonNull byte[] payload,
            int attempt
    ) {
        // Seconds are converted to milliseconds and narrowed to int, so 30 becomes 30000. The same
        // value serves as both the connect timeout and the read timeout.
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(requestProperties.getTimeoutSeconds()));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(requestProperties.getTimeoutSeconds()));
        connection.setRequestProperty("Authorization", requestProperties.getAuthToken());
        connection.setRequestProperty("package", globals.getContext().getPackageName());
        connection.setRequestProperty("attempt", String.valueOf(attempt));
        // doOutput is enabled only when a body will be written, matching the length check in
        // sendRequest.
        if (payload.length > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
        }
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("clientVersion", globals.getVersionName());
        // Milliseconds since the epoch at the moment headers are built, not when the connection is
        // made.
        connection.setRequestProperty("clientEpoch", String.valueOf(System.currentTimeMillis()));
        connection.setRequestProperty("instanceUUID", Constants.sessionUuid);

    }

    private static void addCookies(HttpURLConnection connection) {
        try {
            // Each stored cookie is rendered by HttpCookie.toString and joined with ";" into one
            // Cookie header. Failures are logged, and the request continues without cookies.
            if (cookieManager.getCookieStore().getCookies().size() > 0) {
                connection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }
        } catch (Exception e) {
            Logger.warn("Failed to add cookies to the request", e);
        }

    }

    private static void storeCookies(HttpURLConnection connection) {
        try {
            List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    // Only the first cookie parsed from each Set-Cookie value is kept. The null
                    // URI stores it without tying it to the responding host.
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }
        } catch (Exception e) {
            Logger.warn("Failed to extract cookies from the response", e);
        }
    }

    private static void writeBody(HttpURLConnection connection, byte[] payload) throws IOException {
        OutputStream os = connection.getOutputStream();
        try {
            os.write(payload);
        } finally {
            // The stream is closed even if writing fails, while the write exception still
            // propagates to sendRequest.
            closeQuietly(os);
        }
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        final StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            // The body is decoded with the platform default charset. readLine drops line
            // terminators, so a multi-line body comes back joined without separators.
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            closeQuietly(br);
        }
        return sb.toString();
    }

    private static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.warnWithException(e, "Failed to close closeable");
            }
        }
    }

    private static int checkResponseCode(HttpURLConnection connection, @NonNull String url) throws HttpException {
        final int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            throw new HttpException(url, 0, e);
        }
        // Only 200–399 pass. For example, 404 throws with code 404 and the status reason phrase,
        // or "request failed with status code: 404" if the phrase is empty or null.
        if (responseCode < 200 || responseCode >= 400) {
            String errorMessage = readResponseMessage(connection);
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "request failed with status code: " + responseCode;
            }
            throw new HttpException(url, responseCode, errorMessage);
        }
        return responseCode;
    }

    @NonNull
    private static String readResponseMessage(HttpURLConnection connection) {
        // Defaults to "" so that a failure to read the message falls back to the generic text in
        // checkResponseCode.
        String respMessage = "";
        try {
            respMessage = connection.getResponseMessage();
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to get response message");
        }
        return respMessage;
    }
}
