/*
 * Hears only the proceed answer; DialogHelper wraps it into a ConfirmationDialogListener.
 */
package com.galdano.sdk.interfaces;

public interface ProceedDialogListener {
    void proceed();
}
