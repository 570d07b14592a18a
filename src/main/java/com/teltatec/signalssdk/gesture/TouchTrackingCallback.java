/*
 * Intercepts touches on a window, feeding each motion event to a gesture tracker and a gesture
 * detector before passing it unchanged to the wrapped callback, whose result is returned. A static
 * set of event hash codes, shared by every instance, marks events already being recorded. When
 * several of these wrappers are chained, only the outermost one records a given event. Recording
 * failures are logged and never stop the dispatch.
 */
package com.teltatec.signalssdk.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link android.view.Window.Callback} wrapper, used to intercept screen touch events.
 */
public class TouchTrackingCallback extends WindowCallbackWrapper {

    private final String className;
    private final String classFullName;
    @NonNull private final GestureTracker gestureListener;
    @NonNull private final GestureDetector gestureDetector;
    /**
     * Shared across all instances and threads; an entry stays only while its event is being
     * dispatched.
     */
    private static final Set<Integer> dispatchingEvents = Collections.synchronizedSet(new HashSet<>());

    public TouchTrackingCallback(@NonNull final Window.Callback callback,
                                 @NonNull final Context context,
                                 @NonNull final Class<?> classToTrack,
                                 @NonNull final GestureTracker gestureListener,
                                 @NonNull final GestureDetector gestureDetector) {
        super(callback);
        this.className = classToTrack.getSimpleName();
        this.classFullName = classToTrack.getName();
        this.gestureListener = gestureListener;
        this.gestureDetector = gestureDetector;
    }

    private void recordTouch(final MotionEvent event) {
        // Up passes the event with the simple class name, and down records the full class name.
        // Other actions, such as multi-touch pointer actions, reach only the detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            gestureListener.setPageEvent(event, this.className);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            gestureListener.setPageFullName(this.classFullName);
        }
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean addedToSet = false;
        try {
            // A hash already present means an outer wrapper is recording this event, so this
            // wrapper only forwards it.
            if (!dispatchingEvents.contains(event.hashCode())) {
                dispatchingEvents.add(event.hashCode());
                addedToSet = true;
                recordTouch(event);
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "dispatchTouchEvent failed");
        }
        // The finally block removes the hash even when the wrapped dispatch throws, so a later
        // event with the same hash code is not skipped.
        try {
            return super.callback.dispatchTouchEvent(event);
        } finally {
            if (addedToSet) {
                dispatchingEvents.remove(event.hashCode());
            }
        }
    }
}
