/*
 * Records an app session's identifying strings plus TLS details delivered through the
 * TlsConfigListener callback. The identity fields are fixed at construction. The four cipher-suite
 * and protocol strings start null and are filled in whenever onConfig receives a TlsConfig.
 */
package com.teltatec.signalssdk.model.tls;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.network.TlsConfig;
import com.teltatec.signalssdk.network.TlsConfigListener;

public class SessionInfo implements TlsConfigListener {

    private final String appId;
    private final String deviceId;
    private final String deviceType;
    private final String clientVersion;
    private final String appVersion;
    private String supportedCiphersSuites;
    private String enabledCiphersSuites;
    private String supportedProtocols;
    private String enabledProtocols;
    private final String pingVersion;
    private final String appSessionId;

    public SessionInfo(@NonNull String appId,
                       @NonNull String deviceId,
                       @NonNull String deviceType,
                       @NonNull String clientVersion,
                       @NonNull String appVersion ){

        this.appId = appId;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.clientVersion = clientVersion;
        this.appVersion = appVersion;

        // The ping version always mirrors the client version passed in, and the session id starts
        // as an empty string that nothing here changes.
        this.pingVersion = clientVersion;
        this.appSessionId = "";
    }

    @Override
    public void onConfig(@NonNull TlsConfig tlsDataPoints) {
        String supportedCiphersSuites = tlsDataPoints.getSupportedCiphers();
        if (supportedCiphersSuites != null){
            this.supportedCiphersSuites = supportedCiphersSuites;
        }
        String enabledCiphersSuites = tlsDataPoints.getEnabledCiphers();
        if(enabledCiphersSuites != null){
            this.enabledCiphersSuites = enabledCiphersSuites;
        }
        String enabledProtocols = tlsDataPoints.getEnabledProtocols();
        if (enabledProtocols != null){
            this.enabledProtocols = enabledProtocols;
        }
        String supportedProtocols = tlsDataPoints.getSupportedProtocols();
        if(supportedProtocols != null){
            this.supportedProtocols = supportedProtocols;
        }
    }
}
