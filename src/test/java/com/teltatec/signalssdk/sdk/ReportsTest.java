/*
 * Checks that a refused configuration request yields exactly one remote error log, and that
 * flushed interactions carry timing metrics. The two static sampling factors in Constants are
 * forced to 1 inside each test. They are restored after it, together with the JVM-wide default
 * CookieHandler, so later tests see the earlier values.
 */
package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.util.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Remote error logs and metrics (issue 11), with the sampling factors set to always. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends SdkTestSupport.StandInTest {
    /**
     * JUnit builds a new instance for each test method, so these capture the factors before that
     * test changes them.
     */
    private final double metricsFactor = Constants.METRICS_ENABLED_FACTOR;
    private final double remoteLogFactor = Constants.REMOTE_LOG_ENABLED_FACTOR;
    @After
    public void tearDown() {
        CookieHandler.setDefault(null);
        Constants.METRICS_ENABLED_FACTOR = metricsFactor;
        Constants.REMOTE_LOG_ENABLED_FACTOR = remoteLogFactor;
    }

    @Test
    public void refusedStarterSendsRemoteLog() throws Exception {
        Constants.REMOTE_LOG_ENABLED_FACTOR = 1;
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        PingOneSignals.setInitCallback(callback);
        // The wrong secret makes the stub refuse the starter request, which the activity setup
        // below triggers.
        PingOneSignals.init(RuntimeEnvironment.getApplication(), SdkTestSupport.params(stub, "wrong-secret"));
        Robolectric.buildActivity(Activity.class).setup();
        // The callback and the log arrive independently, so the wait holds until both are present.
        assertTrue(SdkTestSupport.waitUntil(() -> !callback.events.isEmpty() && !stub.received("log").isEmpty()));
        assertEquals(1, stub.received("log").size());
        JSONObject log = stub.received("log").get(0);
        assertEquals("Failed to get remote configuration", log.getString("message"));
        assertEquals(4003, log.getInt("errorCode"));
        // The log must carry the same device id that PreferenceStore keeps for APP_ID.
        assertEquals(new PreferenceStore(RuntimeEnvironment.getApplication(), SdkTestSupport.APP_ID).getDeviceId(), log.getString("deviceId"));
        assertEquals(SdkTestSupport.APP_ID, log.getString("appId"));
    }

    @Test
    public void flushedPayloadCarriesMetrics() throws Exception {
        Constants.METRICS_ENABLED_FACTOR = 1;
        // Robolectric's clock stands still; each answer the SDK reads moves it on, as time passing
        // during the request.
        CookieHandler.setDefault(new CookieHandler() {
            @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) { return Collections.emptyMap(); }
            // Under Robolectric SystemClock.sleep advances the shadow clock, so each response the
            // SDK reads adds 5 ms.
            @Override public void put(URI uri, Map<String, List<String>> headers) { SystemClock.sleep(5); }
        });
        SdkTestSupport.start(stub, new SdkTestSupport.Callback(), Activity.class);
        PingOneSignals.flush();
        JSONObject first = SdkTestSupport.awaitRequest(stub, "interactions", "SDK started").getJSONObject("metricsData");
        // With a clock that never moved, the max init flow time would be 0 and this would fail.
        assertTrue(first.getLong("time.init.flow.max") > 0);
        // The request time is taken once the first answer is read, after the stand-in has the body.
        CountDownLatch answered = new CountDownLatch(1);
        // The latch counts down only when the GESTURES executor reaches this task; waitUntil idles
        // the main looper meanwhile.
        TaskExecutor.execute(answered::countDown, TaskExecutor.TaskType.GESTURES);
        assertTrue(SdkTestSupport.waitUntil(() -> answered.getCount() == 0));
        PingOneSignals.addTag("second").flush();
        JSONObject second = SdkTestSupport.awaitRequest(stub, "interactions", "second").getJSONObject("metricsData");
        // The end-to-end average is above 0 only if clock time passed between sending the request
        // and reading its answer.
        assertTrue(second.getDouble("time.interactions.e2e.avg") > 0);
    }
}
