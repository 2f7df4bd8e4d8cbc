/*
 * Application-wide hooks that count started activities and react to finished downloads. On
 * creation it registers itself for activity lifecycle callbacks and registers a receiver for
 * download-complete broadcasts. When a finished download maps to a category through
 * DownloadHelper, it posts a notification and sends a local "on_app_foreground" broadcast carrying
 * the category ID. The same action, with no extra, is sent when an activity starts while none were
 * started. Analytics trackers are built lazily, one per TrackerType, and cached.
 */
package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brirotro.edu.R;

import java.util.HashMap;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	public enum TrackerType
	{
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registering here is what lets onActivityStarted and onActivityStopped keep
		// startedActivities in step with every activity of the app.
		registerActivityLifecycleCallbacks(this);
		notificationCounter = 0;
		// The receiver is a field initialised during construction, so it already exists when
		// onCreate runs, and it stays registered for the life of the process.
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}


	/**
	 * Used as the notification ID and incremented after each post, so every completed download
	 * gets its own notification instead of replacing the last one.
	 */
	private int notificationCounter = 0;
	BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			//check if the broadcast message is for our enqueued download
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			int categoryID = DownloadHelper.getInstance().getCategoryId(referenceId);

			// A missing download ID extra arrives as -1, and only a category ID other than -1 from
			// DownloadHelper leads to a notification and a broadcast.
			if (categoryID != -1){
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_lollipop_notification).setContentTitle(getString(R.string.app_name)).setContentText("Download completed for " + DownloadHelper.getInstance().getCategoryName(categoryID));
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.notify(notificationCounter++, notificationBuilder.build());
				}
				// This uses the same action as the foreground broadcast, told apart by the
				// categoryID extra.
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground").putExtra("categoryID", categoryID));
			}
		}
	};

    private HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so concurrent first calls for one type create a single tracker; every type is
     * built from the same R.xml.tracker_config.
     */
    public synchronized Tracker getTracker(TrackerType trackerId)
    {
        if (!trackers.containsKey(trackerId))
        {
           GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		   analytics.getLogger().setLogLevel(3);

		   Tracker t;
            t = analytics.newTracker(R.xml.tracker_config);

            t.enableAdvertisingIdCollection(true);

            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

	private int startedActivities = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The broadcast fires only on the 0 to 1 step: moving from activity A to B starts B (count
		// 2) before A stops (count 1), so no broadcast is sent.
		if(startedActivities == 0)
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("on_app_foreground"));

		startedActivities++;
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		if(startedActivities == 0){
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
