/*
 * Holds the SDK's fixed settings for one setup: context, application id, debug flag, SDK and app
 * versions and silent-init parameters. It also holds a device id that is loaded lazily from
 * preference storage on first request. Every field except the device id is set once in the
 * constructor.
 */
package com.teltatec.signalssdk.state;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.sdk.POSilentInitParams;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.util.Logger;

/**
 * Contains global SDK properties.
 */
public class Globals {

    @NonNull
    private final Context context;
    @NonNull
    private final String appId;
    @Nullable
    private String deviceId;
    private final boolean debugMode;
    @NonNull
    private final String versionName;
    @Nullable
    private final String appVersionName;
    @Nullable
    private final String appVersionCode;
    @Nullable private final POSilentInitParams silentInitParams;

    public Globals(@NonNull Context context,
                   @NonNull String appId,
                   boolean debugMode,
                   @NonNull String sdkVersion,
                   @Nullable String appVersionName,
                   @Nullable String appVersionCode,
                   @Nullable POSilentInitParams silentInitParams) {
        this.context = context;
        this.appId = appId;
        this.debugMode = debugMode;
        // The sdkVersion argument becomes versionName, so getVersionName reports the SDK version,
        // while the app's own version lives in appVersionName.
        this.versionName = sdkVersion;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.silentInitParams = silentInitParams;
    }

    @NonNull
    public String getDeviceId() {
        // Double-checked: the outer test skips the lock once an id is cached, and the inner test
        // stops a thread that waited on the lock from loading again. The lock is the class object,
        // so all instances share it.
        if (deviceId == null) {
            synchronized (Globals.class) {
                if (deviceId == null) {
                    try {
                        deviceId = new PreferenceStore(context, appId).getDeviceId();
                    } catch (Exception e) {
                        // On a storage failure, a newly generated id is cached in this instance
                        // only. It is not written back, so a later Globals instance would read
                        // storage again.
                        deviceId = Utils.generateId();
                        Logger.errorWithMessage(e, "failed to get deviceId from storage");
                    }
                }
            }
        }

        return deviceId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getVersionName() {
        return versionName;
    }

    @Nullable
    public String getAppVersionName() {
        return appVersionName;
    }

    @Nullable
    public String getAppVersionCode() {
        return appVersionCode;
    }

    @Nullable
    public POSilentInitParams getSilentInitParams() {
        return silentInitParams;
    }
}
