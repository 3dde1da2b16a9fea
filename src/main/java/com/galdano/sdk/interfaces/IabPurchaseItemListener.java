/*
 * Ends an in-app purchase with success, an error message or a cancel.
 */
package com.galdano.sdk.interfaces;

public interface IabPurchaseItemListener {
    void onSuccess();

    void onError(String errorMessage);

    void onCancel();
}
