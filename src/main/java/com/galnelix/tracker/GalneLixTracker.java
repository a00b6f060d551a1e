/*
 * Sends a one-time install mark to a tracking endpoint. initialize checks its arguments, has AIT
 * track a session, then builds the install URL and an InstallTrackingTask. The task requests the
 * URL over HTTPS with the default GET method after 10 s, then every 30 s, until it gets a 200. The
 * 200 is saved in the AdToAppSettings preferences so later launches skip the request. When offline
 * at start or on a 408 reply, the task stops, and connectionReceiver creates a fresh task once a
 * connected network is broadcast.
 */
package com.galnelix.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class GalneLixTracker {
    /**
     * Filled in order with cid, install date in milliseconds and the URL-encoded device class.
     */
    private static final String SERVER_URL_INSTALL = "https://rtb.tracker.example/install/?cid=%s&timestamp=%d&device=%s";
    private static final String ANDROID_PHONE = "android phone";
    private static final String ANDROID_TABLET = "android tablet";

	public static String VERSION = "1.0";

    private Context applicationContext;
    private boolean initialized;
    private String cid;
    private static GalneLixTracker instance;

    private InstallTrackingTask task;

	/**
	 * Keys in the preferences file that holds the install-tracked flag and the first-seen install
	 * date.
	 */
	private final String PREFERENCES_NAME = "AdToAppSettings";
	private final String PREFERENCES_INSTALL_TRACKED_FIELD = "AdToAppIntallTrackedSettings";
	private final String PREFERENCES_INSTALL_DATE_FIELD = "AdToAppIntallDateSettings";

    /**
     * A private constructor means getInstance is the only way to create the tracker.
     */
    private GalneLixTracker() {
    }

    /**
     * Returns the first-seen time in milliseconds, treating 0 as absent. The first call stores the
     * current time, for example 1600000000000, and every later call returns that same value.
     */
    private long getInstallDate() {
        SharedPreferences preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        long installDate = preferences.getLong(PREFERENCES_INSTALL_DATE_FIELD, 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PREFERENCES_INSTALL_DATE_FIELD, installDate);
            editor.commit();
        }        
        return installDate;
    }

    /**
     * Builds the install URL. For example, cid "abc", install date 1500000000000 and a large
     * screen give ...?cid=abc&timestamp=1500000000000&device=android+tablet. Screen sizes LARGE
     * and above count as a tablet.
     */
    private String getInstallTrackingUrl() {
    	// The singleton is the only instance, so this checks this tracker's cid. initialize sets
    	// cid before the first call here.
    	if (getInstance().cid == null) {
            throw new IllegalArgumentException("Initialize GalneLix tracker with cid");
        }
        boolean isTablet = (applicationContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        long installDate = getInstallDate();
        try {
        	return String.format(SERVER_URL_INSTALL, instance.cid, installDate, URLEncoder.encode((isTablet ? ANDROID_TABLET : ANDROID_PHONE), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        	// Java always supports UTF-8, so this plain "android" fallback only runs if encoding
        	// unexpectedly fails.
        	return String.format(SERVER_URL_INSTALL, instance.cid, installDate, "android");
        } 
    }

    public static GalneLixTracker getInstance() {
        if (instance == null) {
            instance = new GalneLixTracker();
        }
        return instance;
    }

    /**
     * Initialize GalneLix sdk
     *
     * @param context
     *                  Application context
     * @param cid
     *                  Client id
     */
    public void initialize(Context context, String cid) {
    	// Defaults to debug logging off and a log level of Log.ERROR.
    	initialize(context, cid, false, Log.ERROR);
    }

    /**
     * Initialize GalneLix sdk
     *
     * @param context
     *                  Application context
     * @param cid
     *                  Client id
     * @param isDebug
     *                  Enables log if it's equal true
     * @param logLevel
     *                  Level for using in the log
     */
    public void initialize(Context context, String cid, boolean isDebug, int logLevel) {
		if (context == null) {
			throw new NullPointerException("Context cannot be null");
		}
        if (cid == null) {
            throw new NullPointerException("Cid cannot be null");
        }

        // Runs before the initialized check, so every initialize call calls trackSession whenever
        // AIT returns a non-null instance.
        AIT ait = AIT.getInstance().initializeSessionsOnly(context);
		if (ait != null) {
			ait.trackSession();
		}

        // Only the first call stores cid and the log settings; a cid passed in a later call is
        // ignored.
        if (initialized) {
            AdsLog.w("GalneLix tracker is already initialized");
            return;
        }
        initialized = true;

        applicationContext = context.getApplicationContext();
        this.cid = cid;
        AdsLog.logEnabled = isDebug;
        AdsLog.lowestLevel = logLevel;

        // The URL is built now, so the install date is fixed at the first initialize.
        task = new InstallTrackingTask(getInstallTrackingUrl());
    } 

    /**
     * A TimerTask that carries the prebuilt URL and creates its own Timer only when the install
     * mark is still unsent.
     */
    private class InstallTrackingTask extends TimerTask {
        String url;
        Timer timer;

        InstallTrackingTask(String url) {
            SharedPreferences preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            boolean isInstallTracked = preferences.getBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, false);
            // Already reported, so it cancels the never-scheduled task; timer stays null and no
            // receiver is registered.
            if (isInstallTracked) {
                cancel();
                AdsLog.d("Install mark: send already");
                return;
            }
            this.url = url;
            timer = new Timer();  

            // While offline, it waits for a connectivity broadcast and cancels the task and its
            // timer so the timer thread ends.
            if (isConnected() == false) {
                applicationContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                cancel();
                timer.cancel();
                AdsLog.d("Install mark: connection receiver registered");
                return;
            }

            // First attempt after 10 s, then 30 s after each attempt.
            timer.schedule(this, 10 * 1000, 30 * 1000);
        }

        boolean isConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                return false;
            }

            return networkInfo.isConnected();
        }

        /**
         * Registers connectionReceiver, then stops this task and its timer; a later broadcast
         * creates a new task.
         */
        public void onConnectionFailed() {
            applicationContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            AdsLog.d("Install mark: Lost connection, connection receiver registered");
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            // Only the response code matters; the body is never read. On 200 the flag is saved and
            // the task and timer stop, so no further requests are made. A 408 switches to waiting
            // for connectivity, and any other code or exception leads to another attempt after 30
            // s.
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10 * 1000);
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    SharedPreferences preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, true);
                    editor.commit();
                    cancel();
                    timer.cancel();
                    AdsLog.d("Install mark: send to " + url);
                } else if (responseCode == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
                    AdsLog.d("Install mark: connection timeout");
                    onConnectionFailed();
                } else {
                    AdsLog.d("Install mark: response code: " + responseCode);
                }
            } catch (SocketTimeoutException ex) {
                AdsLog.d("Install mark: sending exception timeout " + ex.toString());
            } catch (IOException ex) {
                AdsLog.d("Install mark: io exception " + ex.toString());
            } catch (Exception ex) {
                AdsLog.d("Install mark: sending exception " + ex.toString());
            }
        }
    }   

    /**
     * On a broadcast that reports a connected network and no no-connectivity flag, it unregisters
     * itself and builds a new task. That task's constructor checks the tracked flag and
     * connectivity again.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected() && !isFailover) {
                applicationContext.unregisterReceiver(this);
                new InstallTrackingTask(getInstallTrackingUrl());
            }
        }
    };
}
