/*
 * Looks up a key in the app's manifest meta-data and returns the value only when its stored type
 * matches the getter. Each getter reads the package info again on every call.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galdano.sdk.utils.CLog;

/**
 * Reads the app's meta-data from its manifest. A missing key, or a value of another type, gives
 * null (false for booleans).
 */
public class ClientSettings {

    private static Bundle getMetadata(Context context) {
        try {
            // GET_META_DATA is needed here; without it metaData stays null and every getter gives
            // null or false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e("Axeso5", e.getMessage());
            // A failed lookup is logged, and every getter then falls back as it does for a missing
            // key.
            return null;
        }
    }

    public static String getStringMetadata(Context context, String key) {
        Bundle metadata = getMetadata(context);
        Object value = metadata != null ? metadata.get(key) : null;
        return value instanceof String ? (String) value : null;
    }

    public static Integer getIntMetadata(Context context, String key) {
        Bundle metadata = getMetadata(context);
        Object value = metadata != null ? metadata.get(key) : null;
        return value instanceof Integer ? (Integer) value : null;
    }

    public static boolean getBooleanMetadata(Context context, String key) {
        Bundle metadata = getMetadata(context);
        Object value = metadata != null ? metadata.get(key) : null;
        // Null and every non-Boolean value, including a String, give false here.
        return value instanceof Boolean && (Boolean) value;
    }
}
