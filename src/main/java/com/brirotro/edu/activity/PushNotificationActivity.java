/*
 * Routes a tapped push notification to the screen it concerns, then always closes itself. onCreate
 * reads the master UID and push type from the launching intent, broadcasts that the main activity
 * should finish, and checks the inherited currentUser: without one it opens login; for a parent,
 * admin or staff user with more than one stored account it first switches the login to the account
 * matching the master UID. openTargetScreen then maps the push type to a target intent with its
 * extras and flags it as coming from a push. For admin or staff it replaces that intent with the
 * launcher when the profile's view right for the module is 0. The fields pushType, receivedIntent
 * and targetIntent carry state from onCreate into openTargetScreen, so onCreate must set them
 * before it calls that method.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import org.json.JSONObject;

public class PushNotificationActivity extends BaseAppCompatActivity {

    private Context context;
    /**
     * targetIntent starts null and is only set by the push-type switch; if it is still null at the
     * end, no screen is started and the activity just finishes.
     */
    private Intent targetIntent, receivedIntent;
    private SchoolDataAccess accountStore;
    /**
     * Push type from the intent; a missing value is replaced by "normal" in openTargetScreen.
     */
    private String pushType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getBaseContext();
        accountStore = new SchoolDataAccess(context);

        // The master UID is only used when more than one account is stored, to pick the account
        // the push was addressed to.
        receivedIntent = getIntent();
        String masterUid = receivedIntent.getStringExtra("MASTER_ID");

        /* Push Notification Type - start*/
        pushType = receivedIntent.getStringExtra("pushNotificationType");
        /*Push Notification Type - end*/

        AppUtils.sendFinishMainActivityBroadcast(context);

        // currentUser is inherited from the base activity and is null when nobody is logged in, in
        // which case the push is dropped and the login screen opens.
        if (currentUser == null) {
            Toast.makeText(context, R.string.toast_try_to_login, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(context, LoginActivity.class));
            finish();
        } else {
            // Users who are none of parent, admin or staff skip the account switch and go straight
            // to the target with the current login.
            if (!(currentUser.isParent() || currentUser.isAdmin() || currentUser.isStaff())) {
                openTargetScreen();
            } else {
                // Several accounts stored: switch to the one the push was sent to
                if (accountStore.getAllUsers().size() > 1) {
                    accountStore.loginByMasterUid(masterUid);
                    // The logged-in user is read again after the switch; if it comes back null,
                    // the activity finishes without opening any screen.
                    currentUser = accountStore.getLoggedInUser();
                    if (currentUser == null) {
                        finish();
                    } else {
                        openTargetScreen();
                    }
                } else {
                    openTargetScreen();
                }
            }
        }
    }

    /**
     * Builds targetIntent from pushType and the received extras, applies the admin/staff
     * permission check, starts the chosen intent and finishes. It relies on context,
     * receivedIntent and currentUser having been set by onCreate.
     */
    private void openTargetScreen() {
        String staffID = currentUser.masterUid;
        Intent intentToStart = null;
        // A switch on a null String throws NullPointerException, so a push without a type is
        // mapped to "normal" and opens the dashboard.
        if (pushType == null) {
            pushType = "normal";
        }
        switch (pushType) {
            case "normal":
                targetIntent = new Intent(context, SuperActivity.class);
                if (currentUser.isAdmin() || currentUser.isStaff()) {
                    targetIntent.putExtra("menu_name", 1);   // Staff dashboard view
                } else {
                    targetIntent.putExtra("menu_name", 2);   // Parent dashboard view
                }
                targetIntent.putExtra("showDashboard", true);
                break;
            case "app_update":
                targetIntent = new Intent(context, ApplicationUpdateActivity.class);
                break;
            case "password_change":
            // Both account events send the user to the launcher rather than to a content screen.
            case "deactivation":
                targetIntent = new Intent(context, LauncherActivity.class);
                break;
            case "assignment":
                // Only students and parents get an assignment screen; any other role leaves
                // targetIntent null, so nothing opens.
                if (currentUser.isStudent()) {   // For student
                    targetIntent = new Intent(context, SuperActivity.class);
                    targetIntent.putExtra("assignmentDate", receivedIntent.getStringExtra("assignmentDate"));
                    targetIntent.putExtra("menu_name", 10);   // Assignment view
                } else if (currentUser.isParent()) {  // For parent
                    targetIntent = new Intent(context, SuperActivity.class);
                    targetIntent.putExtra("menu_name", 10);   // Assignment view
                    targetIntent.putExtra("assignmentDate", receivedIntent.getStringExtra("assignmentDate"));
                    targetIntent.putExtra("assignmentChangeID", receivedIntent.getStringExtra("assignmentChangeID"));
                    targetIntent.putExtra("assignmentChangeName", receivedIntent.getStringExtra("assignmentChangeName"));
                }
                // This line runs only when an intent was created above for the user's role.
                if (targetIntent != null) {
                    targetIntent.putExtra("showDashboard", true);
                }
                break;
            case "holiday":
                targetIntent = new Intent(context, SuperActivity.class);
                targetIntent.putExtra("menu_name", 20);   // Holiday view
                targetIntent.putExtra("showDashboard", true);
                break;
            case "schedule_change":
                // Students and parents open the schedule detail screen, staff open the schedule
                // view in SuperActivity; for a user who matches none of these checks, targetIntent
                // stays null.
                if (currentUser.isStudent()) {   // For student
                    targetIntent = new Intent(context, ScheduleDetailsActivity.class);
                    targetIntent.putExtra("timetablechangeDate", receivedIntent.getStringExtra("timetablechangeDate"));
                } else if (currentUser.isParent()) {  // For parent
                    targetIntent = new Intent(context, ScheduleDetailsActivity.class);
                    targetIntent.putExtra("timetablechangeDate", receivedIntent.getStringExtra("timetablechangeDate"));
                    targetIntent.putExtra("timetableChangeID", receivedIntent.getStringExtra("timetableChangeID"));
                    targetIntent.putExtra("timetableChangeName", receivedIntent.getStringExtra("timetableChangeName"));
                } else if (currentUser.isStaff()) { // Staff
                    targetIntent = new Intent(context, SuperActivity.class);
                    targetIntent.putExtra("menu_name", 5);   // Schedule view
                    targetIntent.putExtra("timetablechangeDate", receivedIntent.getStringExtra("timetablechangeDate"));
                }
                break;
            case "suggestion":
                targetIntent = new Intent(context, SuggestionDetailsActivity.class);
                targetIntent.putExtra("suggestion_id", receivedIntent.getStringExtra("suggestion_id"));
                targetIntent.putExtra("showDashboard", true);
                // This screen and the gallery inner screen also get startMainActivity, unlike the
                // SuperActivity targets.
                targetIntent.putExtra("startMainActivity", true);

                break;
            case "gallery":
                targetIntent = new Intent(context, SuperActivity.class);
                targetIntent.putExtra("menu_name", 19);   // Gallery view
                targetIntent.putExtra("showDashboard", true);
                break;
            case "gallery_inner":
                targetIntent = new Intent(context, GalleryInnerActivity.class);
                targetIntent.putExtra("category_id", receivedIntent.getStringExtra("category_id"));
                targetIntent.putExtra("category_name", receivedIntent.getStringExtra("category_name"));
                targetIntent.putExtra("startMainActivity", true);
                break;
            case "feedback":
                targetIntent = new Intent(context, SuperActivity.class);
                targetIntent.putExtra("menu_name", 23);   // Feedback view
                targetIntent.putExtra("feedbackID", receivedIntent.getStringExtra("feedbackID"));
                targetIntent.putExtra("showDashboard", true);
                break;
            case "birthday":
                targetIntent = new Intent(context, BirthdayGreetingsActivity.class);
                // Without pushExtraData the greeting screen still opens, just with no
                // birthdayString. For example, pushExtraData {"m":"Happy birthday"} passes "Happy
                // birthday" on. If the JSON cannot be parsed or has no "m" key, targetIntent is
                // set back to null and nothing opens.
                if (receivedIntent.hasExtra("pushExtraData")) {
                    try {
                        String pExtra = receivedIntent.getStringExtra("pushExtraData");
                        JSONObject jsonObject = new JSONObject(pExtra);
                        targetIntent.putExtra("birthdayString", jsonObject.getString("m"));
                        targetIntent.putExtra("isStudentBirthday", currentUser.isStudent());
                    } catch (Exception e) {
                        e.printStackTrace();
                        targetIntent = null;
                    }
                }
                break;
            // Leave
            case "leave":
                targetIntent = new Intent(context, SuperActivity.class);
                // Admin or staff get menu 27, everyone else menu 28; for example, a parent gets 28
                // and also the confirmed tab.
                targetIntent.putExtra("menu_name", (currentUser.isAdmin() || currentUser.isStaff()) ? 27 : 28);   // Leave view
                if (currentUser.isParent() || currentUser.isStudent()) {   // For parent / student
                    targetIntent.putExtra("show_confirmed_tab", true);
                }
                targetIntent.putExtra("showDashboard", true);
                break;
            //Fees
            case "fees":
                targetIntent = new Intent(context, FeesDetailActivity.class);
                targetIntent.putExtra("showDashboard", true);
                // Student_id is copied only when the push carried it, so the fees screen may open
                // without a student.
                if (receivedIntent.hasExtra("Student_id")) {
                    targetIntent.putExtra("Student_id", receivedIntent.getStringExtra("Student_id"));
                }

                break;
            // Transport
            case "transport":
                targetIntent = new Intent(context, SuperActivity.class);
                targetIntent.putExtra("menu_name", 11);   // Transport view
                targetIntent.putExtra("showDashboard", true);
                // isPickup falls back to -1 when the push did not include it.
                targetIntent.putExtra("isPickup", receivedIntent.getIntExtra("isPickup", -1));
                targetIntent.putExtra("studentID", receivedIntent.getStringExtra("studentID"));
                targetIntent.putExtra("routeID", receivedIntent.getStringExtra("routeID"));
                break;
            case "staffleave":
                targetIntent = new Intent(context, SuperActivity.class);
                targetIntent.putExtra("menu_name", 30);   // Staff Leave view
                targetIntent.putExtra("showDashboard", true);
                break;
            case "new_quiz_question":
                targetIntent = new Intent(context, SuperActivity.class);
                targetIntent.putExtra("menu_name", 29); //Quiz view
                if (receivedIntent.hasExtra("studentID")){
                    targetIntent.putExtra("studentID", receivedIntent.getStringExtra("studentID"));
                }
                targetIntent.putExtra("showDashboard", true);
                break;
            //Placement student
            case "placement_student":
                // The intent is created before otherData is parsed, so if the JSON is bad or "id"
                // is not numeric the screen still opens, just without an id. For example,
                // {"id":"42"} is passed on as the int 42.
                try {
                    targetIntent = new Intent(context, CompanyDetailStudentActivity.class);
                    String extraData = receivedIntent.getStringExtra("otherData");
                    JSONObject jsonObject = new JSONObject(extraData);
                    targetIntent.putExtra("id",
                            Integer.parseInt(jsonObject.getString("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            //Placement staff
            case "placement_staff":
                try {
                    targetIntent = new Intent(context, CompanyDetailStaffActivity.class);
                    String extraData = receivedIntent.getStringExtra("otherData");
                    JSONObject jsonObject = new JSONObject(extraData);
                    targetIntent.putExtra("id",
                            Integer.parseInt(jsonObject.getString("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            //Placement follow up
            case "placement_follow_up":
                try {
                    // Same pattern as the placement cases: "id" is parsed to an int, and "name" is
                    // passed on as the screen title.
                    targetIntent = new Intent(context, FollowUpPlacementActivity.class);
                    String extraData = receivedIntent.getStringExtra("otherData");
                    JSONObject jsonObject = new JSONObject(extraData);
                    targetIntent.putExtra("id",
                            Integer.parseInt(jsonObject.getString("id")));
                    targetIntent.putExtra("title",
                            jsonObject.getString("name"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Digital Diary
            case "digital_diary":
                try {
                    targetIntent = new Intent(context, DigitalDiaryNoteDetailActivity.class);
                    String extraData = receivedIntent.getStringExtra("otherData");
                    JSONObject jsonObject = new JSONObject(extraData);
                    // The diary note id comes from the "dd_message_id" key in otherData, parsed to
                    // an int.
                    targetIntent.putExtra("id",
                            Integer.parseInt(jsonObject.getString("dd_message_id")));
                    // Only parents get the student's name as the title.
                    if(currentUser.isParent()){
                        targetIntent.putExtra("title" ,receivedIntent.getStringExtra("studentName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            /*Feedback form*/
            case "feedback_form":
                try {
                    targetIntent = new Intent(context, FeedFormDetailActivity.class);
                    String extraData = receivedIntent.getStringExtra("otherData");
                    JSONObject jsonObject = new JSONObject(extraData);
                    // The form id comes from "feedback_form_id"; parents also get the child's name
                    // from studentName.
                    targetIntent.putExtra("id",
                            Integer.parseInt(jsonObject.getString("feedback_form_id")));
                    if(currentUser.isParent()) {
                        targetIntent.putExtra("child_name", receivedIntent.getStringExtra("studentName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Unknown push types leave targetIntent null, so the activity finishes without
            // starting anything.
            default:
                break;
        }

        if (targetIntent != null) {
            // fromPush marks every started target, whatever the push type.
            targetIntent.putExtra("fromPush", true);
            // Students and parents skip the permission check; admin or staff without a loaded
            // profile also skip it and get the target directly.
            if (currentUser.isAdmin() || currentUser.isStaff()) {
                if (getUserProfile() != null) {
                    ModulePermissions permissions = getUserProfile();
                    // Without view rights for the module, fall back to the launcher
                    switch (pushType) {
                        case "gallery":
                        case "gallery_inner":
                            if (permissions.gallery.view == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_gallery, Toast.LENGTH_SHORT).show();
                                intentToStart = new Intent(context, LauncherActivity.class);
                            }
                            break;
                        case "suggestion":
                            if (permissions.suggestion.view == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_suggestion, Toast.LENGTH_SHORT).show();
                                intentToStart = new Intent(context, LauncherActivity.class);
                            }
                            break;
                        case "assignment":
                            if (permissions.assignment.view == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_assignment, Toast.LENGTH_SHORT).show();
                                intentToStart = new Intent(context, LauncherActivity.class);
                            }
                            break;
                        case "schedule_change":
                            if (permissions.schedule.view == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_schedule, Toast.LENGTH_SHORT).show();
                                intentToStart = new Intent(context, LauncherActivity.class);
                            }
                            break;
                    }
                }
            }
            // intentToStart is only set when a view right is 0, so in that case it replaces the
            // target with the launcher.
            startActivity(intentToStart != null ? intentToStart : targetIntent);
        }
        // Runs whether or not a screen was started, so this activity never stays on the back
        // stack.
        finish();
    }

}
