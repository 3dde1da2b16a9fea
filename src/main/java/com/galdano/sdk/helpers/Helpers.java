/*
 * Static helpers the SDK uses for device facts and input: hiding the keyboard, a lasting device
 * id, a locale tag, tablet and orientation checks, a YouTube id taken from a URL, a BuildConfig
 * field read by reflection and a country code lookup. Only getUid keeps state, by storing a
 * fallback id in preferences.
 */
package com.galdano.sdk.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galdano.sdk.maps.LocationUtils;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.PrefsUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Helpers {

    public static void hideKeyboard(Context context, View view) {
        // A null view is ignored, since no window token can be taken from it.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The device's id: ANDROID_ID, or else an id made once and kept in prefs.
     */
    public static String getUid(Context context) {
        // ANDROID_ID can come back null or empty, which is when the fallback below is used.
        String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid == null || uid.isEmpty()) {
            // The stored id is read first, so the random id made on the first call is reused on
            // every later one.
            uid = PrefsUtil.readString(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_UID", null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                PrefsUtil.saveString(context, "PREFS_GALDANO", "com.galdano.sdk.PREFS_UID", uid);
            }
        }
        return uid;
    }

    /**
     * As "en-US".
     */
    public static String getDeviceLocale() {
        Locale locale = Locale.getDefault();
        // Locale("en", "US") gives "en-US"; a locale with only a language, such as "fr", gives
        // "fr".
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits; the size constants rise with screen size, so LARGE and XLARGE both
        // count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The v= parameter of a YouTube watch URL, or the last path segment of a short one.
     */
    public static String extractYoutubeId(String url) {
        Uri uri = Uri.parse(url);
        // A watch URL carrying ?v=abc gives "abc"; a short URL whose path ends in /abc has no v
        // parameter, so the last path segment "abc" is used.
        String id = uri.getQueryParameter("v");
        return id != null ? id : uri.getLastPathSegment();
    }

    /**
     * A field of the app's BuildConfig, or null when there is none.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            // Looks up BuildConfig in the app's own package; get(null) works only for static
            // fields, and any lookup failure is logged and gives null.
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            return clazz.getField(fieldName).get(null);
        } catch (Exception e) {
            CLog.w("Axeso5", "No BuildConfig." + fieldName);
            return null;
        }
    }

    /**
     * The country of the location when the geocoder knows it, else the device locale's country.
     */
    public static void getLocationCountryCode(Context context, Location location, LocationUtils.LocationListener listener) {
        // Starts from the locale's country, so a failed or empty geocode still has an answer.
        String code = Locale.getDefault().getCountry();
        if (location != null && Geocoder.isPresent()) {
            try {
                // getFromLocation is synchronous and asks for one result, so this call blocks the
                // caller's thread.
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                    code = addresses.get(0).getCountryCode();
                }
            } catch (Exception e) {
                CLog.w("Axeso5", e.getMessage());
            }
        }
        // The listener is called only with a non-empty code; when neither the geocoder nor the
        // locale has one, it never hears back.
        if (listener != null && !code.isEmpty()) listener.locationIsReady(code);
    }
}
