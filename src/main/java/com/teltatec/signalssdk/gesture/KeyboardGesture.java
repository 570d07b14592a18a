package com.teltatec.signalssdk.gesture;

import com.teltatec.signalssdk.keyboard.KeyboardEvent;

/**
 * A key press recorded as a gesture of type 10, with sensor values read when it is handled as
 * fallbacks for values missing in the event.
 */
public class KeyboardGesture extends GestureEvent {
    private final KeyboardEvent keyboardEvent;
    private final Double[] upAccelerometer;
    private final Double[] upGyroscope;
    private final Double[] upLinearAccelerometer;

    public KeyboardGesture(KeyboardEvent keyboardEvent, Double[] upAccelerometer, Double[] upGyroscope, Double[] upLinearAccelerometer, String pageName, String checksum) {
        super(pageName, checksum, 10);
        this.keyboardEvent = keyboardEvent;
        this.upAccelerometer = upAccelerometer;
        this.upGyroscope = upGyroscope;
        this.upLinearAccelerometer = upLinearAccelerometer;
    }

    public long getDownTime() {
        // A zero downTime falls back to eventDownTime; getUpTime and getEventTime follow the same
        // zero-means-missing rule.
        return keyboardEvent.downTime == 0 ? keyboardEvent.eventDownTime : keyboardEvent.downTime;
    }

    public int getKeyCode() {
        return keyboardEvent.keyCode;
    }

    public int getKeyAction() {
        return keyboardEvent.keyAction;
    }

    public long getUpTime() {
        return keyboardEvent.upTime == 0 ? keyboardEvent.dwellTime : keyboardEvent.upTime;
    }

    public long getDwellTime() {
        return keyboardEvent.dwellTime;
    }

    public long getEventTime() {
        return keyboardEvent.eventTime == 0 ? keyboardEvent.rawEventTime : keyboardEvent.eventTime;
    }

    public long getRawEventTime() {
        return keyboardEvent.rawEventTime;
    }

    public Double[] getAccelerometer() {
        // Prefers sensor values carried by the event; the up values are used only when the event
        // has none.
        return keyboardEvent.accelerometer == null ? upAccelerometer : keyboardEvent.accelerometer;
    }

    public Double[] getGyroscope() {
        return keyboardEvent.gyroscope == null ? upGyroscope : keyboardEvent.gyroscope;
    }

    public Double[] getLinearAccelerometer() {
        return keyboardEvent.linearAccelerometer == null ? upLinearAccelerometer : keyboardEvent.linearAccelerometer;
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
