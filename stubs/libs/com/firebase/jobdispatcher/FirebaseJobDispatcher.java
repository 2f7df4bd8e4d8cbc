/*
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (com.firebase.jobdispatcher, not
 * served by any registry here): builds jobs and passes them to its Driver, which runs them in this
 * process (see GooglePlayDriver).
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) {
            throw new IllegalArgumentException("driver is null");
        }
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }

    public void cancelAll() {
        driver.cancelAll();
    }
}
