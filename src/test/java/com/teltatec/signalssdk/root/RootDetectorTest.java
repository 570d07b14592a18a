/*
 * Checks under Robolectric that RootDetector.hasTestKeys follows Build.TAGS as set through
 * ShadowBuild: false for "release-keys" and true for "dev-keys,test-keys", where test-keys is one
 * of several comma-separated tags.
 */
package com.teltatec.signalssdk.root;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @Test
    public void testKeysProbeFollowsBuildTags() {
        ShadowBuild.setTags("release-keys");
        assertFalse(new RootDetector().hasTestKeys());
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(new RootDetector().hasTestKeys());
    }
}
