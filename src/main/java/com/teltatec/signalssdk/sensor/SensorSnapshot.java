/*
 * Pairs one reading's values with its timestamp. The constructor stores the given array without
 * copying it, so SensorDataListener passes a fresh clone for each snapshot, and getValues returns
 * that same array.
 */
package com.teltatec.signalssdk.sensor;

import java.util.Arrays;

/**
 * store current sensor data and timestamp
 */
class SensorSnapshot {

    private Double[] values = new Double[]{0.0, 0.0, 0.0};
    private long timestamp;

    SensorSnapshot(Double[] values, long timestamp) {
        this.values = values;
        this.timestamp = timestamp;
    }

    public Double[] getValues() {
        return values;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "SensorSnapshot{" +
                "values=" + Arrays.toString(values) +
                ", timestamp=" + timestamp +
                '}';
    }
}
