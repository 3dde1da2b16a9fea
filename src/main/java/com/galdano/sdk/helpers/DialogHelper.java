/*
 * Builds the SDK's AlertDialogs. The error, info and warning calls pick a default title from
 * resources when none is given, then go through showMessage, which shows a single OK button. The
 * confirmation calls add positive and negative buttons wired to a listener. Every call first
 * checks that the activity is non-null and not finishing, and returns null instead of a dialog
 * when it is not, so callers must accept a null result.
 */
package com.galdano.sdk.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.galdano.sdk.R;
import com.galdano.sdk.interfaces.ConfirmationDialogListener;
import com.galdano.sdk.interfaces.ProceedDialogListener;

/**
 * Message and confirmation dialogs. A null title gets the kind's default title; nothing is shown
 * without a live activity.
 */
public class DialogHelper {
    /**
     * buttonsStyle of a confirmation: Yes / No buttons.
     */
    public static final int BUTTONS_YES_NO = 1;

    /**
     * titleOf tolerates a null activity, so the liveness check happens only once, inside
     * showMessage.
     */
    public static AlertDialog showErrorMessage(Activity activity, String title, String message) {
        return showMessage(activity, title != null ? title : titleOf(activity, R.string.dialog_title_error), message);
    }

    public static AlertDialog showInfoMessage(Activity activity, String title, String message) {
        return showInfoMessage(activity, title, message, false);
    }

    /**
     * With isHtml the message is read as HTML.
     */
    public static AlertDialog showInfoMessage(Activity activity, String title, String message, boolean isHtml) {
        // Html.fromHtml turns the text into a styled CharSequence, which is why showMessage takes
        // a CharSequence; plain messages pass through as Strings.
        return showMessage(activity, title != null ? title : titleOf(activity, R.string.dialog_title_info),
                isHtml && message != null ? Html.fromHtml(message) : message);
    }

    public static AlertDialog showWarningMessage(Activity activity, String title, String message) {
        return showMessage(activity, title != null ? title : titleOf(activity, R.string.dialog_title_warning), message);
    }

    /**
     * Asks the user; proceed or cancel is called by the answer. An iconId of 0 shows no icon;
     * buttonsStyle BUTTONS_YES_NO gives Yes / No, any other OK / No.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, int iconId, String title, String message,
                                                     boolean cancelable, int buttonsStyle,
                                                     final ConfirmationDialogListener listener) {
        // For a dead activity no dialog is built and the listener is never called.
        if (!isAlive(activity)) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.dialog_title_confirmation))
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonsStyle == BUTTONS_YES_NO ? R.string.generic_yes : R.string.generic_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null listener is allowed; every callback checks for it.
                                if (listener != null) listener.proceed();
                            }
                        })
                .setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back press or an outside tap, when cancelable is true, reaches the
                        // listener as cancel, just like No.
                        if (listener != null) listener.cancel();
                    }
                });
        // Resource ids are never 0, which is why 0 can mean "no icon".
        if (iconId != 0) builder.setIcon(iconId);
        return builder.show();
    }

    /**
     * Same, for a caller that only needs to hear the proceed answer.
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String message, boolean cancelable,
                                                     int buttonsStyle, final ProceedDialogListener listener) {
        // Wraps the proceed-only listener in a full one, with a default title and no icon.
        return showConfirmationDialog(activity, 0, null, message, cancelable, buttonsStyle, new ConfirmationDialogListener() {
            @Override
            public void proceed() {
                if (listener != null) listener.proceed();
            }

            // No, back and outside taps are ignored for proceed-only callers.
            @Override
            public void cancel() {
            }
        });
    }

    private static AlertDialog showMessage(Activity activity, String title, CharSequence message) {
        if (!isAlive(activity)) return null;
        // A null listener on the positive button just lets the button dismiss the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.generic_ok, null)
                .show();
    }

    private static String titleOf(Activity activity, int titleId) {
        // With a null activity the title is null; showMessage then returns before using it.
        return activity != null ? activity.getString(titleId) : null;
    }

    private static boolean isAlive(Activity activity) {
        // A finishing activity's window may already be going away, so no dialog is shown for it.
        return activity != null && !activity.isFinishing();
    }
}
