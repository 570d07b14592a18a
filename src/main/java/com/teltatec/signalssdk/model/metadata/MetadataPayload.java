/*
 * Collects one snapshot of device metadata (identifiers, display values, sensor, identification
 * and IO maps) into final fields that only the constructor sets. As a TlsConfigListener it
 * receives a TlsConfig and adds whichever TLS cipher and protocol strings are present to the IO
 * map. So the IO map passed in must be non-null and mutable. PayloadRequest reads this object
 * through its getters. onConfig must therefore run before that request is built, or the TLS
 * entries will be missing from it.
 */
package com.teltatec.signalssdk.model.metadata;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.json.JsonField;
import com.teltatec.signalssdk.network.TlsConfig;
import com.teltatec.signalssdk.network.TlsConfigListener;

import java.util.HashMap;
import java.util.Map;

public class MetadataPayload implements TlsConfigListener {

    private final String deviceId;
    private final String appSessionId;
    private final String deviceType;
    @JsonField(complex = true)
    private final DisplayMetadata display;
    @JsonField(type = HashMap.class)
    private final Map<String, String> sensorsMetadata;
    private final String osVersion;
    private final int sensorsTimestampDeltaInMillis;

    /**
     * baseTimestamp, epochTimeInMillis, appSessionId and sensorsTimestampDeltaInMillis have no
     * getter here, so PayloadRequest never copies them into its attributes.
     */
    private final long baseTimestamp;
    private final long epochTimeInMillis;
    private final String stToken;

    /**
     * Values are Object, so this map can hold non-string entries next to strings; onConfig adds
     * only strings.
     */
    @JsonField(type = HashMap.class, value = Object.class)
    private final Map<String, Object> identificationMetadata;

    @JsonField(type = HashMap.class, value = Object.class)
    private final Map<String, Object> ioMetadata;

    public MetadataPayload(String deviceId, String appSessionId, String deviceType, DisplayMetadata display, Map<String, String> sensorsMetadata, String osVersion, int sensorsTimestampDeltaInMillis, long baseTimestamp, long epochTimeInMillis, String stToken, Map<String, Object> identificationMetadata, Map<String, Object> ioMetadata) {
        this.deviceId = deviceId;
        this.appSessionId = appSessionId;
        this.deviceType = deviceType;
        this.display = display;
        this.sensorsMetadata = sensorsMetadata;
        this.osVersion = osVersion;
        this.sensorsTimestampDeltaInMillis = sensorsTimestampDeltaInMillis;
        this.baseTimestamp = baseTimestamp;
        this.epochTimeInMillis = epochTimeInMillis;
        this.stToken = stToken;
        this.identificationMetadata = identificationMetadata;
        this.ioMetadata = ioMetadata;
    }

    // Copies the available TLS cipher and protocol details into the IO metadata
    @Override
    public void onConfig(@NonNull TlsConfig tlsConfig) {
        // Each of the four values is stored only when it is non-null. A missing value leaves any
        // earlier entry under that key in place rather than removing it.
        String value = tlsConfig.getSupportedCiphers();

        if (value != null) {
            // Anything that reads these keys later must match the exact spellings used here, such
            // as supportedCiphersSuites.
            ioMetadata.put("supportedCiphersSuites", value);
        }

        value = tlsConfig.getEnabledCiphers();
        if (value != null) {
            ioMetadata.put("enabledCiphersSuites", value);
        }

        value = tlsConfig.getEnabledProtocols();
        if (value != null) {
            ioMetadata.put("enabledProtocols", value);
        }

        value = tlsConfig.getSupportedProtocols();
        if (value != null) {
            ioMetadata.put("supportedProtocols", value);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public DisplayMetadata getDisplay() {
        return display;
    }

    public Map<String, String> getSensorsMetadata() {
        return sensorsMetadata;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getStToken() {
        return stToken;
    }

    public Map<String, Object> getIdentificationMetadata() {
        return identificationMetadata;
    }

    /**
     * Returns the field itself, not a copy, so callers see entries that onConfig adds later and
     * can change the map.
     */
    public Map<String, Object> getIoMetadata() {
        return ioMetadata;
    }
}
