/*
 * Holds one HTTP status code and its response body, exposed only through getters; ServiceClient
 * reads the body for JSON parsing and the code for errors.
 */
package com.teltatec.signalssdk.network;

import androidx.annotation.NonNull;

public class HttpResponse {
    private int responseCode;
    private String responsePayload;

    public HttpResponse (int responseCode, @NonNull String responsePayload) {
        this.responseCode = responseCode;
        this.responsePayload = responsePayload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponsePayload() {
        return responsePayload;
    }
}
