/*
 * Immutable named tag with two timestamps, timestamp and epochTs, set once in the constructor and
 * never read back.
 */
package com.teltatec.signalssdk.model.payload;

@SuppressWarnings("unused")
public class SessionTagData {
    private final String name;
    private final long timestamp;
    private final long epochTs;

    public SessionTagData(String name, long timestamp, long epochTs) {
        this.name = name;
        this.timestamp = timestamp;
        this.epochTs = epochTs;
    }
}
