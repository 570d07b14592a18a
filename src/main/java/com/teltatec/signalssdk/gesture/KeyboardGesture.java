/*
 * Wraps a keyboard touch with the sensor readings taken when it was handled and exposes its times
 * and samples. Time getters prefer the key-down value and fall back to the key-up one, while the
 * raw getters always return key-up values; sensor getters prefer the key-down arrays stored on the
 * event and fall back to the up arrays given here.
 */
package com.teltatec.signalssdk.gesture;

import com.teltatec.signalssdk.keyboard.KeyboardEvent;

public class KeyboardGesture extends GestureEvent {
    private final KeyboardEvent keyboardEvent;
    /**
     * Readings GestureTracker took from the sensor listeners when it handled the keyboard event;
     * they stand in for missing key-down samples.
     */
    private final Double[] upAccelerometer;
    private final Double[] upGyroscope;
    private final Double[] upLinearAccelerometer;

    public KeyboardGesture(KeyboardEvent keyboardEvent, Double[] upAccelerometer, Double[] upGyroscope, Double[] upLinearAccelerometer, String pageName, String checksum) {
        // The type is fixed at 10, the same value GestureTracker passes for a single tap.
        super(pageName, checksum, 10);
        this.keyboardEvent = keyboardEvent;
        this.upAccelerometer = upAccelerometer;
        this.upGyroscope = upGyroscope;
        this.upLinearAccelerometer = upLinearAccelerometer;
    }

    public long getDownTime() {
        // A zero touchDownSystemNano falls back to touchUpSystemNano; getEpochTime and getEventTime
        // follow the same zero-means-missing rule.
        return keyboardEvent.touchDownSystemNano == 0 ? keyboardEvent.touchUpSystemNano : keyboardEvent.touchDownSystemNano;
    }

    public int getTargetId() {
        return keyboardEvent.targetId;
    }

    public int getTargetType() {
        return keyboardEvent.targetType;
    }

    public long getEpochTime() {
        return keyboardEvent.touchDownTimeMilli == 0 ? keyboardEvent.touchUpTimeMilli : keyboardEvent.touchDownTimeMilli;
    }

    /**
     * Always the key-up time, without the key-down fallback used by getEpochTime.
     */
    public long getRawEpochTime() {
        return keyboardEvent.touchUpTimeMilli;
    }

    public long getEventTime() {
        return keyboardEvent.touchDownTimeSysClock == 0 ? keyboardEvent.touchUpTimeSysClock : keyboardEvent.touchDownTimeSysClock;
    }

    public long getRawEventTime() {
        return keyboardEvent.touchUpTimeSysClock;
    }

    /**
     * A null key-down array means no sample was taken then, so the up reading is returned;
     * getGyroscope and getLinearAccelerometer follow the same rule.
     */
    public Double[] getAccelerometer() {
        return keyboardEvent.downAccelerometerValues == null ? upAccelerometer : keyboardEvent.downAccelerometerValues;
    }

    public Double[] getGyroscope() {
        return keyboardEvent.downGyroscopeValues == null ? upGyroscope : keyboardEvent.downGyroscopeValues;
    }

    public Double[] getLinearAccelerometer() {
        return keyboardEvent.downLinearAccelerometerValues == null ? upLinearAccelerometer : keyboardEvent.downLinearAccelerometerValues;
    }

    public KeyboardEvent getKeyboardEvent() {
        return keyboardEvent;
    }

    public Double[] getUpAccelerometer() {
        return upAccelerometer;
    }

    public Double[] getUpGyroscope() {
        return upGyroscope;
    }

    public Double[] getUpLinearAccelerometer() {
        return upLinearAccelerometer;
    }
}
