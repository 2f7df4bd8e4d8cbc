/*
 * Stand-in for firebase-jobdispatcher's RetryStrategy (com.firebase.jobdispatcher, not served by
 * any registry here): the back-off before a job that asked to be rescheduled runs again.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    /** Exponential back-off: 30 seconds at first, doubling each retry, an hour at most. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Seconds to wait before retry number retries + 1. */
    int backoffSeconds(int retries) {
        long backoff = (long) initialBackoff << Math.min(retries, 20);
        return (int) Math.min(backoff, maximumBackoff);
    }
}
