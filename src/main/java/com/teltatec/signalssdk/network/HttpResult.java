/*
 * Holds a response body string together with the header map from HttpURLConnection, so callers of
 * HttpClient.execute can read headers as well as content.
 */
package com.teltatec.signalssdk.network;

import java.util.List;
import java.util.Map;

public class HttpResult {
    private final String body;
    private final Map<String, List<String>> headers;

    public HttpResult(String body, Map<String, List<String>> headers) {
        this.body = body;
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
