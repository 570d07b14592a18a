/*
 * Holds device and app details, credentials and tokens for one pointer request. Every field is
 * final and set only by the constructor, and only stToken has a getter.
 */
package com.teltatec.signalssdk.model.config;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonField;

public class PointerPayload {

    /**
     * Several fields carry a JsonField name that differs from the Java field name; for example,
     * deviceSecret is annotated secret and androidVersion is annotated osVersion. Renaming the
     * Java field leaves those annotated names unchanged.
     */
    @JsonField(name = "device_id")
    private final String deviceId;

    @JsonField(name = "secret")
    private final String deviceSecret;

    @JsonField(name = "clientVersion")
    private final String sdkVersion;

    private final String deviceType;

    /**
     * Stored as an int, unlike the string osVersion field in MetadataPayload.
     */
    @JsonField(name = "osVersion")
    private final int androidVersion;

    /**
     * Both app version values may be null.
     */
    @Nullable
    private final String appVersionCode;

    @Nullable
    private final String appVersionName;

    private final String authToken;

    private final String stToken;

    public PointerPayload(String deviceId, String deviceSecret, String sdkVersion, String deviceType,
                          int androidVersion, @Nullable String appVersionCode, @Nullable String appVersionName,
                          String authToken, String stToken) {
        this.deviceId = deviceId;
        this.deviceSecret = deviceSecret;
        this.sdkVersion = sdkVersion;
        this.deviceType = deviceType;
        this.androidVersion = androidVersion;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.authToken = authToken;
        this.stToken = stToken;
    }

    public String getStToken() {
        return stToken;
    }
}
