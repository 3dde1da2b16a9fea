/*
 * Answer of a confirmation dialog: proceed on the positive button, cancel on No or dismiss.
 */
package com.galdano.sdk.interfaces;

public interface ConfirmationDialogListener {
    void proceed();

    void cancel();
}
