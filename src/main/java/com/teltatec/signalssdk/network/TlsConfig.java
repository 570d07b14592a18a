package com.teltatec.signalssdk.network;

import lombok.Getter;
import lombok.Setter;

/**
 * Supported and enabled TLS cipher suites and protocols.
 */
@Getter @Setter
public final class TlsConfig {
    private String supportedCiphers;
    private String enabledCiphers;
    private String supportedProtocols;
    private String enabledProtocols;
}
