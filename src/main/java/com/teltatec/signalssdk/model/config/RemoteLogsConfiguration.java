/*
 * Holds remote logging limits and an on/off flag. The no-argument constructor leaves all three
 * null. The other constructor takes them in this order: threshold, maximum log count, enabled.
 */
package com.teltatec.signalssdk.model.config;

import lombok.Getter;

public class RemoteLogsConfiguration {

    @Getter
    private Integer failedInteractionThreshold;

    @Getter
    private Integer maxRemoteLogs;

    @Getter
    private Boolean enabled;

    public RemoteLogsConfiguration() {
    }

    public RemoteLogsConfiguration(Integer failedInteractionThreshold, Integer maxRemoteLogs, Boolean enabled) {
        this.failedInteractionThreshold = failedInteractionThreshold;
        this.maxRemoteLogs = maxRemoteLogs;
        this.enabled = enabled;
    }
}
