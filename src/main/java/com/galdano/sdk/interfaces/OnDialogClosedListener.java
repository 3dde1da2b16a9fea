/*
 * Called when a dialog has closed, with no details about how.
 */
package com.galdano.sdk.interfaces;

public interface OnDialogClosedListener {
    void onClosed();
}
