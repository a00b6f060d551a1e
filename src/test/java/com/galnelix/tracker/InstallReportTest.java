/*
 * Checks that GalneLixTracker.initialize with cid "abc" reports the install about ten seconds
 * later and then sets the tracked flag. It also checks that a null context or cid throws.
 */
package com.galnelix.tracker;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class InstallReportTest {
    @Test
    public void installIsReportedTenSecondsAfterInitialize() throws Exception {
        StubServer stub = StubServer.start("", "");
        try {
            Context app = RuntimeEnvironment.getApplication();
            long start = System.currentTimeMillis();
            GalneLixTracker.getInstance().initialize(app, "abc");
            SharedPreferences preferences = app.getSharedPreferences("AdToAppSettings", Context.MODE_PRIVATE);
            // The timestamp is the install date saved by initialize. "android+phone" is the
            // encoded device value for a default screen, unlike the "large" qualifier in the
            // offline test.
            String install = "rtb.tracker.example GET /install/?cid=abc&timestamp="
                    + preferences.getLong("AdToAppIntallDateSettings", 0) + "&device=android+phone";
            Wait.until(() -> stub.accepted.contains(install));
            // 9500 ms leaves some slack for clock timing below the 10-second delay.
            assertTrue(System.currentTimeMillis() - start >= 9500);
            Wait.until(() -> preferences.getBoolean("AdToAppIntallTrackedSettings", false));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void nullContextOrCidThrows() {
        assertThrows(NullPointerException.class, () -> GalneLixTracker.getInstance().initialize(null, "abc"));
        assertThrows(NullPointerException.class,
                () -> GalneLixTracker.getInstance().initialize(RuntimeEnvironment.getApplication(), null));
    }
}
