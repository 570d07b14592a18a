package com.teltatec.signalssdk.metrics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.model.payload.MetricsData;

/**
 * Timer that measures generic launch delay.
 */
public class LaunchTimer {

    private long startTime;
    private boolean resumeRecorded = false;
    private boolean startRecorded = false;
    private long lastLatency;

    private final RunningAverage averageLatency;
    private long launchDelay;
    private long resumeDelay;

    public LaunchTimer() {
        this.startTime = 0L;
        this.lastLatency = 0L;
        this.launchDelay = 0L;
        this.resumeDelay = 0L;
        this.averageLatency = new RunningAverage();
    }

    /**
     * Sets the reference start time, moved back by the given time.
     *
     * @param additionalTime time already elapsed before this call
     */
    public void markStart(final long additionalTime) {
        // Uses elapsedRealtime, so a positive additionalTime moves the start earlier; all deltas
        // share this clock.
        this.startTime = SystemClock.elapsedRealtime() - additionalTime;
    }

    /**
     * Records the delay since the start time, once.
     */
    public void markLaunch() {
        // A startTime of 0 means markStart was never called, so nothing is recorded.
        if (!startRecorded && startTime > 0L) {
            startRecorded = true;
            launchDelay = SystemClock.elapsedRealtime() - startTime;
        }
    }

    /**
     * Adds the time elapsed since the given start time to the average latency.
     *
     * @param requestStartTime start time of the measured request
     */
    public void recordLatency(final long requestStartTime) {
        final long now = SystemClock.elapsedRealtime();
        averageLatency.addSample(now - requestStartTime);
    }

    /**
     * Records the delay since the start time once, and the latency since the sent time.
     *
     * @param sentTimestamp sent time of the request
     */
    public void markResume(final long sentTimestamp) {
        // The resume delay is recorded only the first time; later calls update only lastLatency.
        if (!resumeRecorded && startTime > 0L) {
            resumeRecorded = true;
            resumeDelay = SystemClock.elapsedRealtime() - startTime;
        }
        // A non-positive timestamp means there was no sent time, so lastLatency keeps its previous
        // value.
        if (sentTimestamp > 0) {
            lastLatency = SystemClock.elapsedRealtime() - sentTimestamp;
        }
    }

    /**
     * Adds the recorded delays and latencies to the metrics data object.
     *
     * @param metrics MetricsData object to store the values
     */
    void addMetrics(@NonNull MetricsData metrics) {

        // Zero values mean nothing was measured, so they are left out of the metrics.
        if (launchDelay > 0) {
            metrics.setInitFlowTime(launchDelay);
        }
        if (resumeDelay > 0) {
            metrics.setPongTime(resumeDelay);
        }
        if (lastLatency > 0) {
            metrics.setPongRequestTime(lastLatency);
        }
        final double average = averageLatency.getAverage();
        if (average > 0) {
            metrics.setKeyboardAutoScanTime(average);
        }
    }

    /**
     * Resets the stored delays and latencies.
     */
    void reset() {
        // reset does not clear the recorded flags, so the launch and resume delays are measured
        // only once per timer.
        launchDelay = 0L;
        resumeDelay = 0L;
        lastLatency = 0L;
        averageLatency.reset();
    }

}
