/*
 * Ends a purchase with the bundle and its transaction, an error message or a cancel.
 */
package com.galdano.sdk.interfaces;

import com.galdano.sdk.models.GaldanoBundle;
import com.galdano.sdk.models.Transaction;

public interface OnPurchaseListener {
    void onSuccess(GaldanoBundle bundle, Transaction transaction);

    void onError(String message);

    void onCancel();
}
