package com.teltatec.signalssdk.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.teltatec.signalssdk.util.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.ServiceStub;

/** Starts the SDK against the service stand-in, and resets the SDK's static state between tests. */
public final class SdkTestSupport {
    public static final String APP_ID = "test-app";
    public static final String SECRET = "test-secret";

    /** Records what the init callback is told. */
    public static final class Callback implements InitCallback {
        public final List<String> events = new ArrayList<>();
        @Override public void onInitialized() { events.add("initialized"); }
        @Override public void onError(String message, String code, String url) { events.add(code + " " + message); }
    }

    /** Base of the tests against the stand-in: the static state is reset, then a stand-in runs for each test. */
    public abstract static class StandInTest {
        protected ServiceStub stub;

        @Before
        public void startStandIn() throws Exception {
            reset();
            stub = ServiceStub.start(SECRET);
        }

        @After
        public void stopStandIn() {
            stub.stop();
        }
    }

    private SdkTestSupport() {}

    public static void reset() throws Exception {
        // The SDK's executors are static: work left by an earlier test finishes before this one starts.
        for (Field field : TaskExecutor.class.getDeclaredFields()) {
            if (field.getType() == ThreadPoolExecutor.class) {
                field.setAccessible(true);
                ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
                waitUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
            }
        }
        setStatic(SignalsCore.class, "instance", null);
        setStatic(EventDispatcher.class, "instance", null);
        setStatic(com.teltatec.signalssdk.sensor.SensorDataManager.class, "instance", null);
        setStatic(com.teltatec.signalssdk.collector.MetadataSender.class, "isSending", false);
        setStatic(PingOneContentProvider.class, "activityResumed", false);
        ((Collection<?>) getStatic(com.teltatec.signalssdk.keyboard.KeyboardWatcher.class, "watchedViewIds")).clear();
        ((Collection<?>) getStatic(com.teltatec.signalssdk.gesture.TouchTrackingCallback.class, "dispatchingEvents")).clear();
    }

    public static POInitParams params(ServiceStub stub, String secret) {
        return new POInitParams(APP_ID, secret, stub.url()).setCdnHost(stub.cdnUrl()).setExternalLogsHost(stub.url());
    }

    /** Inits the SDK, then starts an activity, which sends the starter request; waits for the callback. */
    public static <T extends Activity> ActivityController<T> start(ServiceStub stub, Callback callback, Class<T> activityClass) {
        PingOneSignals.setInitCallback(callback);
        PingOneSignals.init(RuntimeEnvironment.getApplication(), params(stub, SECRET));
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        waitUntil(() -> !callback.events.isEmpty());
        return controller;
    }

    /** Idles the main looper until the condition holds; the SDK works on background threads too. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Waits until the stand-in holds a request of the kind whose JSON contains the text, and returns it. */
    public static JSONObject awaitRequest(ServiceStub stub, String kind, String text) {
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            for (JSONObject request : stub.received(kind)) {
                if (request.toString().contains(text)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
