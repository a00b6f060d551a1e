/*
 * Holds one static handle to the private "unzip" preferences file. initSharedPreferences must run
 * first, because the getter and setter use that static field, which stays null until then. Unset
 * keys read as false. commit writes synchronously, so the flag is stored before setBooleanData
 * returns.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in one preferences file, so they outlive the screen.
 */
public class SPUtils {
    private static final String PREFERENCES_NAME = "unzip";
    private static SharedPreferences sharedPreferences;

    public static void initSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanData(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public static void setBooleanData(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }
}
