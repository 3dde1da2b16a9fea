/*
 * Reads, writes and deletes single typed values (boolean, int, float, long, String) in Android
 * SharedPreferences files through static methods that each fetch the file again, holding no state
 * between calls. Every method maps a null or empty file name to PREF_SETTINGS_DEFAULT, so callers
 * passing either share one file. Writes go through an Editor and commit(), which persists before
 * returning, so a read right after a save sees the new value. The read and save methods log
 * through CLog instead of touching storage when the context is null and the key is non-empty, and
 * a read then returns its default.
 */
package com.galdano.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class PrefsUtil {

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // members
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final static String TAG = PrefsUtil.class.getSimpleName();
    /**
     * File name used whenever a caller passes a null or empty preferencesName; for example
     * readBool(ctx, null, "k", false) and readBool(ctx, "", "k", false) both read "k" from this
     * same file.
     */
    private static final String PREF_SETTINGS_DEFAULT = "PREF_SETTINGS_DEFAULT";
    /**
     * Prefixes for the error logged when a read or save guard trips; the key is appended, so key
     * "token" gives "Context is null, cannot read preference: token".
     */
    private static final String CANT_READ_PREF = "Context is null, cannot read preference: ";
    private static final String CANT_WRITE_PREF = "Context is null, cannot write preference: ";

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // public/protected methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean readBool(@NonNull final Context context, final String preferencesName, final String preferenceKey, final boolean defaultValue) {
        // Starts as the default so the logging branch returns it unchanged; the other branch
        // overwrites it with the stored value or, when the key is absent, with the same default.
        boolean value = defaultValue;

        // The log path is taken only when context is null and the key is non-null and non-empty;
        // every other combination goes on to the lookup in the else branch.
        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_READ_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            // MODE_PRIVATE keeps the file to the calling app, and the same name yields the same
            // SharedPreferences, so reads and saves with matching names see one store.
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // getBoolean returns defaultValue when the key is absent, and throws
            // ClassCastException if the key holds another type, such as a value written by
            // saveInt.
            value = settings.getBoolean(preferenceKey, defaultValue);
        }

        return value;
    }

    public static void saveBool(@NonNull final Context context, final String preferencesName, final String preferenceKey, final boolean value) {
        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_WRITE_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putBoolean(preferenceKey, value);
            // commit() writes to storage before returning, unlike apply(), so a read issued right
            // after this save sees the new value.
            prefsEditor.commit();
        }
    }

    public static int readInt(@NonNull final Context context, final String preferencesName, final String preferenceKey, final int defaultValue) {
        // Example: readInt(ctx, "", "count", 5) with no stored "count" resolves the file to
        // PREF_SETTINGS_DEFAULT, finds no entry and returns 5.
        int value = defaultValue;

        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_READ_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            value = settings.getInt(preferenceKey, defaultValue);
        }

        return value;
    }

    public static void saveInt(@NonNull final Context context, final String preferencesName, final String preferenceKey, final int value) {
        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_WRITE_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putInt(preferenceKey, value);
            prefsEditor.commit();
        }
    }

    public static float readFloat(@NonNull final Context context, final String preferencesName, final String preferenceKey, final float defaultValue) {
        float value = defaultValue;

        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_READ_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            value = settings.getFloat(preferenceKey, defaultValue);
        }

        return value;
    }

    public static void saveFloat(@NonNull final Context context, final String preferencesName, final String preferenceKey, final float value) {
        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_WRITE_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putFloat(preferenceKey, value);
            prefsEditor.commit();
        }
    }

    public static long readLong(@NonNull final Context context, final String preferencesName, final String preferenceKey, final long defaultValue) {
        long value = defaultValue;

        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_READ_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The getter must match the type that was saved: an int stored with saveInt under this
            // key is not widened to long and fails the cast instead.
            value = settings.getLong(preferenceKey, defaultValue);
        }

        return value;
    }

    public static void saveLong(@NonNull final Context context, final String preferencesName, final String preferenceKey, final long value) {
        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_WRITE_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putLong(preferenceKey, value);
            prefsEditor.commit();
        }
    }

    /**
     * A null defaultValue is accepted and comes back when the key is absent, so callers passing
     * null must handle a null result.
     */
    public static String readString(@NonNull final Context context, final String preferencesName, final String preferenceKey, final String defaultValue) {
        String value = defaultValue;

        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_READ_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            value = settings.getString(preferenceKey, defaultValue);
        }

        return value;
    }

    public static void saveString(@NonNull final Context context, final String preferencesName, final String preferenceKey, final String value) {
        if (context == null && (preferenceKey != null && !preferenceKey.isEmpty())) {
            CLog.e(TAG, CANT_WRITE_PREF + preferenceKey);
        } else {
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            // Passing a null value to putString removes the key, giving the same result as
            // clearPreferencesByKey.
            prefsEditor.putString(preferenceKey, value);
            prefsEditor.commit();
        }
    }

    /**
     * Delete the {@param preferenceKey} value associated from the {@param preferencesName} preferences file in {@param context#getSharedPreferences}.
     *
     * @param context         Non-null context.
     * @param preferencesName file name of the preferences.
     *                        If nothing passed, will commit on the default file name {@PREF_SETTINGS_DEFAULT}.
     * @param preferenceKey   associated key of the preference.
     */
    public static void clearPreferencesByKey(@NonNull final Context context, final String preferencesName, final String preferenceKey) {
        // Logged at info level before the context check, so the call appears in the log even when
        // nothing is removed.
        CLog.i(TAG, "clearPreferencesByKey(" + preferencesName + ", " + preferenceKey + ")");
        // Same null-or-empty fallback as the typed methods, so a key saved with an empty file name
        // is removed from PREF_SETTINGS_DEFAULT.
        final String defaultPreferenceName = ((preferencesName != null) && !(preferencesName.isEmpty())) ? preferencesName : PREF_SETTINGS_DEFAULT;

        // Unlike the typed methods, this guard depends only on the context; the key is passed to
        // remove exactly as given.
        if (context != null) {
            final SharedPreferences settings = context.getSharedPreferences(defaultPreferenceName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            // Removes only this one key from this one file; an absent key leaves the file
            // unchanged.
            prefsEditor.remove(preferenceKey);
            prefsEditor.commit();
        } else {
            CLog.e(TAG, "Content is null, cannot clear preferences");
        }
    }

    /**
     * Delete all values from the {@param preferencesName} preferences file in {@param context#getSharedPreferences}.
     *
     * @param context         Non-null context.
     * @param preferencesName file name of the preferences.
     *
     */
    public static void clearPreferences(@NonNull final Context context, final String preferencesName) {
        CLog.i(TAG, "clearPreferences(" + preferencesName + ")");

        if (context != null) {
            // Like the other methods, a null or empty name selects PREF_SETTINGS_DEFAULT.
            String prefsName = (preferencesName != null && !preferencesName.isEmpty()) ? preferencesName : PREF_SETTINGS_DEFAULT;
            final SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            // Empties only the chosen file; the app's other preference files keep their values.
            prefsEditor.clear();
            // As with the saves, commit() persists the emptied file before returning, so later
            // reads get their defaults.
            prefsEditor.commit();
        } else {
            CLog.e(TAG, "Content is null, cannot clear preferences");
        }
    }
}
