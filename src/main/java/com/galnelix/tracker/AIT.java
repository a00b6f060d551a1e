package com.galnelix.tracker;

import android.content.Context;

/**
 * Session tracking for the times the full logger is not running.
 */
class AIT {
    private static AIT instance;

    private Context applicationContext;

    static synchronized AIT getInstance() {
        if (instance == null) {
            instance = new AIT();
        }
        return instance;
    }

    /**
     * Returns null when the full logger is initialized, since it then tracks sessions itself.
     * Installs are not reported from here: GalneLixTracker reports its own.
     */
    AIT initializeSessionsOnly(Context context) {
        if (isFullLoggerInitialized(context)) {
            return null;
        }
        applicationContext = context.getApplicationContext();
        EventsTracker.getInstance().initialize(context, false);
        return this;
    }

    void trackSession() {
        Storage.getInstance().storeEvent(new TrackingEvent(applicationContext, EventType.SESSION));
    }

    static boolean isFullLoggerInitialized(Context context) {
        return context.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(EventsTracker.PREFERENCES_FULL_INITIALIZATION_TIME_FIELD, 0) != 0;
    }
}
