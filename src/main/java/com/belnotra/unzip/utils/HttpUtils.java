/*
 * Asks the splash switch server about a package name on a new thread, waiting at most 10 seconds
 * to connect and 10 more for each read. The whole reply is passed to the listener on that
 * background thread, not the caller's, so a listener that touches views must post back to the main
 * thread. Any code other than 200, and any exception, ends the call with only a log line, and then
 * the listener is never called.
 */
package com.belnotra.unzip.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final String SPLASH_URL = "https://splash.example/splash?package=";

    public interface onResponseListener {
        void onSuccess(String result);
    }

    /**
     * Asks the splash switch server about the package on a thread of its own. A 200's body goes
     * to the listener; a failure is only logged.
     */
    public static void showSplash(final String packageName, final onResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The package name is URL-encoded, so dots pass through unchanged
                    // ("com.belnotra.unzip") and a space becomes "+".
                    HttpURLConnection connection = (HttpURLConnection) new URL(SPLASH_URL
                            + URLEncoder.encode(packageName, "UTF-8")).openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        LogUtils.e(TAG, "showSplash: response code " + responseCode);
                        return;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a reply of "a\nb" reaches the listener as
                    // "ab".
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    listener.onSuccess(result.toString());
                } catch (Exception e) {
                    LogUtils.e(TAG, "showSplash: " + e);
                }
            }
        }).start();
    }
}
