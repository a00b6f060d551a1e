/*
 * With no active network, initialize is expected to register a connectivity receiver instead of
 * reporting, and to log this at DEBUG. Restoring the network and broadcasting CONNECTIVITY_ACTION
 * should then trigger the install report. The "large" qualifier is expected to make the device
 * value "android tablet".
 */
package com.galnelix.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class OfflineInstallReportTest {
    @Test
    @Config(qualifiers = "large")
    public void offlineTabletReportsOnceConnectedWithDebugLog() throws Exception {
        StubServer stub = StubServer.start("", "");
        try {
            Context app = RuntimeEnvironment.getApplication();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Robolectric's default network is kept so it can be restored later.
            NetworkInfo connected = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // Passing Log.DEBUG as the lowest level, with logging enabled, lets AdsLog.d messages
            // reach the log.
            GalneLixTracker.getInstance().initialize(app, "abc", true, Log.DEBUG);
            assertTrue(ShadowLog.getLogsForTag("GalneLixTracker").stream()
                    .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("Install mark: connection receiver registered")));

            shadowOf(connectivity).setActiveNetworkInfo(connected);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
            // The raw query is matched, so the space in "android tablet" appears as "+".
            Wait.until(() -> stub.accepted.stream().anyMatch(
                    line -> line.startsWith("rtb.tracker.example GET /install/?cid=abc&") && line.endsWith("&device=android+tablet")));
        } finally {
            stub.stop();
        }
    }
}
