/*
 * Buffers timestamped snapshots for one sensor and returns only those near recorded gestures.
 * Listeners feed addSnapshot, and SensorDataManager feeds addGesture and addGestures.
 * getRelevantSensorData merges pending and previous gestures, swaps out the snapshot map, filters
 * it by the configured delta window and converts what remains to SensorData. Every method that
 * touches the shared map or the gesture lists synchronizes on this instance.
 */
package com.teltatec.signalssdk.sensor;

import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.model.payload.SensorData;
import com.teltatec.signalssdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * collect sensor data associated with user gestures
 */

public class SensorDataCollector {

    private final String sensorName;
    private final PointerManager pointerManager;
    private List<TimeRange> previousGestures;
    private List<TimeRange> pendingGestures;
    /**
     * Keyed by timestamp, so snapshots stay in time order and a snapshot with an equal timestamp
     * replaces the earlier one.
     */
    private NavigableMap<Long, SensorSnapshot> snapshots;

    public SensorDataCollector(String sensorName, PointerManager pointerManager) {
        this.sensorName = sensorName;
        this.pointerManager = pointerManager;
        snapshots = new TreeMap<>();
        previousGestures = new ArrayList<>();
        pendingGestures = new ArrayList<>();
    }


    private void logCollection(NavigableMap<Long, SensorSnapshot> collectedSensorSnapshotsCopy, List<SensorData> finalRelevantSensorSnapshots) {
        if (snapshots != null) {
            Logger.debug("name: " + sensorName + ". collectedSensorSnapshots: " + collectedSensorSnapshotsCopy.size() + ". sensorsTimestampDeltaInMillis: " + pointerManager.getClientConfig().getSensorsDeltaInMillis() + ". relevantSensorData size: " + finalRelevantSensorSnapshots.size());
        }

    }


    private synchronized List<SensorData> collectSensorData(List<TimeRange> allGestures) {

        // The buffer is copied and replaced under the lock, so snapshots added afterwards go into
        // a fresh map and the sample cap in addSnapshot counts from zero again.
        NavigableMap<Long, SensorSnapshot> collectedSensorSnapshotsCopy = new TreeMap<>(this.snapshots);

        snapshots = new TreeMap<>();
        List<SensorData> finalRelevantSensorSnapshots = new ArrayList<>();
        // A positive delta filters by gesture windows. A zero or negative delta returns every
        // buffered snapshot, whether or not it lies near a gesture.
        if (pointerManager.getClientConfig().getSensorsDeltaInMillis() > 0) {
            if (!collectedSensorSnapshotsCopy.isEmpty()) {
                finalRelevantSensorSnapshots = toSensorReadings(filterSnapshots(allGestures, collectedSensorSnapshotsCopy));
            }
        } else {
            finalRelevantSensorSnapshots = toSensorReadings(collectedSensorSnapshotsCopy);
        }
        logCollection(collectedSensorSnapshotsCopy, finalRelevantSensorSnapshots);

        return finalRelevantSensorSnapshots;

    }

    /**
     * Keeps a snapshot whose timestamp lies within [start - delta, end + delta] of any gesture.
     * With delta 100 and gesture [1000, 1200], timestamps 900 and 1300 are kept, while 899 and
     * 1301 are not. A snapshot that matches several overlapping gestures appears once, since
     * results are keyed by timestamp.
     */
    private NavigableMap<Long, SensorSnapshot> filterSnapshots(List<TimeRange> allGestures, NavigableMap<Long, SensorSnapshot> collectedSensorSnapshotsCopy) {

        NavigableMap<Long, SensorSnapshot> relevantSensorSnapshots = new TreeMap<>();
        for (int i = 0; i < allGestures.size(); i++) {
            TimeRange gesture = allGestures.get(i);
            for (Entry<Long, SensorSnapshot> entry : collectedSensorSnapshotsCopy.entrySet()) {
                SensorSnapshot sensorSnapshot = entry.getValue();
                long timestamp = sensorSnapshot.getTimestamp();
                if (timestamp >= gesture.getStart() - pointerManager.getClientConfig().getSensorsDeltaInMillis() && timestamp <= gesture.getEnd() + pointerManager.getClientConfig().getSensorsDeltaInMillis()) {
                    relevantSensorSnapshots.put(timestamp, sensorSnapshot);
                }
            }
        }
        return relevantSensorSnapshots;
    }


    /**
     * Drops snapshots whose value array is null or does not hold exactly three values; the output
     * follows ascending timestamp order.
     */
    private List<SensorData> toSensorReadings(NavigableMap<Long, SensorSnapshot> sensorSnapshots) {
        List<SensorData> relevantSensorData = new ArrayList<>();
        if (sensorSnapshots != null && !sensorSnapshots.isEmpty()) {
            for (Entry<Long, SensorSnapshot> entry : sensorSnapshots.entrySet()) {
                SensorSnapshot sensorSnapshot = entry.getValue();
                Double[] values = sensorSnapshot.getValues();

                if (values != null && values.length == 3) {
                    SensorData data = new SensorData(values[0], values[1], values[2], sensorSnapshot.getTimestamp());
                    relevantSensorData.add(data);
                }
            }
        }
        return relevantSensorData;
    }

    public void addSnapshot(long timestamp, SensorSnapshot snapshot) {
        synchronized (this) {
            // Once the buffer holds maxSensorSamples entries, new snapshots are discarded until a
            // collection swaps the buffer out. This includes a snapshot whose timestamp is already
            // present. With a maximum of 2, a third snapshot is dropped.
            if (this.snapshots.size() < pointerManager.getClientConfig().getMaxSensorSamples()) {
                this.snapshots.put(timestamp, snapshot);
            }
        }
    }


    synchronized void addGestures(ArrayList<TimeRange> gestures) {
        pendingGestures.addAll(gestures);
    }

    synchronized void addGesture(TimeRange gesture) {
        pendingGestures.add(gesture);
    }

    public synchronized List<SensorData> getRelevantSensorData() {
        List<TimeRange> allGestures = new ArrayList<>();
        // Each call uses the gestures added since the last call plus those the last call used.
        // Because of the rotation below, a gesture takes part in at most two consecutive
        // collections.
        allGestures.addAll(pendingGestures);
        allGestures.addAll(previousGestures);
        previousGestures = pendingGestures;
        pendingGestures = new ArrayList<>();
        // With no gestures the buffer is left untouched, so its snapshots carry over to the next
        // call, still bounded by the sample cap.
        if (allGestures.size() == 0) {
            Logger.debug("Can't add relevant sensor data. No gestures provided");
            return new ArrayList<>();
        }
        List<SensorData> finalRelevantSensorSnapshots = this.collectSensorData(allGestures);
        if (snapshots != null) {
            snapshots.clear();
        }

        return finalRelevantSensorSnapshots;
    }


}
