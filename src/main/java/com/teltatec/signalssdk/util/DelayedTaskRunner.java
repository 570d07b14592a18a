/*
 * Runs one delayed task at a time on the main thread: each schedule call cancels the still-pending
 * task before posting the new one.
 */
package com.teltatec.signalssdk.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.state.ErrorReport;

public class DelayedTaskRunner {

    @Nullable
    private Runnable pendingTask;

    @Nullable
    private Handler handler;

    /**
     * Without a main looper, no handler is created and an error report with code 8000 goes to the
     * remote logger; schedule then silently does nothing.
     */
    public DelayedTaskRunner(@Nullable Looper mainLooper, @NonNull RemoteLogger remoteLogger) {
        if (mainLooper == null) {
            ErrorReport errorReport = new ErrorReport("can't scan layout because main looper is null", 8000);
            remoteLogger.sendLog(errorReport);
            return;
        }
        this.handler = new Handler(mainLooper);
    }

    public void schedule(Runnable task, long delay) {
        if (handler == null) {
            return;
        }
        try {

            // Removing the previous task means only the latest runs; scheduling A with 500 ms,
            // then B 200 ms later with 500 ms, runs only B, at about 700 ms.
            if (pendingTask != null) {
                handler.removeCallbacks(pendingTask);
            }
            pendingTask = task;
            handler.postDelayed(pendingTask, delay);

        }

        catch (Exception e) {
            Logger.error("handler failed to execute task");
        }

    }

}
