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
     * Starts from an empty configuration, so every getter returns its default until setConfig or
     * mergeConfig is called.
     */
    private ClientConfiguration config = new ClientConfiguration();

    public void mergeConfig(@NonNull ClientConfiguration clientConfig) {
        try {
            // If the merge fails, the previous config is kept unchanged, and only a log entry is
            // written.
            config = Utils.mergeFields(config, clientConfig);
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to merge objects");
        }
    }

    public boolean shouldPersist() { return config.getEnabled() != null ? config.getEnabled() : false;}

    /**
     * Boxed values that are null or out of range fall back to defaults. Most numeric getters
     * reject values that are zero or below; the ones checked with ">= 0" accept 0.
     */
    public int getRetryCount() { return config.getBufferSize() != null && config.getBufferSize() > 0 ? config.getBufferSize() : 4;}

    public long getTimeoutSeconds() { return config.getTimeoutSeconds() != null && config.getTimeoutSeconds() > 0 ? config.getTimeoutSeconds() : 60;}

    /**
     * A buffer size of 0 is accepted as given; only negative or null values fall back to 500.
     */
    public int getEventBufferSize() { return config.getMaxSnapshotsCount() != null && config.getMaxSnapshotsCount() >= 0 ? config.getMaxSnapshotsCount() : 500;}

    public Set<String> getFilterSet() { return config.getMetadataBlacklist() != null ? config.getMetadataBlacklist() : SharedRegistry.knownKeys;}

    public String getPattern() { return config.getTagsBlacklistRegex() != null ? config.getTagsBlacklistRegex() : "";}

    public EventCatalog getBlacklistConfig() { return config.getBehavioralBlacklist() != null ? config.getBehavioralBlacklist() :  SharedRegistry.stats;}

    public String getEndpointBase() { return config.getTagsToFlushRegex() != null ? config.getTagsToFlushRegex() : ""; }

    public long getCacheTtl() { return config.getHeartBeatFrequencySeconds() != null && config.getHeartBeatFrequencySeconds() > 0 ? config.getHeartBeatFrequencySeconds() : 600;}

    public long getRefreshInterval() { return config.getInteractionTtlSeconds() != null  && config.getInteractionTtlSeconds() > 0 ? config.getInteractionTtlSeconds() : 300;}

    public double getSampleRate() { return config.getSnapshotsReduceFactor() != null && config.getSnapshotsReduceFactor() >= 0 ? config.getSnapshotsReduceFactor() : 0;}

    public int getMaxAttempts() { return config.getMetricsFrequency() != null && config.getMetricsFrequency() > 0 ? config.getMetricsFrequency() : 5;}

    public boolean isOfflineModeEnabled() { return config.getSendAndroidId() != null ? config.getSendAndroidId() : false; }

    public int getBatchSize() { return config.getInteractionsQueueSize() != null && config.getInteractionsQueueSize() > 0 ? config.getInteractionsQueueSize() : 10; }

    /**
     * 720 * 12 = 8640.
     */
    public long getDataRetention() { return config.getMetadataCacheTtlMinutes() != null && config.getMetadataCacheTtlMinutes() > 0 ? config.getMetadataCacheTtlMinutes() : 720 * 12; }

    /**
     * 10080 minutes is one week. applyPointerConfig converts this value to milliseconds for the
     * pointer TTL.
     */
    public long getPointerExpiryMinutes() { return config.getPointerCacheTtlMinutes() != null && config.getPointerCacheTtlMinutes() > 0 ? config.getPointerCacheTtlMinutes() : 10080L; }

    public long getPollInterval() {
        // 15 * 60 = 900. A value of 0 is accepted as given.
        return config.getEnvelopeTtlSeconds() != null && config.getEnvelopeTtlSeconds() >= 0 ? config.getEnvelopeTtlSeconds() : 15 * 60;
    }

    public boolean isTracking() {
        return config.getEncryptionEnabled() != null ? config.getEncryptionEnabled() : true;
    }

    public boolean isRemoteLogging() {
        return config.getSendMetadata() != null ? config.getSendMetadata() : true;
    }

    public int getMinSamples() {
        SensorsConfiguration samplingConfig = config.getSensors();
        return samplingConfig != null && samplingConfig.getMaxSensorSamples() != null && samplingConfig.getMaxSensorSamples() >= 0 ?
                samplingConfig.getMaxSensorSamples() : 1;
    }

    public int getMaxQueueSize() {
        SensorsConfiguration samplingConfig = config.getSensors();
        return samplingConfig != null && samplingConfig.getSensorsDeltaInMillis() != null && samplingConfig.getSensorsDeltaInMillis() >= 0 ?
                samplingConfig.getSensorsDeltaInMillis() : 0;
    }

    public boolean isTouchEnabled() {
        KeyboardConfiguration interactionFlags = config.getKeyboard();
        return interactionFlags != null && interactionFlags.getEnabled() != null ?
                interactionFlags.getEnabled() : true;
    }

    public boolean isKeyboardEnabled() {
        KeyboardConfiguration interactionFlags = config.getKeyboard();
        return interactionFlags != null && interactionFlags.getPasswordFieldEnabled() != null ?
                interactionFlags.getPasswordFieldEnabled() : true;
    }

    public int getWindowSize() {
        RemoteLogsConfiguration sendConfig = config.getRemoteLogs();
        return sendConfig != null && sendConfig.getFailedInteractionThreshold() != null && sendConfig.getFailedInteractionThreshold() > 0 ?
                sendConfig.getFailedInteractionThreshold() : 5;
    }

    public int getThreshold() {
        RemoteLogsConfiguration sendConfig = config.getRemoteLogs();
        return sendConfig != null && sendConfig.getMaxRemoteLogs() != null && sendConfig.getMaxRemoteLogs() >= 0 ?
                sendConfig.getMaxRemoteLogs() : 2;
    }

    public boolean isSendEnabled() {
        RemoteLogsConfiguration sendConfig = config.getRemoteLogs();
        return sendConfig != null && sendConfig.getEnabled() != null ?
               sendConfig.getEnabled() : true;
    }

    public long getMinDelay() {
        UiModelingConfiguration runtimeConfig = config.getUiModeling();
        return runtimeConfig != null && runtimeConfig.getCalcIntervalSeconds() != null && runtimeConfig.getCalcIntervalSeconds() >= 0 ?
                runtimeConfig.getCalcIntervalSeconds() : 0;
    }

    public long getMaxDelay() {
        UiModelingConfiguration runtimeConfig = config.getUiModeling();
        return runtimeConfig != null && runtimeConfig.getCalcDelayMillis() != null && runtimeConfig.getCalcDelayMillis() >= 0 ?
                runtimeConfig.getCalcDelayMillis() : 600;
    }

    public long getMaxBackoff() {
        UiModelingConfiguration runtimeConfig = config.getUiModeling();
        return runtimeConfig != null && runtimeConfig.getScrollingDelayMillis() != null && runtimeConfig.getScrollingDelayMillis() >= 0 ?
                runtimeConfig.getScrollingDelayMillis() : 1000;
    }

    public long getMinBackoff() {
        UiModelingConfiguration runtimeConfig = config.getUiModeling();
        return runtimeConfig != null && runtimeConfig.getMaxTtlMillis() != null && runtimeConfig.getMaxTtlMillis() >= 0 ?
                runtimeConfig.getMaxTtlMillis() : 50;
    }

    public String getServerUrl() {
        UiModelingConfiguration runtimeConfig = config.getUiModeling();
        return runtimeConfig != null && runtimeConfig.getBlacklistRegex() != null ?
                runtimeConfig.getBlacklistRegex(): "";
    }

    /**
     * Falls back to the shared SharedRegistry.handlersByName map, so callers receive that shared
     * instance.
     */
    public HashMap<String, CallbackHandler> getPointerRules() {
        UiModelingConfiguration runtimeConfig = config.getUiModeling();
        return runtimeConfig != null && runtimeConfig.getUiElementFilters() != null ?
                runtimeConfig.getUiElementFilters(): SharedRegistry.handlersByName;
    }

    public List<EventTag> getDeviceAttributeFilters() {
        List<EventTag> deviceAttributeFilters = config.getUiControl();
        return deviceAttributeFilters == null ? SharedRegistry.tagBuffer : deviceAttributeFilters;
    }

    public void setConfig(ClientConfiguration config) {
        this.config = config;
    }
}
