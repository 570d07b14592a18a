/*
 * One sensor reading within an InteractionPayload stream: three axis values and the time of the
 * reading.
 */
package com.teltatec.signalssdk.model.payload;

@SuppressWarnings("unused")
public class SensorData {
    private final double x;
    private final double y;
    private final double z;
    private final long timestamp;

    public SensorData(double x, double y, double z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }
}
