/*
 * Callback that receives a TlsConfig holding cipher suite and protocol lists.
 */
package com.teltatec.signalssdk.network;

import lombok.NonNull;

public interface TlsConfigListener {
    void onConfig(@NonNull TlsConfig config);
}
