package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void emptyApplicationIdReportsInitError() {
        final List<String> codes = new ArrayList<>();
        PingOneSignals.setInitCallback(new InitCallback() {
            @Override public void onError(String message, String code, String url) { codes.add(code); }
            @Override public void onInitialized() { codes.add("ok"); }
        });
        PingOneSignals.init(RuntimeEnvironment.getApplication(), new POInitParams("", "secret", "http://127.0.0.1:1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1000"), codes);
        System.out.println("PKG " + RuntimeEnvironment.getApplication().getPackageName());
    }
}
