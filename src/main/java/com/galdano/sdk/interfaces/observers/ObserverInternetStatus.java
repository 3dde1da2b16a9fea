/*
 * Observer that Subject.notifyObservers calls when the internet status changes.
 */
package com.galdano.sdk.interfaces.observers;

public interface ObserverInternetStatus extends Observer {
    void internetStatusHasChanged();
}
