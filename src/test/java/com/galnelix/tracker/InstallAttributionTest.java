/*
 * Checks install attribution through EventsTracker against the stub install server, which answers
 * with channel "partner" and campaign "spring". Those values must land in the tracker preferences.
 * A session created afterwards must carry them, because the TrackingEvent constructor reads both
 * fields from those preferences.
 */
package com.galnelix.tracker;

import static org.junit.Assert.assertEquals;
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
public class InstallAttributionTest {
    @Test
    public void installIsAttributedAndLaterSessionsCarryChannelAndCampaign() throws Exception {
        StubServer stub = StubServer.start("partner", "spring");
        try {
            Context app = RuntimeEnvironment.getApplication();
            EventsTracker.getInstance().initialize(app, true);
            // The install event is queued during initialize itself, so it is counted without
            // waiting.
            assertEquals(1, Storage.getInstance().getEvents(EventType.INSTALL).size());

            SharedPreferences preferences = app.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The report runs off the main thread, so completion is polled through the tracked
            // flag.
            Wait.until(() -> preferences.getBoolean(EventsTracker.PREFERENCES_INSTALL_TRACKED_FIELD, false));
            assertTrue(stub.accepted.get(0).startsWith("install.example POST /sdk/?app_id=com.belnotra.unzip&"));
            assertEquals("partner", preferences.getString(EventsTracker.PREFERENCES_CHANNEL_FIELD, null));
            assertEquals("spring", preferences.getString(EventsTracker.PREFERENCES_CAMPAIGN_FIELD, null));

            // Chaining trackSession only works while the full-initialization time field is still
            // 0, because otherwise initializeSessionsOnly returns null.
            AIT.getInstance().initializeSessionsOnly(app).trackSession();
            TrackingEvent session = TrackingEvent.fromJson(Storage.getInstance().getSessions().get(0));
            assertEquals("partner", session.channel);
            assertEquals("spring", session.campaign);
        } finally {
            stub.stop();
        }
    }
}
