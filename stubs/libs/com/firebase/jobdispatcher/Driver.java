/*
 * Stand-in for firebase-jobdispatcher's Driver (com.firebase.jobdispatcher, not served by any
 * registry here): what FirebaseJobDispatcher hands its work to. GooglePlayDriver is the one kind.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    void schedule(Job job);

    void cancel(String tag);

    void cancelAll();
}
