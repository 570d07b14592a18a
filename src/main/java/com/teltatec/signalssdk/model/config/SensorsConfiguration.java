/*
 * Holds a sample limit and a millisecond delta for sensors; both are null when unset.
 */
package com.teltatec.signalssdk.model.config;

import lombok.Getter;

public class SensorsConfiguration {

    @Getter
    private Integer maxSensorSamples;

    @Getter
    private Integer sensorsDeltaInMillis;

}
