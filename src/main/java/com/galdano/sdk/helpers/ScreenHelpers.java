/*
 * Screen helpers: a one-time setup of Universal Image Loader's shared instance, and the name of
 * the density bucket for the device's dpi.
 */
package com.galdano.sdk.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ScreenHelpers {

    /**
     * Sets up the shared image loader once.
     */
    public static void initImageLoader(Context context) {
        // The isInited check lets repeated calls pass without setting the loader up again.
        if (!ImageLoader.getInstance().isInited()) {
            // Built on the application context, so the shared loader holds no activity.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
        }
    }

    /**
     * The density bucket's name, as "xhdpi".
     */
    public static String getDeviceDpi(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bound is inclusive: 400 dpi is above DENSITY_XHIGH (320) but not above
        // DENSITY_XXHIGH (480), so it gives "xxhdpi".
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }
}
