package com.brirotro.edu.utils;

/**
 * School settings read at launch and kept for the app's lifetime: index is the SMS announcement
 * setting, lastIndex the subscription validity in days.
 */
public class SelectionState {
    private static SelectionState instance;
    private int index;
    private int lastIndex;

    public static synchronized SelectionState getInstance() {
        if (instance == null) {
            instance = new SelectionState();
        }
        return instance;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }
}
