/*
 * Immutable record of one touch gesture: its start times, the motion events it produced and sensor
 * samples captured with them, plus the reduce factor, page and optional control it hit.
 * GestureTracker builds one per reported gesture and hands it to the PayloadBatcher; the lists are
 * stored as given, and the tracker passes copies made for that snapshot.
 */
package com.teltatec.signalssdk.gesture;

import android.view.MotionEvent;

import androidx.annotation.Nullable;

import java.util.List;

import com.teltatec.signalssdk.model.element.UiControl;

public class GestureSnapshot extends GestureEvent {

    @Nullable
    private final UiControl uiControl;
    /**
     * Set by GestureTracker from System.nanoTime() at the gesture's onDown, so it only measures
     * intervals; epochTs carries the wall-clock milliseconds from the same moment.
     */
    private final long timestamp;
    private final long epochTs;
    /**
     * GestureTracker appends one entry to each sensor list whenever it records a motion event, so
     * the lists normally line up index by index with this one.
     */
    private final List<MotionEvent> motionEvents;
    private final List<Double[]> accelerometer;
    private final List<Double[]> gyro;
    private final List<Double[]> linearAccelerometer;
    /**
     * Taken from the client config at the moment the snapshot is built.
     */
    private final double snapshotsReduceFactor;

    public GestureSnapshot(long timestamp,
                           long epochTs,
                           List<MotionEvent> motionEvents,
                           List<Double[]> accelerometer,
                           List<Double[]> gyro,
                           List<Double[]> linearAccelerometer,
                           double snapshotsReduceFactor,
                           String pageName,
                           String checksum,
                           int gestureType,
                           @Nullable UiControl uiControl) {
        super(pageName, checksum, gestureType);
        this.timestamp = timestamp;
        this.epochTs = epochTs;
        this.motionEvents = motionEvents;
        this.accelerometer = accelerometer;
        this.gyro = gyro;
        this.linearAccelerometer = linearAccelerometer;
        this.snapshotsReduceFactor = snapshotsReduceFactor;
        this.uiControl = uiControl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEpochTs() {
        return epochTs;
    }

    public List<MotionEvent> getMotionEvents() {
        return motionEvents;
    }

    public List<Double[]> getAccelerometer() {
        return accelerometer;
    }

    public List<Double[]> getGyro() {
        return gyro;
    }

    public List<Double[]> getLinearAccelerometer() {
        return linearAccelerometer;
    }

    public double getSnapshotsReduceFactor() {
        return snapshotsReduceFactor;
    }

    @Nullable
    public UiControl getUiControl() {
        return uiControl;
    }

}
