/*
 * Requests the new notifications while a session is valid. When the answer arrives on the main
 * thread, it walks the JSON array. Each entry with positive credits is added to the saved balance
 * and reported to the free credits listener as text.
 */
package com.galdano.sdk.managers;

import android.content.Context;

import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.NotificationsResponse;
import com.galdano.sdk.utils.CLog;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Asks the server for the user's new notifications; each that grants credits is handed to the
 * free credits listener with its amount.
 */
public class NotificationManager {
    private static NotificationManager instance;
    private Context context;

    private NotificationManager(Context context) {
        this.context = context;
    }

    public static void createInstance(Context context) {
        if (instance == null) {
            instance = new NotificationManager(context);
        }
    }

    public static NotificationManager getInstance() {
        return instance;
    }

    public void getNewNotifications() {
        if (SessionManager.getInstance().isSessionValid()) {
            RequestManager.getInstance(context).getNewNotifications(RequestManager.ENDPOINT_NOTIFICATIONS, this);
        }
    }

    public void unregisterAndCancelRequests() {
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(context).cancelRequest(RequestManager.ENDPOINT_NOTIFICATIONS);
    }

    public void onEventMainThread(NotificationsResponse response) {
        CLog.i("Axeso5", "onEvent callback received: NotificationsResponse");
        if (!BaseResponse.isOkAndWellFormed(response)) return;
        try {
            JSONArray notifications = new JSONArray(response.getMessage());
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                // optLong gives 0 for a missing or non-numeric credits field, so such entries are
                // skipped.
                long credits = notification.optLong("credits");
                // With no listener set, the credits are neither added to the balance nor reported.
                if (credits > 0 && GaldanoApiClient.getInstance().getOnFreeCreditsAvailableListener() != null) {
                    SessionManager.updateUserBalance(credits);
                    GaldanoApiClient.getInstance().getOnFreeCreditsAvailableListener().creditsAvailable(String.valueOf(credits));
                }
            }
        } catch (Exception e) {
            CLog.e("Axeso5", "Notifications parsing error: " + e.getMessage());
        }
    }
}
