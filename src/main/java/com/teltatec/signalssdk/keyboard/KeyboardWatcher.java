/*
 * Tracks keyboard input in one activity and turns each text edit into a KeyboardEvent. attach
 * creates a watcher that scans at creation and on every resume. Each scan walks the activity's
 * content view, and the views of back-stack fragments if time remains, within a 50 ms budget. It
 * attaches an EditTextWatcher to each EditText not already watched. Each text event fills a shared
 * builder, maps the typed character onto the keyboard layout for the field's input type, and
 * passes the event to the KeyboardCallback and the KeyboardListener. A main-thread task checks
 * every 500 ms that the last typed field still has focus and reports a blur otherwise. Pausing
 * detaches everything.
 */
package com.teltatec.signalssdk.keyboard;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.keyboard.layout.LayoutFactory;
import com.teltatec.signalssdk.keyboard.listener.KeyboardListener;
import com.teltatec.signalssdk.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KeyboardWatcher extends ActivityWatcher implements EditTextWatcher.TextEventListener {

    @NonNull
    private final MetricsCollector metricsManager;

    public interface KeyboardCallback {
        void onKeyboardEvent(KeyboardEvent event);
    }

    private final boolean scanOnResume;
    /**
     * Text watchers created by this instance; all are detached and the list is cleared on pause.
     */
    private final List<EditTextWatcher> watchers = new ArrayList<>();
    /**
     * Looked up only when scanOnResume is false, through watchViewsByIds.
     */
    private final List<Integer> targetIds = new ArrayList<>();
    /**
     * Static and keyed by each view's hashCode, so a view already watched by any instance is
     * skipped; guarded by lock and cleared in cleanup.
     */
    private static final Set<Integer> watchedViewIds = new HashSet<>();
    private static final Object lock = new Object();

    /**
     * elapsedRealtime at the start of the latest scan; isScanDue measures the 50 ms budget from
     * it.
     */
    private long lastScanTime = 0;
    /**
     * Created on the first text event and reused afterwards, so a position set by an earlier event
     * stays when a later character maps to no point.
     */
    private KeyboardEvent.KeyboardEventBuilder eventBuilder;
    private OverlayView overlay;
    private KeyboardCallback callback;
    private final KeyboardListener inputListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Handler handler;
    /**
     * Static state describing the field and activity class of the most recent key press; reset
     * clears both.
     */
    private static KeyPressSnapshot lastKeyPress;
    private static String focusedActivityName = "";
    private final Object stateLock = new Object();

    public static void attach(Activity context, KeyboardCallback callback, KeyboardListener inputCallback,
                                     @NonNull final MetricsCollector metricsManager) {
        // The instance is not stored, because the lifecycle registration made in the superclass
        // constructor keeps it reachable.
        KeyboardWatcher watcher = new KeyboardWatcher(context, callback, inputCallback, metricsManager);
    }

    private KeyboardWatcher(final Activity context, KeyboardCallback callback, KeyboardListener inputCallback,
                           @NonNull final MetricsCollector metricsManager) {
        // Defaults to walking the whole view tree rather than watching fixed ids.
        this(context, callback, inputCallback, metricsManager, true);
    }

    private KeyboardWatcher(final Activity context, KeyboardCallback callback, KeyboardListener inputCallback,
                            @NonNull final MetricsCollector metricsManager, boolean scanOnResume) {
        super(context);
        this.callback = callback;
        this.inputListener = inputCallback;
        this.scanOnResume = scanOnResume;
        this.metricsManager = metricsManager;

        // Scans immediately instead of waiting for the first resume callback.
        scanActivity(context);
    }

    /**
     * Reports a blur through reset in any of these cases: the activity is gone, it is a different
     * class from the one that got the last key press, no view has focus, a non-EditText has focus,
     * or the focused EditText does not match the snapshot. Does nothing without a listener or a
     * recorded key press.
     */
    private void checkFocusedEditText() {
        synchronized (stateLock) {
            if (inputListener != null && lastKeyPress != null) {
                final Activity activity = getActivity();
                if (activity == null || !activity.getClass().getName().equals(focusedActivityName)) {
                    reset();
                    return; // the activity is gone or is not the one that received the last key press
                }
                final View current = activity.getCurrentFocus();
                if (current == null) {
                    reset();
                } else if (!(current instanceof EditText)) {
                    reset();
                } else if (!lastKeyPress.matches((EditText)current)) {
                    reset();
                }
            }
        }
    }
    private void reset()
    {
        // Callers have already checked that inputListener is non-null. Clearing lastKeyPress stops
        // further blur reports until the next key press.
        inputListener.onBlur();
        lastKeyPress = null;
        focusedActivityName = "";
    }

    private void buildEvent(int id, int type, long nano, long ms, long at, String input,
                            int operation, int cursorIndex, String tag, float left, float top,
                            int selectionStart, int selectionEnd, int textLength) {
        eventBuilder
            .setTouchUpTimeMilli(ms)
            .setTouchUpSystemNano(nano)
            .setTouchUpTimeSysClock(at)
            .setInput(input)
            .setTargetId(id)
            .setTargetType(type)
            .setOperation(operation)
            .setCursorIndex(cursorIndex)
            .setTagName(tag)
            .setEditTextX(left).setEditTextY(top)
            .setSelectionStart(selectionStart)
            .setSelectionEnd(selectionEnd)
            .setLength(textLength);

        // The position step needs the content view's size; without a content view the event keeps
        // only the text-related fields.
        View content = findContentView( getActivity());
        if (content != null) {
            // map the key's relative position on the keyboard layout to content view pixels
            final PointF position = input != null && !input.isEmpty() ?
                    LayoutFactory.getLayoutForInputType(type).getPosition(input.charAt(0)) :
                    LayoutFactory.getLayoutForInputType(type).getPosition((char)0x25D8);
            // (-1, -1) from the layout means the character has no key on it, and no position is
            // set then.
            boolean invalidPoint = position.x == -1 && position.y == -1;
            if (!invalidPoint) {
                eventBuilder.setRawPosition(position.x, position.x * content.getWidth());
                eventBuilder.setPosition(position.y, position.y * content.getHeight() / 2);
            }
        }
    }

    private boolean isScanDue() {
        // For example, with a scan started at 1000 ms, a check at 1051 ms returns true.
        return SystemClock.elapsedRealtime() - lastScanTime > 50;
    }

    private void scanActivity(final Activity context) {
        View content;

        if ((content = findContentView( context)) == null)
            return;

        // scanOnResume is true when created through attach, so the full tree is walked; otherwise
        // only the ids in targetIds are looked up.
        if (scanOnResume) {
            lastScanTime = SystemClock.elapsedRealtime();

            scanViewTree(content);

            // Fragment views are scanned only if the view-tree walk left part of the 50 ms budget.
            if (isScanDue() == false)
                scanFragments(context);

            // Passes the scan start time to the launch timer.
            metricsManager.getLaunchTimer().recordLatency(lastScanTime);
        } else
            watchViewsByIds( content, targetIds);
        try {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // Removes any earlier focus poll so that repeated scans leave a single repeating task.
            handler.removeCallbacksAndMessages(null);
            final Handler mainHandler = handler;
            // re-check the focused view every 500ms
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkFocusedEditText();
                        // Reposts itself, so the check repeats every 500 ms until the handler's
                        // callbacks are removed by cleanup or the next scan.
                        mainHandler.postDelayed(this, 500);
                    } catch (Exception ex) {
                        Logger.warnWithException(ex, "focus handler failed");
                    }
                }
            }, 500);
        } catch (Exception ex) {
            Logger.warnWithException(ex, "failed to post focus handler");
        }
    }

    private void scanFragments(final Activity activity) {
        Set<Fragment> fragments;

        if ((fragments = findBackStackFragments( activity)) == null)
            return;

        for(Fragment fragment : fragments) {
            scanViewTree(fragment.getView());
        }
    }

    /**
     * Collects one fragment per back-stack entry into a set, so repeated entries collapse into
     * one.
     */
    private Set<Fragment> findBackStackFragments(final Activity context) {
        FragmentManager fragmentManager = context.getFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        Set<Fragment> fragments = new HashSet<>();

        for (int i = 0; i < backStackCount; i++) {
            int id = fragmentManager.getBackStackEntryAt(i).getId();
            Fragment fragment = fragmentManager.findFragmentById(id);

            fragments.add(fragment);
        }

        return fragments;
    }

    /**
     * Recursive walk that checks the 50 ms budget before each child and stops the current level
     * when the budget is spent.
     */
    private void scanViewTree(final View view) {
        try {
            if (view instanceof ViewGroup) {
                int count = ((ViewGroup)view).getChildCount();

                for(int i = 0; i < count; i++) {
                    if (isScanDue()) {
                        Logger.warn("scanning view-tree took more than 50ms. aborting");
                        return;
                    }

                    scanViewTree(((ViewGroup) view).getChildAt(i));
                }
            } else if (view instanceof EditText) {
                // Check and insert run together under the static lock so two watchers cannot both
                // claim one view.
                synchronized (lock) {
                    if (watchedViewIds.contains(view.hashCode())) {
                        return; // this EditText is already watched
                    }
                    else {
                        watchedViewIds.add(view.hashCode());
                    }
                }
                // Passing this routes the field's edits to onTextEvent.
                EditTextWatcher watcher = new EditTextWatcher((EditText)view, this);
                watchers.add(watcher);
            }

        } catch (Exception ex) {
            Logger.warnWithException(ex, "setTextWatchers failed");
        }
    }

    private void watchViewsByIds(final View view, final List<Integer> ids) {
        if (view == null || ids == null || watchers == null)
            return;

        for(final Integer id : ids) {
            final View v = view.findViewById(id);

            // Ids that resolve to nothing, or to a view that is not an EditText, are skipped.
            if (v instanceof EditText == false)
                continue;

            try {
                EditTextWatcher watcher = new EditTextWatcher((EditText)v, this);
                watchers.add(watcher);
            } catch (Exception ex) {
                Logger.warnWithException(ex, "setTextWatchersByIds failed");
            }
        }
    }


    private void detachWatchers() {
        if (watchers != null) {
            for(EditTextWatcher watcher : watchers) {
                watcher.detach();
            }

            watchers.clear();
        }
    }

    private void removeTouchListener() {
        Activity context = getActivity();

        if (context != null) {
            if (overlay != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeViewImmediate(null);
            }
        } else {
            Logger.warn("Attempt to remove touch listener window but the context activity was already removed from memory");
        }
    }

    /**
     * Runs on pause. It stops the focus poll, makes a final focus check, removes any layout
     * listener, detaches all text watchers and clears the shared watched set so the next resume
     * rescans every field. If the content view cannot be found, it returns before detaching.
     */
    private void cleanup() {
        try {
            handler.removeCallbacksAndMessages(null);
            // Runs after the poll stops so that a blur is still reported if focus has moved away.
            checkFocusedEditText();
            Activity activity = getActivity();
            if (activity == null) {
                Logger.warn("cleanup was requested after the activity was already removed from memory");
            }

            View view = findContentView( activity);
            if (view == null)
                return;

            if (scanOnResume && layoutListener != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
            }

            layoutListener = null;

            detachWatchers();
            removeTouchListener();

            synchronized (lock) {
                // The set is static, so this also forgets views watched by other instances.
                watchedViewIds.clear();
            }
        } catch (Exception ex) {
            Logger.warnWithException(ex, "cleanup failed");
        }
    }

    @Override
    public void onTextEvent(int id, int type, long nano, long ms, long at, String input, int operation, int cursorIndex,
                            String slot, String tag, float left, float top,
                            int selectionStart, int selectionEnd, int textLength) {
        try {
            // The first event seeds the builder without a layout position; later events go through
            // buildEvent, which also sets the position.
            if (eventBuilder != null) {
                buildEvent(id, type, nano, ms, at, input, operation, cursorIndex, tag,
                        left, top, selectionStart, selectionEnd, textLength);
            } else {
                eventBuilder = new KeyboardEvent.KeyboardEventBuilder()
                        .setTouchUpSystemNano(nano)
                        .setTouchUpTimeMilli(ms)
                        .setTouchUpTimeSysClock(at)
                        .setInput(input)
                        .setTargetId(id)
                        .setTargetType(type)
                        .setOperation(operation)
                        .setCursorIndex(cursorIndex)
                        .setTagName(tag)
                        .setEditTextX(left).setEditTextY(top)
                        .setSelectionStart(selectionStart)
                        .setSelectionEnd(selectionEnd)
                        .setLength(textLength);
            }
            KeyboardEvent event = eventBuilder.build();

            if (callback != null) {
                callback.onKeyboardEvent(event);
            }

            if (inputListener != null) {
                // Runs before the new key press is recorded, so switching fields first reports a
                // blur for the old field.
                checkFocusedEditText();
                synchronized (stateLock) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        focusedActivityName = activity.getClass().getName();
                    }
                    // Snapshot that KeyPressSnapshot.matches later compares against the focused
                    // view.
                    lastKeyPress = new KeyPressSnapshot(id, type, tag, left, top);
                    inputListener.onTextChanged(event, focusedActivityName);
                }
            }
        }
        catch (Exception ex) {
            Logger.warnWithException(ex, "onKeyboardTextEvent failed");
        }
    }

    @Override
    protected void onWatchedResumed(Activity activity) {
        // Rescans on every resume because pausing detached all watchers and cleared the watched
        // set.
        scanActivity(activity);
    }

    @Override
    protected void onWatchedPaused() {
        cleanup();
    }

    @Override
    protected void onWatchedDestroyed() {
        // Dropping the callback stops events from reaching it after the activity is destroyed.
        callback = null;
    }
}
