/*
 * Checks that each GalneLixTracker.initialize queues a session, including a repeated call that
 * logs a warning, and that the sender drops the sessions the server accepts. A session whose
 * security key the server refuses stays queued.
 */
package com.galnelix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void eachInitializeSendsASessionAndRefusedOnesStayQueued() throws Exception {
        StubServer stub = StubServer.start("", "");
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The install was reported by an earlier run.
            app.getSharedPreferences("AdToAppSettings", Context.MODE_PRIVATE).edit()
                    .putBoolean("AdToAppIntallTrackedSettings", true).commit();
            TrackingEvent refused = new TrackingEvent(app, EventType.SESSION);
            // This key does not match the MD5 that the analytics server checks, so the stub
            // answers 400.
            refused.securityKey = "0";
            Storage.getInstance().storeEvent(refused);

            GalneLixTracker.getInstance().initialize(app, "abc", true, Log.WARN);
            GalneLixTracker.getInstance().initialize(app, "abc", true, Log.WARN);
            // Three sessions: the refused one plus one from each initialize call.
            assertEquals(3, Storage.getInstance().getSessions().size());
            List<String> logs = ShadowLog.getLogsForTag("GalneLixTracker").stream()
                    .map(log -> log.msg).collect(Collectors.toList());
            assertTrue(logs.contains("GalneLix tracker is already initialized"));
            assertFalse(logs.contains("Install mark: send already"));

            // Both accepted sessions are deleted after sending; only the refused one remains.
            Wait.until(() -> Storage.getInstance().getSessions().size() == 1);
            assertEquals(refused.getKey(), TrackingEvent.fromJson(Storage.getInstance().getSessions().get(0)).getKey());
            // The extra second lets any late or repeated sends arrive before the count is checked.
            Thread.sleep(1000);
            List<String> sent = stub.accepted;
            assertEquals(2, sent.size());
            for (String line : sent) {
                // Each accepted body is a session event whose tid is the app's package name.
                assertTrue(line, line.startsWith("analytics.example POST / {") && line.contains("\"tid\":\"com.belnotra.unzip\"")
                        && line.contains("\"en\":\"session\""));
            }
        } finally {
            stub.stop();
        }
    }
}
