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

    public boolean shouldPersist() { return config.shouldPersist() != null ? config.shouldPersist() : false;}

    /**
     * Boxed values that are null or out of range fall back to defaults. Most numeric getters
     * reject values that are zero or below; the ones checked with ">= 0" accept 0.
     */
    public int getRetryCount() { return config.getRetryCount() != null && config.getRetryCount() > 0 ? config.getRetryCount() : 4;}

    public long getTimeoutSeconds() { return config.getTimeoutSeconds() != null && config.getTimeoutSeconds() > 0 ? config.getTimeoutSeconds() : 60;}

    /**
     * A buffer size of 0 is accepted as given; only negative or null values fall back to 500.
     */
    public int getEventBufferSize() { return config.getEventBufferSize() != null && config.getEventBufferSize() >= 0 ? config.getEventBufferSize() : 500;}

    public Set<String> getFilterSet() { return config.getFilterSet() != null ? config.getFilterSet() : SharedRegistry.knownKeys;}

    public String getPattern() { return config.getPattern() != null ? config.getPattern() : "";}

    public EventCatalog getBlacklistConfig() { return config.getBlacklistConfig() != null ? config.getBlacklistConfig() :  SharedRegistry.stats;}

    public String getEndpointBase() { return config.getEndpointBase() != null ? config.getEndpointBase() : ""; }

    public long getCacheTtl() { return config.getCacheTtl() != null && config.getCacheTtl() > 0 ? config.getCacheTtl() : 600;}

    public long getRefreshInterval() { return config.getRefreshInterval() != null  && config.getRefreshInterval() > 0 ? config.getRefreshInterval() : 300;}

    public double getSampleRate() { return config.getSampleRate() != null && config.getSampleRate() >= 0 ? config.getSampleRate() : 0;}

    public int getMaxAttempts() { return config.getMaxAttempts() != null && config.getMaxAttempts() > 0 ? config.getMaxAttempts() : 5;}

    public boolean isOfflineModeEnabled() { return config.isOfflineModeEnabled() != null ? config.isOfflineModeEnabled() : false; }

    public int getBatchSize() { return config.getBatchSize() != null && config.getBatchSize() > 0 ? config.getBatchSize() : 10; }

    /**
     * 720 * 12 = 8640.
     */
    public long getDataRetention() { return config.getDataRetention() != null && config.getDataRetention() > 0 ? config.getDataRetention() : 720 * 12; }

    /**
     * 10080 minutes is one week. applyPointerConfig converts this value to milliseconds for the
     * pointer TTL.
     */
    public long getPointerExpiryMinutes() { return config.getPointerExpiryMinutes() != null && config.getPointerExpiryMinutes() > 0 ? config.getPointerExpiryMinutes() : 10080L; }

    public long getPollInterval() {
        // 15 * 60 = 900. A value of 0 is accepted as given.
        return config.getPollInterval() != null && config.getPollInterval() >= 0 ? config.getPollInterval() : 15 * 60;
    }

    public boolean isTracking() {
        return config.isTracking() != null ? config.isTracking() : true;
    }

    public boolean isRemoteLogging() {
        return config.isRemoteLogging() != null ? config.isRemoteLogging() : true;
    }

    public int getMinSamples() {
        SensorsConfiguration samplingConfig = config.getSamplingConfig();
        return samplingConfig != null && samplingConfig.getMinSamples() != null && samplingConfig.getMinSamples() >= 0 ?
                samplingConfig.getMinSamples() : 1;
    }

    public int getMaxQueueSize() {
        SensorsConfiguration samplingConfig = config.getSamplingConfig();
        return samplingConfig != null && samplingConfig.getMaxQueueSize() != null && samplingConfig.getMaxQueueSize() >= 0 ?
                samplingConfig.getMaxQueueSize() : 0;
    }

    public boolean isTouchEnabled() {
        KeyboardConfiguration interactionFlags = config.getInteractionFlags();
        return interactionFlags != null && interactionFlags.isTouchEnabled() != null ?
                interactionFlags.isTouchEnabled() : true;
    }

    public boolean isKeyboardEnabled() {
        KeyboardConfiguration interactionFlags = config.getInteractionFlags();
        return interactionFlags != null && interactionFlags.isKeyboardEnabled() != null ?
                interactionFlags.isKeyboardEnabled() : true;
    }

    public int getWindowSize() {
        RemoteLogsConfiguration sendConfig = config.getSendConfig();
        return sendConfig != null && sendConfig.getWindowSize() != null && sendConfig.getWindowSize() > 0 ?
                sendConfig.getWindowSize() : 5;
    }

    public int getThreshold() {
        RemoteLogsConfiguration sendConfig = config.getSendConfig();
        return sendConfig != null && sendConfig.getThreshold() != null && sendConfig.getThreshold() >= 0 ?
                sendConfig.getThreshold() : 2;
    }

    public boolean isSendEnabled() {
        RemoteLogsConfiguration sendConfig = config.getSendConfig();
        return sendConfig != null && sendConfig.isSendEnabled() != null ?
               sendConfig.isSendEnabled() : true;
    }

    public long getMinDelay() {
        UiModelingConfiguration runtimeConfig = config.getRuntimeConfig();
        return runtimeConfig != null && runtimeConfig.getMinDelay() != null && runtimeConfig.getMinDelay() >= 0 ?
                runtimeConfig.getMinDelay() : 0;
    }

    public long getMaxDelay() {
        UiModelingConfiguration runtimeConfig = config.getRuntimeConfig();
        return runtimeConfig != null && runtimeConfig.getMaxDelay() != null && runtimeConfig.getMaxDelay() >= 0 ?
                runtimeConfig.getMaxDelay() : 600;
    }

    public long getMaxBackoff() {
        UiModelingConfiguration runtimeConfig = config.getRuntimeConfig();
        return runtimeConfig != null && runtimeConfig.getMaxBackoff() != null && runtimeConfig.getMaxBackoff() >= 0 ?
                runtimeConfig.getMaxBackoff() : 1000;
    }

    public long getMinBackoff() {
        UiModelingConfiguration runtimeConfig = config.getRuntimeConfig();
        return runtimeConfig != null && runtimeConfig.getMinBackoff() != null && runtimeConfig.getMinBackoff() >= 0 ?
                runtimeConfig.getMinBackoff() : 50;
    }

    public String getServerUrl() {
        UiModelingConfiguration runtimeConfig = config.getRuntimeConfig();
        return runtimeConfig != null && runtimeConfig.getServerUrl() != null ?
                runtimeConfig.getServerUrl(): "";
    }

    /**
     * Falls back to the shared SharedRegistry.handlersByName map, so callers receive that shared
     * instance.
     */
    public HashMap<String, CallbackHandler> getPointerRules() {
        UiModelingConfiguration runtimeConfig = config.getRuntimeConfig();
        return runtimeConfig != null && runtimeConfig.getPointerRules() != null ?
                runtimeConfig.getPointerRules(): SharedRegistry.handlersByName;
    }

    public List<EventTag> getDeviceAttributeFilters() {
        List<EventTag> deviceAttributeFilters = config.getDeviceAttributeFilters();
        return deviceAttributeFilters == null ? SharedRegistry.tagBuffer : deviceAttributeFilters;
    }

    public void setConfig(ClientConfiguration config) {
        this.config = config;
    }
}
