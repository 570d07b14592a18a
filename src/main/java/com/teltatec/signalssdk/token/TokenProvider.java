/*
 * Joins the pong token and the envelope token into the single string handed to callers, and acts
 * as the listener for pong completion. requestPong schedules a pong with this object as listener,
 * so a successful fetch or valid cached token on launch ends in onTokenReady, which forwards to
 * the EventDispatcher.
 */
package com.teltatec.signalssdk.token;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.sdk.EventDispatcher;
import com.teltatec.signalssdk.sdk.TokenReadyListener;

/**
 * Provides access to the most up to date signalssdk token and handles pong and envelope calls
 */
public final class TokenProvider implements TokenReadyListener {

    @NonNull private final PongManager pong;
    @NonNull private final EnvelopeCache envelope;

    public TokenProvider(@NonNull final PongManager pongManager,
                         @NonNull final EnvelopeCache envelopeCache) {
        this.pong = pongManager;
        this.envelope = envelopeCache;
    }

    /**
     * The same placeholder getToken returns before a real token exists, letting callers compare
     * against it.
     */
    @NonNull
    public static String getUninitializedToken() {
        return PongManager.uninitializedToken;
    }

    @NonNull
    public String getToken() {
        return pong.getToken();
    }

    @NonNull
    public String getCombinedToken() {
        // PongManager.getToken returns the stored token or the placeholder, never null.
        final String pongToken = pong.getToken();
        final String envToken = envelope.getEnvelope();

        String token = "";
        // With both present the result is "t:<pong>&e:<envelope>", for example "t:P1&e:E1";
        // without an envelope it is just the pong token.
        if (!TextUtils.isEmpty(envToken)) {
            if (!TextUtils.isEmpty(pongToken)) {
                token += "t:" + pongToken + "&";
            }
            token += "e:" + envToken;
        } else {
            token = pongToken;
        }

        if (TextUtils.isEmpty(token)) {
            token = PongManager.uninitializedToken;
        }

        return token;
    }

    /**
     * Send pong to the server in the background.
     */
    public void requestPong(final boolean appLaunch) {
        // Passing this as listener makes completion come back through onTokenReady.
        pong.sendPong(appLaunch, this);
    }

    /**
     * Save an envelope token in the cache
     */
    public void setEnvelope(@Nullable final String envelopeToken) {
        envelope.storeEnvelope(envelopeToken);
    }

    @Override
    public void onTokenReady() {
        // Called on the pong background thread, not the main thread.
        EventDispatcher.getInstance().notifyTokenReady();
    }
}
