package com.brirotro.edu.utils;

/**
 * App-wide timing of the popup ad: whether it is armed, the idle time before the next one, and when
 * the last one was shown or armed.
 */
public class SyncState {
    private static SyncState instance;
    private boolean enabled;
    private long timeout;
    private long timestamp;

    public static synchronized SyncState getInstance() {
        if (instance == null) {
            instance = new SyncState();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
