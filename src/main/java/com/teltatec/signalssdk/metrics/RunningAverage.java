package com.teltatec.signalssdk.metrics;

final class RunningAverage {

  /**
   * Static, so all instances share one lock and updates to different averages are serialized.
   */
  private static final Object lock = new Object();

  private int count = 0;
  private double average = 0.0;

  /**
   * Adds a new sample to the average calculation.
   *
   * @param newValue new value to update the average
   */
  void addSample(final double newValue) {
    synchronized (lock) {
      count++;
      // Incremental mean; for example, an average of 10 over 2 samples plus a new value of 40
      // gives (10*2+40)/3 = 20.
      average = (average * (count - 1) + newValue) / count;
    }
  }

  /**
   * Resets the average.
   */
  void reset() {
    synchronized (lock) {
      count = 0;
      average = 0.0;
    }
  }

  public double getAverage() {
    synchronized (lock) {
      return average;
    }
  }
}
