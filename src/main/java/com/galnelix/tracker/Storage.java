package com.galnelix.tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Queue of events waiting to be sent, oldest first. No Context reaches it, so it lives in memory;
 * the timer thread and the caller's thread use it at once.
 */
class Storage {
    private static Storage instance;

    private final LinkedHashMap<String, TrackingEvent> events = new LinkedHashMap<String, TrackingEvent>();

    static synchronized Storage getInstance() {
        if (instance == null) {
            instance = new Storage();
        }
        return instance;
    }

    synchronized void storeEvent(TrackingEvent event) {
        events.put(event.getKey(), event);
    }

    /**
     * The stored events of the type, as JSON.
     */
    synchronized ArrayList<String> getEvents(EventType type) {
        ArrayList<String> result = new ArrayList<String>();
        for (TrackingEvent event : events.values()) {
            if (event.type == type) {
                result.add(event.toJson());
            }
        }
        return result;
    }

    ArrayList<String> getSessions() {
        return getEvents(EventType.SESSION);
    }

    synchronized void deleteSession(String key) {
        events.remove(key);
    }
}
