package com.galdano.sdk.utils;

import android.util.Log;

/**
 * android.util.Log, silent unless Constants.LOG is set. A null message is written as "null".
 */
public class CLog {
    public static void v(String tag, String message) {
        if (Constants.LOG) Log.v(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (Constants.LOG) Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (Constants.LOG) Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (Constants.LOG) Log.e(tag, String.valueOf(message));
    }
}
