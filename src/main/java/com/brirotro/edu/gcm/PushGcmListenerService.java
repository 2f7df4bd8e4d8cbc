/*
 * Receives GCM data messages and turns each into a tray notification, an account logout or a local
 * quiz deletion. onMessageReceived drops a message when no account is stored. Otherwise
 * processData reads master_id, body, notification_type and type from the bundle, branches on
 * notification_type and parses the other_data JSON into instance fields. addNotification and the
 * two account handlers append text to the static notificationMessages and bump notificationCount,
 * then call showNotification. showNotification reads those same fields to choose the extras for
 * PushNotificationActivity. Every notification is posted under id 12345, so each one replaces the
 * last and lists all accumulated messages.
 */
package com.brirotro.edu.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.PushNotificationActivity;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AgreementDialog;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.MultiAccountLogoutTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushGcmListenerService extends GcmListenerService {

    private Context context;
    private SharedPreferences loginPrefs;

    /**
     * Per-message values that processData copies from the bundle and other_data and that
     * showNotification reads back. A case that does not assign one of these leaves whatever it
     * held before, starting from the initial values shown.
     */
    private String messageBody;
    private String notificationType;
    private String assignmentDate = "";
    private String timetableChangeDate = "";
    private String studentId = "";
    private String studentName = "";
    private String feedbackId = "";
    private String extraData = "";
    private String masterId;
    private String userType;
    private String userName;
    private String token;
    private SchoolDataAccess dbHelper;
    /**
     * Stays -1 until a transport message carries is_pickup, which sets it to 1 for true or 0 for
     * false; it is passed unchanged as the isPickup extra.
     */
    private int pickupFlag = -1;
    private String categoryId = "";
    private String categoryName = "";
    private String suggestionId = "";

    /**
     * Shared by every instance in the process: each shown message is appended and counted here,
     * and showNotification renders the whole list. Nothing in these files clears either field.
     */
    public static ArrayList<String> notificationMessages = new ArrayList<>();
    public static int notificationCount = 0;

    /**
     * Builds a fresh context, preferences and database helper for each message before dispatching.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            context = getApplicationContext();
            loginPrefs = context.getSharedPreferences("LoginPref", MODE_PRIVATE);
            dbHelper = new SchoolDataAccess(context);
            if (!data.isEmpty()) {

                // No message is processed while no account is stored. This also guarantees that at
                // least one user exists when the account handlers later call hasMultipleAccounts.
                if (dbHelper == null || dbHelper.getAllUsers().isEmpty()) {
                    return;
                }

                AppUtils.consumeMessage("--- GCM Push ---\nData: " + data.toString());

                processData(data);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Plain types notify at once, while most others first require a non-empty other_data string
     * and parse it as JSON into fields. An empty or missing other_data returns without a
     * notification, and a type with no case is ignored.
     */
    public void processData(Bundle bundle) {

        masterId = (String) bundle.get("master_id");
        messageBody = (String) bundle.get("body");
        notificationType = (String) bundle.get("notification_type");
        userType = (String) bundle.get("type");

        switch (notificationType) {
            case "normal":
                addNotification();
                break;

            case "password_change":
                handlePasswordChange();
                break;

            case "deactivation":
                handleDeactivation();
                break;

            case "app_update":
                addNotification();
                break;

            case "holiday":
                addNotification();
                break;

            case "gallery":
                addNotification();
                break;

            case "gallery_inner":
                String galleryData = (String)bundle.get("other_data");
                // getString throws when a key is missing, so the catch skips addNotification and
                // nothing is shown.
                if (TextUtils.isEmpty(galleryData)) return;

                try {
                    JSONObject data = new JSONObject(galleryData);
                    categoryId = data.getString("category_id");
                    categoryName = data.getString("category_name");
                    addNotification();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "suggestion":
                String suggestionData = (String)bundle.get("other_data");
                if (TextUtils.isEmpty(suggestionData)) return;
                try {
                    JSONObject suggestionObj = new JSONObject(suggestionData);
                    suggestionId = suggestionObj.getString("suggestion_id");
                    addNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "schedule_change":
                String otherData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(otherData)) return;
                try {
                    JSONObject scheduleChange = new JSONObject(otherData);
                    timetableChangeDate = scheduleChange.getString("goto_date");

                    // Only parent, student and faculty get a notification; any other type value
                    // passes silently. A null type throws inside the try and is caught.
                    if (userType.equalsIgnoreCase("parent")) {
                        studentId = scheduleChange.getString("student_id");
                        studentName = scheduleChange.getString("student_name");
                        addNotification();

                    } else if (userType.equalsIgnoreCase("student")) {
                        studentId = "";
                        studentName = "";
                        addNotification();

                    } else if (userType.equalsIgnoreCase("faculty")) {
                        studentId = "";
                        studentName = "";
                        addNotification();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "assignment":
                String assignText = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(assignText)) return;
                try {
                    JSONObject assignmentData = new JSONObject(assignText);
                    assignmentDate = assignmentData.getString("goto_date");

                    // Unlike schedule_change, every user type reaches addNotification here, and
                    // types other than parent and student keep the studentId and studentName left
                    // by an earlier message.
                    if (userType.equalsIgnoreCase("parent")) {
                        studentId = assignmentData.getString("student_id");
                        studentName = assignmentData.getString("student_name");

                    } else if (userType.equalsIgnoreCase("student")) {
                        studentId = "";
                        studentName = "";
                    }

                    addNotification();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "feedback":
                String feedbackData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(feedbackData)) return;
                // A parse failure is only logged: addNotification still runs, with feedbackId left
                // at its previous value.
                try {
                    JSONObject jsonObj = new JSONObject(feedbackData);
                    feedbackId = jsonObj.getString("feedback_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                addNotification();
                break;

            case "birthday":
                String birthdayData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(birthdayData)) return;
                extraData = birthdayData;
                addNotification();
                break;

            case "fees":
                String feesData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(feesData)) return;
                try {
                    JSONObject jsonObj = new JSONObject(feesData);
                    studentId = jsonObj.getString("user_id");
                    addNotification();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Deletes the stored quiz question and shows nothing. other_data is not checked for
            // emptiness. A non-numeric que_id makes parseInt throw NumberFormatException, which is
            // not a JSONException and so reaches the catch in onMessageReceived.
            case "del_quiz_question":
                try {
                    String quLigeneId = (String) bundle.get("other_data");
                    JSONObject jsonObj = new JSONObject(quLigeneId);
                    extraData = jsonObj.getString("que_id");
                    SchoolDataAccess schoolDataAccess = new SchoolDataAccess(context);
                    schoolDataAccess.deleteQuizQuestion(Integer.parseInt(extraData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "new_quiz_question":
                String newQuizData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(newQuizData)) return;
                extraData = newQuizData;
                addNotification();
                break;

            case "leave":
            case "staffleave":
                addNotification();
                break;

            case "transport":
                String trasportData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(trasportData)) return;
                try {
                    JSONObject transportJson = new JSONObject(trasportData);
                    // Every key is optional. For example, {"route_id":"7","is_pickup":true} sets
                    // extraData to 7 and pickupFlag to 1 and leaves studentId as it was.
                    if (transportJson.has("user_id"))
                        studentId = transportJson.getString("user_id");
                    if (transportJson.has("route_id"))
                        extraData = transportJson.getString("route_id");
                    if (transportJson.has("is_pickup"))
                        pickupFlag = transportJson.getBoolean("is_pickup") ? 1 : 0;
                    addNotification();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "placement_student":
                String placementStudentData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(placementStudentData)) return;
                extraData = placementStudentData;
                addNotification();
                break;

            case "placement_staff":
                String placementStaffData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(placementStaffData)) return;
                extraData = placementStaffData;
                addNotification();
                break;

            case "placement_follow_up":
                String placementFollowUpData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(placementFollowUpData)) return;
                extraData = placementFollowUpData;
                addNotification();
                break;

            case "digital_diary":
            case "feedback_form":
                String digitalDiaryData = (String) bundle.get("other_data");
                if (TextUtils.isEmpty(digitalDiaryData)) return;

                extraData = digitalDiaryData;
                addNotification();
                break;
        }
    }

    /**
     * The body must be appended before showNotification runs, because showNotification takes the
     * newest list entry as content text and uses the count to pick the style.
     */
    public void addNotification() {
        notificationMessages.add(messageBody);
        notificationCount++;
        showNotification(messageBody);
    }

    /**
     * Uses the account named by master_id from the push, not the logged-in one. If it is not
     * found, token and userName keep earlier values or stay null.
     */
    public void handlePasswordChange() {
        UserAccount userObj = dbHelper.getUserByMasterUid(masterId);
        if (userObj != null) {
            token = userObj.token;
            userName = userObj.name;
        }

        Intent intent = new Intent();
        //Check if device has multiple accounts
        if (hasMultipleAccounts()) {
            if (AppUtils.isNetworkAvailable(context)) {
                // log out of the current active account first
                intent.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(intent);

                new MultiAccountLogoutTask(context, token, masterId, userType, true, false);

                // For example, userName Student1 and body "password changed" give "Student1's
                // Account password changed".
                notificationMessages.add(userName + "'s Account " + messageBody);
                notificationCount++;
                showNotification(userName + "'s Account " + messageBody);
            }

        } else {
            // logout the current active account only
            intent.setAction("com.package.ACTION_LOGOUT");
            sendBroadcast(intent);
            new AgreementDialog(context, token, masterId, userType, "GCM_SERVICE");
            notificationMessages.add(messageBody);
            notificationCount++;
            showNotification(messageBody);
        }
    }

    /**
     * Follows the same flow as handlePasswordChange, but the account comes from the logged-in user
     * rather than master_id, and the multi-account text is suffixed. For example, body "Account
     * deactivated" and userName Student1 give "Account deactivated for Student1". If no user was
     * ever loaded, userName is null and appears as the text null.
     */
    public void handleDeactivation() {
        UserAccount userObj = dbHelper.getLoggedInUser();
        if (userObj != null) {
            token = userObj.token;
            userName = userObj.name;
        }

        Intent intent = new Intent();
        //Check if device has multiple accounts
        if (hasMultipleAccounts()) {
            if (AppUtils.isNetworkAvailable(context)) {
                // logout the current active account
                intent.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(intent);

                new MultiAccountLogoutTask(context, token, masterId, userType, true, false);

                notificationMessages.add(messageBody + " for " + userName);
                notificationCount++;
                showNotification(messageBody + " for " + userName);
            }

        } else {
            // logout the current active account only
            intent.setAction("com.package.ACTION_LOGOUT");
            sendBroadcast(intent);
            new AgreementDialog(context, token, masterId, userType, "GCM_SERVICE");
            notificationMessages.add(messageBody);
            notificationCount++;
            showNotification(messageBody);
        }
    }

    /**
     * Picks extras for PushNotificationActivity from the fields set for this message, then posts
     * one notification covering all accumulated messages.
     */
    private void showNotification(String msgBody) {
        // Truncating the millisecond clock to int gives a request code that usually differs
        // between messages.
        int myNotificationId = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, PushNotificationActivity.class);

        // The extras depend on both notification_type and the user type, matching the fields
        // processData set for the same message.
        switch (notificationType) {
            case "schedule_change":
                if (userType.equalsIgnoreCase("student")) {
                    intent.putExtra("timetablechangeDate", timetableChangeDate);

                } else if (userType.equalsIgnoreCase("parent")) {
                    intent.putExtra("timetablechangeDate", timetableChangeDate);
                    intent.putExtra("timetableChangeID", studentId);
                    intent.putExtra("timetableChangeName", studentName);

                } else if (userType.equalsIgnoreCase("faculty")) {
                    intent.putExtra("menu_name", 5);
                    intent.putExtra("timetablechangeDate", timetableChangeDate);
                }
                break;

            case "gallery_inner":
                intent.putExtra("category_id", categoryId);
                intent.putExtra("category_name", categoryName);
                break;

            case "suggestion":
                intent.putExtra("suggestion_id", suggestionId);
                break;

            case "assignment":
                if (userType.equalsIgnoreCase("student")) {
                    intent.putExtra("assignmentDate", assignmentDate);

                } else if (userType.equalsIgnoreCase("parent")) {
                    intent.putExtra("assignmentDate", assignmentDate);
                    intent.putExtra("assignmentChangeID", studentId);
                    intent.putExtra("assignmentChangeName", studentName);
                }
                break;

            case "feedback":
                intent.putExtra("feedbackID", feedbackId);
                break;

            case "birthday":
                intent.putExtra("pushExtraData", extraData);
                break;

            case "fees":
                intent.putExtra("Student_id", studentId);
                break;

            case "transport":
                // Student and parent get studentID, while staff and faculty get routeID. isPickup
                // is added for every type and is -1 if no is_pickup was ever received.
                if (userType.equalsIgnoreCase("student") || userType.equalsIgnoreCase("parent")) {
                    intent.putExtra("studentID", studentId);

                } else if (userType.equalsIgnoreCase("staff") || userType.equalsIgnoreCase("faculty")) {
                    intent.putExtra("routeID", extraData);
                }
                intent.putExtra("isPickup", pickupFlag);
                break;

            case "new_quiz_question":
                try {
                    // user_id is read here rather than in processData. optString yields an empty
                    // string when the key is absent, and invalid JSON leaves studentId as before.
                    JSONObject quLigeneId = new JSONObject(extraData);
                    studentId = quLigeneId.optString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("studentID", studentId);
                break;

            case "placement_student":
                intent.putExtra("otherData", extraData);
                break;

            case "placement_staff":
                intent.putExtra("otherData", extraData);
                break;

            case "placement_follow_up":
                intent.putExtra("otherData", extraData);
                break;

            case "digital_diary":
            case "feedback_form":
                intent.putExtra("otherData", extraData);

                // processData does not set studentName for these types, so the value is the one
                // the last schedule_change or assignment message stored, or the empty default.
                if (userType.equalsIgnoreCase("parent")) {
                    intent.putExtra("studentName", studentName);
                }
                break;
        }

        intent.putExtra("pushNotificationType", notificationType);
        intent.putExtra("MASTER_ID", masterId);
        // CLEAR_TASK only takes effect together with NEW_TASK and clears any existing task before
        // the activity opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, myNotificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The package name serves as channel id, matching the channel created below. The second
        // setContentIntent, with the fixed request code 1000, replaces the first, so notifications
        // share that PendingIntent and FLAG_UPDATE_CURRENT puts in the newest extras. The small
        // icon switches on API levels above 19.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), getPackageName())
                        .setSmallIcon(Build.VERSION.SDK_INT > 19 ? R.drawable.ic_lollipop_notification : R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setNumber(notificationCount)
                        .setContentText(notificationMessages.get(notificationMessages.size() - 1))
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689487"))
                        .setContentIntent(pendingIntent)
                        .setColor(getResources().getColor(R.color.purple))
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The first message gets the expanded single text. From the second message on, an inbox
        // lists every accumulated message; for example, after three pushes the summary reads "3
        // new notifications" above three lines.
        if (notificationCount == 1) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(getString(R.string.app_name));
            bigTextStyle.bigText(notificationMessages.get(0));
            String superscriptText = notificationCount + " new notification";
            bigTextStyle.setSummaryText(superscriptText);
            notificationBuilder.setStyle(bigTextStyle);

        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String superscriptText = notificationCount + " new notifications";
            inboxStyle.setSummaryText(superscriptText);

            for (int i = 0; i < notificationMessages.size(); i++) {
                inboxStyle.addLine(notificationMessages.get(i));
            }
            notificationBuilder.setStyle(inboxStyle);
        }

        // create the push notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = null;
            channel = new NotificationChannel(getPackageName(),
                    getResources().getString(R.string.app_name) + " Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("Displays notifications");
            NotificationManager notificationManagerCompat = getSystemService(NotificationManager.class);

            if (notificationManagerCompat != null) {
                notificationManagerCompat.createNotificationChannel(channel);
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(getApplicationContext());
        // The fixed id makes each new notification replace the previous one in the tray instead of
        // stacking.
        notificationManager.notify(12345, notificationBuilder.build());
    }

    /**
     * Returns true only when more than one account is stored.
     */
    public boolean hasMultipleAccounts() {
        boolean isMultiAccount = false;
        List<UserAccount> users = dbHelper.getAllUsers();
        if (users.size() > 1)
            isMultiAccount = true;
        else
            isMultiAccount = false;

        return isMultiAccount;
    }
}
