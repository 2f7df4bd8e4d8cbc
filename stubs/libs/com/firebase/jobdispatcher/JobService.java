/*
 * Stand-in for firebase-jobdispatcher's JobService (com.firebase.jobdispatcher, not served by any
 * registry here): a Service that GooglePlayDriver starts with the job's tag and extras; each start
 * becomes an onStartJob call on the main thread. The service stops itself once no job is running.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {

    /** The jobs started and not yet finished, by tag. */
    private final Map<String, JobParameters> runningJobs = new HashMap<String, JobParameters>();

    /**
     * Returns true when work goes on after returning; jobFinished must then be called. False
     * means the job is done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when a running job is stopped early; true asks for it to be run again later. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra(GooglePlayDriver.EXTRA_TAG);
        if (tag == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        JobParameters job = new Invocation(tag, intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS));
        synchronized (runningJobs) {
            if (runningJobs.containsKey(tag)) {
                // The previous run of this job has not finished: this start is dropped.
                return START_NOT_STICKY;
            }
            runningJobs.put(tag, job);
        }
        if (!onStartJob(job)) {
            finish(job, false);
        }
        return START_NOT_STICKY;
    }

    /** Tells that the job is done; needsReschedule asks for another run after the back-off. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        finish(job, needsReschedule);
    }

    @Override
    public void onDestroy() {
        ArrayList<JobParameters> stopped;
        synchronized (runningJobs) {
            stopped = new ArrayList<JobParameters>(runningJobs.values());
            runningJobs.clear();
        }
        for (JobParameters job : stopped) {
            GooglePlayDriver.jobDone(this, job.getTag(), onStopJob(job));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A run ends once: later calls for the same run (say, jobFinished then returning false) do nothing. */
    private void finish(JobParameters job, boolean needsReschedule) {
        synchronized (runningJobs) {
            if (runningJobs.get(job.getTag()) != job) {
                return;
            }
            runningJobs.remove(job.getTag());
        }
        GooglePlayDriver.jobDone(this, job.getTag(), needsReschedule);
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (runningJobs) {
            if (runningJobs.isEmpty()) {
                stopSelf();
            }
        }
    }

    private static final class Invocation implements JobParameters {

        private final String tag;
        private final Bundle extras;

        Invocation(String tag, Bundle extras) {
            this.tag = tag;
            this.extras = extras;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }
}
