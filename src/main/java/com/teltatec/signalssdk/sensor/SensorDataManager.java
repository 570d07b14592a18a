/*
 * Process-wide registry of SensorDataCollector instances by name, which passes each recorded
 * gesture to every registered collector. SensorType lists the sensor kinds together with their
 * string names.
 */
package com.teltatec.signalssdk.sensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SensorDataManager {

    public enum SensorType {
        ACCELEROMETER("accelerometer"),
        GYROSCOPE("gyroscope"),
        LINEAR_ACCELEROMETER("linearAccelerometer"),
        ORIENTATION("orientation");

        private final String sensorName;

        SensorType(String name) {
            sensorName = name;
        }

        public String getSensorName(){
            return sensorName;
        }
    }

    private static SensorDataManager instance;

    private Map<String, SensorDataCollector> collectors = new HashMap<>();

    private SensorDataManager() {
    }

    /**
     * Creates the single instance lazily. The class lock guards creation, and the second null
     * check stops two racing threads from each creating one.
     */
    public static SensorDataManager getInstance() {
        if (instance == null) {
            synchronized (SensorDataManager.class) {
                if (instance == null) {
                    instance = new SensorDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Records an instant as the zero-length range [t, t], so with a positive delta a collector
     * keeps snapshots within delta of t.
     */
    public void recordTimestamp(long upTimestamp) {
        for (Entry<String, SensorDataCollector> entry : collectors.entrySet()) {
            SensorDataCollector collector = entry.getValue();
            collector.addGesture(new TimeRange(upTimestamp, upTimestamp));
        }
    }

    /**
     * Null or empty lists are ignored. Each collector copies the elements into its own pending
     * list, so all collectors share the same TimeRange objects.
     */
    public void addGestureDurations(ArrayList<TimeRange> gestureDurations) {
        if (gestureDurations == null || gestureDurations.size() == 0) {
            return;
        }
        for (Entry<String, SensorDataCollector> entry : collectors.entrySet()) {
            SensorDataCollector collector = entry.getValue();
            collector.addGestures(gestureDurations);
        }
    }

    public SensorDataCollector getCollector(String name) {
        return collectors.get(name);
    }

    public void setCollector(String name, SensorDataCollector collector) {
        collectors.put(name, collector);
    }
}
