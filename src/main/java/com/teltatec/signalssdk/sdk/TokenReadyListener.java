package com.teltatec.signalssdk.sdk;

/**
 * Receives a notification when a token is ready.
 */
public interface TokenReadyListener {
    /**
     * <samp>
     * The token is ready and can be requested.
     * <br>to receive the token , use {@link PingOneSignals#getToken()} or {@link PingOneSignals#getData(GetDataCallback)}
     * </samp>
     */
    void onTokenReady();
}
