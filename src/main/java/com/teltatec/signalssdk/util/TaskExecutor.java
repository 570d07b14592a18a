/*
 * Routes runnables by task type to a background thread or to the main thread. Each background type
 * has its own single-thread executor. Tasks of one type therefore run one after another in
 * submission order, while different types run in parallel.
 */
package com.teltatec.signalssdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    public enum TaskType {
        INIT, GESTURES, PONG, CHECKSUM, MAIN_THREAD, METADATA
    }

    /**
     * Each pool has one thread and an unbounded queue; only gestures are limited, and execute
     * enforces that limit rather than the queue itself.
     */
    private static final ThreadPoolExecutor gesturesExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static final ThreadPoolExecutor pongExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static final ThreadPoolExecutor initExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static final ThreadPoolExecutor checksumExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static final ThreadPoolExecutor metadataExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static int gesturesQueueMax = 10;


    /**
     * Synchronized so the gestures size check and the submit happen together for concurrent
     * callers.
     */
    public static synchronized void execute(Runnable task, TaskType type) throws Exception {
        switch (type) {
            case INIT:
                initExecutor.execute(task);
                break;
            case GESTURES:
                // The limit counts waiting tasks only, not the running one. With the default of
                // 10, ten may wait while another runs, and the next submit throws.
                if (gesturesExecutor.getQueue().size() < gesturesQueueMax)
                    gesturesExecutor.execute(task);
                else
                    throw new RuntimeException("Can't execute task, exceed max queue size of " + gesturesQueueMax);
                break;
            case PONG:
                pongExecutor.execute(task);
                break;
            case CHECKSUM:
                checksumExecutor.execute(task);
                break;
            case METADATA:
                metadataExecutor.execute(task);
                break;

            case MAIN_THREAD:
                // Posts to the main looper without waiting; a fresh handler per call works because
                // all of them share that one looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(task);
                break;
        }


    }

    public static void setGesturesQueueMax(int gesturesQueueMax) {
        TaskExecutor.gesturesQueueMax = gesturesQueueMax;
    }


    public static int getGesturesQueueSize() {
        return gesturesExecutor.getQueue().size();
    }


}
