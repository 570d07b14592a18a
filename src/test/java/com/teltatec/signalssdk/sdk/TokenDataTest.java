package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.util.XorCipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class TokenDataTest extends SdkTestSupport.StandInTest {
    private static final String MODEL = "TokenDataTest-model";
    /**
     * Only the presence of these eleven keys is checked, not their values, since the root probes'
     * results depend on the host.
     */
    private static final String[] ROOT_KEYS = {"testKeys", "suBinary", "magiskBinary", "busyBoxBinary",
            "dangerousProps", "rwPaths", "suExists", "nativeLibraryReadAccess", "canLoadNativeLibrary",
            "rootNative", "magiskNative"};

    @Before
    public void setUp() throws Exception {
        // The model and the accessibility settings are set again before every test, so the
        // metadata collected after start can be compared with known values.
        ShadowBuild.setModel(MODEL);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(resolver, "accessibility_enabled", 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example/.Reader");
    }

    @Test
    public void tokenReadyListenerIsToldAndGetTokenHoldsPongToken() throws Exception {
        // Before start the token is only a placeholder.
        assertTrue(PingOneSignals.getToken().startsWith("uninitialized"));
        List<Boolean> onMainThread = new ArrayList<>();
        // Each call of the listener adds one entry, true when it runs on the main looper.
        PingOneSignals.setTokenReadyListener(() -> onMainThread.add(Looper.myLooper() == Looper.getMainLooper()));
        SdkTestSupport.start(stub, new SdkTestSupport.Callback(), Activity.class);
        assertTrue(SdkTestSupport.waitUntil(() -> !onMainThread.isEmpty()));
        // This holds only if the listener was told exactly once, on the main thread.
        assertEquals(List.of(true), onMainThread);
        // The first pong request's body carries the app id that the SDK was started with.
        assertEquals(SdkTestSupport.APP_ID, stub.received("pong").get(0).getString("appId"));
        assertTrue(PingOneSignals.getToken().contains(stub.pongToken()));
        // The stand-in's Cache-Control max-age (one hour) sets when the token is refreshed.
        long refreshIn = new PreferenceStore(RuntimeEnvironment.getApplication(), SdkTestSupport.APP_ID).getPongRefreshTs(0)
                - System.currentTimeMillis();
        assertTrue(refreshIn > 0 && refreshIn <= 3_600_000);
    }

    @Test
    public void getDataDecodesIntoThisDevicesMetadata() throws Exception {
        SdkTestSupport.start(stub, new SdkTestSupport.Callback(), Activity.class);
        List<String> results = new ArrayList<>();
        PingOneSignals.getData(new GetDataCallback() {
            @Override public void onSuccess(String data) { results.add(data); }
            @Override public void onFailure(String error) { results.add("failure " + error); }
        });
        assertTrue(SdkTestSupport.waitUntil(() -> !results.isEmpty()));

        // This undoes the SDK's encoding, which is JSON, gzip, XOR and Base64: Base64-decode, XOR
        // again with the same key (XOR is its own inverse), then gunzip.
        byte[] gzipped = XorCipher.xorEncrypt(Base64.decode(results.get(0), Base64.NO_WRAP), EncryptionKeys.ENCRYPTION_KEY);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            // The decoded JSON keeps the device fields under deviceAttributes, which holds the
            // same keys as the metadata request's identificationMetadata.
            assertDeviceMetadata(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("deviceAttributes"));
        }
    }

    @Test
    public void metadataRequestReachesStandIn() throws Exception {
        // This accelerometer reports no name or vendor: their keys are left out, the rest is sent.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SdkTestSupport.start(stub, new SdkTestSupport.Callback(), Activity.class);
        JSONObject metadata = SdkTestSupport.awaitRequest(stub, "metadata", MODEL);
        assertNotNull(metadata);
        // The accelerometer's max range is still sent even though its name and vendor are absent.
        assertTrue(metadata.getJSONObject("sensorsMetadata").has("accelerometer_maxRange"));
        assertDeviceMetadata(metadata.getJSONObject("identificationMetadata"));
    }

    /** This device's model and accessibility service, which the test set, an emulator probe and the eleven root probes' keys. */
    private static void assertDeviceMetadata(JSONObject metadata) throws Exception {
        // This is the model that setUp gave ShadowBuild.
        assertEquals(MODEL, metadata.getString("model"));
        // This is true because setUp put accessibility_enabled to 1.
        assertTrue(metadata.getBoolean("isAccessibilityEnabled"));
        // An unset system property reads as empty: it does not exist.
        assertEquals("noneExists", metadata.getString("property_ro.kernel.qemu"));
        for (String key : ROOT_KEYS) {
            // The key is the failure message, so a failing run names the missing probe.
            assertTrue(key, metadata.has(key));
        }
    }
}
