package com.galdano.sdk.models;

import android.content.Context;

import com.google.gson.Gson;
import com.galdano.sdk.utils.PrefsUtil;

/**
 * A Google Play purchase paid and consumed but not yet confirmed by the server. One is kept at a
 * time, in prefs, so it can be sent again after a restart.
 */
public class PurchaseBackup {
    private static final String PREFS_KEY = "com.galdano.sdk.PREFS_PURCHASE_BACKUP";

    private IabBundle iabBundle;
    private GaldanoBundle galdanoBundle;

    public PurchaseBackup(IabBundle iabBundle, GaldanoBundle galdanoBundle) {
        this.iabBundle = iabBundle;
        this.galdanoBundle = galdanoBundle;
    }

    public IabBundle getIabBundle() {
        return iabBundle;
    }

    public GaldanoBundle getGaldanoBundle() {
        return galdanoBundle;
    }

    public static void savePurchaseBackup(Context context, PurchaseBackup purchaseBackup) {
        PrefsUtil.saveString(context, "PREFS_GALDANO", PREFS_KEY, new Gson().toJson(purchaseBackup));
    }

    /**
     * Null when none is stored.
     */
    public static PurchaseBackup getPurchaseBackup(Context context) {
        String json = PrefsUtil.readString(context, "PREFS_GALDANO", PREFS_KEY, null);
        return json != null ? new Gson().fromJson(json, PurchaseBackup.class) : null;
    }

    public static void removePurchaseBackup(Context context) {
        PrefsUtil.clearPreferencesByKey(context, "PREFS_GALDANO", PREFS_KEY);
    }
}
