/*
 * Builds a request body from a MetadataPayload. The constructor flattens the payload's scalar
 * fields, its three maps and its display values into one deviceAttributes map. Alongside that map
 * it keeps the time, the SDK version, the origin and the session UUID from Constants.
 */
package com.teltatec.signalssdk.model.metadata;

import com.teltatec.signalssdk.json.JsonUtils;
import com.teltatec.signalssdk.maint.Constants;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.json.JSONObject;

public class PayloadRequest {

    private final long epochMillis;
    private final String sdkVersion;
    private final String origin;
    /**
     * Read once when each instance is constructed, so a later change to Constants.sessionUuid does
     * not affect requests that already exist.
     */
    private final String instanceUUID = Constants.sessionUuid;
    private final Map<String, Object> deviceAttributes;

    public PayloadRequest(@NonNull MetadataPayload payload, long epochMillis, @NonNull String sdkVersion, @NonNull String origin) {
        this.epochMillis = epochMillis;
        this.sdkVersion = sdkVersion;
        this.origin = origin;
        this.deviceAttributes = new HashMap<>();

        // Null scalars are skipped, so the key is left out rather than mapped to null.
        if (payload.getDeviceId() != null) {
            deviceAttributes.put("deviceId", payload.getDeviceId());
        }

        if (payload.getDeviceType() != null) {
            deviceAttributes.put("deviceType", payload.getDeviceType());
        }

        if (payload.getOsVersion() != null) {
            deviceAttributes.put("osVersion", payload.getOsVersion());
        }

        // The maps are merged in this order: IO, then identification, sensors and display, and
        // putAll overwrites existing keys. The last source to hold a key wins. For example, a
        // deviceId entry in the IO map replaces the payload's own deviceId.
        if (payload.getIoMetadata() != null) {
            deviceAttributes.putAll(payload.getIoMetadata());
        }

        if (payload.getIdentificationMetadata() != null) {
            deviceAttributes.putAll(payload.getIdentificationMetadata());
        }

        if (payload.getSensorsMetadata() != null) {
            deviceAttributes.putAll(payload.getSensorsMetadata());
        }

        if (payload.getDisplay() != null) {
            putDisplayAttributes(payload.getDisplay());
        }
    }

    // Flattens the display metadata fields into the device attributes
    private void putDisplayAttributes(@NonNull DisplayMetadata displayMetadata) {
        // Goes through a JSONObject, so the keys that end up in deviceAttributes are whatever
        // JsonUtils produces for DisplayMetadata's fields.
        final JSONObject jsonObject = JsonUtils.toJsonObject(displayMetadata);
        deviceAttributes.putAll(JsonUtils.toMap(jsonObject));
    }

}
