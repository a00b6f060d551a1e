/*
 * Captures one tracking event and turns it into JSON and back. This is how Storage hands events
 * out as strings and how tests read them again. The constructor fills every field from the context
 * at creation time, so an event keeps the campaign and channel stored when it was made, even if
 * they change later. fromJson uses the private constructor and reads back exactly the keys that
 * toJson writes.
 */
package com.galnelix.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event to send. Campaign and channel come from what the install server answered, empty
 * before that; the security key is the hex MD5 of the package name followed by the timestamp.
 */
class TrackingEvent {
    String id;
    EventType type;
    long timestamp;
    String appVersion;
    String osName;
    String osVersion;
    String campaign;
    String channel;
    String securityKey;

    private TrackingEvent() {
    }

    TrackingEvent(Context context, EventType type) {
        // The random id doubles as the Storage key through getKey, so two events never replace
        // each other in the queue.
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        // These are the same preferences fields that EventsTracker fills from the install server's
        // answer, so events made after that answer carry its values.
        SharedPreferences preferences = context.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
        campaign = preferences.getString(EventsTracker.PREFERENCES_CAMPAIGN_FIELD, "");
        channel = preferences.getString(EventsTracker.PREFERENCES_CHANNEL_FIELD, "");
        // The timestamp is appended as decimal digits: a timestamp of 123 hashes the text
        // "com.belnotra.unzip123".
        securityKey = md5(context.getPackageName() + timestamp);
    }

    String getKey() {
        return id;
    }

    String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            // The type is stored as its key, and fromJson reads it back with getInt and
            // EventType.getByKey.
            json.put("type", type.getKey());
            json.put("timestamp", timestamp);
            json.put("appVersion", appVersion);
            json.put("osName", osName);
            json.put("osVersion", osVersion);
            json.put("campaign", campaign);
            json.put("channel", channel);
            json.put("securityKey", securityKey);
            return json.toString();
        } catch (JSONException e) {
            // The exception is wrapped as an unchecked one, so callers such as Storage.getEvents
            // need no try block.
            throw new IllegalStateException(e);
        }
    }

    static TrackingEvent fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            TrackingEvent event = new TrackingEvent();
            event.id = json.getString("id");
            event.type = EventType.getByKey(json.getInt("type"));
            event.timestamp = json.getLong("timestamp");
            event.appVersion = json.getString("appVersion");
            event.osName = json.getString("osName");
            event.osVersion = json.getString("osVersion");
            event.campaign = json.getString("campaign");
            event.channel = json.getString("channel");
            event.securityKey = json.getString("securityKey");
            return event;
        } catch (JSONException e) {
            // Malformed text or any missing field becomes an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Masking with 0xff makes each byte unsigned, so -1 becomes "ff". Every byte gives
                // two digits, for 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
