/*
 * Observer that Subject.notifyObservers calls when the drawer status changes.
 */
package com.galdano.sdk.interfaces.observers;

public interface ObserverDrawerStatus extends Observer {
    void drawerStatusHasChanged();
}
