package com.teltatec.signalssdk.metrics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.model.payload.MetricsData;

/**
 * Timer that captures the average duration of interaction sessions.
 */
public class InteractionTimer {
  private final RunningAverage sampleAverage;
  private long startedAt;

  public InteractionTimer() {
    this.startedAt = 0L;
    this.sampleAverage = new RunningAverage();
  }

  /**
   * Start time of the interaction.
   */
  public void start() {
    this.startedAt = SystemClock.elapsedRealtime();
  }

  /**
   * End time of the interaction
   */
  public void stop () {
    // Stop without a start does nothing; startedAt is cleared so a second stop adds no sample.
    if (this.startedAt > 0) {
      final long delta = SystemClock.elapsedRealtime() - this.startedAt;
      this.sampleAverage.addSample(delta);
      this.startedAt = 0;
    }
  }

  /**
   * Evaluate the calculated metrics and store them in the passed object.
   *
   * @param metrics MetricsData object to store the values
   */
  void addMetrics (@NonNull MetricsData metrics) {
    // An average of 0 means there were no samples since the last reset, so nothing is written.
    if (this.sampleAverage.getAverage() > 0) {
      metrics.setLayoutCalcTime(this.sampleAverage.getAverage());
    }
  }

  /**
   * Resets the internal values of the timer.
   */
  void reset() {
    sampleAverage.reset();
  }
}
