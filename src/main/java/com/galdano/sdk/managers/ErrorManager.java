/*
 * Shows and hides an error panel inside a view group supplied by the caller. It fills the panel's
 * message text and wires its retry button to hide the panel and then call the listener, after
 * which it shows the panel. When no message is given, the text is picked from string resources by
 * the shared ConnectionManager.isOnline flag.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdano.sdk.R;
import com.galdano.sdk.utils.CLog;

public class ErrorManager {

    private static ErrorManager mInstance;
    private Context mContext;

    private ErrorManager(Context context) {
        mContext = context;
    }

    /**
     * The context passed on later calls is ignored once the instance exists; the stored one is
     * used only to read strings.
     */
    public static ErrorManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ErrorManager(context);
        }
        return mInstance;
    }

    public interface ErrorListener {
        void proceed();
    }

    public void displayErrorScreen(@NonNull final ViewGroup errorView, @NonNull final ErrorListener listener) {
        displayErrorScreen(errorView, getErrorMessage(), listener);
    }

    /**
     * A null message falls back to the connectivity-based text. The panel must contain views with
     * the ids errorMessage and retry.
     */
    public void displayErrorScreen(@NonNull final ViewGroup errorView, @Nullable String message, @NonNull final ErrorListener listener) {
        ((TextView) errorView.findViewById(R.id.errorMessage)).setText((message != null) ? message : getErrorMessage());
        errorView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CLog.i("Axeso5", "Retry or load main current section screen");
                showErrorScreen(errorView, false);
                if (listener != null) {
                    listener.proceed();
                }
            }
        });
        showErrorScreen(errorView, true);
    }

    public void showErrorScreen(ViewGroup view, boolean visible) {
        int errorVisibility = visible ? View.VISIBLE : View.GONE;
        view.setVisibility(errorVisibility);
    }

    public String getErrorMessage() {
        return ConnectionManager.isOnline ? mContext.getString(R.string.error_screen_request_failed_try_again) : mContext.getString(R.string.error_screen_request_failed_no_internet);
    }

}
