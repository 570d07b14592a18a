/*
 * Holds the leaves collected by one scan of a screen, together with the wall-clock time at which
 * the snapshot was made.
 */
package com.teltatec.signalssdk.sdk.layout;

import java.util.HashSet;

import lombok.NonNull;

public class LayoutSnapshot {
    @NonNull
    private final HashSet<LayoutLeaf> leaves;
    private final long timestamp;

    public LayoutSnapshot(@NonNull HashSet<LayoutLeaf> layoutLeaves) {
        this.leaves = layoutLeaves;
        // Wall-clock milliseconds, because shouldScan compares this against
        // System.currentTimeMillis() to decide whether the snapshot is stale.
        this.timestamp = System.currentTimeMillis();
    }

    @NonNull
    public HashSet<LayoutLeaf> getLeaves() {
        return leaves;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
