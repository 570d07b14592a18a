/*
 * Sends the SDK's REST calls to the service host and a pong GET to a CDN host, then parses each
 * JSON reply into a model type. The starter, metadata, interaction and init-session POSTs all go
 * through sendWithRetry. It builds fresh RequestProperties on every attempt, sends them with
 * HttpClient and records timing on success. On an HttpException it asks shouldRetry, which may
 * sleep or refetch the pointer through PointerManager. Starter calls authenticate with the cached
 * Base64 app secret and all others with PointerManager's token, so a refetched pointer changes the
 * header of the next attempt. Every call blocks the calling thread for the network work and any
 * cool-down sleeps.
 */
package com.teltatec.signalssdk.network;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.json.JsonUtils;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.model.InitSessionPayload;
import com.teltatec.signalssdk.model.InteractionResponse;
import com.teltatec.signalssdk.model.payload.InteractionPayload;
import com.teltatec.signalssdk.model.metadata.MetadataPayload;
import com.teltatec.signalssdk.model.config.PointerPayload;
import com.teltatec.signalssdk.model.config.StarterResponse;
import com.teltatec.signalssdk.model.tls.AccessToken;
import com.teltatec.signalssdk.model.tls.SessionInfo;
import com.teltatec.signalssdk.token.PongToken;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.XorCipher;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class ServiceClient {

    /**
     * getAuthorization picks the credential from this value, and shouldRetry skips the token
     * refresh when it is STARTER.
     */
    public enum RequestType {
        //use cases of different rest calls to the Service
        STARTER,
        GESTURES,
        METADATA,
        INIT_SESSION,
        PONG
    }

    /**
     * Index is the attempt count after a failure. Three attempts in total: the retries after the
     * first and second failures wait 1000 and 2000 ms. The 0 entry is never used, since the count
     * is at least 1 when coolDown runs.
     */
    private static final int[] retryDelaysMs = new int[]{0, 1000, 2000}; // the total of 3 attempts

    @NonNull
    private final Globals globals;
    @NonNull
    private final PointerManager pointerManager;
    @NonNull
    private final MetricsCollector metricsManager;
    @NonNull
    private final String serverHost;
    @NonNull
    private final String appSecret;

    /**
     * Lazily filled cache of the Base64-encoded app secret, used as the Authorization value for
     * STARTER requests only.
     */
    private String starterAuthToken;

    /**
     * Returns the first value listed under the key, or null when the key is absent or maps to an
     * empty list. The lookup is case-sensitive, which is why sendPong tries two spellings.
     */
    @Nullable
    private String getHeaderValue(@NonNull Map<String, List<String>> headers, @NonNull String key) {
        List<String> values = headers.get(key);
        if (values != null && values.size() > 0) {
            return values.get(0);
        }

        return null;
    }

    private String buildUrl(@NonNull String path) {
        return Uri.parse(Utils.ensureHttps(serverHost))
                .buildUpon()
                .appendPath("SecuredTouch")
                .appendPath("rest")
                .appendPath("services")
                .appendPath("v2")
                .appendPath(path)
                .appendPath(globals.getAppId())
                .appendQueryParameter("instanceUUID", Constants.sessionUuid)
                .build()
                .toString();
    }

    /**
     * Encodes appSecret only when the cache is empty, using the platform default charset and no
     * line breaks. Non-starter requests read pointerManager.getToken() on every call, so they pick
     * up a token refreshed between attempts.
     */
    @NonNull
    private String getAuthorization(@NonNull RequestType requestType) {
        if (TextUtils.isEmpty(starterAuthToken)) {
            starterAuthToken = Base64.encodeToString(appSecret.getBytes(), Base64.NO_WRAP);
        }

        return requestType == RequestType.STARTER
                ? starterAuthToken
                : pointerManager.getToken();
    }

    /**
     * Loops until a send succeeds or shouldRetry refuses, then rethrows the last HttpException.
     * Only HttpException is caught, so any other exception ends the call on the first attempt. The
     * attempt count starts at 0, so the first failure is reported as attempt 1.
     */
    @NonNull
    private <T> HttpResponse sendWithRetry(
            @NonNull RequestType requestType,
            @NonNull String stToken,
            @NonNull RequestProperties.HttpMethod method,
            @NonNull String url,
            @NonNull T payload,
            boolean isGzip,
            boolean encrypt,
            @NonNull String mode
    ) throws Exception {
        int attemptNumber = 0;
        while (true) {
            try {
                // Rebuilt inside the loop so each attempt gets the current authorization and
                // timeout from PointerManager.
                RequestProperties<T> requestProperties = new RequestProperties<>(
                        url,
                        payload,
                        getAuthorization(requestType),
                        isGzip,
                        encrypt,
                        method,
                        pointerManager.getClientConfig().getTimeoutSeconds(),
                        requestType
                );
                long requestStartTime = SystemClock.elapsedRealtime();
                HttpResponse response = HttpClient.sendRequest(globals, requestProperties, attemptNumber);
                // Timing is recorded only for successful requests, because a failure jumps to the
                // catch before this line.
                metricsManager.getRequestTimer().recordGestureRequest(requestType, requestStartTime);
                return response;
            } catch (HttpException e) {
                final int responseCode = e.getResponseCode();
                // Trace: first failure gives 1 (wait 1000 ms), second gives 2 (wait 2000 ms),
                // third gives 3 and shouldRetry returns false.
                attemptNumber++;
                if (shouldRetry(requestType, responseCode, attemptNumber, mode, stToken)) {
                    continue;
                }

                throw e;
            }
        }
    }


    /**
     * Decides whether a failed request is tried again. It may block the calling thread in coolDown
     * and may call pointerManager.fetchPointer. Returns false once three attempts have been used.
     */
    private boolean shouldRetry (
            @NonNull RequestType requestType,
            int responseCode,
            int attempt,
            @NonNull String mode,
            @NonNull String stToken
    ) {
        Logger.warn("request for %s failed with response code %d on attempt number %d", requestType, responseCode, attempt);
        if (attempt >= retryDelaysMs.length) {
            //all attempts failed
            return false;
        }

        //on 401/403 refresh the authToken, except for the starter request
        boolean needToRefresh = (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || responseCode == HttpURLConnection.HTTP_FORBIDDEN);
        // A refresh retry skips the cool-down and goes straight to the next attempt. It still uses
        // up one of the three attempts, and it is refused when the refetch leaves no token.
        if (needToRefresh && requestType != RequestType.STARTER) {
            //we need to refresh the authToken, or change the mode

            pointerManager.fetchPointer(this, mode, stToken);
            //at this point if we still have a valid st info it can be used
            return !TextUtils.isEmpty(pointerManager.getToken());
        }

        //for some of the errors we can retry the same request
        boolean retry = ((responseCode < 400
                || responseCode >= 500)
                || (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT));
        // Codes below 400, codes of 500 and up, and 408 are retried after a sleep. Other 4xx codes
        // are not retried, for example 404, and also 401 or 403 on a starter request, which falls
        // through to this check.
        if (retry) {
            // just sleep a while before retrying
            coolDown(attempt);
        }
        return retry;
    }

    /**
     * helper function to add some breather for the retries.
     */
    private void coolDown(final int attempt) {
        // The bound check guards the array index, although shouldRetry already returns false once
        // attempt reaches the array length.
        if (attempt < retryDelaysMs.length) {
            int delay = retryDelaysMs[attempt];
            if (delay > 0) {
                try {
                    Logger.debug("cool down for " + delay);
                    Thread.sleep(delay);
                } catch (Exception e) {
                    Logger.warn("cool down failed", e);
                }
            }
        }
    }

    public ServiceClient(
            @NonNull Globals globals,
            @NonNull PointerManager pointerManager,
            @NonNull MetricsCollector metricsManager,
            @NonNull String serverHost,
            @NonNull String appSecret) {
        this.globals = globals;
        this.pointerManager = pointerManager;
        this.metricsManager = metricsManager;
        this.serverHost = serverHost;
        this.appSecret = appSecret;
    }

    /**
     * Sent gzipped and never encrypted, with the app-secret authorization.
     */
    @NonNull
    public StarterResponse requestStarter(@NonNull PointerPayload pointerPayload, @NonNull String mode) throws Exception {
        String url = buildUrl("starter");
        HttpResponse response = sendWithRetry(
                RequestType.STARTER,
                pointerPayload.getStToken(),
                RequestProperties.HttpMethod.POST,
                url,
                pointerPayload,
                true,
                false,
                mode);

        final StarterResponse starterResponse = JsonUtils.fromJson(response.getResponsePayload(), StarterResponse.class);
        if (starterResponse != null) {
            return starterResponse;
        }

        // Thrown after sendWithRetry has returned, so a body that does not parse is not retried.
        // The error carries the response's own code.
        throw new HttpException(
                url, response.getResponseCode(),
                "failed to parse starter response json");
    }

    /**
     * Encryption follows the client config, and the mode is read from pointerManager when the call
     * starts. The parsed result may be null if JsonUtils.fromJson returns null.
     */
    public InteractionResponse sendMetadata(@NonNull MetadataPayload metadataPayload) throws Exception {
        String url = buildUrl("metadata");
        HttpResponse response = sendWithRetry(
                RequestType.METADATA,
                metadataPayload.getStToken(), RequestProperties.HttpMethod.POST,
                url,
                metadataPayload,
                true,
                pointerManager.getClientConfig().isEncryptionEnabled(),
                pointerManager.getMode()
        );
        return JsonUtils.fromJson(response.getResponsePayload(), InteractionResponse.class);
    }

    /**
     * Same flow as sendMetadata on the interactions path, with GESTURES as the request type for
     * auth and timing.
     */
    @Nullable
    public InteractionResponse sendInteractions(@NonNull InteractionPayload interactionPayload) throws Exception {
        String url = buildUrl("interactions");
        HttpResponse response = sendWithRetry(
                RequestType.GESTURES,
                interactionPayload.getStToken(),
                RequestProperties.HttpMethod.POST,
                url,
                interactionPayload,
                true,
                pointerManager.getClientConfig().isEncryptionEnabled(),
                pointerManager.getMode()
        );
        return JsonUtils.fromJson(response.getResponsePayload(), InteractionResponse.class);
    }

    /**
     * Same flow as sendInteractions on the initSession path. A null from JsonUtils.fromJson is
     * returned as is.
     */
    @Nullable
    public InteractionResponse initSession(@NonNull InitSessionPayload initSessionPayload) throws Exception {
        String url = buildUrl("initSession");
        HttpResponse response = sendWithRetry(
                RequestType.INIT_SESSION,
                initSessionPayload.getStToken(),
                RequestProperties.HttpMethod.POST,
                url,
                initSessionPayload,
                true,
                pointerManager.getClientConfig().isEncryptionEnabled(),
                pointerManager.getMode()
                );
        return JsonUtils.fromJson(response.getResponsePayload(), InteractionResponse.class);
    }

    /**
     * Bypasses sendWithRetry, so the GET is made once with no retry, no auth header and no timing
     * record.
     */
    @NonNull
    public PongToken sendPong(@NonNull String cdnHost, @NonNull SessionInfo pongData) throws Exception {
        // Adds the TLS parameters to the session info before any encoding or network work.
        HttpClient.addTlsParams(pongData);

        String pongJson = JsonUtils.toJsonString(pongData);
        byte[] pongPayload = XorCipher.xorEncrypt(pongJson.getBytes(), EncryptionKeys.pongKey);
        // A null result from xorEncrypt makes the payload go out as plain JSON bytes, and the e
        // parameter below reports which form was sent.
        boolean encrypted = (pongPayload != null);
        if (!encrypted) {
            pongPayload = pongJson.getBytes();
        }

        String base64 = Base64.encodeToString(pongPayload, Base64.NO_WRAP);
        // The Base64 text is URL-encoded here before appendQueryParameter adds it to the query.
        String encodedString = URLEncoder.encode(base64);
        Uri.Builder uriBuilder = Uri.parse(Utils.ensureHttps(cdnHost))
                .buildUpon()
                .appendPath("sdk")
                .appendPath("pong")
                .appendQueryParameter("body", encodedString);
        uriBuilder.appendQueryParameter("e", encrypted ? "2" : "0");
        HttpResult result = HttpClient.execute(uriBuilder.build().toString(), RequestProperties.HttpMethod.GET);
        Map<String, List<String>> headersMap = result.getHeaders();

        AccessToken accessToken = JsonUtils.fromJson(result.getBody(), AccessToken.class);

        if (accessToken != null) {
            // The TTL comes from the Cache-Control header and may stay null when neither spelling
            // is present.
            String ttl = getHeaderValue(headersMap, "Cache-Control");
            if (TextUtils.isEmpty(ttl)) {
                // fall back to the lower-case header name
                ttl = getHeaderValue(headersMap, "cache-control");
            }

            return PongToken.parse(accessToken.getToken(), ttl);
        }

        // Reached only when the body did not parse into an AccessToken.
        throw new IllegalStateException("Failed to read pong json response");
    }
}
