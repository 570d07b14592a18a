/*
 * Lazily fetches the default display and its metrics from the window manager. Both are static, so
 * every instance shares one cached pair once any instance has initialised it.
 */
package com.teltatec.signalssdk.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DisplayInfo {
    @NonNull private final Context context;
    @Nullable private static Display display;
    @Nullable private static DisplayMetrics displayMetrics;

    public DisplayInfo(@NonNull Context context) {
        this.context = context;
    }

    public void initDisplay() {
        try {
            // Metrics are allocated before the window manager lookup. If that lookup returns null,
            // the metrics stay an empty, non-null object while the display stays null, and
            // getDisplay retries on every call.
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                display = wm.getDefaultDisplay();
                display.getMetrics(displayMetrics);
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to init Default Display");
        }
    }

    @Nullable
    public Display getDisplay() {
        if (display == null)
            initDisplay();
        return display;
    }


    @Nullable
    public DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null)
            initDisplay();
        return displayMetrics;
    }
}
