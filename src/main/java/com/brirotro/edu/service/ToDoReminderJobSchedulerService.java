/*
 * Runs as a JobDispatcher job that asks the server for today's reminder count for each relevant
 * account and posts a notification when the count is non-zero. When more than one account is
 * stored, it checks every faculty and staff account; otherwise it checks only the logged-in user.
 * Each check is an asynchronous call, so the job reports itself finished once every reply has arrived,
 * and the notifications are built inside the callbacks. The multiLogin field set in
 * onStartJob is read later by showNotification to decide whether the tap intent names the account.
 */
package com.brirotro.edu.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import okhttp3.ResponseBody;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ToDoReminderJobSchedulerService extends JobService {

    /**
     * True when more than one account is stored. It is written in onStartJob and read in
     * showNotification, after the requests have been sent.
     */
    private boolean multiLogin;

    private int pendingRequests;
    private JobParameters jobParams;

    @Override
    public boolean onStartJob(final JobParameters params) {
        jobParams = params;
        pendingRequests = 0;
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            // Without a network the job returns false at once and sends no requests.
            return false;
        }

        // Runs before checkTodayReminders uses getApiService below.
        ApiClient.getInstance().createServiceWithInterceptor();
        SchoolDataAccess schoolDataAccess = new SchoolDataAccess(getApplicationContext());
        List<UserAccount> users = schoolDataAccess.getAllUsers();

        multiLogin = users.size() > 1;

        if (multiLogin) {
            List<UserAccount> usersList = schoolDataAccess.getFacultyAndStaffUsers();
            for (int i = 0; i < usersList.size(); i++) {
                UserAccount userAccount = usersList.get(i);
                checkTodayReminders(userAccount);
            }
        } else {
            UserAccount userAccount = schoolDataAccess.getLoggedInUser();
            if (userAccount != null) {
                checkTodayReminders(userAccount);
            }
        }

        // The job is marked finished when the last reply arrives. Passing false for
        // needsReschedule means a run is not retried.
        if (pendingRequests > 0) {
            return true;
        }
        jobFinished(params, false);
        return false;
    }

    private void onRequestDone() {
        if (--pendingRequests == 0 && jobParams != null) {
            jobFinished(jobParams, false);
        }
    }

    public void checkTodayReminders(final UserAccount user) {
        // The date is formatted as yyyy-MM-dd with ASCII digits and sent with the user id, so
        // the count covers only the current day.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis());
        pendingRequests++;
        ApiClient.getInstance().getApiService().getReminderTodoList(user.token, currentDate).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String resonse = response.body().string();
                    JSONObject jsonObject = new JSONObject(resonse);
                    // A notification is posted only when status is ok and count is neither empty
                    // nor "0". A missing key throws JSONException, which the catch below handles,
                    // so that user gets no notification.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        if (!jsonObject.getString("count").isEmpty() && !jsonObject.getString("count").equalsIgnoreCase("0")) {
                            showNotification(jsonObject.getString("count"), user);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    onRequestDone();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                onRequestDone();
            }
        });

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not rescheduled if the system stops it early.
        return false;
    }

    private void showNotification(String reminders, UserAccount user) {
        // Intent that opens the app's dashboard in a fresh task
        Intent notificationIntent = new Intent(getApplicationContext(), SuperActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Extras for SuperActivity. Multilogin and usermasterid are added only when several
        // accounts are stored, so that the tap can be tied to the user the reminder is for.
        notificationIntent.putExtra("menu_name", 16);
        notificationIntent.putExtra("showDashboard", true);
        if (multiLogin) {
            notificationIntent.putExtra("Multilogin", true);
            notificationIntent.putExtra("usermasterid", user.masterUid);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel.
            String intentId = getPackageName();
            CharSequence channelName = getResources().getString(R.string.app_name) + " Notifications";
            String channelDescription = "Displays notifications";
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(intentId, channelName, channelImportance);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        int notificationId = String.valueOf(user.masterUid).hashCode();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getPackageName())
                .setSmallIcon(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? R.drawable.ic_lollipop_notification : R.mipmap.ic_launcher)
                .setContentTitle("Today's Due Date Reminder")
                .setContentText(reminders + " Reminders for " + user.name)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(reminders + " Reminders for " + user.name))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setPriority(0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        // The id is derived from the user, so each account keeps its own reminder visible.
        notificationManager.notify(notificationId, builder.build());
    }

}
