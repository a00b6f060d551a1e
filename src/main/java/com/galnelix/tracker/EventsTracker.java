/*
 * Keeps one shared tracker that, once initialize runs, may queue an install event in Storage and
 * starts an EventTrackingTask on its own Timer, first after 10 s and then every 30 s. Each run
 * posts the first stored install event while install reporting is on and not yet confirmed, then
 * posts every stored session and deletes those the server answers with 200. A confirmed install is
 * saved under PREFERENCES_INSTALL_TRACKED_FIELD, with channel and campaign taken from the
 * response. When the device is offline at start, or a session post gets 408, the task stops and
 * connectionReceiver builds a new task after a connectivity broadcast.
 */
package com.galnelix.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class EventsTracker {
    /**
     * Keys in the PREFERENCES_NAME preferences file; this class reads or writes only the
     * install-tracked, channel and campaign keys.
     */
    public static final String PREFERENCES_CAMPAIGN_FIELD = "AITCampaignSettings";
	public static final String PREFERENCES_CHANNEL_FIELD = "AITChannelSettings";
	public static final String PREFERENCES_FULL_INITIALIZATION_TIME_FIELD = "AITFullIntializationTimeSettings";
	public static final String PREFERENCES_INITIALIZATION_TIME_FIELD = "AITIntializationTimeSettings";
	public static final String PREFERENCES_INSTALL_TRACKED_FIELD = "AITInstallTrackingSettings";
	public static final String PREFERENCES_NAME = "AITTrackingSettings";
	public static final String PREFERENCES_SESSION_TIME_TRACKED_FIELD = "AITSessionTimeTrackingSettings";

    /**
     * String.format template for install reports, filled in order with app id, event timestamp,
     * device id, OS version, security key and SDK_VERSION; the %d slot needs an integral timestamp
     * or formatting throws.
     */
    private static final String SERVER_INSTALL_URL = "https://install.example/sdk/?app_id=%s&timestamp=%d&device=%s&os_version=%s&hash=%s&sdk_ver=%s";
    private static final String SERVER_URL = "https://analytics.example/";

	public static String SDK_VERSION = "0.1";

    private Context applicationContext;
    private boolean initialized;
    private static EventsTracker instance;

    /**
     * The current timer task; initialize and connectionReceiver replace it only when it is null or
     * already cancelled.
     */
    private EventTrackingTask task;

    private String appId;
    private String deviceId;
	private String deviceBrand;
	private String deviceModel;

	/**
	 * trackInstalls comes from initialize's reportAdvertising argument; installTracked starts from
	 * preferences and is set to true in memory after a successful install post.
	 */
	private boolean trackInstalls;
    private boolean installTracked;

    /**
     * Builds a name-based UUID from ANDROID_ID when it is non-empty and differs from the one
     * excluded value, so the same id always gives the same UUID. Otherwise it hashes the telephony
     * device id, and when that is null or any step throws it uses a random UUID, which is not
     * stored and so differs on each call.
     */
    private String getDeviceId() {
        String deviceId;
        try {
            String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)
                    && !"9774d56d682e549c".equals(androidId)) {
                deviceId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            } else {
                final String deviceIdSource = ((TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceIdSource != null) {
                    deviceId = UUID.nameUUIDFromBytes(deviceIdSource.getBytes("utf8")).toString();
                } else {
                    deviceId = UUID.randomUUID().toString();
                }
            }
        } catch (Exception e) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public static EventsTracker getInstance() {
        if (instance == null) {
            instance = new EventsTracker();
        }
        return instance;
    }

    /**
     * Returns the install template for INSTALL, the plain endpoint for SESSION, and null for HIT.
     */
    private String getTrackingUrl(EventType eventType) {
        if (eventType == EventType.SESSION) {
            return SERVER_URL;
        } else if (eventType == EventType.INSTALL) {
            return SERVER_INSTALL_URL;
        }
        return null;
    }

    public void initialize(Context context, boolean reportAdvertising) {
        // Only the first call takes effect; later calls log a warning and return, even if
        // reportAdvertising differs.
        if (initialized) {
            AdsLog.w("EventsTracker is already initialized");
            return;
        }

		if (context == null) {
			throw new NullPointerException("Context cannot be null");
		}
		initialized = true;

		// Keeping the application context rather than the caller's context stops the long-lived
		// singleton from holding an Activity.
		applicationContext = context.getApplicationContext();
        trackInstalls = reportAdvertising;

		SharedPreferences preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		installTracked = preferences.getBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, false);

		appId = applicationContext.getPackageName();
		deviceId = getDeviceId();
		deviceBrand = Build.BRAND;
		deviceModel = Build.MODEL;

        // Queues at most one install event. It does so only when reporting is on, no install is
        // confirmed and Storage holds none, so several app starts before a successful post don't
        // pile up copies.
        if (reportAdvertising && !installTracked && Storage.getInstance().getEvents(EventType.INSTALL).isEmpty()) {
            Storage.getInstance().storeEvent(new TrackingEvent(applicationContext, EventType.INSTALL));
        }

        // The task's constructor either schedules it on its timer or registers connectionReceiver.
        if (task == null || task.cancelled) {
            task = new EventTrackingTask();
        }
    }

    /**
     * A TimerTask that owns its own Timer. The cancelled flag tracks cancel() because TimerTask
     * exposes no such state, and outer code uses the flag to tell whether the task can be
     * replaced.
     */
    private class EventTrackingTask extends TimerTask {
        public boolean cancelled = false;
        Timer timer = new Timer();

        EventTrackingTask() {
            // While offline, it registers for connectivity broadcasts and cancels both the task
            // and its unused timer, so the timer thread ends; connectionReceiver creates the
            // replacement later.
            if (isConnected() == false) {
                applicationContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                cancel();
                timer.cancel();
                AdsLog.d("Send event: No connection, connection receiver registered");
                return;
            }

            // Fixed-delay schedule on the timer's background thread: first run after 10 s, then 30
            // s after each run.
            timer.schedule(this, 10 * 1000, 30 * 1000);
        }

		/**
		 * Fills the template and posts it with no body. Only on 200 does it store channel and
		 * campaign through parseResponse, then mark the install tracked both in preferences and in
		 * memory, which ends install attempts in run. Other codes and exceptions are only logged,
		 * so the stored event is tried again on the next run.
		 */
		private void SendInstallTo(String url, TrackingEvent event) {
			String request = String.format(url, appId, event.timestamp, deviceId, event.osVersion, event.securityKey, SDK_VERSION);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
				connection.setConnectTimeout(10 * 1000);
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);

				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response = InputStreamUtils.toString(connection.getInputStream());
					AdsLog.d("Response received " + response);
					parseResponse(response);
					SharedPreferences preferences = applicationContext.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, true);
					// commit writes to preferences synchronously, so later launches read the flag
					// in initialize and do not queue another install.
					editor.commit();
					installTracked = true;
					AdsLog.d("Install sended to " + request);
				}
			} catch (SocketTimeoutException ex) {
				AdsLog.d("Send install: sending exception timeout " + ex.toString() + "\nto " + request);
			} catch (IOException ex) {
				AdsLog.d("Send install: io exception " + ex.toString() + "\nto " + request);
			} catch (Exception ex) {
				AdsLog.d("Send install: sending exception " + ex.toString() + "\nto " + request);
			}
		}

        /**
         * Serialises the event into a JSON body with short keys (tid app id, cid device id, sid
         * event id, en event name, cmn campaign, ch channel) and posts it as UTF-8. On 200 the
         * session is deleted from Storage by its key so it is not sent again. On 408 the task
         * stops and waits for connectivity. Other codes and exceptions leave the session stored
         * for the next run.
         */
        private void SendSessionTo(String url, TrackingEvent event) {
            try {
				JSONObject json = new JSONObject();
				json.put("tid", appId);
				json.put("v", event.appVersion);
				json.put("cid", deviceId);
				json.put("db", deviceBrand);
				json.put("dm", deviceModel);
				json.put("sid", event.id);
				json.put("ts", event.timestamp);
				json.put("sk", event.securityKey);
				json.put("en", event.type.getName());
				json.put("os", event.osName);
				json.put("osv", event.osVersion);
				json.put("cmn", event.campaign);
				json.put("ch", event.channel);

				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10 * 1000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoInput(true);
				connection.setDoOutput(true);

				DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				os.write(json.toString().getBytes("UTF-8"));

				// getResponseCode sends the request and blocks for the reply; a connect timeout
				// after 10 s ends up in the SocketTimeoutException branch.
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					Storage.getInstance().deleteSession(event.getKey());
					AdsLog.d("Session sended\n" + json.toString() + "\nto " + url);
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    AdsLog.d("Send session: connection timeout");
                    onConnectionFailed();
                } else {
                    AdsLog.d("Send session: response code: " + responseCode);
                }
            } catch (SocketTimeoutException ex) {
                AdsLog.d("Send session: sending exception timeout " + ex.toString());
            } catch (IOException ex) {
                AdsLog.d("Send session: io exception " + ex.toString());
            } catch (Exception ex) {
                AdsLog.d("Send session: sending exception " + ex.toString());
            }
        }

		/**
		 * Needs both a channel and a campaign field. If either is missing or the body is not a
		 * JSON object, nothing is stored and only a log line is written, and the caller still
		 * marks the install tracked.
		 */
		private void parseResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				String channel = json.getString("channel");
				String campaign = json.getString("campaign");
				AdsLog.d("Response json " + json.toString() + "\n channel " + channel + "\n campaign " + campaign);

				SharedPreferences preferences = applicationContext.getSharedPreferences(EventsTracker.PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(PREFERENCES_CHANNEL_FIELD, channel);
				editor.putString(PREFERENCES_CAMPAIGN_FIELD, campaign);
				editor.commit();
			} catch (JSONException ex) {
				AdsLog.d("Can't read canpaign and channel from response: " + response);
			}
		}

        /**
         * The flag is set before delegating, so the task counts as replaceable even when it was
         * cancelled without ever being scheduled.
         */
        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        /**
         * A null active NetworkInfo means there is no network, so it counts as offline.
         */
        boolean isConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                return false;
            }

            return networkInfo.isConnected();
        }

        /**
         * Switches from polling to waiting: it registers connectionReceiver, then stops this task
         * and its timer thread.
         */
        public void onConnectionFailed() {
            applicationContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            AdsLog.d("Send event: Lost connection, connection receiver registered");
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            // Stops for good when install reporting is off and AIT.isFullLoggerInitialized returns
            // true for the application context.
            if (!trackInstalls && AIT.isFullLoggerInitialized(applicationContext)) {
                cancel();
                timer.cancel();
                return;
            }

            if (trackInstalls && !installTracked) {
                ArrayList<String> installs = Storage.getInstance().getEvents(EventType.INSTALL);

                // Sends only the first stored install event in each run.
                if (!installs.isEmpty()) {
                    String url = getTrackingUrl(EventType.INSTALL);
                    AdsLog.d("Send install\n" + installs.get(0) + "\nto " + url);
                    SendInstallTo(url, TrackingEvent.fromJson(installs.get(0)));
                }
            }

            ArrayList<String> sessions = Storage.getInstance().getSessions();
            String sessionUrl = getTrackingUrl(EventType.SESSION);
            // Tries every stored session in order during each run.
            for (String session: sessions) {
                AdsLog.d("Send session\n" + session + "\nto " + sessionUrl);
                SendSessionTo(sessionUrl, TrackingEvent.fromJson(session));
            }
        }
    }

    /**
     * Acts only on a broadcast whose network info is connected and whose no-connectivity flag is
     * false. It then unregisters itself and builds a new task unless a live one exists.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected() && !isFailover) {
                applicationContext.unregisterReceiver(this);
                if (task == null || task.cancelled) {
                    task = new EventTrackingTask();
                }
            }
        }
    };
}
