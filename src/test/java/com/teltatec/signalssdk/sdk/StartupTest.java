package com.teltatec.signalssdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private ServiceStub stub;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        stub = ServiceStub.start(SdkTestSupport.SECRET);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void validInitReachesOnInitialized() {
        SdkTestSupport.Callback callback = new SdkTestSupport.Callback();
        SdkTestSupport.start(stub, callback, Activity.class);
        assertEquals(List.of("initialized"), callback.events);
        assertEquals(1, stub.received("starter").size());
        PingOneSignals.flush();
        assertNotNull(SdkTestSupport.awaitRequest(stub, "interactions", "SDK started"));
    }
}
