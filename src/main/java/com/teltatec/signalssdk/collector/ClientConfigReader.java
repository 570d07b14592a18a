/*
 * Wraps one ClientConfiguration and turns each optional field into a concrete value: a getter
 * returns the configured value when it is present and within range, and otherwise a built-in
 * default or a SharedRegistry default. setConfig replaces the wrapped configuration whole, and
 * mergeConfig overlays another configuration through Utils.mergeFields. PointerManager uses both:
 * it seeds a fresh reader with the mode "0" configuration and then merges the selected mode on
 * top. Nested sections (sensors, keyboard, remote logs, UI modeling) are looked up on each call,
 * so a missing section gives the same defaults as a missing field.
 */
package com.teltatec.signalssdk.collector;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.model.config.CallbackHandler;
import com.teltatec.signalssdk.model.config.ClientConfiguration;
import com.teltatec.signalssdk.model.config.EventCatalog;
import com.teltatec.signalssdk.model.config.KeyboardConfiguration;
import com.teltatec.signalssdk.model.config.UiModelingConfiguration;
import com.teltatec.signalssdk.model.config.SensorsConfiguration;
import com.teltatec.signalssdk.model.config.RemoteLogsConfiguration;
import com.teltatec.signalssdk.model.element.EventTag;
import com.teltatec.signalssdk.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

// provide the ClientConfiguration bundle in an easy-to-use API
public class ClientConfigReader {

    /**
     * Starts as a freshly constructed ClientConfiguration, so until setConfig or mergeConfig runs,
     * any field it leaves null makes its getter return the default (for example isSdkEnabled
     * false, getBufferSize 4).
     */
    private ClientConfiguration config = new ClientConfiguration();

    /**
     * config takes the merged result only when Utils.mergeFields returns normally; on any
     * exception it keeps its previous value and the failure is only logged, so the caller cannot
     * tell that the merge failed.
     */
    public void mergeConfig(@NonNull ClientConfiguration clientConfig) {
        try {
            config = Utils.mergeFields(config, clientConfig);
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to merge objects");
        }
    }

    /**
     * A null flag counts as disabled.
     */
    public boolean isSdkEnabled() { return config.getEnabled() != null ? config.getEnabled() : false;}

    /**
     * Fields checked with > 0 treat zero like null: a buffer size of 0 or -3 yields 4, while 8 is
     * returned as is.
     */
    public int getBufferSize() { return config.getBufferSize() != null && config.getBufferSize() > 0 ? config.getBufferSize() : 4;}

    public long getTimeoutSeconds() { return config.getTimeoutSeconds() != null && config.getTimeoutSeconds() > 0 ? config.getTimeoutSeconds() : 60;}

    /**
     * A max snapshots count of 0 is accepted as given; only negative or null values fall back to 500.
     */
    public int getMaxSnapshotsCount() { return config.getMaxSnapshotsCount() != null && config.getMaxSnapshotsCount() >= 0 ? config.getMaxSnapshotsCount() : 500;}

    /**
     * When no blacklist is configured this returns the SharedRegistry set itself, not a copy, so
     * every reader without its own blacklist hands out that same instance.
     */
    public Set<String> getMetadataBlacklist() { return config.getMetadataBlacklist() != null ? config.getMetadataBlacklist() : SharedRegistry.defaultMetadataBlacklist;}

    /**
     * An absent regex becomes the empty string rather than null, and so does getTagsToFlushRegex
     * below.
     */
    public String getTagsBlacklistRegex() { return config.getTagsBlacklistRegex() != null ? config.getTagsBlacklistRegex() : "";}

    public EventCatalog getBehavioralBlacklist() { return config.getBehavioralBlacklist() != null ? config.getBehavioralBlacklist() :  SharedRegistry.defaultBehavioralBlacklist;}

    public String getTagsToFlushRegex() { return config.getTagsToFlushRegex() != null ? config.getTagsToFlushRegex() : ""; }

    public long getHeartBeatFrequencySeconds() { return config.getHeartBeatFrequencySeconds() != null && config.getHeartBeatFrequencySeconds() > 0 ? config.getHeartBeatFrequencySeconds() : 600;}

    public long getInteractionTtlSeconds() { return config.getInteractionTtlSeconds() != null  && config.getInteractionTtlSeconds() > 0 ? config.getInteractionTtlSeconds() : 300;}

    /**
     * Zero is both accepted and the default, so only a null or negative factor changes the result,
     * and then it becomes 0.
     */
    public double getSnapshotsReduceFactor() { return config.getSnapshotsReduceFactor() != null && config.getSnapshotsReduceFactor() >= 0 ? config.getSnapshotsReduceFactor() : 0;}

    public int getMetricsFrequency() { return config.getMetricsFrequency() != null && config.getMetricsFrequency() > 0 ? config.getMetricsFrequency() : 5;}

    public boolean isSendAndroidIdEnabled() { return config.getSendAndroidId() != null ? config.getSendAndroidId() : false; }

    public int getInteractionsQueueSize() { return config.getInteractionsQueueSize() != null && config.getInteractionsQueueSize() > 0 ? config.getInteractionsQueueSize() : 10; }

    /**
     * The default is 720 * 12 = 8640 minutes, which is six days.
     */
    public long getMetadataCacheTtlMinutes() { return config.getMetadataCacheTtlMinutes() != null && config.getMetadataCacheTtlMinutes() > 0 ? config.getMetadataCacheTtlMinutes() : 720 * 12; }

    /**
     * The default of 10080 minutes is one week; PointerManager converts this value to milliseconds
     * for the expiry of the cached pointer.
     */
    public long getPointerCacheTtlMinutes() { return config.getPointerCacheTtlMinutes() != null && config.getPointerCacheTtlMinutes() > 0 ? config.getPointerCacheTtlMinutes() : 10080L; }

    public long getEnvelopeTtlSeconds() {
        // Unlike the > 0 checks above, 0 is kept here; only null or negative values fall back to
        // 15 * 60 = 900 seconds.
        return config.getEnvelopeTtlSeconds() != null && config.getEnvelopeTtlSeconds() >= 0 ? config.getEnvelopeTtlSeconds() : 15 * 60;
    }

    public boolean isEncryptionEnabled() {
        // Encryption, like metadata sending below, is on when the flag is absent, the reverse of
        // isSdkEnabled and isSendAndroidIdEnabled.
        return config.getEncryptionEnabled() != null ? config.getEncryptionEnabled() : true;
    }

    public boolean isSendMetadataEnabled() {
        return config.getSendMetadata() != null ? config.getSendMetadata() : true;
    }

    public int getMaxSensorSamples() {
        // A null section and a null field inside it both lead to the default, here 1 sample, while
        // 0 samples is accepted as given.
        SensorsConfiguration sensorsConfig = config.getSensors();
        return sensorsConfig != null && sensorsConfig.getMaxSensorSamples() != null && sensorsConfig.getMaxSensorSamples() >= 0 ?
                sensorsConfig.getMaxSensorSamples() : 1;
    }

    public int getSensorsDeltaInMillis() {
        SensorsConfiguration sensorsConfig = config.getSensors();
        return sensorsConfig != null && sensorsConfig.getSensorsDeltaInMillis() != null && sensorsConfig.getSensorsDeltaInMillis() >= 0 ?
                sensorsConfig.getSensorsDeltaInMillis() : 0;
    }

    public boolean isKeyboardEnabled() {
        KeyboardConfiguration keyboardConfig = config.getKeyboard();
        // Keyboard capture and password fields both default to enabled when the section or the
        // flag is missing.
        return keyboardConfig != null && keyboardConfig.getEnabled() != null ?
                keyboardConfig.getEnabled() : true;
    }

    public boolean isPasswordFieldEnabled() {
        KeyboardConfiguration keyboardConfig = config.getKeyboard();
        return keyboardConfig != null && keyboardConfig.getPasswordFieldEnabled() != null ?
                keyboardConfig.getPasswordFieldEnabled() : true;
    }

    public int getFailedInteractionThreshold() {
        RemoteLogsConfiguration remoteLogsConfig = config.getRemoteLogs();
        // A threshold of 0 falls back to 5, but getMaxRemoteLogs below accepts 0 and replaces only
        // null or negative values, with 2.
        return remoteLogsConfig != null && remoteLogsConfig.getFailedInteractionThreshold() != null && remoteLogsConfig.getFailedInteractionThreshold() > 0 ?
                remoteLogsConfig.getFailedInteractionThreshold() : 5;
    }

    public int getMaxRemoteLogs() {
        RemoteLogsConfiguration remoteLogsConfig = config.getRemoteLogs();
        return remoteLogsConfig != null && remoteLogsConfig.getMaxRemoteLogs() != null && remoteLogsConfig.getMaxRemoteLogs() >= 0 ?
                remoteLogsConfig.getMaxRemoteLogs() : 2;
    }

    public boolean isRemoteLogsEnabled() {
        RemoteLogsConfiguration remoteLogsConfig = config.getRemoteLogs();
        return remoteLogsConfig != null && remoteLogsConfig.getEnabled() != null ?
               remoteLogsConfig.getEnabled() : true;
    }

    public long getCalcIntervalSeconds() {
        UiModelingConfiguration uiModelingConfig = config.getUiModeling();
        // 0 is both the smallest accepted interval and the default.
        return uiModelingConfig != null && uiModelingConfig.getCalcIntervalSeconds() != null && uiModelingConfig.getCalcIntervalSeconds() >= 0 ?
                uiModelingConfig.getCalcIntervalSeconds() : 0;
    }

    public long getCalcDelayMillis() {
        UiModelingConfiguration uiModelingConfig = config.getUiModeling();
        return uiModelingConfig != null && uiModelingConfig.getCalcDelayMillis() != null && uiModelingConfig.getCalcDelayMillis() >= 0 ?
                uiModelingConfig.getCalcDelayMillis() : 600;
    }

    public long getScrollingDelayMillis() {
        UiModelingConfiguration uiModelingConfig = config.getUiModeling();
        return uiModelingConfig != null && uiModelingConfig.getScrollingDelayMillis() != null && uiModelingConfig.getScrollingDelayMillis() >= 0 ?
                uiModelingConfig.getScrollingDelayMillis() : 1000;
    }

    public long getMaxTtlMillis() {
        UiModelingConfiguration uiModelingConfig = config.getUiModeling();
        return uiModelingConfig != null && uiModelingConfig.getMaxTtlMillis() != null && uiModelingConfig.getMaxTtlMillis() >= 0 ?
                uiModelingConfig.getMaxTtlMillis() : 50;
    }

    public String getUiBlacklistRegex() {
        UiModelingConfiguration uiModelingConfig = config.getUiModeling();
        return uiModelingConfig != null && uiModelingConfig.getBlacklistRegex() != null ?
                uiModelingConfig.getBlacklistRegex(): "";
    }

    /**
     * Falls back to the shared SharedRegistry.defaultUiElementFilters map, so callers receive that shared
     * instance.
     */
    public HashMap<String, CallbackHandler> getUiElementFilters() {
        UiModelingConfiguration uiModelingConfig = config.getUiModeling();
        return uiModelingConfig != null && uiModelingConfig.getUiElementFilters() != null ?
                uiModelingConfig.getUiElementFilters(): SharedRegistry.defaultUiElementFilters;
    }

    /**
     * Only null is replaced by SharedRegistry.defaultUiControl; an empty list is returned as is.
     */
    public List<EventTag> getUiControl() {
        List<EventTag> uiControl = config.getUiControl();
        return uiControl == null ? SharedRegistry.defaultUiControl : uiControl;
    }

    /**
     * Replaces the wrapped configuration without merging; every getter dereferences config, so it
     * must not be null.
     */
    public void setConfig(ClientConfiguration config) {
        this.config = config;
    }
}
