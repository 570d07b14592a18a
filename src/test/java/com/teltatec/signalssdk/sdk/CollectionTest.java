/*
 * Exercises the SDK's collection of taps, scrolls, flings, keyboard input, dialog touches, sensor
 * samples and lifecycle tags under Robolectric. Each test starts the SDK against a fresh
 * ServiceStub and feeds synthetic input through a window's callback. It then idles the main
 * looper, calls flush, and polls the stub for an "interactions" request whose JSON holds a marker
 * text, asserting on fields within it. FormActivity gives a fixed view tree of a button, a text
 * field and a numeric password field; FragmentHostActivity adds a framework fragment.
 */
package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltatec.signalssdk.gesture.GestureTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Through StandInTest, reset() clears the SDK's static state and a new stub starts before each
 * test, and that stub stops after it.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends SdkTestSupport.StandInTest {

    /** A LinearLayout with a Button, an EditText and a numeric password field. */
    public static class FormActivity extends Activity {
        /**
         * Package-private so tests can focus, type into or read these views directly once the
         * activity is set up.
         */
        Button button;
        EditText field;
        EditText pin;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            button = new Button(this);
            button.setId(View.generateViewId());
            button.setText("Send");
            field = new EditText(this);
            field.setId(View.generateViewId());
            // An empty group comes first: its xPath segment must not stay on the button's path.
            layout.addView(new FrameLayout(this));
            // Each view is 400 by 200 px; below the empty frame, which wraps to zero height, the
            // button spans the layout's first 200 px, where the taps at (100, 100) land.
            layout.addView(button, new LinearLayout.LayoutParams(400, 200));
            layout.addView(field, new LinearLayout.LayoutParams(400, 200));
            pin = new EditText(this);
            pin.setId(View.generateViewId());
            // TYPE_CLASS_NUMBER (2) ORed with TYPE_NUMBER_VARIATION_PASSWORD (16) gives input type
            // 18, the value the keyboard test checks is absent from the request.
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            layout.addView(pin, new LinearLayout.LayoutParams(400, 200));
            // setContentView puts the layout inside the window's content FrameLayout, which is why
            // the expected xPath begins "/FrameLayout/LinearLayout".
            setContentView(layout);
        }
    }

    /** A framework fragment with its own view. */
    public static class PlainFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The bare Button becomes the fragment's whole view; the container is not used, since
            // the framework attaches the returned view itself.
            return new Button(inflater.getContext());
        }
    }

    /** Adds a PlainFragment to its content. */
    public static class FragmentHostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commit() only schedules the add; the fragment is attached when pending transactions
            // are executed during the activity's lifecycle.
            getFragmentManager().beginTransaction().add(android.R.id.content, new PlainFragment()).commit();
        }
    }

    /**
     * SdkTestSupport.start inits the SDK, sets up the activity and waits for the init callback;
     * advancing the paused main looper by a second then runs delayed work posted during start
     * before the test touches any view.
     */
    private FormActivity startForm() {
        ActivityController<FormActivity> controller = SdkTestSupport.start(stub, new SdkTestSupport.Callback(), FormActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /** Sends down, moves through the points, then up, through the activity's window callback. */
    private static void touch(Activity activity, long stepMillis, float... xy) {
        // All events share this down time and event i is stamped down + i * stepMillis, e.g. step
        // 50 with two points gives DOWN at t and UP at t + 50.
        long down = SystemClock.uptimeMillis();
        // xy holds x,y pairs, so the point count is xy.length / 2; an odd trailing value is
        // ignored, and with a single pair last is 0, so only a DOWN is sent and no UP.
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            // The first point is always DOWN, because index 0 is tested before last, the final one
            // UP, and every point between them a MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * stepMillis, action, xy[2 * i], xy[2 * i + 1], 0);
            // Dispatching through the window callback rather than the view sends the event through
            // whatever wraps that callback before it reaches the view tree.
            activity.getWindow().getCallback().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void tapOnButtonCarriesItsUiControl() throws Exception {
        FormActivity activity = startForm();
        // Two identical points 50 ms apart make a tap at (100, 100) on the button.
        touch(activity, 50, 100, 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PingOneSignals.flush();
        // awaitRequest gives up after about ten seconds and returns null, so a missing payload
        // surfaces here as a NullPointerException rather than an assertion failure.
        JSONObject gesture = SdkTestSupport.awaitRequest(stub, "interactions", "\"buttonLabel\":\"Send\"")
                .getJSONArray("gestures").getJSONObject(0);
        // 10 is the gesture type the SDK is expected to give a tap; the scroll test expects 9 and
        // 1 for its two gestures.
        assertEquals(10, gesture.getInt("type"));
        JSONObject element = gesture.getJSONObject("uiControl").getJSONObject("uiElement");
        assertEquals("/FrameLayout/LinearLayout/Button", element.getString("xPath"));
        assertEquals("Send", element.getString("buttonLabel"));
    }

    @Test
    public void typingThenLeavingFieldYieldsKeyboardInteraction() throws Exception {
        FormActivity activity = startForm();
        // The stand-in's configuration forbids password fields: the PIN typed first is not sent.
        activity.pin.requestFocus();
        // Robolectric's activity reports the focus that the test sets, not the view tree's.
        shadowOf(activity).setCurrentFocus(activity.pin);
        // Each append on the Editable is a separate text change; these four digits go to the
        // password field whose input is excluded.
        for (char c : "1234".toCharArray()) {
            activity.pin.getText().append(c);
        }
        activity.field.requestFocus();
        shadowOf(activity).setCurrentFocus(activity.field);
        // Idling after the focus switch lets focus-related main-looper work run before the field
        // receives text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Five appended characters make five text changes, hence five events in the interaction
        // later.
        for (char c : "hello".toCharArray()) {
            activity.field.getText().append(c);
        }
        // Moving the activity's focus from the field to the button is what ends the field's
        // typing; idling then lets that be handled.
        shadowOf(activity).setCurrentFocus(activity.button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PingOneSignals.flush();
        JSONObject request = SdkTestSupport.awaitRequest(stub, "interactions", "onTextChanged");
        JSONArray interactions = request.getJSONArray("keyboardInteractionPayloads");
        // Only the plain field's interaction remains; none comes from the PIN field.
        assertEquals(1, interactions.length());
        // 18 is the PIN field's input type, so its absence anywhere in the request shows the
        // password field's typing was dropped.
        assertFalse(request.toString().contains("\"keyboardTargetType\":\"18\""));
        JSONObject interaction = interactions.getJSONObject(0);
        assertEquals(5, interaction.getJSONArray("events").length());
        assertEquals("EditText", interaction.getJSONObject("uiControl").getJSONObject("uiElement").getString("objectType"));
    }

    @Test
    public void scrollAndFlingYieldTheirTypes() throws Exception {
        FormActivity activity = startForm();
        // A slow drag up that stops before lifting, then a quick drag right; the scroll is
        // reported when the next touch goes down.
        touch(activity, 150, 100, 300, 100, 250, 100, 200, 100, 200, 100, 200);
        // The first drag moves up 50 px per 150 ms, then holds at y 200 for 300 ms before lifting;
        // this one covers 100 px per 10 ms to the right, so it lifts while moving fast.
        touch(activity, 10, 50, 300, 150, 300, 250, 300, 250, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PingOneSignals.flush();
        // The marker matches the first request whose gestures array is not empty.
        JSONArray gestures = SdkTestSupport.awaitRequest(stub, "interactions", "\"gestures\":[{").getJSONArray("gestures");
        // The scroll, reported first, is expected as type 9, and the fling after it as type 1.
        assertEquals(9, gestures.getJSONObject(0).getInt("type"));
        assertEquals(1, gestures.getJSONObject(1).getInt("type"));
    }

    @Test
    public void tapInRegisteredDialogIsCollected() throws Exception {
        FormActivity activity = startForm();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new Button(activity));
        dialog.show();
        // Registered after show(); the events below go through this dialog's own window callback,
        // not the activity's.
        PingOneSignals.registerDialog(dialog);
        long down = SystemClock.uptimeMillis();
        // DOWN then UP at (10, 10) with the same down time, the UP stamped 50 ms later.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            dialog.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, action, 10, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PingOneSignals.flush();
        // activityName "Dialog" tells the dialog's gesture apart from gestures of the form
        // activity.
        JSONObject gesture = SdkTestSupport.awaitRequest(stub, "interactions", "\"activityName\":\"Dialog\"")
                .getJSONArray("gestures").getJSONObject(0);
        assertEquals(10, gesture.getInt("type"));
    }

    @Test
    public void sensorEventsDuringTapComeWithIt() throws Exception {
        // Both sensors are added to the shadow SensorManager before the SDK starts, so they are
        // already present when it looks them up.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        FormActivity activity = startForm();
        long down = SystemClock.uptimeMillis();
        // Only DOWN is sent at first, so the sensor sample below arrives while the touch is still
        // in progress.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The sample carries x 1, y 2 and z 3, timestamped from the elapsed-realtime clock at the
        // moment it is sent.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PingOneSignals.flush();
        JSONObject request = SdkTestSupport.awaitRequest(stub, "interactions", "\"gestures\":[{");
        JSONObject sample = request.getJSONArray("accelerometerData").getJSONObject(0);
        // y is the sample's second value, 2.
        assertEquals(2, sample.getDouble("y"), 0);
        JSONArray snapshots = request.getJSONArray("gestures").getJSONObject(0).getJSONArray("snapshots");
        // The gesture's second snapshot is expected to carry the sample's z value, 3.
        assertEquals(3, snapshots.getJSONObject(1).getDouble("zaccelerometer"), 0);
        // Three seconds after the gesture the sensors are let go, orientation too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // GestureTracker.orientationListener is a static field read directly; once the looper has
        // advanced 3 s the shadow must no longer hold it as a listener.
        assertFalse(shadowOf(sensors).hasListener(GestureTracker.orientationListener));
    }

    @Test
    public void activityWithFragmentYieldsStartedAndResumedTags() throws Exception {
        SdkTestSupport.start(stub, new SdkTestSupport.Callback(), FragmentHostActivity.class);
        PingOneSignals.flush();
        // Each await scans every received request, so the two tags may come in either order or in
        // the same payload.
        assertNotNull(SdkTestSupport.awaitRequest(stub, "interactions", "fragment resumed:PlainFragment"));
        assertNotNull(SdkTestSupport.awaitRequest(stub, "interactions", "activity started:FragmentHostActivity"));
    }

    @Test
    public void activityResumedBeforeInitIsTracked() throws Exception {
        // The provider is created before any activity, as at process start; reset() clears its
        // static activityResumed flag between tests.
        Robolectric.buildContentProvider(PingOneContentProvider.class).create();
        // The activity is created and resumed before init runs, so the SDK meets an activity that
        // is already resumed.
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        PingOneSignals.setInitCallback(callback);
        PingOneSignals.init(activity, SdkTestSupport.params(stub, SdkTestSupport.SECRET));
        // The result is not checked: without a callback within ten seconds the test goes on and
        // fails at the later await.
        SdkTestSupport.waitUntil(() -> !callback.events.isEmpty());
        touch(activity, 50, 100, 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PingOneSignals.flush();
        // Its window callback was wrapped at init: the tap reaches the payload.
        assertNotNull(SdkTestSupport.awaitRequest(stub, "interactions", "\"activityName\":\"FormActivity\""));
    }
}
