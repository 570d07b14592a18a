/*
 * A checked exception that carries the URL and HTTP status of a failed request. HttpClient uses
 * status 0 when the failure came from an exception rather than a server response, and 401 when the
 * auth token is missing.
 */
package com.teltatec.signalssdk.network;

import androidx.annotation.NonNull;

public class HttpException extends Exception {

    private final int responseCode;

    @NonNull
    private final String url;

    public HttpException(@NonNull String url, int responseCode, @NonNull Throwable throwable) {
        super(throwable);
        this.responseCode = responseCode;
        this.url = url;
    }

    public HttpException(@NonNull String url, int responseCode, @NonNull String message) {
        super(message);
        this.responseCode = responseCode;
        this.url = url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getUrl() {
        return url;
    }
}
