package com.teltatec.signalssdk.metrics;

import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.model.payload.MetricsData;

/**
 * This class collects the metrics of its timers.
 */
public class MetricsCollector {

  private final boolean metricsEnabled;
  private int frequency = 5;

  private final LaunchTimer launchTimer;
  private final PeakDurationTimer peakTimer;
  private final RequestTimer requestTimer;
  private final InteractionTimer interactionTimer;

  public MetricsCollector() {
    // Sampled once per collector; when disabled, collect always returns an empty MetricsData.
    this.metricsEnabled = Math.random() <= Constants.METRICS_ENABLED_FACTOR;
    this.launchTimer = new LaunchTimer();
    this.peakTimer = new PeakDurationTimer();
    this.requestTimer = new RequestTimer();
    this.interactionTimer = new InteractionTimer();
  }

  /**
   * Generates a new MetricsData object for the given payload.
   *
   * @param payloadIndex index of the payload, checked against the frequency.
   * @return MetricsData object containing the metric data.
   */
  public MetricsData collect(final int payloadIndex) {
    final MetricsData metricsData =  new MetricsData();
    // A frequency of 0 makes % throw ArithmeticException; with 5, indexes 0, 5, 10 include
    // metrics.
    if (metricsEnabled && payloadIndex % frequency == 0) {
      launchTimer.addMetrics(metricsData);
      peakTimer.addMetrics(metricsData);
      requestTimer.addMetrics(metricsData);
      interactionTimer.addMetrics(metricsData);

      // Timers are reset only after all of them have been read, so each payload carries the values
      // since the last collection.
      launchTimer.reset();
      peakTimer.reset();
      requestTimer.reset();
      interactionTimer.reset();
    }
    return metricsData;
  }

  /**
   * Sets the Metrics collection frequency factor.
   * The value represents how often metrics are being collected:
   * 1 would include metrics data in every payload,
   * 2 would include it every second payload,
   * 3 every third payload etc.
   *
   * @param metricsFrequency the collection frequency.
   */
  public void setFrequency(int metricsFrequency) {
    // Not validated; a value of 0 or less affects the modulo check in collect.
    this.frequency = metricsFrequency;
  }

  /**
   * Get the launch timer.
   *
   * @return reference to launch timer.
   */
  public LaunchTimer getLaunchTimer() {
    return this.launchTimer;
  }

  /**
   * Get the interaction timer.
   *
   * @return reference to interaction timer.
   */
  public InteractionTimer getInteractionTimer() {
    return this.interactionTimer;
  }

  /**
   * Get the peak timer.
   *
   * @return reference to peak timer.
   */
  public PeakDurationTimer getPeakTimer() {
    return this.peakTimer;
  }

  /**
   * Get the request timer.
   *
   * @return reference to request timer.
   */
  public RequestTimer getRequestTimer() {
    return this.requestTimer;
  }

}
