/*
 * Immutable settings for silent initialization: a required environment id and an optional set of
 * device attribute names. The constructor stores the given set by reference, so changes the caller
 * makes later show through getDeviceAttributesBlackList.
 */
package com.teltatec.signalssdk.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;

public class POSilentInitParams {
    @NonNull
    private final String envId;
    @Nullable
    private final HashSet<String> deviceAttributesBlackList;

    public POSilentInitParams(@NonNull String envId, @Nullable HashSet<String> deviceAttributesBlackList) {
        this.envId = envId;
        this.deviceAttributesBlackList = deviceAttributesBlackList;
    }

    @Nullable
    public HashSet<String> getDeviceAttributesBlackList() {
        return deviceAttributesBlackList;
    }

    @NonNull
    public String getEnvId() {
        return envId;
    }
}
