/*
 * Bundles what HttpClient.sendRequest needs for one call: the target URL, the payload object to
 * serialize, the auth token, the gzip and encryption switches, the method and the timeout. All
 * values are set once in the constructor and never changed, so one instance can be passed again
 * with a different attempt number.
 */
package com.teltatec.signalssdk.network;

import androidx.annotation.NonNull;

class RequestProperties<T> {

    @NonNull
    private final String url;

    @NonNull
    private final T payload;

    @NonNull
    private final String authToken;

    private final boolean gzip;

    private final boolean encrypt;

    @NonNull
    private final HttpMethod method;

    /**
     * Used as both the connect and read timeout after conversion to milliseconds.
     */
    private final long timeoutSeconds;
    private final ServiceClient.RequestType type;

    public RequestProperties(@NonNull String url, @NonNull T payload, @NonNull String authToken, boolean gzip, boolean encrypt, @NonNull HttpMethod method, long timeoutSeconds, ServiceClient.RequestType type) {
        this.url = url;
        this.payload = payload;
        this.authToken = authToken;
        this.gzip = gzip;
        this.encrypt = encrypt;
        this.method = method;
        this.timeoutSeconds = timeoutSeconds;
        this.type = type;
    }

    @NonNull
    public String getMethodName() {
        return method.name();
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public T getPayload() {
        return payload;
    }

    @NonNull
    public String getAuthToken() {
        return authToken;
    }

    public boolean isGzip() {
        return gzip;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Names are passed as-is to HttpURLConnection.setRequestMethod, so each constant must match a
     * standard method name.
     */
    enum HttpMethod {
        POST, GET
    }
}
