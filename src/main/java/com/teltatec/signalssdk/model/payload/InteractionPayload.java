/*
 * Top-level container for one batch of collected data. It holds identifying strings for the user,
 * application, device and session, an index, a MetricsData record, and lists of Gesture,
 * KeyboardInteraction, SessionTagData and four SensorData streams. It is built once through its
 * single constructor and is immutable afterwards. getStToken is the only value a caller can read
 * back from it.
 */
package com.teltatec.signalssdk.model.payload;

import com.teltatec.signalssdk.json.JsonField;

import java.util.ArrayList;
import java.util.List;

public class InteractionPayload {
    private final String username;
    private final String applicationId;
    private final String deviceType;
    private final String deviceId;
    private final String appSessionId;
    private final String payloadId;
    private final String stToken;
    /**
     * The caller passes this in and it is stored as given. Nothing here checks its range or
     * increments it.
     */
    private final int index;
    @JsonField(complex = true)
    private final MetricsData metricsData;
    @JsonField(type = ArrayList.class, value = Gesture.class)
    private final List<Gesture> gestures;
    @JsonField(type = ArrayList.class, value = KeyboardInteraction.class)
    private final List<KeyboardInteraction> keyboardInteractionPayloads;
    @JsonField(type = ArrayList.class, value = SessionTagData.class)
    private final List<SessionTagData> tags;
    /**
     * The four sensor lists share one element type and identical annotations, so only their field
     * names tell them apart.
     */
    @JsonField(type = ArrayList.class, value = SensorData.class)
    private final List<SensorData> accelerometerData;
    @JsonField(type = ArrayList.class, value = SensorData.class)
    private final List<SensorData> gyroscopeData;
    @JsonField(type = ArrayList.class, value = SensorData.class)
    private final List<SensorData> linearAccelerometerData;
    @JsonField(type = ArrayList.class, value = SensorData.class)
    private final List<SensorData> rotationData;

    /**
     * Arguments are positional. Seven String parameters come first and four List<SensorData>
     * parameters come last, so swapping two within either group still compiles and silently
     * mislabels the data. Each list is stored by reference, not copied.
     */
    public InteractionPayload(String username,
                              String applicationId,
                              String deviceType,
                              String deviceId,
                              String appSessionId,
                              String payloadId,
                              String stToken,
                              int index,
                              MetricsData metricsData,
                              List<Gesture> gestures,
                              List<KeyboardInteraction> keyboardInteractionPayloads,
                              List<SessionTagData> tags,
                              List<SensorData> accelerometerData,
                              List<SensorData> gyroscopeData,
                              List<SensorData> linearAccelerometerData,
                              List<SensorData> rotationData) {
        this.username = username;
        this.applicationId = applicationId;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.appSessionId = appSessionId;
        this.payloadId = payloadId;
        this.stToken = stToken;
        this.index = index;
        this.metricsData = metricsData;
        this.gestures = gestures;
        this.keyboardInteractionPayloads = keyboardInteractionPayloads;
        this.tags = tags;
        this.accelerometerData = accelerometerData;
        this.gyroscopeData = gyroscopeData;
        this.linearAccelerometerData = linearAccelerometerData;
        this.rotationData = rotationData;
    }

    public String getStToken() {
        return stToken;
    }
}
