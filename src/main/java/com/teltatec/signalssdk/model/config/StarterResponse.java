/*
 * Holds a starter response: a checksum, a token, client configurations keyed by string, the
 * pointer version and the app version code. The no-argument constructor leaves every field null.
 * After construction, only the pointer version and the app version code can change, through their
 * setters.
 */
package com.teltatec.signalssdk.model.config;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonField;

import java.util.HashMap;
import java.util.Map;

public class StarterResponse {

    private String checksum;
    private String token;

    /**
     * Generic erasure hides the map's value type at runtime, so the annotation names HashMap and
     * ClientConfiguration explicitly.
     */
    @JsonField(type = HashMap.class, value = ClientConfiguration.class)
    private Map<String, ClientConfiguration> clientConfiguration;

    /**
     * A boxed Integer, so an absent version stays null. The annotated name is
     * CLIENT_POINTER_VERSION, not the Java field name.
     */
    @JsonField(name = "CLIENT_POINTER_VERSION")
    private Integer sdkPointerVersion;

    @Nullable
    private String appVersionCode;

    public StarterResponse() {
    }

    public StarterResponse(String checksum, String token, Map<String, ClientConfiguration> clientConfiguration,
                           Integer sdkPointerVersion, @Nullable String appVersionCode) {
        this.checksum = checksum;
        this.token = token;
        this.clientConfiguration = clientConfiguration;
        this.sdkPointerVersion = sdkPointerVersion;
        this.appVersionCode = appVersionCode;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getToken() {
        return token;
    }

    public Map<String, ClientConfiguration> getClientConfiguration() {
        return clientConfiguration;
    }

    public Integer getSdkPointerVersion() {
        return sdkPointerVersion;
    }

    public void setSdkPointerVersion(Integer sdkPointerVersion) {
        this.sdkPointerVersion = sdkPointerVersion;
    }

    @Nullable
    public String getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Accepts null, which clears any earlier app version code.
     */
    public void setAppVersionCode(@Nullable String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }
}
