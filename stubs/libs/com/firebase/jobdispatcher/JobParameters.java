/*
 * Stand-in for firebase-jobdispatcher's JobParameters (com.firebase.jobdispatcher, not served by
 * any registry here): what a JobService is told about the job it runs.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    /** The extras set on the job, or null when it had none. */
    Bundle getExtras();
}
