/*
 * Turns touch gestures and keyboard events into recorded payload entries with motion-sensor
 * samples attached. onDown starts a gesture by registering sensor listeners, resetting the
 * per-gesture buffers and recording the first event; onScroll appends events and samples, while
 * fling, tap and double tap pass the buffers to processGesture, which copies them into a
 * GestureSnapshot for the PayloadBatcher. A scroll is only reported at the next onDown, and only
 * if no fling followed it. Sensor listeners are unregistered 3 seconds after setPageEvent or a
 * keyboard event unless a new gesture cancels that first.
 */
package com.teltatec.signalssdk.gesture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import com.teltatec.signalssdk.collector.InitTask;
import com.teltatec.signalssdk.collector.PayloadBatcher;
import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.keyboard.KeyboardEvent;
import com.teltatec.signalssdk.keyboard.KeyboardWatcher;
import com.teltatec.signalssdk.model.element.UiControl;
import com.teltatec.signalssdk.model.config.EventCatalog;
import com.teltatec.signalssdk.sdk.layout.LayoutManager;
import com.teltatec.signalssdk.sensor.SensorDataCollector;
import com.teltatec.signalssdk.sensor.SensorDataListener;
import com.teltatec.signalssdk.sensor.SensorDataManager;
import com.teltatec.signalssdk.util.Logger;

public class GestureTracker extends GestureDetector.SimpleOnGestureListener implements KeyboardWatcher.KeyboardCallback {

    /**
     * Static, so shared across instances and replaced whenever a tracker is constructed; the
     * unregister tasks and keyboard handling use whichever listeners were created last.
     */
    public static SensorDataListener accelerometerListener;
    public static SensorDataListener gyroscopeListener;
    public static SensorDataListener linearAccelerometerListener;
    public static SensorDataListener orientationListener;
    @NonNull
    private final Context context;
    @NonNull
    private final PointerManager pointerManager;
    @NonNull
    private final SdkState sdkState;
    @NonNull
    private final InitTask initTask;
    @NonNull
    private final PayloadBatcher payloadBatcher;
    /**
     * Set by onScroll and cleared by onDown; together with flung it decides whether the buffered
     * scroll is reported at the next onDown.
     */
    private boolean scrolling = false;
    /**
     * Set by onFling so the scroll events that led into the fling are not also reported as a
     * scroll.
     */
    private boolean flung = false;
    /**
     * Per-gesture buffer of copied events, replaced by onDown; each entry is recorded together
     * with one sample in each sensor list below.
     */
    private ArrayList<MotionEvent> motionEvents = new ArrayList<>();
    private ArrayList<Double[]> accelerometerValues = new ArrayList<>();
    private ArrayList<Double[]> gyroscopeValues = new ArrayList<>();
    private ArrayList<Double[]> linearAccelerometerValues = new ArrayList<>();
    private String pageName;
    private String pageFullName;
    /**
     * Elapsed-realtime of the last init attempt, used to throttle checkInitialized to one attempt
     * per 30 seconds.
     */
    private long lastCheckMillis;
    @NonNull
    private final LayoutManager layoutManager;
    /**
     * Nanotime and wall-clock time of the current gesture's onDown, stamped on every snapshot
     * reported for it.
     */
    private long startNanos;
    private long startEpochMillis;
    private SensorManager sensorManager;
    /**
     * Copies of the first and latest events of the current scroll, kept for sendScrollGesture to
     * classify at the next onDown.
     */
    private MotionEvent firstEvent;
    private MotionEvent lastEvent;
    /**
     * Bound to the main looper, so the delayed unregister tasks run on the main thread and
     * removeCallbacks can cancel them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Failures are logged instead of thrown, since the task runs unattended on the main looper.
     */
    private Runnable unregisterGyroTask = new Runnable() {
        @Override
        public void run() {
            try {
                unregisterListener(gyroscopeListener);
            } catch (Exception e) {
                Logger.warnWithException(e, "unregister gyro failed on delayed execution");
            }
        }
    };

    private Runnable unregisterAccelerometerTask = new Runnable() {
        @Override
        public void run() {
            try {
                unregisterListener(accelerometerListener);
            } catch (Exception e) {
                Logger.warnWithException(e, "unregister accelerometer failed on delayed execution");
            }
        }
    };

    private Runnable unregisterLinearAccelerometerTask = new Runnable() {
        @Override
        public void run() {
            try {
                unregisterListener(linearAccelerometerListener);
            } catch (Exception e) {
                Logger.warnWithException(e, "unregister accelerometer failed on delayed execution");
            }
        }
    };

    private Runnable unregisterOrientationTask = new Runnable() {
        @Override
        public void run() {
            try {
                unregisterListener(orientationListener);
            } catch (Exception e) {
                Logger.warnWithException(e, "unregister accelerometer failed on delayed execution");
            }
        }
    };


    public GestureTracker(@NonNull Context context, @NonNull PointerManager pointerManager, @NonNull SdkState sdkState,
                          @NonNull InitTask initTask,
                          @NonNull PayloadBatcher payloadBatcher,
                          @NonNull LayoutManager layoutManager) {
        this.context = context;
        this.pointerManager = pointerManager;
        this.sdkState = sdkState;
        this.initTask = initTask;
        this.payloadBatcher = payloadBatcher;
        this.lastCheckMillis = SystemClock.elapsedRealtime();
        this.layoutManager = layoutManager;

        initSensors();
    }

    /**
     * Builds one collector and one listener per sensor name and registers each collector with the
     * SensorDataManager singleton under that name; an exception stops setup at the failing step
     * and is only logged.
     */
    private void initSensors() {
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            SensorDataManager manager = SensorDataManager.getInstance();

            SensorDataCollector collector = new SensorDataCollector("accelerometer", pointerManager);
            manager.setCollector("accelerometer", collector);
            accelerometerListener = new SensorDataListener("accelerometer", collector, pointerManager, sdkState);

            collector = new SensorDataCollector("gyroscope", pointerManager);
            gyroscopeListener = new SensorDataListener("gyroscope", collector, pointerManager, sdkState);
            manager.setCollector("gyroscope", collector);

            collector = new SensorDataCollector("linearAccelerometer", pointerManager);
            linearAccelerometerListener = new SensorDataListener("linearAccelerometer", collector, pointerManager, sdkState);
            manager.setCollector("linearAccelerometer", collector);

            collector = new SensorDataCollector("orientation", pointerManager);
            orientationListener = new SensorDataListener("orientation", collector, pointerManager, sdkState);
            manager.setCollector("orientation", collector);
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to init sensors components");
        }
    }

    /**
     * False when the SDK is not ready or gestures are disallowed for the current page; in the
     * disallowed case it still flushes the batch if it holds at least the configured buffer size,
     * otherwise sends a heartbeat.
     */
    private boolean isGestureAllowed() {
        if (!sdkState.isReady()) {
            return false;
        }

        if (!pointerManager.isAllowed(EventCatalog.EventType.GESTURES, pageFullName)) {
            if (payloadBatcher.getPendingCount() >= pointerManager.getClientConfig().getBufferSize()) {
                payloadBatcher.sendPayload();
            } else {
                payloadBatcher.sendHeartbeat();
            }

            return false;
        }

        return true;
    }

    /**
     * Passes only when the SDK is ready, keyboard capture is on, the field is not a password field
     * unless password capture is on, and the page allows keyboard touches; a disallowed page
     * triggers a heartbeat.
     */
    private boolean canHandleKeyboard(KeyboardEvent keyboardEvent) {
        if (!sdkState.isReady()) {
            return false;
        }

        if (!pointerManager.getClientConfig().isKeyboardEnabled()) {
            return false;
        }

        if (Utils.isPasswordInputType(keyboardEvent.targetType) && !pointerManager.getClientConfig().isPasswordFieldEnabled()) {
            return false;
        }

        if (!pointerManager.isAllowed(EventCatalog.EventType.TOUCH_KEYBOARD, pageFullName)) {
            payloadBatcher.sendHeartbeat();

            return false;
        }

        return true;
    }

    /**
     * Retries SDK initialization from touch traffic: e.g. with lastCheckMillis at 0 and an onDown
     * at 31000 ms while the SDK is enabled but not initialized, initTask runs and the next attempt
     * waits until after 61000 ms.
     */
    private void checkInitialized() {
        try {
            long now = SystemClock.elapsedRealtime();
            if (now - lastCheckMillis > TimeUnit.SECONDS.toMillis(30)) {
                // lastCheckMillis only moves when an attempt is made, so once 30 seconds have
                // passed every call rechecks the state until init is needed.
                if (!sdkState.isSdkInitialized() && sdkState.isSdkEnabled()) {
                    lastCheckMillis = SystemClock.elapsedRealtime();
                    initTask.execute();
                }
            }
        } catch (Exception e) {
            Logger.errorWithMessage(e, "initCheck failed");
        }
    }

    /**
     * Each pending delayed unregister is cancelled before registering, so a listener re-registered
     * for a new gesture is not dropped by a task queued for the previous one.
     */
    private void registerSensors() {
        cancelUnregister(unregisterAccelerometerTask);
        registerSensor(accelerometerListener, Sensor.TYPE_ACCELEROMETER);

        cancelUnregister(unregisterGyroTask);
        registerSensor(gyroscopeListener, Sensor.TYPE_GYROSCOPE);

        cancelUnregister(unregisterLinearAccelerometerTask);
        registerSensor(linearAccelerometerListener, Sensor.TYPE_LINEAR_ACCELERATION);

        cancelUnregister(unregisterOrientationTask);
        registerSensor(orientationListener, Sensor.TYPE_ORIENTATION);
    }

    private void cancelUnregister(Runnable unregisterRunnable) {
        try {
            handler.removeCallbacks(unregisterRunnable);
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to remove callbacks for listener " + unregisterRunnable.toString());
        }
    }

    /**
     * Stores a copy from MotionEvent.obtain, since the framework may recycle the instance it
     * passes to a callback once the callback returns.
     */
    private void recordEvent(MotionEvent ev) {
        motionEvents.add(MotionEvent.obtain(ev));
    }

    /**
     * Reports the previous gesture as a scroll only if it scrolled and was not flung; onDown calls
     * it before resetting the buffers so the snapshot still holds that gesture's events, samples
     * and start time.
     */
    private void sendScrollGesture() {
        if (scrolling && !flung) {
            MotionEvent ev1 = MotionEvent.obtain(firstEvent);
            MotionEvent ev2 = MotionEvent.obtain(lastEvent);


            // The type is 0 when ScrollGesture cannot classify the move, and the snapshot is still
            // sent with that type.
            processGesture(new ScrollGesture(ev1, ev2).getGestureType(), null);
        }
    }

    /**
     * Copies every buffer before building the snapshot so the next onDown can reset them without
     * touching queued data; tags of a hit control go into the batch first, and any failure drops
     * this gesture with a warning.
     */
    private void processGesture(int gestureType, @Nullable UiControl uiControl) {
        ArrayList<MotionEvent> gestureMotionEvents = copyMotionEvents();
        ArrayList<Double[]> accelerometerCopy = copySensorValues(accelerometerValues);
        ArrayList<Double[]> gyroscopeCopy = copySensorValues(gyroscopeValues);
        ArrayList<Double[]> linearAccelerometerCopy = copySensorValues(linearAccelerometerValues);

        try {
            handleUiControl(uiControl);
            payloadBatcher.addGesture(new GestureSnapshot(startNanos, startEpochMillis, gestureMotionEvents, accelerometerCopy,
                    gyroscopeCopy, linearAccelerometerCopy, pointerManager.getClientConfig().getSnapshotsReduceFactor(), pageName,
                    pointerManager.getChecksum(), gestureType, uiControl));
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to handle previous gesture");
        }
    }

    private void handleUiControl(@Nullable UiControl uiControl) {
        if (uiControl != null && uiControl.getTags() != null) {
            payloadBatcher.addTags(uiControl.getTags());
        }
    }

    /**
     * Queues all four unregisters 3000 ms ahead on the main handler; registerSensors removes them
     * if another gesture starts first.
     */
    private void scheduleUnregister() {
        handler.postDelayed(unregisterGyroTask, 3000);
        handler.postDelayed(unregisterAccelerometerTask, 3000);
        handler.postDelayed(unregisterLinearAccelerometerTask, 3000);
        handler.postDelayed(unregisterOrientationTask, 3000);
    }

    /**
     * Each event is copied again with obtain, so the snapshot and the live buffer never share
     * MotionEvent instances.
     */
    @NonNull
    private ArrayList<MotionEvent> copyMotionEvents() {
        ArrayList<MotionEvent> copy = new ArrayList<>();
        for (int i = 0; i < motionEvents.size(); i++) {
            copy.add(MotionEvent.obtain(motionEvents.get(i)));
        }
        return copy;
    }

    /**
     * ArrayList.clone is shallow: the list is new but the Double[] samples are the same arrays; an
     * empty buffer yields a new empty list.
     */
    private ArrayList<Double[]> copySensorValues(ArrayList<Double[]> sensorValues) {
        ArrayList<Double[]> copy = new ArrayList<>();

        if (sensorValues.size() > 0) {
            copy = (ArrayList<Double[]>) sensorValues.clone();
        }

        return copy;
    }

    /**
     * A maxSensorSamples of zero or less turns sensor capture off; a device lacking the sensor
     * type is skipped without a log.
     */
    private void registerSensor(SensorDataListener listener, int sensorType) {
        // Check if sensor is allowed
        if (pointerManager.getClientConfig().getMaxSensorSamples() <= 0) {
            return;
        }

        try {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (null != sensor) {
                // 7500 is the sampling period in microseconds that SensorManager.registerListener
                // takes.
                sensorManager.registerListener(listener, sensor, 7500);
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to register sensor listener %s of type %d", listener.name, sensorType);
        }
    }

    /**
     * Appends the latest reading of three listeners; the orientation listener is registered but
     * not sampled here.
     */
    private void recordSensorValues() {
        accelerometerValues.add(accelerometerListener.getValues());
        gyroscopeValues.add(gyroscopeListener.getValues());
        linearAccelerometerValues.add(linearAccelerometerListener.getValues());
    }

    /**
     * Always returns true, even when the gesture is not allowed, so the detector's caller sees the
     * down as consumed; the init check also runs regardless of permission.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (isGestureAllowed()) {
            try {
                accelerometerListener.reset();
                gyroscopeListener.reset();
                linearAccelerometerListener.reset();
                registerSensors();

                // Must stay before the resets below, otherwise the pending scroll would be sent
                // with this touch's empty buffers and start time.
                sendScrollGesture();

                startNanos = System.nanoTime();
                startEpochMillis = System.currentTimeMillis();
                flung = false;
                scrolling = false;
                motionEvents.clear();
                motionEvents = new ArrayList<>();
                accelerometerValues.clear();
                accelerometerValues = new ArrayList<>();
                gyroscopeValues.clear();
                gyroscopeValues = new ArrayList<>();
                linearAccelerometerValues.clear();
                linearAccelerometerValues = new ArrayList<>();

                recordEvent(e);
                recordSensorValues();
            } catch (Exception ex) {
                Logger.warnWithException(ex, ex.getMessage());
            }
        }

        checkInitialized();
        return true;
    }

    /**
     * Package-private hook: sets the page name for later snapshots, records the event with samples
     * when one is given, and starts the 3-second countdown to unregister the sensors.
     */
    void setPageEvent(MotionEvent ev, String newPageName) {
        pageName = newPageName;
        if (ev != null) {
            recordEvent(ev);
            recordSensorValues();
        }
        scheduleUnregister();
    }

    void setPageFullName(String pageFullName) {
        this.pageFullName = pageFullName;
    }

    /**
     * Marks the gesture as flung and reports it at once with the buffered events, using
     * FlingGesture's direction code as the gesture type.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if (isGestureAllowed()) {
            try {
                flung = true;

                processGesture(new FlingGesture(e1, e2, velocityX, velocityY).getDirection(), null);
            } catch (Exception e) {
                Logger.warnWithException(e, "Failed to create fling gesture");
            }
        }

        return true;
    }

    /**
     * Only buffers: keeps copies of the start and newest events and appends the newest with sensor
     * samples, leaving the report to the next onDown.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        if (isGestureAllowed()) {
            try {
                scrolling = true;
                firstEvent = MotionEvent.obtain(e1);
                lastEvent = MotionEvent.obtain(e2);

                recordEvent(e2);
                recordSensorValues();
            } catch (Exception e) {
                Logger.warnWithException(e, "Failed to create scroll gesture");
            }
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (isGestureAllowed()) {
            try {
                // Tap coordinates are relative to the view and rounded to whole pixels to look up
                // the control under the finger; its tags reach the batch through processGesture.
                processGesture(10, layoutManager.getUiControl(context, pageFullName, Math.round(e.getX()), Math.round(e.getY()), false));
            } catch (Exception exc) {
                Logger.warnWithException(exc, "Failed to create tap gesture");
            }
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    /**
     * Reported with type 11 and no control lookup, using whatever the current buffers hold.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (isGestureAllowed()) {
            try {
                processGesture(11, null);
            } catch (Exception exc) {
                Logger.warnWithException(exc, "Failed to create double tap gesture");
            }
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    /**
     * Registers the sensors, takes their current readings as the key-up samples, queues the
     * keyboard gesture and schedules the unregister; the touch-gesture buffers are left untouched.
     */
    @Override
    public void onKeyboardEvent(KeyboardEvent keyboardEvent) {
        try {
            if (canHandleKeyboard(keyboardEvent)) {
                registerSensors();
                KeyboardGesture gesture = new KeyboardGesture(keyboardEvent, accelerometerListener.getValues(),
                        gyroscopeListener.getValues(), linearAccelerometerListener.getValues(), pageName, pointerManager.getChecksum());
                payloadBatcher.addKeyboardGesture(gesture);
                scheduleUnregister();
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to send keyboard event");
        }
    }

    /**
     * Package-private and called by the delayed tasks; SensorManager removes the listener from
     * every sensor it was registered for.
     */
    void unregisterListener(SensorDataListener listener) {
        try {
            sensorManager.unregisterListener(listener);
            Logger.debug("unregistered listener %s", listener.name);
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to unregsiter listener %s", listener.name);
        }
    }
}
