/*
 * Gathers text changes on a field into one KeyboardInteraction and hands it to the payload batcher
 * when the keyboard hides. The first allowed change opens the batch with its UI control and first
 * entry, and later changes append length and selection entries. onBlur submits the batch and
 * clears it. Both callbacks are synchronized, so pendingBatch and eventCount are changed by one
 * thread at a time.
 */
package com.teltatec.signalssdk.keyboard.listener;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.collector.PayloadBatcher;
import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.keyboard.KeyboardEvent;
import com.teltatec.signalssdk.model.config.EventCatalog;
import com.teltatec.signalssdk.model.payload.KeyboardInteraction;
import com.teltatec.signalssdk.model.payload.TextChangedEvent;
import com.teltatec.signalssdk.model.element.UiControl;
import com.teltatec.signalssdk.sdk.layout.LayoutManager;
import com.teltatec.signalssdk.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class TextChangeListener implements KeyboardListener {

    @NonNull
    private final Context context;

    @NonNull
    private final SdkState sdkState;

    @NonNull
    private final PointerManager pointerManager;

    @NonNull
    private final PayloadBatcher payloadBatcher;

    @NonNull
    private final LayoutManager layoutManager;

    /**
     * Sequence number stored in each new batch. The first batch gets 0, and the counter is never
     * reset here.
     */
    private int eventCount = 0;

    /**
     * Null means no batch is open; the next allowed change starts one.
     */
    private KeyboardInteraction pendingBatch;

    /**
     * Gates in order: SDK ready, keyboard enabled in client config, activity allowed. A null
     * activity name skips the last check, as onBlur relies on.
     */
    private boolean shouldTrack(String fullyQualifiedActivityName) {
        if (!sdkState.isReady()) {
            return false;
        }

        if (!pointerManager.getClientConfig().isKeyboardEnabled()) {
            return false;
        }

        if (fullyQualifiedActivityName != null
                && !pointerManager.isAllowed(EventCatalog.EventType.EVENT_KEYBOARD, fullyQualifiedActivityName)) {
            // A heartbeat is sent only on an activity denial, not on the earlier refusals.
            payloadBatcher.sendHeartbeat();
            return false;
        }

        return true;
    }

    private void startBatch(KeyboardEvent event, String fullyQualifiedActivityName) {
        // Coordinates are rounded to the nearest int for the control lookup, e.g. 12.5 becomes 13.
        UiControl uiControl = layoutManager.getUiControl(
                context,
                fullyQualifiedActivityName,
                Math.round(event.editTextX),
                Math.round(event.editTextY),
                true
        );

        ArrayList<TextChangedEvent> eventList = new ArrayList<>();
        eventList.add(createTextChangedEvent(event));
        pendingBatch = new KeyboardInteraction(
                formatEventData(event),
                Utils.getViewIdName(context, event.targetId),
                event.targetType,
                event.tagName,
                eventCount,
                eventList,
                uiControl
        );

        // Incremented after construction, so the batch keeps the value before the increment.
        eventCount++;
    }

    private boolean isEventAllowed(@NonNull KeyboardEvent keyboardEvent) {
        // Password input is only tracked when the client config allows secure input
        if (!Utils.isPasswordInputType(keyboardEvent.targetType)) {
            return true;
        } else {
            return pointerManager.getClientConfig().isPasswordFieldEnabled();
        }
    }

    private TextChangedEvent createTextChangedEvent(KeyboardEvent keyboardEvent) {
        return new TextChangedEvent(
                "onTextChanged",
                System.currentTimeMillis(),
                SystemClock.uptimeMillis(),
                keyboardEvent.length,
                keyboardEvent.selectionStart,
                keyboardEvent.selectionEnd
        );
    }

    private String formatEventData(KeyboardEvent keyboardEvent) {
        String secureType = Utils.isPasswordInputType(keyboardEvent.targetType) ? "secure" : "nonsecure";
        // Locale.US keeps '.' as the decimal mark, and %f prints six decimals, e.g. 12.5 becomes
        // "12.500000".
        return String.format(
                Locale.US,
                "%s-%f-%f-%s-%s",
                keyboardEvent.targetType,
                keyboardEvent.editTextX,
                keyboardEvent.editTextY,
                keyboardEvent.tagName,
                secureType
        );
    }

    public TextChangeListener(@NonNull Context context,
                              @NonNull SdkState sdkState,
                              @NonNull PointerManager pointerManager,
                              @NonNull PayloadBatcher payloadBatcher,
                              @NonNull LayoutManager layoutManager) {
        this.context = context;
        this.sdkState = sdkState;
        this.pointerManager = pointerManager;
        this.payloadBatcher = payloadBatcher;
        this.layoutManager = layoutManager;
    }

    @Override
    public synchronized void onTextChanged(KeyboardEvent ev, String fqa){
        try {
            // isEventAllowed runs first, so a blocked password field never reaches shouldTrack or
            // its heartbeat. Clearing drops changes collected so far without sending them.
            if (ev == null || !isEventAllowed(ev) || !shouldTrack(fqa)) {
                pendingBatch = null;
                return;
            }

            if (pendingBatch == null) {
                startBatch(ev, fqa);
                // The opening event is already the batch's first entry, so returning here keeps it
                // from being added twice.
                return;
            }

            if (pendingBatch.getEvents() != null) {
                pendingBatch.getEvents().add(createTextChangedEvent(ev));
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, and pendingBatch stays as it was.
            Logger.warnWithException(e, "onTextChanged listener failed");
        }
    }

    @Override
    public synchronized void onBlur() {
        try {
            // Readiness and config are checked again at blur time, so if they no longer pass, the
            // batch is dropped.
            if (shouldTrack(null) && pendingBatch != null) {
                payloadBatcher.addKeyboardInteraction(pendingBatch);
            }

            // Cleared whether or not it was sent, so the next change opens a fresh batch.
            pendingBatch = null;
        } catch (Exception e) {
            Logger.warnWithException(e, "blur listener failed");
        }
    }

}
