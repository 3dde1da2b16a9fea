package com.galdano.sdk.interfaces.observers;

/**
 * Anything that a Subject can notify.
 */
public interface Observer {
}
