/*
 * Sends one batch of captured interactions to the service on a background run. The constructor
 * fixes the batch contents and stamps the creation time. run then checks that the batch has not
 * outlived the configured TTL, records gesture time ranges with the shared SensorDataManager, and
 * pulls the matching sensor data. It also adds a session tag for each keyboard gesture, converts
 * gestures through GestureMapper using a process-wide id counter, and builds the payload. It sends
 * the payload only when the SDK is enabled. A successful send resets a shared failure counter and
 * updates the pointer and the token envelope; any exception instead counts toward a remote
 * missed-gestures report.
 */
package com.teltatec.signalssdk.collector;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.state.AppState;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.gesture.KeyboardGesture;
import com.teltatec.signalssdk.gesture.GestureEvent;
import com.teltatec.signalssdk.gesture.SessionTag;
import com.teltatec.signalssdk.gesture.GestureSnapshot;
import com.teltatec.signalssdk.keyboard.KeyboardEvent;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.model.InteractionResponse;
import com.teltatec.signalssdk.model.payload.Gesture;
import com.teltatec.signalssdk.model.payload.InteractionPayload;
import com.teltatec.signalssdk.model.payload.KeyboardInteraction;
import com.teltatec.signalssdk.model.payload.MetricsData;
import com.teltatec.signalssdk.model.payload.SensorData;
import com.teltatec.signalssdk.model.payload.SessionTagData;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.sensor.SensorDataManager;
import com.teltatec.signalssdk.sensor.TimeRange;
import com.teltatec.signalssdk.token.TokenProvider;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class InteractionTask implements Runnable {

    /**
     * Shared across tasks; once consecutive failures reach the failed interaction threshold, one
     * remote error is sent and the count restarts.
     */
    private static final AtomicInteger reportFailures = new AtomicInteger(0);

    /**
     * A static counter that carries gesture ids across tasks in the process: each run starts
     * numbering where the previous run left off.
     */
    private static int gestureCount = 0;

    // all the globals we need to build the request
    @NonNull
    private final Globals globals;
    @NonNull
    private final AppState appState;
    @NonNull
    private final SdkState sdkState;
    @NonNull
    private final PointerManager pointerManager;
    @NonNull
    private final ServiceClient networkManager;
    @NonNull
    private final RemoteLogger remoteLogger;
    @NonNull
    private final TokenProvider tokensManager;

    private final int index; // request index for ordering

    /**
     * Taken at construction, so the TTL includes time spent queued before run. Example: with a 30
     * second TTL, a task built at 1000 ms elapsed and run at 31001 ms is 30001 ms old and expires.
     */
    private final long startTime;

    // the bound variables we ship up
    @NonNull
    private final List<GestureEvent> gestures;
    @NonNull
    private final List<KeyboardInteraction> keyboardInteractions;
    @NonNull
    private final List<SessionTag> sessionTags;
    @NonNull
    private final MetricsData metricsData;
    /**
     * These stay null until attachSensorData runs or a setter is called, and they are passed into
     * the payload as they are.
     */
    private List<SensorData> accelerometerData;
    private List<SensorData> gyroscopeData;
    private List<SensorData> linearAccelerometerData;
    private List<SensorData> orientationData;

    InteractionTask(int index, // pass in the request counter for ordering
                    @NonNull Globals globals,
                    @NonNull AppState appState,
                    @NonNull SdkState sdkState,
                    @NonNull PointerManager pointerManager,
                    @NonNull ServiceClient networkManager,
                    @NonNull RemoteLogger remoteLogger,
                    @NonNull TokenProvider tokensManager,
                    @NonNull List<GestureEvent> gestures,
                    @NonNull List<KeyboardInteraction> keyboardInteractions,
                    @NonNull List<SessionTag> sessionTags,
                    @NonNull MetricsData metricsData) {
        this.index = index;
        this.globals = globals;
        this.appState = appState;
        this.sdkState = sdkState;
        this.pointerManager = pointerManager;
        this.networkManager = networkManager;
        this.remoteLogger = remoteLogger;
        this.tokensManager = tokensManager;
        this.gestures = gestures;
        this.keyboardInteractions = keyboardInteractions;
        this.sessionTags = sessionTags;
        this.metricsData = metricsData;
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Keyboard gestures add a single point, the release raw event time. Touch gestures add the
     * range from the first to the last motion event. All ranges are passed to the sensor manager
     * in one call at the end.
     */
    private void recordGestureTimes(List<GestureEvent> gestures) {
        ArrayList<TimeRange> recordable = new ArrayList<>();
        for (GestureEvent g : gestures) {
            if (g instanceof KeyboardGesture) {
                KeyboardGesture kg = (KeyboardGesture)g;
                SensorDataManager.getInstance().recordTimestamp(kg.getRawEventTime());
            } else {
                GestureSnapshot gestureSnapshot = (GestureSnapshot)g;
                List<MotionEvent> snapshots = gestureSnapshot.getMotionEvents();

                // A touch gesture without motion events has no time range and adds nothing.
                if (snapshots == null || snapshots.size() == 0)
                    continue;

                long gestureStartTS = snapshots.get(0).getEventTime();
                long gestureEndTS = snapshots.get(snapshots.size() - 1).getEventTime();
                recordable.add(new TimeRange(gestureStartTS, gestureEndTS));
            }
        }

        SensorDataManager.getInstance().addGestureDurations(recordable);
    }

    /**
     * Fetches the relevant data from each of the four sensor collectors and stores it on this task
     * for the payload.
     */
    private void attachSensorData() {
        SensorDataManager sdm = SensorDataManager.getInstance();
        List<SensorData> accelerometerRelevantSensorData =
                sdm.getCollector(SensorDataManager.SensorType.ACCELEROMETER.getSensorName()).getRelevantSensorData();
        List<SensorData> gyroscopeRelevantSensorData =
                sdm.getCollector(SensorDataManager.SensorType.GYROSCOPE.getSensorName()).getRelevantSensorData();
        List<SensorData> linearAccelerometerRelevantSensorData =
                sdm.getCollector(SensorDataManager.SensorType.LINEAR_ACCELEROMETER.getSensorName()).getRelevantSensorData();
        List<SensorData> orientationRelevantSensorData =
                sdm.getCollector(SensorDataManager.SensorType.ORIENTATION.getSensorName()).getRelevantSensorData();
        setAccelerometerData(accelerometerRelevantSensorData);
        setGyroscopeData(gyroscopeRelevantSensorData);
        setLinearAccelerometerData(linearAccelerometerRelevantSensorData);
        setOrientationData(orientationRelevantSensorData);
    }

    private void reportMissedGestures(Exception error) {
        try {
            // Example with a threshold of 3: the third counted failure sends one error with code
            // 5000 and sets the count back to 0, so the next report needs three more. Any failure
            // here, including while reading the config, is only logged locally.
            if (reportFailures.incrementAndGet() >= pointerManager.getClientConfig().getFailedInteractionThreshold()) {
                reportFailures.set(0);
                remoteLogger.sendLog(new ErrorReport(error, "missed multiple gestures", 5000));
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "report gestures failure - something went wrong");
        }
    }

    private void sendInteraction(InteractionPayload interactionPayload) throws Exception {
        InteractionResponse data = networkManager.sendInteractions(interactionPayload);
        Logger.log(Log.VERBOSE, "sending gestures");
        // The reset happens once sendInteractions returns without throwing, even if the response
        // turns out to be null below.
        reportFailures.set(0); //reset error count
        if (data != null) {
            // The pointer update receives the current token before the new envelope from the
            // response is stored.
            pointerManager.updateFromChecksum(data.getChecksum(), data.getSdkMode(),
                    networkManager, tokensManager.getToken());
            tokensManager.setEnvelope(data.getEnvelope());
        } else {
            // A null response is reported remotely with code 5001 and does not update the pointer
            // or the envelope.
            remoteLogger.sendLog(new ErrorReport("Failed to parse interaction response", 5001));
        }
    }

    private void addKeyboardTag(@NonNull KeyboardGesture keyboardGesture) {
        KeyboardEvent keyboardEvent = keyboardGesture.getKeyboardEvent();
        int inputType = keyboardEvent.targetType;
        // The leading space is part of the label, so the formatted text has two spaces before it.
        String inputTypeString = Utils.isPasswordInputType(inputType) ? " secure" : " nonsecure";
        // Example: input type 1, field at 10.5 and 20, tag name EditText, length 5, operation 1,
        // and not a password type give "keyboardTag 1-10.500000-20.000000-EditText: 5 1
        // nonsecure".
        String keyboardEventInfo = String.format(Locale.US, "keyboardTag %s-%f-%f-%s: %d %d %s",
                inputType,
                keyboardEvent.editTextX,
                keyboardEvent.editTextY,
                keyboardEvent.tagName,
                keyboardEvent.length,
                keyboardEvent.operation,
                inputTypeString);
        // The tag is appended to the same list object the constructor received, so the caller's
        // list grows too. The tag is timestamped with the raw event and epoch times.
        sessionTags.add(SessionTag.forName(keyboardEventInfo)
                .setTimestamp(keyboardGesture.getRawEventTime())
                .setEpochTs(keyboardGesture.getRawEpochTime())
                .build());
    }

    /**
     * A null or empty input gives an empty list. Each tag's name is its toString. A tag that fails
     * to convert is logged and left out, and the rest are still converted.
     */
    private List<SessionTagData> buildSessionTags(List<SessionTag> sessionTags) {
        List<SessionTagData> result = new ArrayList<>();
        if (sessionTags != null && !sessionTags.isEmpty()) {
            for (SessionTag sessionTag : sessionTags) {
                try {
                    SessionTagData tag = new SessionTagData(sessionTag.toString(),
                            sessionTag.getTimestamp(), sessionTag.getEpochTs());
                    result.add(tag);
                } catch (Exception e) {
                    Logger.errorWithMessage(e, "Failed to create tag as json");
                }
            }
        }
        return result;
    }

    @Override
    public void run() {
        try {
            // A task older than the interaction TTL (in seconds) is dropped, and the drop counts
            // as a missed batch.
            if (SystemClock.elapsedRealtime() - startTime > TimeUnit.SECONDS.toMillis(pointerManager.getClientConfig().getInteractionTtlSeconds()))
                throw new IllegalStateException("interaction expired");

            //record gesture times for the sensor data
            recordGestureTimes(gestures);

            //attach sensor data to interaction
            attachSensorData();

            //add session tags
            for (GestureEvent g : gestures) {
                // Keyboard tags are added here, before buildSessionTags runs below, so they are
                // included in this payload.
                if (g instanceof KeyboardGesture) {
                    addKeyboardTag((KeyboardGesture) g);
                }
            }

            //convert gestures
            List<Gesture> convertedGestures = new ArrayList<>();
            GestureMapper gestureMapper = new GestureMapper(globals.getContext());
            // Ids start at the shared counter. The counter then grows by the converted count,
            // which equals the number of raw gestures.
            gestureMapper.convertGestures(convertedGestures, gestures, gestureCount);

            //bump the gesture count
            gestureCount += convertedGestures.size();

            // With a user id set, the keyboard interactions are marked as identified and the user
            // id replaces the device id as the payload's first identifier.
            boolean hasUserId = !TextUtils.isEmpty(appState.getUserId());
            KeyboardInteraction.setIdentified(keyboardInteractions, hasUserId);
            // A fresh random UUID is generated for every payload. The device id is sent in its own
            // field whether or not the user id replaced it as the first identifier.
            InteractionPayload interactionPayload = new InteractionPayload(hasUserId ? appState.getUserId() : globals.getDeviceId(),
                    globals.getAppId(), Constants.deviceType, globals.getDeviceId(), appState.getAppSessionId(),
                    UUID.randomUUID().toString(), tokensManager.getToken(), index,
                    metricsData, convertedGestures, keyboardInteractions,
                    buildSessionTags(sessionTags),
                    accelerometerData, gyroscopeData, linearAccelerometerData, orientationData);

            // When the SDK is disabled the payload is built and then dropped; nothing is sent and
            // the failure counter is not reset.
            if (sdkState.isSdkEnabled())
                sendInteraction(interactionPayload);

        } catch (Exception e) {
            // Every exception from the steps above ends here, including an expired task, and each
            // one counts toward the missed-gestures report.
            Logger.errorWithMessage(e, "failed to process gestures");
            reportMissedGestures(e);
        }
    }

    /**
     * Setters for the sensor lists; attachSensorData uses them, and they replace any earlier
     * value.
     */
    public void setAccelerometerData(List<SensorData> accelerometerRelevantSensorData) {
        this.accelerometerData = accelerometerRelevantSensorData;
    }

    public void setGyroscopeData(List<SensorData> gyroscopeRelevantSensorData) {
        this.gyroscopeData = gyroscopeRelevantSensorData;
    }

    public void setLinearAccelerometerData(List<SensorData> linearAccelerometerRelevantSensorData) {
        this.linearAccelerometerData = linearAccelerometerRelevantSensorData;
    }

    public void setOrientationData(List<SensorData> orientationRelevantSensorData) {
        this.orientationData = orientationRelevantSensorData;
    }
}
