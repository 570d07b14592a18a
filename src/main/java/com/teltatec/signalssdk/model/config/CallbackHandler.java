/*
 * Holds an optional flag, filter regex and maximum length; each may be null.
 */
package com.teltatec.signalssdk.model.config;

import androidx.annotation.Nullable;

import lombok.Getter;

public class CallbackHandler {

    @Getter
    @Nullable
    private Boolean enabled;

    @Getter
    @Nullable
    private String filterRegex;

    @Getter
    @Nullable
    private Integer maxLength;
}
