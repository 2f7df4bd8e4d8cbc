/*
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver (com.firebase.jobdispatcher, not served
 * by any registry here; the real one hands jobs to Google Play services). This one runs them in
 * the app's own process: when a job's execution window opens (its start, in seconds, after
 * scheduling) a Handler on the main looper starts the job's service with an Intent carrying the
 * tag and the extras, and JobService.onStartCommand calls onStartJob. A recurring job is started
 * again every windowEnd seconds (at least one); a job that asks to be rescheduled runs again after
 * its retry strategy's back-off. Jobs are kept in memory only, per application.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver implements Driver {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private static final String LOG_TAG = "FJD.GooglePlayDriver";

    /** The application the scheduled jobs belong to; a new one (a new test) starts with none. */
    private static Context registryOwner;
    private static Map<String, ScheduledJob> registry = new HashMap<String, ScheduledJob>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A job with the same tag that is still waiting to run is kept as it is unless the new job
     * says setReplaceCurrent(true).
     */
    @Override
    public void schedule(Job job) {
        synchronized (GooglePlayDriver.class) {
            Map<String, ScheduledJob> jobs = registryFor(context);
            ScheduledJob current = jobs.get(job.tag);
            if (current != null && current.isWaiting() && !job.replaceCurrent) {
                return;
            }
            if (current != null) {
                current.cancel();
            }
            ScheduledJob scheduled = new ScheduledJob(context, job);
            jobs.put(job.tag, scheduled);
            scheduled.runAfter(job.trigger.getWindowStart());
        }
    }

    @Override
    public void cancel(String tag) {
        synchronized (GooglePlayDriver.class) {
            ScheduledJob current = registryFor(context).remove(tag);
            if (current != null) {
                current.cancel();
            }
        }
    }

    @Override
    public void cancelAll() {
        synchronized (GooglePlayDriver.class) {
            Map<String, ScheduledJob> jobs = registryFor(context);
            for (ScheduledJob scheduled : new ArrayList<ScheduledJob>(jobs.values())) {
                scheduled.cancel();
            }
            jobs.clear();
        }
    }

    /**
     * Called by JobService when a run of the job with this tag has ended. A job that needs
     * rescheduling runs again after its back-off, unless it was cancelled meanwhile or, being
     * recurring, already has its next run booked.
     */
    static void jobDone(Context context, String tag, boolean needsReschedule) {
        synchronized (GooglePlayDriver.class) {
            ScheduledJob scheduled = scheduledJob(context.getApplicationContext(), tag);
            if (scheduled == null) {
                return;
            }
            if (!needsReschedule) {
                scheduled.retries = 0;
            } else if (!scheduled.isWaiting()) {
                scheduled.runAfter(scheduled.job.retryStrategy.backoffSeconds(scheduled.retries));
                scheduled.retries++;
            }
        }
    }

    /** The job scheduled under this tag for this application, or null; never resets the registry. */
    private static ScheduledJob scheduledJob(Context application, String tag) {
        return application == registryOwner ? registry.get(tag) : null;
    }

    private static Map<String, ScheduledJob> registryFor(Context application) {
        if (application != registryOwner) {
            for (ScheduledJob scheduled : registry.values()) {
                scheduled.cancel();
            }
            registry = new HashMap<String, ScheduledJob>();
            registryOwner = application;
        }
        return registry;
    }

    /** One job as scheduled: the run it waits for, if any, on the main looper. */
    private static final class ScheduledJob implements Runnable {

        final Context context;
        final Job job;
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean waiting;
        int retries;

        ScheduledJob(Context context, Job job) {
            this.context = context;
            this.job = job;
        }

        boolean isWaiting() {
            return waiting;
        }

        void runAfter(int seconds) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, seconds * 1000L);
            waiting = true;
        }

        void cancel() {
            handler.removeCallbacks(this);
            waiting = false;
        }

        @Override
        public void run() {
            synchronized (GooglePlayDriver.class) {
                if (scheduledJob(context, job.tag) != this) {
                    return;
                }
                waiting = false;
                if (job.recurring) {
                    runAfter(Math.max(job.trigger.getWindowEnd(), 1));
                }
            }
            Intent intent = new Intent(context, job.service).putExtra(EXTRA_TAG, job.tag);
            if (job.extras != null) {
                intent.putExtra(EXTRA_EXTRAS, job.extras);
            }
            try {
                context.startService(intent);
            } catch (RuntimeException e) {
                // Android 8+ refuses to start a service for an app in the background.
                Log.w(LOG_TAG, "could not start the service of job " + job.tag, e);
            }
        }
    }
}
