package com.teltatec.signalssdk.collector;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.state.AppState;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.gesture.GestureEvent;
import com.teltatec.signalssdk.gesture.GestureSnapshot;
import com.teltatec.signalssdk.gesture.KeyboardGesture;
import com.teltatec.signalssdk.gesture.SessionTag;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.model.payload.KeyboardInteraction;
import com.teltatec.signalssdk.model.element.TagModel;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.token.TokenProvider;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Queue manager class responsible for handling interaction data collection and payload creation.
 */
public class PayloadBatcher {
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
    private final MetricsCollector metricsManager;
    @NonNull
    private final RemoteLogger remoteLogger;
    @NonNull
    private final TokenProvider tokensManager;
    @NonNull
    private List<GestureEvent> gestures = new ArrayList<>();
    @NonNull
    private List<KeyboardInteraction> keyboardInteractions = new ArrayList<>();
    @NonNull
    private List<SessionTag> sessionTags = new ArrayList<>();

    private static int payloadCount = 0;

    /**
     * PayloadBatcher Constructor
     *  @param globals          SDK globals.
     * @param appState         SDK AppState.
     * @param sdkState         SDK SdkState.
     * @param pointerManager   SDK PointerManager.
     * @param networkManager   SDK ServiceClient.
     * @param metricsManager   SDK MetricsCollector.
     * @param remoteLogger     SDK Logger.
     */
    public PayloadBatcher(@NonNull final Globals globals, @NonNull final AppState appState, @NonNull final SdkState sdkState,
                          @NonNull final PointerManager pointerManager,
                          @NonNull final ServiceClient networkManager,
                          @NonNull final MetricsCollector metricsManager, @NonNull final RemoteLogger remoteLogger,
                          @NonNull final TokenProvider tokensManager) {
        this.globals = globals;
        this.appState = appState;
        this.sdkState = sdkState;
        this.pointerManager = pointerManager;
        this.networkManager = networkManager;
        this.metricsManager = metricsManager;
        this.remoteLogger = remoteLogger;
        this.tokensManager = tokensManager;
    }

    /**
     * Assigns fresh lists instead of calling clear(), because the previous lists were handed by
     * reference to an InteractionTask that still reads them on another thread.
     */
    private void clearLists() {
        gestures = new ArrayList<>();
        keyboardInteractions = new ArrayList<>();
        sessionTags = new ArrayList<>();
    }

    /**
     * Records the GESTURES task queue size at the moment a payload is about to be scheduled. A
     * metrics failure is logged and never stops the send.
     */
    private void updateMetrics() {
        try {
            metricsManager.getRequestTimer().recordPayloadSize(TaskExecutor.getGesturesQueueSize());
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to update metrics");
        }
    }

    /**
     * Send Heart Beat.
     * A Heart Beat is created and sent when no payload was sent
     * within the configured interval.
     */
    public synchronized void sendHeartbeat() {
        try {
            final PreferenceStore preferenceStore = new PreferenceStore(globals);
            // User has sent no new interactions
            final long lastPayloadTs = preferenceStore.getLastPayloadTs();
            // A heartbeat goes out only when at least heartBeatFrequencySeconds have passed since the
            // last payload. For example, a value of 300 means 300000 ms since the stored timestamp.
            if (System.currentTimeMillis() - lastPayloadTs >= TimeUnit.SECONDS.toMillis(pointerManager.getClientConfig().getHeartBeatFrequencySeconds())) {
                Logger.debug("user still active - send Heart Beat");
                // The tag joins the pending buffer, so any gestures already waiting go out in the
                // same payload.
                sessionTags.add(SessionTag.forName("HeartBeat").build());
                sendPayload();
            }
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to send heartbeat");
        }
    }

    /**
     * Packs current data buffer into an InteractionTask and schedules it for sending.
     */
    public synchronized void sendPayload() {
        try {
            final AppState appStateCopy = new AppState(appState);
            final SdkState sdkStateCopy = new SdkState(sdkState);
            // payloadCount is static, so request numbers rise across every PayloadBatcher in the
            // process. The same number is used for the task and for its metrics snapshot.
            final int requestNumber = payloadCount++;
            updateMetrics();
            // The task takes the current lists themselves, not copies. They must be replaced by
            // clearLists() before any further add, or new events would leak into this task.
            InteractionTask interactionTask = new InteractionTask(requestNumber, globals, appStateCopy, sdkStateCopy,
                    pointerManager, networkManager, remoteLogger, tokensManager, gestures, keyboardInteractions, sessionTags,
                    metricsManager.collect(requestNumber));
            // Reset state
            clearLists();
            Logger.debug("sending payload number " + requestNumber);
            TaskExecutor.execute(interactionTask, TaskExecutor.TaskType.GESTURES);
            final PreferenceStore preferenceStore = new PreferenceStore(globals);
            // The timestamp is written once the task is scheduled, not once it is delivered. The
            // heartbeat interval is therefore measured from scheduling.
            preferenceStore.setLastPayloadTs(System.currentTimeMillis());
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to send request");
        }
    }

    /**
     * Adds custom session tag to the interaction object.
     *
     * @param sessionTag - SessionTag object to add
     */
    public synchronized void addSessionTag(@NonNull final SessionTag sessionTag) {
        // Tags never count toward getPendingCount(), so adding one never triggers a send.
        sessionTags.add(sessionTag);
    }

    /**
     * Tags with a null name are skipped. Each remaining name becomes a session tag.
     */
    public void addTags(@NonNull final List<TagModel> tags) {
        for (TagModel tag : tags) {
            if (tag.getName() != null) {
                addSessionTag(SessionTag.forName(tag.getName()).build());
            }
        }
    }

    /**
     * Gesture events are added to the pending batch here.
     * The payload is sent once enough interactions are pending.
     *
     * @param gesture object to be added.
     */
    public synchronized void addGesture(final GestureSnapshot gesture) {
        try {
            Logger.debug("Adding gesture");
            // A gesture whose motion event count reaches maxSnapshotsCount is dropped without being
            // queued.
            if (gesture.getMotionEvents().size() < pointerManager.getClientConfig().getMaxSnapshotsCount()) {
                gestures.add(gesture);
                // The send threshold is the configured bufferSize. With a value of 10, the 10th
                // pending gesture or keyboard interaction triggers a payload.
                if (getPendingCount() >= pointerManager.getClientConfig().getBufferSize()) {
                    sendPayload();
                }
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to addGesture");
        }
    }

    /**
     * Keyboard interaction objects are added to the pending batch here.
     *
     * @param keyboardInteraction object to be added.
     */
    public synchronized void addKeyboardInteraction(@NonNull final KeyboardInteraction keyboardInteraction) {
        Logger.debug("Adding keyboard interaction");
        keyboardInteractions.add(keyboardInteraction);
        if (getPendingCount() >= pointerManager.getClientConfig().getBufferSize()) {
            sendPayload();
        }
    }

    /**
     * Adds KeyboardGesture to queue
     *
     * @param keyboardGesture keyboardGesture
     */
    public synchronized void addKeyboardGesture(final KeyboardGesture keyboardGesture) {
        Logger.debug("Adding keyboard gesture");
        // Keyboard gestures are buffered with the other gestures but never trigger a send here.
        // They leave with the next threshold send or heartbeat.
        gestures.add(keyboardGesture);
    }

    /**
     * Gesture and keyboard interactions that have not been sent yet.
     *
     * @return integer representing number of pending interactions.
     */
    public synchronized int getPendingCount() {
        // Session tags are left out of this count.
        return gestures.size() + keyboardInteractions.size();
    }
}
