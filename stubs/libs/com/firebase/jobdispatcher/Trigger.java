/*
 * Stand-in for firebase-jobdispatcher's Trigger (com.firebase.jobdispatcher, not served by any
 * registry here): makes the job triggers the app asks for.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    /** A window from windowStart to windowEnd seconds after scheduling (after the last run, when recurring). */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("bad execution window: " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
