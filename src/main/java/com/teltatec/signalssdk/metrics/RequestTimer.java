package com.teltatec.signalssdk.metrics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.model.payload.MetricsData;
import com.teltatec.signalssdk.network.ServiceClient.RequestType;

/**
 * Timer that measures gesture request latency and payload size.
 */
public class RequestTimer {

  private final RunningAverage gestureLatency;
  private final RunningAverage payloadSize;

  public RequestTimer() {
    this.gestureLatency = new RunningAverage();
    this.payloadSize = new RunningAverage();
  }

  /**
   * Marks latency for specific request.
   *
   * @param requestType   Type of the request being executed
   * @param sentTimestamp sent time of the request
   */
  public void recordGestureRequest(final RequestType requestType, final long sentTimestamp) {
    // Only GESTURES requests with a positive sent time are sampled.
    if (requestType == RequestType.GESTURES && sentTimestamp > 0) {
      final long delta = SystemClock.elapsedRealtime() - sentTimestamp;
      gestureLatency.addSample(delta);
    }
  }

  /**
   * Stores the size of the processing payload
   *
   * @param size size of the processing payload.
   */
  public void recordPayloadSize(final int size) {
    payloadSize.addSample(size);
  }

  /**
   * Evaluate the calculated metrics and store them in the passed object.
   *
   * @param metrics MetricsData object to store the values
   */
  void addMetrics (@NonNull MetricsData metrics) {
    // The latency is left out when there are no samples, while the payload size below is always
    // written, even as 0.
    if (gestureLatency.getAverage() > 0) {
      metrics.setInteractionsAvgTime(gestureLatency.getAverage());
    }
    metrics.setAvgQueueSize(payloadSize.getAverage());
  }

  /**
   * Resets the internal values of the timer.
   */
  void reset() {
    gestureLatency.reset();
    payloadSize.reset();
  }

}
