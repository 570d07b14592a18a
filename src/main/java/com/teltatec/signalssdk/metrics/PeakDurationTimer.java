package com.teltatec.signalssdk.metrics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.model.payload.MetricsData;

/**
 * Timer used to measure task durations and keep track of the peak duration.
 */
public class PeakDurationTimer {
  private long startedAt;
  private long peak;
  private long lastDuration;

  public PeakDurationTimer() {
    this.startedAt = 0L;
    this.peak = 0;
    this.lastDuration = 0;
  }

  /**
   * Start time of the task to capture latency between start and stop events.
   */
  public void start() {
    this.startedAt = SystemClock.elapsedRealtime();
  }

  /**
   * End time of the task to capture latency between start and stop events.
   */
  public void stop () {
    // Only the latest start/stop duration is kept, and a stop without a start changes nothing.
    if (this.startedAt > 0) {
      this.lastDuration = SystemClock.elapsedRealtime() - this.startedAt;
      this.startedAt = 0;
    }
  }

  /**
   * Evaluate the calculated metrics and store them in the passed object.
   *
   * @param metrics MetricsData object to store the values
   */
  void addMetrics (@NonNull MetricsData metrics) {
    // The peak is never reset, so a value is written only when a new all-time maximum appears; for
    // example, with durations 50, 30, 80 only 50 and 80 are written.
    if (this.lastDuration > this.peak) {
      this.peak = this.lastDuration;
      metrics.setMetadataCalcTime(this.peak);
    }
  }

  /**
   * Resets the internal values of the timer.
   */
  void reset() {
    // Only lastDuration is cleared, so the peak stays across collections.
    this.lastDuration = 0;
  }
}
