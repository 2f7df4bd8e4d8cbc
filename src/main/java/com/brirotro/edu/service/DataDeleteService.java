/*
 * Deletes a user's locally stored data on a background thread, then stops itself. The USER_ID and
 * TYPE extras of the start intent choose what is deleted. Notifications, announcements and exams
 * are removed for every type. For "student", results are removed for the user and for each of
 * their children. For "parent", only the child rows are removed.
 */
package com.brirotro.edu.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brirotro.edu.beans.Child;
import com.brirotro.edu.database.SchoolDataAccess;

import java.util.ArrayList;

public class DataDeleteService extends Service {

    private String userId;
    private String type;
    private SchoolDataAccess database;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service works only when it is started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final String userId = this.userId = intent.getStringExtra("USER_ID");
            final String type = this.type = intent.getStringExtra("TYPE");
            final SchoolDataAccess database = this.database = new SchoolDataAccess(this);
            // The deletes run on a new thread so that onStartCommand returns at once. The thread
            // uses the userId and type values read for this start.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (userId != null) {
                        // delete the notifications
                        database.deleteNotificationsByUser(userId);
                        // delete announcements
                        database.deleteAnnouncementsByUser(userId);
                        // delete exams
                        database.deleteExamsByUser(userId);
                        // delete results and the student childs
                        if (type.equalsIgnoreCase("student")) {
                            database.deleteResultsByUser(userId);
                            // Children are looked up so that each child's results can be removed
                            // as well. This branch is for students, so deleteChildrenByParent does
                            // not run in the same pass.
                            ArrayList<Child> childs = database.getChildren(userId);
                            for (int index = 0; index < childs.size(); index++) {
                                database.deleteResultsByUser(childs.get(index).id);
                            }
                        }
                        // delete the parent childs
                        if (type.equalsIgnoreCase("parent")) {
                            database.deleteChildrenByParent(userId);
                        }
                    }
                    // stopSelf is reached even when USER_ID is absent, which ends the service once
                    // the thread's work is over.
                    stopSelf();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf(startId);
        }
        // START_STICKY asks the system to recreate the service if it is killed. A normal run ends
        // through stopSelf in the worker thread.
        return START_STICKY;
    }

}
