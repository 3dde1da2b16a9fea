package com.galdano.sdk.models.responses;

import android.content.Context;

import com.galdano.sdk.R;
import com.galdano.sdk.managers.ConnectionManager;
import com.galdano.sdk.managers.RequestManager;

import java.net.HttpURLConnection;

/**
 * The server's answer: {"status": int, "message": ...}. The message holds text or JSON, as each
 * endpoint defines.
 */
public class BaseResponse {
    private int status;
    private String message;

    public BaseResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * An answer made on this side when the request failed: a null message gets the text that
     * fits the HTTP code (no internet when offline).
     */
    public BaseResponse(Context context, int httpCode, String message) {
        this.status = httpCode;
        if (message != null) {
            this.message = message;
        } else if (!ConnectionManager.isOnline) {
            this.message = context.getString(R.string.error_no_internet_signal);
        } else if (httpCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            this.message = context.getString(R.string.error_weak_internet_signal);
        } else {
            this.message = context.getString(R.string.error_request_failed);
        }
    }

    protected BaseResponse(BaseResponse response) {
        this(response.status, response.message);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public static boolean isOk(BaseResponse response) {
        return response != null && response.status == RequestManager.RESPONSE_OK;
    }

    /**
     * OK and with a message to read.
     */
    public static boolean isOkAndWellFormed(BaseResponse response) {
        return isOk(response) && response.message != null && !response.message.isEmpty();
    }
}
