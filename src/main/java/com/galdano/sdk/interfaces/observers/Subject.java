/*
 * Holds a list of observers with no nulls and no duplicates, and tells them of a change. register,
 * unregister and the copy are synchronized on the subject. notifyObservers walks an unsynchronized
 * copy, so a callback may register or unregister while it runs.
 */
package com.galdano.sdk.interfaces.observers;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its observers in registration order, newest last.
 */
public class Subject {
    private final List<Observer> observers = new ArrayList<>();

    public synchronized void register(Observer observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregister(Observer observer) {
        observers.remove(observer);
    }

    /**
     * A copy, so an observer may unregister while the list is walked.
     */
    public synchronized List<Observer> getObservers() {
        return new ArrayList<>(observers);
    }

    public void notifyObservers() {
        for (Observer observer : getObservers()) {
            // Internet observers are checked first, so an observer that implements both interfaces
            // gets only internetStatusHasChanged; any other observer is skipped.
            if (observer instanceof ObserverInternetStatus) {
                ((ObserverInternetStatus) observer).internetStatusHasChanged();
            } else if (observer instanceof ObserverDrawerStatus) {
                ((ObserverDrawerStatus) observer).drawerStatusHasChanged();
            }
        }
    }
}
