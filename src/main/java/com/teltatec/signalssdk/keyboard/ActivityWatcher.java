/*
 * Lets a subclass react to the lifecycle of one specific activity. The constructor registers this
 * object with the application's activity lifecycle callbacks. Resume, pause and destroy events are
 * passed to the abstract hooks only when the reporting activity is the watched instance. The
 * activity is held through a soft reference, so getActivity can return null once it is collected.
 * On destroy the reference is dropped and the callbacks are unregistered before onWatchedDestroyed
 * runs.
 */
package com.teltatec.signalssdk.keyboard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.teltatec.signalssdk.util.Logger;

import java.lang.ref.SoftReference;

abstract class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Soft reference so the watcher does not keep the activity alive; it is set to null once the
     * watched activity is destroyed.
     */
    private SoftReference<Activity> activityRef;

    protected ActivityWatcher(Activity activity) {
        this.activityRef = new SoftReference<>(activity);
        // After this call the application holds the watcher, so the watcher keeps receiving
        // callbacks even if the creator keeps no reference to it.
        register(activity);
    }

    private void register(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void unregister(Activity activity) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // Identity comparison, so another instance of the same activity class being resumed is
            // ignored.
            if (activityRef != null && activity == activityRef.get()) {
                Logger.debug("Watched activity is being resumed");
                onWatchedResumed(activity);
            }
        } catch(Exception ex) {
            // Exceptions are logged and not rethrown, so a failing hook does not propagate into
            // the framework's lifecycle dispatch.
            Logger.warnWithException(ex, "onActivityResumed failed");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (activityRef != null && activity == activityRef.get()) {
                Logger.debug("Watched activity is being paused");
                onWatchedPaused();
            }
        } catch(Exception ex) {
            Logger.warnWithException(ex, "onActivityPaused failed");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            // Returns early for other activities while a watched activity is set; once activityRef
            // is null the check no longer filters.
            if (activityRef != null && activity != activityRef.get()) {
                return;
            }
            // Cleared first so later resume and pause callbacks no longer match and getActivity
            // returns null.
            activityRef = null;
            Logger.debug("Watched activity is being destroyed");
            unregister(activity);
            onWatchedDestroyed();
        }
        catch(Exception ex) {
            Logger.warnWithException(ex, "onActivityDestroyed failed");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    protected abstract void onWatchedResumed(Activity activity);
    protected abstract void onWatchedPaused();
    protected abstract void onWatchedDestroyed();

    protected Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    protected View findContentView(Activity activity) {
        if (activity == null) {
            return null;
        }
        ViewGroup root = (ViewGroup)activity.findViewById(android.R.id.content);

        // An empty content frame means setContentView has not run yet, so there is no layout root
        // to return.
        if (root == null || root.getChildCount() == 0) {
            Logger.warn("KeyboardWatcher should only be initialized after a call to setContentView() in the activity");
            return null;
        }

        // The first child of android.R.id.content is the root of the layout the activity set.
        return root.getChildAt(0);
    }
}
