/*
 * Checks that a starter response read from JSON and written back gives the same text. This covers
 * nested objects, lists, maps and numbers of several widths.
 */
package com.teltatec.signalssdk.json;

import static org.junit.Assert.assertEquals;

import com.teltatec.signalssdk.model.config.StarterResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonReaderTest {
    /** A starter answer as JsonUtils writes it: fields in declaration order, nulls left out. */
    private static final String STARTER = "{\"checksum\":\"c1\",\"token\":\"t1\",\"clientConfiguration\":{\"0\":{"
            + "\"enabled\":true,\"bufferSize\":2,\"timeoutSeconds\":10,\"snapshotsReduceFactor\":0.5,"
            + "\"uiModeling\":{\"calcDelayMillis\":100,\"blacklistRegex\":\"x.*\","
            + "\"uiElementFilters\":{\"button\":{\"enabled\":true,\"filterRegex\":\"b.*\",\"maxLength\":8}}},"
            + "\"uiControl\":[{\"tagConfig\":[{\"name\":\"pay\"}],\"uiElement\":{\"elementId\":\"id1\",\"topLeftX\":3},"
            + "\"enrichedData\":{\"k\":\"v\"}}],"
            + "\"sensors\":{\"maxSensorSamples\":5,\"sensorsDeltaInMillis\":100},"
            + "\"keyboard\":{\"enabled\":true,\"passwordFieldEnabled\":false},"
            + "\"remoteLogs\":{\"failedInteractionThreshold\":1,\"maxRemoteLogs\":2,\"enabled\":true},"
            + "\"behavioralBlacklist\":{\"gestures\":\"g.*\"},"
            + "\"metadataBlacklist\":[\"imei\",\"model\"]}},"
            + "\"CLIENT_POINTER_VERSION\":3,\"appVersionCode\":\"7\"}";

    @Test
    public void starterResponseReadsBackEqual() {
        // Exact string comparison: a field that is lost, renamed or reordered fails the test, and
        // so does a number written at the wrong width. For example, bufferSize 2 must come back as
        // 2 and not 2.0, and snapshotsReduceFactor must stay 0.5.
        assertEquals(STARTER, JsonUtils.toJsonString(JsonUtils.fromJson(STARTER, StarterResponse.class)));
    }
}
