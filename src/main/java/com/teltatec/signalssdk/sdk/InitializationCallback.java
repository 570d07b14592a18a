/*
 * A single-method hook run when SDK initialization completes; InitCallback extends it.
 */
package com.teltatec.signalssdk.sdk;

public interface InitializationCallback {
    void onInitialized();
}
