/*
 * Holds two keyboard flags; both are null when not set.
 */
package com.teltatec.signalssdk.model.config;

import lombok.Getter;

public class KeyboardConfiguration {

    @Getter
    private Boolean enabled;

    @Getter
    private Boolean passwordFieldEnabled;

}
