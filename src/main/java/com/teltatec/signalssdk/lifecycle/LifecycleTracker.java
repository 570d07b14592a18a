/*
 * Hooks into the application's activity callbacks to attach the SDK's tracking to each activity as
 * it comes and goes. Creation registers fragment tracking and destruction unregisters it, while
 * start and stop add and remove the one shared LayoutChangeListener on the window's view tree.
 * Each start then wraps the window callback in a TouchTrackingCallback, attaches a keyboard
 * watcher, adds an activity tag and reports the first tracked activity and any change of activity
 * class to the AppEventsListener. Fragment start and resume events repeat the wrapping and trigger
 * a layout scan. Failures are logged and swallowed, so tracking never interrupts the host app's
 * lifecycle.
 */
package com.teltatec.signalssdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.core.fragments.FragmentLifecycle;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.gesture.GestureTracker;
import com.teltatec.signalssdk.gesture.TouchTrackingCallback;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.keyboard.KeyboardWatcher;
import com.teltatec.signalssdk.keyboard.listener.KeyboardListener;
import com.teltatec.signalssdk.sdk.PingOneSignals;
import com.teltatec.signalssdk.sdk.layout.ScanSource;
import com.teltatec.signalssdk.sdk.layout.LayoutManager;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of application lifecycle events.
 */
public class LifecycleTracker extends LifecycleAdapter {

    /**
     * Flipped to false by compareAndSet on the first trackActivity call, so onActivityTracked
     * fires at most once per tracker, whether tracking began from onActivityStarted or from
     * trackActivityContext.
     */
    private final AtomicBoolean firstStart = new AtomicBoolean(true);
    @NonNull
    private final AppEventsListener appEventsListener;
    @NonNull
    private final Context appContext;
    @NonNull
    private final RemoteLogger remoteLogger;
    @NonNull
    private final MetricsCollector metricsManager;
    @NonNull
    private final GestureTracker gesturesListener;
    @NonNull
    private final KeyboardListener keyboardListener;
    /**
     * Marked nullable and checked before each use; when it is null, fragment registration and
     * unregistration are skipped while activity tracking still runs.
     */
    @Nullable
    private final FragmentLifecycle fragmentLifecycle;
    @NonNull
    private final LayoutManager layoutManager;
    @NonNull
    private final LayoutChangeListener layoutChangeListener;
    /**
     * Class name of the activity last passed through trackActivity. Because it starts empty, the
     * first tracked activity always counts as a class change.
     */
    @NonNull
    private String currentActivityClass = "";

    /**
     * Constructor
     *
     * @param appEventsListener      listener to notify of app-level events
     * @param context                context
     * @param remoteLogger           remote logger for error reporting
     * @param metricsManager         metrics collection
     * @param gesturesListener       gesture tracking listener
     * @param keyboardListener       keyboard event listener
     * @param layoutManager          layout change manager
     * @param onLayoutChangeListener listener for layout changes
     */
    public LifecycleTracker(@NonNull AppEventsListener appEventsListener, @NonNull Context context, @NonNull RemoteLogger remoteLogger,
            @NonNull MetricsCollector metricsManager, @NonNull GestureTracker gesturesListener, @NonNull KeyboardListener keyboardListener,
            @NonNull LayoutManager layoutManager, @NonNull LayoutChangeListener onLayoutChangeListener) {
        this.appEventsListener = appEventsListener;
        this.appContext = context;
        this.remoteLogger = remoteLogger;
        this.metricsManager = metricsManager;
        this.gesturesListener = gesturesListener;
        this.keyboardListener = keyboardListener;
        // The tracker hands itself, as a FragmentLifeCycleCallbacks, to FragmentLifecycle before
        // the last two fields are assigned.
        this.fragmentLifecycle = FragmentLifecycle.createInstance(this);
        this.layoutManager = layoutManager;
        this.layoutChangeListener = onLayoutChangeListener;
    }

    /**
     * Register fragment lifecycle callbacks
     *
     * @param activity activity to register
     */
    private void registerFragmentLifecycle(@NonNull Activity activity) {
        // Any exception from registering is logged and swallowed, so the host activity's onCreate
        // path is not interrupted.
        try {
            FragmentLifecycle lifecycle = fragmentLifecycle;
            if (null != lifecycle) {
                lifecycle.register(activity);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Track an activity's window events
     *
     * @param activity activity to track
     */
    private void trackActivity(@NonNull final Activity activity) {
        // Wrap the window callback associated with this activity
        try {
            // notify the listener of the first tracked activity
            if (firstStart.compareAndSet(true, false)) {
                appEventsListener.onActivityTracked(activity);
            }

            // Runs on every start, not just the first; wrapWindowCallback skips windows whose
            // callback is already a TouchTrackingCallback, so repeat starts don't stack wrappers.
            wrapWindowCallback(activity.getWindow(), activity.getClass());
            trackKeyboard(activity);
            PingOneSignals.addTag("activity started", activity.getClass().getSimpleName());
            // Compares full class names, so for example A then B then A fires three changes, while
            // restarting A with A still current fires none.
            if (!currentActivityClass.equals(activity.getClass().getName())) {
                appEventsListener.onActivityClassChanged();
                currentActivityClass = activity.getClass().getName();
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Track an activity's keyboard events
     *
     * @param activity activity to track
     */
    private void trackKeyboard(@NonNull final Activity activity) {
        try {
            Logger.debug("registering keyboard watcher");
            KeyboardWatcher.attach(activity, gesturesListener, keyboardListener, metricsManager);
        } catch (Exception ex) {
            Logger.logException(ex);
            // Keyboard failures are reported remotely with code 1005 only for activities in the
            // app's own package; for others the exception is only logged locally.
            if (Utils.isActivityInAppPackage(activity)) {
                remoteLogger.sendLog(new ErrorReport(ex, "Failed to track window's gestures", 1005));
            }
        }
    }

    /**
     * Register to be notified of lifecycle callbacks.
     */
    public void registerLifecycleCallbacks() {
        // If no Application can be derived from the context, no activity callbacks arrive and only
        // trackActivityContext can start tracking.
        Application app = Utils.getApplication(appContext);
        if (null != app) {
            app.registerActivityLifecycleCallbacks(this);
        } else {
            Logger.log(Log.WARN, "Can't register to lifecycle callbacks. Failed to get application instance from context");
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle
            savedInstanceState) {
        registerFragmentLifecycle(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            // The same listener instance serves every activity, so setting the activity first
            // makes any layout or scroll event, from whichever observer it is attached to, scan
            // the most recently started activity.
            layoutChangeListener.setActivity(activity);
            ViewTreeObserver vto = activity.getWindow().getDecorView().getViewTreeObserver();
            // Adding a listener to a view tree observer that is no longer alive throws
            // IllegalStateException, hence the check.
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(layoutChangeListener);
                vto.addOnScrollChangedListener(layoutChangeListener);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Kept outside the try so window, keyboard and tag tracking still happen even if observer
        // setup failed.
        trackActivity(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            ViewTreeObserver vto = activity.getWindow().getDecorView().getViewTreeObserver();
            if (vto.isAlive()) {
                // removeGlobalOnLayoutListener is the pre-API-16 name of the same call; the scroll
                // listener removal below needs no such split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(layoutChangeListener);
                } else {
                    vto.removeGlobalOnLayoutListener(layoutChangeListener);
                }
                vto.removeOnScrollChangedListener(layoutChangeListener);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        try {
            FragmentLifecycle lifecycle = fragmentLifecycle;
            if (null != lifecycle) {
                // Mirrors the register call made in onActivityCreated or trackActivityContext for
                // the same activity.
                lifecycle.unregister(activity);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onFragmentStarted(@Nullable Activity parentActivity, Class<?>
            fragmentClass) {
        // A null host activity skips all work; otherwise wrapping and keyboard attaching are
        // repeated for the host's window.
        if (null != parentActivity) {
            try {
                wrapWindowCallback(parentActivity.getWindow(), parentActivity.getClass());
                trackKeyboard(parentActivity);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    @Override
    public void onFragmentResumed(@Nullable Activity parentActivity, Class<?>
            fragmentClass) {
        // Without a fragment class neither the tag nor the layout scan happens, even when the host
        // activity is known.
        if (null != fragmentClass) {
            try {
                PingOneSignals.addTag("fragment resumed", fragmentClass.getSimpleName());

                if (null != parentActivity) {
                    // Scans directly through the layout manager with the FRAGMENT source,
                    // bypassing LayoutChangeListener and its stored activity.
                    layoutManager.scanActivity(parentActivity, ScanSource.FRAGMENT);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Wrap the current window callback
     *
     * @param window window
     * @param clazz  activity class
     */
    public void wrapWindowCallback(@Nullable Window window, @NonNull Class<?> clazz) {
        // A null window leaves tracking unchanged; a null existing callback is also left unwrapped
        // by the check below.
        if (window != null) {
            try {
                Window.Callback oldCb = window.getCallback();
                // A callback that is already a TouchTrackingCallback is not wrapped again, which
                // avoids nesting wrappers and counting events twice.
                if (oldCb != null && !oldCb.getClass().isAssignableFrom
                        (TouchTrackingCallback.class)) {
                    // The new callback keeps the previous one and a fresh GestureDetector bound to
                    // the same gesture tracker.
                    window.setCallback(new TouchTrackingCallback(oldCb, appContext, clazz, gesturesListener, new GestureDetector(appContext, gesturesListener)));
                }
            } catch (Exception e) {
                Logger.logException(e);
                // Unlike keyboard failures, window-wrapping failures are reported remotely with
                // code 1002 for every activity, whatever its package.
                remoteLogger.sendLog(new ErrorReport(e, "Failed to track window's gestures", 1002));
            }
        }
    }

    /**
     * Attempts to take activity info from context
     *
     * @param context context that may be an activity
     */
    public void trackActivityContext(@NonNull Context context) {
        try {
            // Non-activity contexts are ignored. For an activity this runs the same steps as
            // creation plus start, apart from the layout listener, which only onActivityStarted
            // attaches.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                registerFragmentLifecycle(activity);
                trackActivity(activity);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
}
