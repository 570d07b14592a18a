/*
 * Turns raw gestures captured on the device into payload Gesture objects for upload.
 * convertGestures is the entry point: for each raw event it calls a builder, and it hands each one
 * a gesture id that is one higher than the previous. Touch gestures go through buildTouchGesture,
 * which down-samples the motion events evenly and pairs each kept event with the sensor vectors at
 * the same index. Keyboard gestures go through buildKeyboardGesture, which always yields exactly a
 * press sample and a release sample. Both builders call buildActivityInfo, which reads screen size
 * and orientation from the Context fresh on every call.
 */
package com.teltatec.signalssdk.collector;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.gesture.KeyboardGesture;
import com.teltatec.signalssdk.gesture.GestureEvent;
import com.teltatec.signalssdk.gesture.GestureSnapshot;
import com.teltatec.signalssdk.model.payload.ActivityInfo;
import com.teltatec.signalssdk.model.payload.Gesture;
import com.teltatec.signalssdk.model.payload.ToolInfo;
import com.teltatec.signalssdk.model.payload.TouchSample;
import com.teltatec.signalssdk.model.element.UiControl;
import com.teltatec.signalssdk.util.DisplayInfo;
import com.teltatec.signalssdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GestureMapper {

    /**
     * Used only by buildActivityInfo, for display metrics and the current resource configuration.
     */
    @NonNull
    private final Context context;

    public GestureMapper(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Builds one touch Gesture from a subset of the motion events spread evenly from first to
     * last, plus the sensor vectors at the same positions. The ActivityInfo records the clamped
     * reduction factor, not the raw argument.
     */
    private Gesture buildTouchGesture(@NonNull String pageName,
                                      @NonNull String screenHash,
                                      @NonNull List<MotionEvent> snapshots,
                                      @NonNull List<Double[]> accelerometerData,
                                      @NonNull List<Double[]> gyrscopeData,
                                      @NonNull List<Double[]> linearAccelerometerData,
                                      @Nullable UiControl uiControl,
                                      long timestamp,
                                      long epochTs,
                                      int type,
                                      int gestureId,
                                      double snapshotsReduceFactor) {
        // Factors above 1 are capped at 1, and at 1 the result collapses to the two-sample
        // minimum; factors below 0 count as 0.
        double reductionDensity = Math.max(Math.min(snapshotsReduceFactor, 1), 0);
        // The sample target never drops below 2. Example: 10 events with factor 0.5 gives round(10
        // * 0.5) = 5; 10 events with factor 0 gives 10, so every event is kept.
        int numOfSamples = (int) Math.round(Math.max(snapshots.size() * (1 - reductionDensity), 2));
        // Caps the loop when fewer than two events exist. With 1 event the target is 2 but only
        // index 0 is read. With 0 events the loop does not run and the gesture has no samples.
        int sampleCount = Math.min(snapshots.size(), numOfSamples);

        // Step between kept indices, chosen so the last sample lands on the final event. Example:
        // 10 events and 5 samples give 9 / 4 = 2.25. A single event gives 0 / 1 = 0.
        double pace = (snapshots.size() - 1.0) / (numOfSamples - 1);
        List<TouchSample> touchSamples = new ArrayList<>();
        for (int i = 0; i < sampleCount; ++i) {
            // Math.round rounds halves up. With pace 2.25 the indices are 0, 2, 5 (from 4.5), 7
            // and 9, so the first and last events are both kept.
            int idx = (int) Math.round(i * pace);
            // The sensor lists are indexed like the motion-event list. A list that is null or
            // shorter than idx yields a zero vector instead of throwing.
            Double[] accelVector = getVectorAt(accelerometerData, idx);
            Double[] gyroVector = getVectorAt(gyrscopeData, idx);
            Double[] linearAccelVector = getVectorAt(linearAccelerometerData, idx);
            MotionEvent event = snapshots.get(idx);
            // The tool type comes from the last pointer index of the event, while the other
            // ToolInfo values come from the event's main accessors.
            TouchSample sample = new TouchSample(event.getPressure(),
                    event.getX(),
                    event.getY(),
                    event.getSize(),
                    event.getEventTime(),
                    event.getRawX(),
                    event.getRawY(),
                    accelVector[0],
                    accelVector[1],
                    accelVector[2],
                    linearAccelVector[0],
                    linearAccelVector[1],
                    linearAccelVector[2],
                    gyroVector[0],
                    gyroVector[1],
                    gyroVector[2],
                    new ToolInfo(event.getToolMajor(),
                            event.getToolMinor(),
                            event.getToolType(event.getPointerCount() - 1),
                            event.getTouchMajor(),
                            event.getTouchMinor(),
                            event.getOrientation()));
            touchSamples.add(sample);
        }

        // Logs only when reduction was requested. At factor 0 the kept count equals the event
        // count whenever there are at least two events.
        if (reductionDensity > 0.0) {
            int samplesReduced = snapshots.size() - touchSamples.size();
            Logger.debug(samplesReduced + " snapshots reduced from " + snapshots.size());
        }

        ActivityInfo activityInfo = buildActivityInfo(pageName, screenHash)
                .setSnapshotsReduceFactor(reductionDensity);
        return new Gesture(type, timestamp, epochTs, gestureId, touchSamples, activityInfo, uiControl);
    }

    /**
     * A keyboard gesture has no screen coordinates, so both samples carry -1, -1 and a default
     * ToolInfo. The gesture timestamp is the down time, while the press sample uses the event
     * time.
     */
    private Gesture buildKeyboardGesture(@NonNull KeyboardGesture keyboardGesture, @NonNull String keyboardScreenHash, int id) {
        long keyPressTS = keyboardGesture.getEventTime();
        Double[] accelerometerData = normalizeVector(keyboardGesture.getAccelerometer());
        Double[] gyroscopeData = normalizeVector(keyboardGesture.getGyroscope());
        Double[] linearAccelerometerData = normalizeVector(keyboardGesture.getLinearAccelerometer());
        TouchSample keyPress = new TouchSample(keyPressTS, -1, -1,
                accelerometerData[0],
                accelerometerData[1],
                accelerometerData[2],
                linearAccelerometerData[0],
                linearAccelerometerData[1],
                linearAccelerometerData[2],
                gyroscopeData[0],
                gyroscopeData[1],
                gyroscopeData[2],
                new ToolInfo()
                );
        // The release sample takes its time from the raw event time and its sensor vectors from
        // the up readings, so press and release can differ in both.
        long keyReleaseTS = keyboardGesture.getRawEventTime();
        accelerometerData = normalizeVector(keyboardGesture.getUpAccelerometer());
        gyroscopeData = normalizeVector(keyboardGesture.getUpGyroscope());
        linearAccelerometerData = normalizeVector(keyboardGesture.getUpLinearAccelerometer());
        TouchSample keyRelease = new TouchSample(keyReleaseTS, -1, -1,
                accelerometerData[0],
                accelerometerData[1],
                accelerometerData[2],
                linearAccelerometerData[0],
                linearAccelerometerData[1],
                linearAccelerometerData[2],
                gyroscopeData[0],
                gyroscopeData[1],
                gyroscopeData[2],
                new ToolInfo()
                );

        //Build activity info for keyboard
        ActivityInfo activityInfo = buildActivityInfo(keyboardGesture.getPageName(), keyboardScreenHash)
                .setIsKeyboardGesture("1").setKeyboardTargetId(String.valueOf(keyboardGesture.getTargetId()))
                .setKeyboardTargetType(String.valueOf(keyboardGesture.getTargetType()));
        // gesture type of keyboard input
        return new Gesture(10, keyboardGesture.getDownTime(), keyboardGesture.getEpochTime(), id,
                Arrays.asList(keyPress, keyRelease), activityInfo, null);
    }

    /**
     * Each step is independent. Missing display metrics leave width and height unset, and a
     * failure reading real size or orientation is logged and skipped, so a partly filled
     * ActivityInfo is still returned.
     */
    private ActivityInfo buildActivityInfo(@NonNull String pageName, @NonNull String screenHash) {
        ActivityInfo result = new ActivityInfo(screenHash, pageName);
        DisplayInfo displayInfo = new DisplayInfo(context);
        if (displayInfo.getDisplayMetrics() != null) {
            result.setWidthPixels(displayInfo.getDisplayMetrics().widthPixels)
                    .setHeightPixels(displayInfo.getDisplayMetrics().heightPixels);
        }

        try {
            // Display.getRealSize exists from API 17 (JELLY_BEAN_MR1); on older devices the real
            // size fields are left unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (displayInfo.getDisplay() != null) {
                    Point size = new Point();
                    displayInfo.getDisplay().getRealSize(size);
                    result.setRealSizeX(size.x).setRealSizeY(size.y);
                }
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to put real screen dimensions");
        }

        try {
            result.setDeviceOrientation(context.getResources().getConfiguration().orientation);
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to put device orientation");
        }
        return result;
    }

    @NonNull
    private Double[] getVectorAt(List<Double[]> vectors, int idx) {
        // Returns the zero vector when the list is null or idx is past its end. Callers therefore
        // always get three elements.
        Double[] vec = (vectors != null && idx < vectors.size()) ? vectors.get(idx) : null;
        return normalizeVector(vec);
    }

    @NonNull
    private Double[] normalizeVector(Double[] vec) {
        // Null or shorter-than-three input becomes {0.0, 0.0, 0.0}. Longer input is copied into a
        // new three-element array and the extra elements are dropped.
        if (vec == null || vec.length < 3) {
            return new Double[] {0.0, 0.0, 0.0};
        }
        Double[] ret = new Double[3];
        ret[0] = vec[0];
        ret[1] = vec[1];
        ret[2] = vec[2];
        return ret;
    }

    /**
     * Appends one Gesture per raw gesture to the list passed in, numbering them consecutively from
     * startGestureId. Anything that is not a KeyboardGesture is cast to GestureSnapshot.
     */
    public void convertGestures(@NonNull List<Gesture> gestures,
                                @NonNull List<GestureEvent> rawGestures,
                                int startGestureId) {

        // The id advances once for each raw gesture, keyboard or touch. Starting at 7 with three
        // raw gestures assigns ids 7, 8 and 9.
        int gestureId = startGestureId;
        for (GestureEvent g : rawGestures) {
            if (g instanceof KeyboardGesture) {
                KeyboardGesture keyboardGesture = ((KeyboardGesture) g);
                // For keyboard gestures the checksum is passed as the screen hash of the keyboard
                // ActivityInfo.
                String keyboardId = keyboardGesture.getChecksum();
                gestures.add(
                        buildKeyboardGesture(keyboardGesture, keyboardId, gestureId)
                );
            } else {
                GestureSnapshot gesture = ((GestureSnapshot) g);
                String screenName = gesture.getPageName();
                String screenHash = gesture.getChecksum();
                List<MotionEvent> snapshots = gesture.getMotionEvents();
                List<Double[]> accelerometerData = gesture.getAccelerometer();
                List<Double[]> gyroscopeData = gesture.getGyro();
                List<Double[]> linearAccelerometerData = gesture.getLinearAccelerometer();
                UiControl uiControl = gesture.getUiControl();
                long timestamp = gesture.getTimestamp();
                long epochTs = gesture.getEpochTs();
                int type = gesture.getGestureType();
                gestures.add(
                        buildTouchGesture(screenName, screenHash, snapshots, accelerometerData, gyroscopeData,
                                linearAccelerometerData, uiControl, timestamp,
                                epochTs, type, gestureId, gesture.getSnapshotsReduceFactor())
                );
            }
            ++gestureId;
        }
    }

}
