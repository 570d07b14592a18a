package com.teltatec.signalssdk.sdk;

import androidx.annotation.NonNull;

/**
 * Notifies Application about events occurring during the initialization of the SDK.
 */
public interface InitCallback extends InitializationCallback {

    /**
     * Called on the main thread by EventDispatcher; urlOrNull is always passed as an empty string
     * there, and errorCode is a numeric code in string form.
     */
    void onError(@NonNull String errorMessage,
                 @NonNull String errorCode,
                 @NonNull String urlOrNull);
}
