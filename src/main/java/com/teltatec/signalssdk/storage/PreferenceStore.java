/*
 * Persists SDK state in SharedPreferences through PrefsAccessor. The device id lives in one base
 * file shared by every app id. Per-app-id values live in a file named after the app id: pointer
 * params with a save time and optional TTL, the SDK mode, metadata and last-payload timestamps,
 * and pong and envelope tokens with their refresh times. The object caches nothing, so instances
 * with the same context and app id read and write the same data. Writes are applied asynchronously
 * to disk but are visible to reads in the same process at once.
 */
package com.teltatec.signalssdk.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.state.Globals;

public class PreferenceStore {
    @NonNull
    private final Context context;

    /**
     * Suffix of the per-app file name. Different app ids keep separate params, tokens and
     * timestamps but share one device id.
     */
    @NonNull
    private final String appId;

    /**
     * Example: appId "a1" gives the file "com.teltatec.signalssdk.sharedpreference.a1".
     */
    private String prefsName() {
        return "com.teltatec.signalssdk.sharedpreference." + appId;
    }

    /**
     * Same text as the per-app prefix but without the dot and suffix, so it names a separate file
     * shared across app ids.
     */
    private static String basePrefsName() {
        return "com.teltatec.signalssdk.sharedpreference";
    }

    /**
     * Takes the context and app id once, at construction; the store keeps using these values
     * afterward.
     */
    public PreferenceStore(@NonNull Globals globals) {
        this.context = globals.getContext();
        this.appId = globals.getAppId();
    }

    public PreferenceStore(@NonNull Context context, @NonNull String appId) {
        this.context = context;
        this.appId = appId;
    }

    @NonNull
    public String getDeviceId() {
        // Base shared prefs file name and generate a device id that is common across multiple app ids.
        String deviceId = PrefsAccessor.getString(context, basePrefsName(), "shared_pref_device_id_key", null);
        // The first call on a device generates and stores an id; later calls, under any app id,
        // return the stored one.
        if (deviceId == null) {
            deviceId = Utils.generateId();
            PrefsAccessor.putString(context, basePrefsName(), "shared_pref_device_id_key", deviceId);
        }
        return deviceId;
    }


    /**
     * The save time stored with the params is what getPointerParams measures their age against.
     */
    public void savePointerParams(String initParamsString) {
        PrefsAccessor.putString(context, prefsName(), "shared_pref_pointer_params_key", initParamsString);
        PrefsAccessor.putLong(context, prefsName(), "shared_pref_pointer_params_ts_key", System.currentTimeMillis());
    }

    @Nullable
    public String getPointerParams(long defaultTTLInMillis) {
        String params = null;
        // A TTL saved by setPointerParamsTtl wins over the caller's default.
        long ttl = PrefsAccessor.getLong(context, prefsName(), "shared_pref_pointer_params_ttl_key", defaultTTLInMillis);
        long pointerTs = PrefsAccessor.getLong(context, prefsName(), "shared_pref_pointer_params_ts_key", 0L);
        // Example: saved at 1000 with a TTL of 60000. At 30000 the age is 29000, which is less
        // than 60000, so the params are returned. At 62000 the age is 61000, so null is returned.
        // With nothing saved, the timestamp is 0 and the age is the whole epoch time, so null is
        // returned. A TTL of 0 or less always gives null.
        if ((System.currentTimeMillis() - pointerTs) < ttl) {
            params = PrefsAccessor.getString(context, prefsName(), "shared_pref_pointer_params_key", null);
        }
        return params;
    }

    /**
     * Stays in force for every later getPointerParams call until it is overwritten; nothing here
     * clears it.
     */
    public void setPointerParamsTtl(long millis) {
        PrefsAccessor.putLong(context, prefsName(), "shared_pref_pointer_params_ttl_key", millis);
    }

    @NonNull
    public String getSdkMode() {
        // Returns "0" when no mode has been stored for this app id.
        return PrefsAccessor.getString(context, prefsName(), "shared_pref_sdk_mode_key", "0");
    }

    public void setSdkMode(@NonNull String mode) {
        PrefsAccessor.putString(context, prefsName(), "shared_pref_sdk_mode_key", mode);
    }

    /**
     * 0 means no metadata timestamp has been stored yet.
     */
    public long getMetadataTimestamp() {
        return PrefsAccessor.getLong(context, prefsName(), "shared_pref_metadata_ts_key", 0L);
    }

    public void setMetadataTimestamp(long epochTs) {
        PrefsAccessor.putLong(context, prefsName(), "shared_pref_metadata_ts_key", epochTs);
    }

    /**
     * The token and its refresh time are written as two separate edits under the per-app file.
     */
    public void savePongToken(@NonNull String token, long nextRefreshTs) {
        PrefsAccessor.putString(context, prefsName(), "shared_pref_pong_token_key", token);
        PrefsAccessor.putLong(context, prefsName(), "shared_pref_pong_refresh_ts", nextRefreshTs);
    }

    @Nullable
    public String getPongToken() {
        return PrefsAccessor.getString(context, prefsName(), "shared_pref_pong_token_key", null);
    }

    /**
     * Returns defValue until savePongToken has been called for this app id.
     */
    public long getPongRefreshTs(long defValue) {
        return PrefsAccessor.getLong(context, prefsName(), "shared_pref_pong_refresh_ts", defValue);
    }

    /**
     * The refreshTs value is stored under the envelope refresh-timestamp key and read back by
     * getEnvelopeRefreshTs.
     */
    public void saveEnvelopeToken(@NonNull String envelope, long refreshTs) {
        PrefsAccessor.putString(context, prefsName(), "shared_pref_envelope_token_key", envelope);
        PrefsAccessor.putLong(context, prefsName(), "shared_pref_envelope_refresh_ts", refreshTs);
    }

    @Nullable
    public String getEnvelopeToken() {
        return PrefsAccessor.getString(context, prefsName(), "shared_pref_envelope_token_key", null);
    }

    public long getEnvelopeRefreshTs(long defValue) {
        return PrefsAccessor.getLong(context, prefsName(), "shared_pref_envelope_refresh_ts", defValue);
    }

    /**
     * 0 means no payload timestamp has been stored yet.
     */
    public long getLastPayloadTs() {
        return PrefsAccessor.getLong(context, prefsName(), "shared_pref_last_payload_ts", 0l);
    }

    public void setLastPayloadTs(long epochTs) {
        PrefsAccessor.putLong(context, prefsName(), "shared_pref_last_payload_ts", epochTs);
    }
}
