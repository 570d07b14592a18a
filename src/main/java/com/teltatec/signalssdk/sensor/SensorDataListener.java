/*
 * Receives sensor events and records the first three event values, with a timestamp, into its
 * SensorDataCollector. It does this only while the SDK is enabled, not paused and configured with
 * a positive sample cap. Timestamps are moved onto the SystemClock.uptimeMillis clock so the
 * collector can compare them with gesture TimeRange values. The latest values are also kept for
 * getValues, and reset zeroes them.
 */
package com.teltatec.signalssdk.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.state.SdkState;

/**
 * listen to sensor changes, collect sensor data
 */

public class SensorDataListener implements SensorEventListener {

    public String name;
    private long lastTimestamp;
    private final Double[] values = new Double[]{0.0, 0.0, 0.0};
    private final SensorDataCollector collector;
    @NonNull
    private final PointerManager pointerManager;

    @NonNull
    private final SdkState sdkState;

    public SensorDataListener(String name, SensorDataCollector collector, @NonNull PointerManager pointerManager, @NonNull SdkState sdkState) {
        this.name = name;
        this.collector = collector;
        this.pointerManager = pointerManager;
        this.sdkState = sdkState;
    }

    private boolean isCollectionReady() {
        if (!sdkState.isSdkEnabled()) {
            return false;
        }
        if (sdkState.isPaused()) {
            return false;
        }

        return pointerManager.getClientConfig().getMaxSensorSamples() > 0;
    }

    /**
     * Measures the event's age against both elapsedRealtimeNanos and System.nanoTime, then
     * subtracts that age from uptimeMillis. For an event 20,000,000 ns old at uptime 50,000 ms,
     * the result is 49,980 ms; if both ages are negative, the result is the current uptime. Before
     * API 17 the two ages are identical.
     */
    private long calculateEventTime(SensorEvent se) {
        long sensorTimestamp = 0L;
        long realtimeNanos;
        long nanoTime = System.nanoTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            realtimeNanos = SystemClock.elapsedRealtimeNanos();
        } else {
            realtimeNanos = nanoTime;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        long sensorElapsedNanos = realtimeNanos - se.timestamp;
        // nanoseconds elapsed since the event, measured against System.nanoTime()
        long sensorSystemNanos = nanoTime - se.timestamp;
        // Uses the elapsed-realtime age when it is non-negative and no larger than the nanoTime
        // age; otherwise the nanoTime age, or zero when that is negative.
        if ((sensorElapsedNanos >= 0L) && (sensorElapsedNanos <= sensorSystemNanos)) {
            sensorTimestamp = sensorElapsedNanos / 1000000L;
        } else if (sensorSystemNanos >= 0L) {
            sensorTimestamp = sensorSystemNanos / 1000000L;
        }
        return uptimeMillis - sensorTimestamp;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (isCollectionReady()) {
            long sensorTimestamp = calculateEventTime(sensorEvent);
            synchronized (this) {
                // Needs at least three event values. The array is cloned below so each snapshot
                // keeps its own copy while this shared array is overwritten by the next event.
                values[0] = (double) sensorEvent.values[0];
                values[1] = (double) sensorEvent.values[1];
                values[2] = (double) sensorEvent.values[2];
                lastTimestamp = sensorTimestamp;

                Double[] newDoubles = values.clone();
                SensorSnapshot snapshot = new SensorSnapshot(newDoubles, lastTimestamp);
                // The collector's lock is taken while this listener's lock is held.
                collector.addSnapshot(lastTimestamp, snapshot);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns a copy so callers cannot change the listener's current values.
     */
    public synchronized Double[] getValues() {
        return values.clone();
    }

    public synchronized void reset() {
        values[0] = 0.0;
        values[1] = 0.0;
        values[2] = 0.0;
        lastTimestamp = 0L;
    }

}
