/*
 * One point within a Gesture: a timestamp, x and y coordinates, three axes each of accelerometer,
 * linear accelerometer and rotation readings, and a ToolInfo. There are two constructors. The
 * shorter one omits pressure, size and the relative coordinates, while the longer one sets all
 * seventeen values. No setters or getters are declared, so the values cannot be changed through
 * this class after construction.
 */
package com.teltatec.signalssdk.model.payload;

import com.teltatec.signalssdk.json.JsonField;

@SuppressWarnings("unused")
public class TouchSample {
    /**
     * Not final because the shorter constructor never assigns pressure or size, which leaves both
     * at 0.0.
     */
    private double pressure;
    /**
     * The default -1 survives only when the shorter constructor is used. These two cannot be final
     * because they have initializers and the longer constructor assigns them again.
     */
    private double relativeX = -1;
    private double relativeY = -1;
    private double size;
    private final long timestamp;
    private final double x;
    private final double y;
    private final double xaccelerometer;
    private final double yaccelerometer;
    private final double zaccelerometer;
    private final double xlinearaccelerometer;
    private final double ylinearaccelerometer;
    private final double zlinearaccelerometer;
    private final double xrotation;
    private final double yrotation;
    private final double zrotation;
    @JsonField(complex = true)
    private final ToolInfo additionalData;

    /**
     * Example: new TouchSample(ts, 120.0, 340.5, ...) yields pressure 0.0, size 0.0, relativeX
     * -1.0 and relativeY -1.0, with every other field taken from the arguments.
     */
    public TouchSample(long timestamp,
                       double x, double y,
                       double xaccelerometer,
                       double yaccelerometer,
                       double zaccelerometer,
                       double xlinearaccelerometer,
                       double ylinearaccelerometer,
                       double zlinearaccelerometer,
                       double xrotation,
                       double yrotation,
                       double zrotation,
                       ToolInfo additionalData) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.xaccelerometer = xaccelerometer;
        this.yaccelerometer = yaccelerometer;
        this.zaccelerometer = zaccelerometer;
        this.xlinearaccelerometer = xlinearaccelerometer;
        this.ylinearaccelerometer = ylinearaccelerometer;
        this.zlinearaccelerometer = zlinearaccelerometer;
        this.xrotation = xrotation;
        this.yrotation = yrotation;
        this.zrotation = zrotation;
        this.additionalData = additionalData;
    }

    /**
     * Arguments are positional and follow the field declaration order. All of them except
     * timestamp and additionalData are double, so swapping two of them still compiles.
     */
    public TouchSample(double pressure,
                       double relativeX,
                       double relativeY,
                       double size,
                       long timestamp,
                       double x, double y,
                       double xaccelerometer,
                       double yaccelerometer,
                       double zaccelerometer,
                       double xlinearaccelerometer,
                       double ylinearaccelerometer,
                       double zlinearaccelerometer,
                       double xrotation,
                       double yrotation,
                       double zrotation,
                       ToolInfo additionalData) {
        this.pressure = pressure;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.size = size;
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.xaccelerometer = xaccelerometer;
        this.yaccelerometer = yaccelerometer;
        this.zaccelerometer = zaccelerometer;
        this.xlinearaccelerometer = xlinearaccelerometer;
        this.ylinearaccelerometer = ylinearaccelerometer;
        this.zlinearaccelerometer = zlinearaccelerometer;
        this.xrotation = xrotation;
        this.yrotation = yrotation;
        this.zrotation = zrotation;
        this.additionalData = additionalData;
    }
}
