/*
 * Sends the device registration request with itself as the EventBus subscriber. On an OK answer it
 * saves a flag in the PREFS_GALDANO prefs, which isDeviceFullyRegistered reads.
 */
package com.galdano.sdk.managers;

import android.app.Activity;
import android.content.Context;

import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.RegisterDeviceResponse;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.PrefsUtil;

import de.greenrobot.event.EventBus;

/**
 * Registers this device with the server once; the registration is kept in prefs.
 */
public class RegistrationManager {
    private static final String PREFS_REGISTERED = "com.galdano.sdk.PREFS_DEVICE_REGISTERED";

    private static RegistrationManager instance;
    private Context context;

    private RegistrationManager(Context context) {
        this.context = context;
    }

    /**
     * Created on first use with the first context; later contexts are ignored.
     */
    public static RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    public static boolean isDeviceFullyRegistered(Context context) {
        return PrefsUtil.readBool(context, "PREFS_GALDANO", PREFS_REGISTERED, false);
    }

    public void registerDevice(Activity activity) {
        // Sends a request on each call, whether or not the flag is already set.
        RequestManager.getInstance(context).registerDevice(RequestManager.ENDPOINT_REGISTER_DEVICE, this);
    }

    public void unregisterAndCancelRequests() {
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(context).cancelRequest(RequestManager.ENDPOINT_REGISTER_DEVICE);
    }

    public void onEventMainThread(RegisterDeviceResponse response) {
        CLog.i("Axeso5", "onEvent callback received: RegisterDeviceResponse");
        // Only the status is checked; a failed answer leaves the flag unchanged, so a later call
        // may try again.
        if (BaseResponse.isOk(response)) {
            PrefsUtil.saveBool(context, "PREFS_GALDANO", PREFS_REGISTERED, true);
        }
    }
}
