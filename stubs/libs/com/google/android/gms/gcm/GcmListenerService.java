/*
 * Stand-in for GcmListenerService (com.google.android.gms.gcm, part of Google Play services, not
 * served by any registry here). GCM's connection to its servers can't be had: a message comes as
 * the intent that GCM's receiver hands the service (action com.google.android.c2dm.intent.RECEIVE),
 * whose extras are the message's fields with the sender under "from"; the service hands the
 * fields to onMessageReceived, on the thread that starts it, and stops.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
