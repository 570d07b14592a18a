/*
 * Routes SDK lifecycle notifications (initialization finished, error reports and token readiness)
 * to the app's registered callbacks. One lazily created instance holds a single InitCallback, a
 * single TokenReadyListener and a list of internal InitializationCallbacks. Calls to the
 * InitCallback and the TokenReadyListener are posted to the main thread through TaskExecutor.
 * markInitialized flips a one-way flag, and that flag decides whether a later
 * addInitializationCallback runs the callback at once or queues it.
 */
package com.teltatec.signalssdk.sdk;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for sending events on the main thread and keeping track on listener.
 */
public class EventDispatcher {
    /**
     * Volatile so double-checked locking never hands another thread a partly constructed instance.
     */
    private static volatile EventDispatcher instance = null;
    @Nullable private volatile InitCallback initCallback = null;

    @Nullable private volatile TokenReadyListener tokenReadyListener = null;

    /**
     * Read and written only inside synchronized methods, so the instance monitor guards it; it
     * never goes back to false.
     */
    private boolean initialized = false;
    /**
     * Callbacks are queued only before initialization and are never removed, but markInitialized
     * runs them at most once because of its early return.
     */
    @NonNull private final List<InitializationCallback> initializationCallbacks = new ArrayList<>();

    /**
     * Get singleton instance of the EventDispatcher
     * @return a singleton instance of an {@link EventDispatcher}
     */
    public static EventDispatcher getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two instances.
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * private C'tor prevents the creation of more than one instance.
     */
    private EventDispatcher() {
        // do nothing.
    }


    /**
     * The message is always logged at WARN. It reaches the app only if an InitCallback is set at
     * this moment, with the code as text and an empty third argument.
     */
    private void postErrorToCallback(@NonNull final String errorResponse,
                                     final int errorCode) {
        try {
            Logger.log(Log.WARN, errorResponse);
            if (initCallback != null) {
                Logger.debug("EventListenerSingleton - post on main thread");
                TaskExecutor.execute( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The field is read again when the task runs, because the callback may
                            // have been removed or replaced after posting; if it is null by then,
                            // the error is dropped.
                            final InitCallback callback = initCallback;
                            if (callback != null)
                                callback.onError(errorResponse, String.valueOf(errorCode), "");
                        } catch (Exception e) {
                            Logger.warnWithException(e, "failed to call callback");
                        }
                    }
                }, TaskExecutor.TaskType.MAIN_THREAD);
            }
        } catch (Exception e){
            // Failures while posting are logged and never propagate to the code reporting the
            // error.
            Logger.warnWithException(e, "failed to post event");
        }
    }

    /**
     * A null argument is ignored. After initialization the callback runs immediately on the
     * caller's thread while the lock is held; before it, the callback is queued.
     */
    public synchronized void addInitializationCallback(InitializationCallback initializationCallback){
        if (initializationCallback != null) {
            if (initialized) {
                initializationCallback.onInitialized();
            } else {
                initializationCallbacks.add(initializationCallback);
            }
        }
    }

    public void postErrorReport(@NonNull ErrorReport errorReport) {
        String errorMessage = errorReport.getMessage();

        // For example, the message "Init failed" with a throwable message of "timeout" becomes
        // "Init failed, timeout"; a null or empty throwable message leaves the text unchanged.
        if (errorReport.getThrowable() != null && !TextUtils.isEmpty(errorReport.getThrowable().getMessage())) {
            errorMessage += ", " + errorReport.getThrowable().getMessage();
        }

        // postErrorToCallback turns the int code into a string, so 401 is delivered as "401".
        postErrorToCallback(errorMessage, errorReport.getCode());
    }


    public synchronized void markInitialized() {
        // Repeated calls do nothing, so each queued callback and the InitCallback are notified at
        // most once by this method.
        if (initialized) {
            return;
        }

        initialized = true;

        // Queued callbacks run synchronously on the calling thread, under the lock, before the
        // InitCallback notification is posted.
        for (InitializationCallback callback: initializationCallbacks) {
            if (callback != null) {
                callback.onInitialized();
            }
        }

        try {
            // Only an InitCallback set by now is notified; one set later never gets onInitialized
            // from this method.
            if (initCallback != null) {
                TaskExecutor.execute( new Runnable() {
                    @Override public void run() {
                        try {
                            final InitCallback callback = initCallback;
                            if (callback != null)
                                callback.onInitialized();
                        } catch (Exception e) {
                            Logger.warnWithException(e, "failed to call callback");
                        }
                    }}, TaskExecutor.TaskType.MAIN_THREAD);
            }
        } catch (Exception e){
            Logger.warnWithException(e, "failed to post on main thread");
        }
    }

    public void notifyTokenReady(){
        // Nothing is deduplicated: each call with a listener set posts one onTokenReady.
        if(tokenReadyListener != null) {
            try {
                TaskExecutor.execute(
                        new Runnable() {
                            public void run() {
                                final TokenReadyListener listener = tokenReadyListener;
                                if (listener != null)
                                    listener.onTokenReady();
                            }
                        }, TaskExecutor.TaskType.MAIN_THREAD);
            } catch (Exception e){
                Logger.warnWithException(e, "failed to fire tokenReady event");
            }
        }
    }

    /**
     * These fields are volatile, as other threads read them without any lock.
     */
    void setInitCallback(@NonNull InitCallback callback) {
        // This replaces any earlier callback. Already posted tasks read the field when they run,
        // so they deliver to whichever callback is set at that time.
        this.initCallback = callback;
    }

    void removeInitCallback() {
        // Tasks still pending then find null and drop their event.
        this.initCallback = null;
    }

    public void setTokenReadyListener(@Nullable TokenReadyListener listener) {
        tokenReadyListener = listener;
    }
}
