/*
 * Start and end times of a gesture, which SensorDataCollector treats as inclusive at both ends;
 * equal values mark a single instant.
 */
package com.teltatec.signalssdk.sensor;

/**
 * gesture time representation
 */
public class TimeRange {

    private long start;
    private long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    long getEnd() {
        return end;
    }

    long getStart() {
        return start;
    }
}
