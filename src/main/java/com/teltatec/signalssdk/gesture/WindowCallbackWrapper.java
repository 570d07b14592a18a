/*
 * Implements every method of the window callback interface by forwarding the same arguments to one
 * wrapped callback and returning its result. A wrapper installed on a window therefore behaves
 * like the callback it replaced. Subclasses override only the methods they want to observe and
 * reach the wrapped callback through the protected field to keep the original behaviour. The
 * wrapper holds no state of its own beyond that reference.
 */
package com.teltatec.signalssdk.gesture;

import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * A wrapper for {@link Window.Callback} that forwards every call to the wrapped callback,
 * so subclasses can intercept selected events.
 */
public abstract class WindowCallbackWrapper implements Window.Callback {

    /**
     * Set once in the constructor and read by every forwarding method, so each call depends on it
     * being non-null.
     */
    @NonNull
    protected final Window.Callback callback;

    public WindowCallbackWrapper(@NonNull Window.Callback callback) {
        this.callback = callback;
    }

    /**
     * Returning the wrapped result unchanged matters because true tells the window the key event
     * was consumed. Altering it would change whether the event keeps propagating.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.callback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.callback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.callback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.callback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.callback.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * The wrapped callback may return null, and that null is returned as is.
     */
    @Override
    @Nullable
    public View onCreatePanelView(int featureId) {
        return this.callback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
        return this.callback.onCreatePanelMenu(featureId, menu);
    }

    /**
     * The boolean from the wrapped callback decides whether the panel is shown, so it is passed
     * back untouched.
     */
    @Override
    public boolean onPreparePanel(int featureId, @Nullable View view, @NonNull Menu menu) {
        return this.callback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
        return this.callback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        return this.callback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.callback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        this.callback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.callback.onWindowFocusChanged(hasFocus);
    }

    /**
     * Attach and detach are forwarded so the wrapped callback still sees the window lifecycle
     * after being wrapped.
     */
    @Override
    public void onAttachedToWindow() {
        this.callback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        this.callback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, @NonNull Menu menu) {
        this.callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return this.callback.onSearchRequested();
    }

    /**
     * Needs API 23, since this SearchEvent overload exists only from that level.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return this.callback.onSearchRequested(searchEvent);
    }

    /**
     * The parameter named callback shadows the field, so this.callback is required to reach the
     * wrapped window callback rather than the action mode callback.
     */
    @Override
    @Nullable
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.callback.onWindowStartingActionMode(callback);
    }

    /**
     * Also API 23 only. The type argument selects the kind of action mode and is forwarded
     * unchanged; the same shadowing applies.
     */
    @Override
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.callback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        this.callback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        this.callback.onActionModeFinished(mode);
    }
}
