/*
 * Checks the outcomes of starting the SDK. A valid init reaches onInitialized with one starter
 * request, and an empty application id or a refused starter reaches onError. Silent init answers
 * getData without network use or blacklisted attributes, and a removed init listener receives
 * nothing. The Callback records each outcome as "initialized", or as the code, a space and the
 * message.
 */
package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.util.XorCipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends SdkTestSupport.StandInTest {
    @Test
    public void validInitReachesOnInitialized() {
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        SdkTestSupport.start(stub, callback, Activity.class);
        assertEquals(List.of("initialized"), callback.events);
        // Exactly one starter request reached the stub.
        assertEquals(1, stub.received("starter").size());
        PingOneSignals.flush();
        assertNotNull(SdkTestSupport.awaitRequest(stub, "interactions", "SDK started"));
    }

    @Test
    public void emptyApplicationIdReportsInitError() {
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        PingOneSignals.setInitCallback(callback);
        // No activity is started here: the empty id alone is reported, with code 1000.
        PingOneSignals.init(RuntimeEnvironment.getApplication(), new POInitParams("", SdkTestSupport.SECRET, stub.url()));
        SdkTestSupport.waitUntil(() -> !callback.events.isEmpty());
        assertEquals(List.of("1000 SDK initialization failed, applicationId can't be empty or null"), callback.events);
    }

    @Test
    public void refusedStarterReachesOnError() {
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        PingOneSignals.setInitCallback(callback);
        PingOneSignals.init(RuntimeEnvironment.getApplication(), SdkTestSupport.params(stub, "wrong-secret"));
        Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.waitUntil(() -> !callback.events.isEmpty());
        assertEquals(1, callback.events.size());
        // Only the start of the recorded text is fixed; the recorded text also serves as the
        // assertion's failure message.
        assertTrue(callback.events.get(0), callback.events.get(0).startsWith("4003 Failed to get remote configuration"));
    }

    @Test
    public void initSilentAnswersGetDataWithoutBlacklistedAttributes() throws Exception {
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // HttpURLConnection asks the default ProxySelector for each connection, so any
            // attempted request is recorded here and then fails.
            @Override public List<Proxy> select(URI uri) { asked.add(uri); throw new IllegalStateException("no network in silent mode"); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            String[] data = new String[1];
            // Set.of gives an immutable set, so a mutable HashSet copy is passed.
            PingOneSignals.initSilent(RuntimeEnvironment.getApplication(), new POSilentInitParams("env-1", new HashSet<>(Set.of("model", "brand"))));
            Robolectric.buildActivity(Activity.class).setup();
            PingOneSignals.getData(new GetDataCallback() {
                // Success and failure both fill data[0], ending the wait below; failure text would
                // then fail to decode.
                @Override public void onSuccess(String d) { data[0] = d; }
                @Override public void onFailure(String error) { data[0] = error; }
            });
            SdkTestSupport.waitUntil(() -> data[0] != null);
            // The answer is undone in order: Base64-decode, XOR with the SDK's key, then gunzip
            // and parse the result as JSON.
            byte[] gzip = XorCipher.xorEncrypt(Base64.getDecoder().decode(data[0]), EncryptionKeys.ENCRYPTION_KEY);
            JSONObject attributes = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes()))
                    .getJSONObject("deviceAttributes");
            assertTrue(attributes.has("fingerprint"));
            assertFalse(attributes.has("model") || attributes.has("brand"));
            // No URI was asked for, so silent mode opened no connection at all.
            assertEquals(0, asked.size());
        } finally {
            // The JVM-wide selector is restored even when an assertion above fails.
            ProxySelector.setDefault(previous);
        }
    }

    @Test
    public void removedInitListenerGetsNoCallback() {
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        PingOneSignals.setInitCallback(callback);
        PingOneSignals.init(RuntimeEnvironment.getApplication(), SdkTestSupport.params(stub, SdkTestSupport.SECRET));
        // The listener is removed after init but before the activity setup that triggers the
        // starter request.
        PingOneSignals.removeInitListener();
        Robolectric.buildActivity(Activity.class).setup();
        // InitTask sends the metadata right after it posts the init callback to the main looper.
        assertNotNull(SdkTestSupport.awaitRequest(stub, "metadata", "deviceId"));
        // Idling runs the init callback if one had been posted; the list must still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), callback.events);
    }
}
