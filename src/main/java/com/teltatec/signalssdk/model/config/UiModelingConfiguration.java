/*
 * Holds optional UI modeling timings (some in seconds, some in milliseconds), a blacklist regex
 * and a map of CallbackHandler filters. Every field may be null.
 */
package com.teltatec.signalssdk.model.config;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonField;

import java.util.HashMap;

import lombok.Getter;

public class UiModelingConfiguration {

    @Getter
    @Nullable
    private Long calcIntervalSeconds;

    @Getter
    @Nullable
    private Long calcDelayMillis;

    @Getter
    @Nullable
    private Long scrollingDelayMillis;

    @Getter
    @Nullable
    private Long maxTtlMillis;

    @Getter
    @Nullable
    private String blacklistRegex;

    /**
     * Declared as a HashMap, matching the type the annotation names, with CallbackHandler as the
     * value class.
     */
    @Getter
    @Nullable
    @JsonField(type = HashMap.class, value = CallbackHandler.class)
    private HashMap<String, CallbackHandler> uiElementFilters;
}
