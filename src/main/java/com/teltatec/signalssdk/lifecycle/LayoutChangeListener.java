package com.teltatec.signalssdk.lifecycle;

import android.app.Activity;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.sdk.InitializationCallback;
import com.teltatec.signalssdk.sdk.layout.ScanSource;
import com.teltatec.signalssdk.sdk.layout.LayoutManager;

import java.lang.ref.WeakReference;

/**
 * Forwards layout, scroll and initialization events of the current activity
 * to the layout manager.
 */
public class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener, InitializationCallback {

    @NonNull
    private final LayoutManager layoutManager;
    /**
     * Weak, so holding the listener does not keep a stopped activity alive.
     */
    @Nullable
    private WeakReference<Activity> activityRef = null;

    /**
     * Constructor
     *
     * @param layoutManager layout manager
     */
    public LayoutChangeListener(@NonNull LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Dispatch layout change to the layout manager
     *
     * @param source Layout event type
     */
    private void notifyLayoutChange(ScanSource source) {
        WeakReference<Activity> ref = activityRef;
        // Before setActivity is called, events are dropped.
        if (null == ref) {
            return;
        }
        // If the activity has been collected, ref.get() returns null and the layout manager is
        // passed null.
        layoutManager.scanActivity(ref.get(), source);
    }

    /**
     * Set the current active activity
     *
     * @param activity active activity
     */
    public void setActivity(Activity activity) {
        // Replaces the previous activity; only the most recently started activity is reported.
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onGlobalLayout() {
        notifyLayoutChange(ScanSource.GLOBAL_CHANGE);
    }

    @Override
    public void onScrollChanged() {
        notifyLayoutChange(ScanSource.SCROLL);
    }

    @Override
    public void onInitialized() {
        notifyLayoutChange(ScanSource.INIT);
    }
}
