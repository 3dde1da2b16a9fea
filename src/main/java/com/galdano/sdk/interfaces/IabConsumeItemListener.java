/*
 * Reports whether consuming an in-app item worked, or gives an error message.
 */
package com.galdano.sdk.interfaces;

public interface IabConsumeItemListener {
    void onSuccess();

    void onError(String errorMessage);
}
