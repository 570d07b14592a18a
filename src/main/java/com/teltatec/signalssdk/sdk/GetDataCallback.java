/*
 * Receives the result of an asynchronous data request: an id or an error message.
 */
package com.teltatec.signalssdk.sdk;

import androidx.annotation.NonNull;

public interface GetDataCallback {
    void onSuccess(@NonNull String DataId);
    void onFailure(@NonNull String error);
}
