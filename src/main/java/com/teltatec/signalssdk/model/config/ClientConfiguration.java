/*
 * Holds one client configuration: boxed settings plus nested configurations for UI modeling,
 * sensors, keyboard, remote logs and the behavioral blacklist. Lombok generates a builder,
 * getters, a no-arguments constructor and an all-arguments constructor whose parameters follow
 * field declaration order. Reordering fields therefore changes that constructor's signature.
 */
package com.teltatec.signalssdk.model.config;

import com.teltatec.signalssdk.json.JsonField;
import com.teltatec.signalssdk.model.element.EventTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder(builderClassName = "Builder", setterPrefix = "set")
@AllArgsConstructor
@NoArgsConstructor
public class ClientConfiguration {

    /**
     * Boxed types let a missing setting stay null instead of defaulting to false or zero. Callers
     * must null-check before unboxing: if (getEnabled()) throws NullPointerException when enabled
     * is null.
     */
    @Getter
    private Boolean enabled;

    @Getter
    private Integer bufferSize;

    @Getter
    private Long timeoutSeconds;

    @Getter
    private Integer maxSnapshotsCount;

    @Getter
    private String tagsBlacklistRegex;

    @Getter
    private String tagsToFlushRegex;

    @Getter
    private Long heartBeatFrequencySeconds;

    @Getter
    private Double snapshotsReduceFactor;

    @Getter
    private Integer metricsFrequency;

    @Getter
    private Boolean sendAndroidId;

    @Getter
    private Long interactionTtlSeconds;

    @Getter
    private Integer interactionsQueueSize;

    @Getter
    private Long metadataCacheTtlMinutes;

    @Getter
    private Long pointerCacheTtlMinutes;

    @Getter
    private Long envelopeTtlSeconds;

    @Getter
    private Boolean encryptionEnabled;

    @Getter
    private Boolean sendMetadata;

    @Getter
    @JsonField(complex = true, type = UiModelingConfiguration.class)
    private UiModelingConfiguration uiModeling;

    /**
     * Generic erasure means List<EventTag> alone does not carry its element class at runtime, so
     * the annotation names ArrayList and EventTag explicitly.
     */
    @Getter
    @JsonField(type = ArrayList.class, value = EventTag.class)
    private List<EventTag> uiControl;

    @Getter
    @JsonField(complex = true, type = SensorsConfiguration.class)
    private SensorsConfiguration sensors;

    @Getter
    @JsonField(complex = true, type = KeyboardConfiguration.class)
    private KeyboardConfiguration keyboard;

    @JsonField(complex = true, type = RemoteLogsConfiguration.class)
    @Getter
    private RemoteLogsConfiguration remoteLogs;

    @Getter
    @JsonField(complex = true, type = EventCatalog.class)
    private EventCatalog behavioralBlacklist;

    /**
     * Declared as a HashSet rather than a Set, matching the type named in the annotation.
     */
    @Getter
    @JsonField(type = HashSet.class)
    private HashSet<String> metadataBlacklist;
}
