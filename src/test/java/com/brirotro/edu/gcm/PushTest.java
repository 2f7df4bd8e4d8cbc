/*
 * Runs the app's GCM listener under Robolectric with push messages built as intents, then taps the
 * notification it posts and checks which screen the trampoline activity starts. Each test signs
 * accounts in through AppHost against a server started before it and stopped after it. push()
 * delivers one message and returns the notification, and tap() sends that notification's content
 * intent, checks that PushNotificationActivity ran and finished, and returns the intent it
 * started. The tables pair a notification_type and its other_data JSON with the expected activity
 * and menu_name extra. The last tests cover pushes for a stored account that is not the current
 * one, including logging that account out.
 */
package com.brirotro.edu.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.activity.ApplicationUpdateActivity;
import com.brirotro.edu.activity.BirthdayGreetingsActivity;
import com.brirotro.edu.activity.CompanyDetailStaffActivity;
import com.brirotro.edu.activity.CompanyDetailStudentActivity;
import com.brirotro.edu.activity.DigitalDiaryNoteDetailActivity;
import com.brirotro.edu.activity.FeedFormDetailActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.FollowUpPlacementActivity;
import com.brirotro.edu.activity.GalleryInnerActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.PushNotificationActivity;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.edu.activity.SuggestionDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Push messages: the listener's notification for each kind, the screen that tapping it opens, and the account it concerns. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

    /**
     * The application context is used throughout: as the target of the message intent, for the
     * notification manager, and for each SchoolDataAccess that reads the stored accounts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Server server;

    @Before
    public void startServer() throws Exception {
        // The server is kept in a field so that stopServer can hand the same instance back to
        // AppHost.stop.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** Hands the listener a message with these fields (key, value, ...) as GCM does; returns the notification it shows. */
    private Notification push(String... fields) {
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).setClass(context, PushGcmListenerService.class);
        // The fields are read as key/value pairs, so an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException. A null value is stored as a null String extra, which is
        // how a push without other_data is sent.
        for (int i = 0; i < fields.length; i += 2) {
            message.putExtra(fields[i], fields[i + 1]);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first leaves only this push's notification in the shadow manager. That makes
        // get(0) the one this push posted, not one left over from an earlier push in the same
        // test.
        manager.cancelAll();
        // create() followed by startCommand(0, 1) starts the service with no flags and start id 1,
        // handing it the message intent.
        Robolectric.buildService(PushGcmListenerService.class, message).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Gives null when the listener posted no notification for the message.
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Taps the notification: the screen that PushNotificationActivity opens for it. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent launches PushNotificationActivity, which the checks below
        // expect to have already finished after starting the real screen.
        notification.contentIntent.send();
        Activity push = AppHost.next(5000);
        assertTrue(push instanceof PushNotificationActivity);
        assertTrue(push.isFinishing());
        // Robolectric's shadow application returns the next started activity intent not yet taken,
        // or null when none was started; the faculty homework test relies on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null", so a notification without
        // text fails the equality checks instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPushOfEachKindShowsItsNotificationAndTappingItOpensItsScreen() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Each row holds the notification_type, the other_data JSON (null for none), the activity
        // the tap must open, and the expected menu_name extra. A 0 there also matches an absent
        // extra, because getIntExtra defaults to 0.
        Object[][] kinds = {
                {"normal", null, SuperActivity.class, 2},
                {"app_update", null, ApplicationUpdateActivity.class, 0},
                {"fees", "{\"user_id\":\"201\"}", FeesDetailActivity.class, 0},
                {"leave", null, SuperActivity.class, 28},
                {"assignment", "{\"goto_date\":\"2026-12-18\"}", SuperActivity.class, 10},
                {"schedule_change", "{\"goto_date\":\"2026-12-18\"}", ScheduleDetailsActivity.class, 0},
                {"birthday", "{\"m\":\"Happy birthday, Aarav!\"}", BirthdayGreetingsActivity.class, 0},
                {"suggestion", "{\"suggestion_id\":\"3102\"}", SuggestionDetailsActivity.class, 0},
                {"feedback", "{\"feedback_id\":\"3203\"}", SuperActivity.class, 23},
                {"transport", "{\"user_id\":\"201\",\"is_pickup\":true}", SuperActivity.class, 11},
                {"new_quiz_question", "{\"user_id\":\"201\"}", SuperActivity.class, 29},
                {"placement_student", "{\"id\":\"3401\"}", CompanyDetailStudentActivity.class, 0},
                {"digital_diary", "{\"dd_message_id\":\"1401\"}", DigitalDiaryNoteDetailActivity.class, 0},
                {"feedback_form", "{\"feedback_form_id\":\"3302\"}", FeedFormDetailActivity.class, 0},
                {"holiday", null, SuperActivity.class, 20},
                {"gallery", null, SuperActivity.class, 19},
                {"gallery_inner", "{\"category_id\":\"801\",\"category_name\":\"Annual Day\"}", GalleryInnerActivity.class, 0}};
        for (Object[] kind : kinds) {
            // Every row sends the same master_id, type and body pattern, so only notification_type
            // and other_data vary from push to push.
            Notification shown = push("master_id", "201", "type", "student", "notification_type", (String) kind[0],
                    "body", "A " + kind[0] + " message", "other_data", (String) kind[1]);
            assertEquals("A " + kind[0] + " message", text(shown));
            Intent opened = tap(shown);
            // kind[0] is the assertion message, so a failure names the notification type of the
            // row that broke.
            assertEquals((String) kind[0], ((Class<?>) kind[2]).getName(), opened.getComponent().getClassName());
            // kind[3] is a boxed Integer and the int from getIntExtra is boxed as well, so
            // assertEquals compares two Integer objects by value.
            assertEquals((String) kind[0], kind[3], opened.getIntExtra("menu_name", 0));
        }
    }

    @Test
    public void theStaffsPushesOpenTheirScreens() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        Object[][] kinds = {
                {"normal", null, SuperActivity.class, 1},
                {"staffleave", null, SuperActivity.class, 30},
                {"leave", null, SuperActivity.class, 27},
                {"placement_staff", "{\"id\":\"3401\"}", CompanyDetailStaffActivity.class, 0},
                {"placement_follow_up", "{\"id\":\"3401\",\"name\":\"Infosys\"}", FollowUpPlacementActivity.class, 0}};
        for (Object[] kind : kinds) {
            // This table checks only the opened screen and menu_name, not the text. The same types
            // map to different menus for the admin than for the student: normal gives 1 instead of
            // 2, and leave gives 27 instead of 28.
            Intent opened = tap(push("master_id", "401", "type", "admin", "notification_type", (String) kind[0],
                    "body", "A message", "other_data", (String) kind[1]));
            assertEquals((String) kind[0], ((Class<?>) kind[2]).getName(), opened.getComponent().getClassName());
            assertEquals((String) kind[0], kind[3], opened.getIntExtra("menu_name", 0));
        }
    }

    @Test
    public void aTeachersHomeworkPushIsTappedWithoutACrash() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Notification shown = push("master_id", "301", "type", "faculty", "notification_type", "assignment",
                "body", "Homework was updated", "other_data", "{\"goto_date\":\"2026-12-18\"}");
        assertEquals("Homework was updated", text(shown));
        // A faculty account's assignment push still posts its notification, but tapping it starts
        // no further activity, so the next started intent is null.
        assertNull(tap(shown));
    }

    @Test
    public void aPushForTheOtherStoredAccountSwitchesToItFirst() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        AppHost.signedIn("admin1", "admin123");
        // Signing in parent1 and then admin1 keeps both accounts and leaves the later one, master
        // uid 401, as the current user.
        assertEquals("401", new SchoolDataAccess(context).getLoggedInUser().masterUid);
        // The push names master_id 101, the stored parent account, so the tap must switch the
        // current user to 101 before FeesDetailActivity opens with the student id taken from
        // other_data.
        Intent opened = tap(push("master_id", "101", "type", "parent", "notification_type", "fees",
                "body", "Fee reminder for Aarav", "other_data", "{\"user_id\":\"201\"}"));
        assertEquals(FeesDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("201", opened.getStringExtra("Student_id"));
        assertEquals("101", new SchoolDataAccess(context).getLoggedInUser().masterUid);
    }

    @Test
    public void aPasswordChangePushLogsThatAccountOutWithItsToken() throws Exception {
        UserAccount parent = AppHost.signedIn("parent1", "parent123");
        AppHost.signedIn("admin1", "admin123");
        // No other_data is sent with a password_change push.
        Notification shown = push("master_id", "101", "type", "parent", "notification_type", "password_change",
                "body", "password was changed");
        // For an account that is not current, the text is prefixed with that account's user name,
        // here parent1's.
        assertEquals("parent1's Account password was changed", text(shown));
        SchoolDataAccess accounts = new SchoolDataAccess(context);
        // The account is removed after the notification is shown, so the test waits, with 10000 as
        // the limit given to AppHost.await, until only one stored account is left.
        assertTrue(AppHost.await(() -> accounts.getAllUsers().size() == 1, 10000));
        assertNull(accounts.getUserByMasterUid("101"));
        // Removing the account that was not current leaves the admin as the current user.
        assertEquals("401", accounts.getLoggedInUser().masterUid);
        // the server ended the account's session
        JSONObject refused = new JSONObject(ApiClient.getInstance().getApiService().getStaffLeaveRights(parent.token, "101").execute().body().string());
        // Any status other than ok counts as refused; the token is the one parent1 received when
        // it signed in.
        assertFalse("ok".equals(refused.getString("status")));
    }

    @Test
    public void theOnlyAccountLoggedOutByAPushIsAskedToSignInAgain() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        Notification shown = push("master_id", "201", "type", "student", "notification_type", "password_change",
                "body", "Your password was changed");
        // Here the pushed account is the only one stored, so waiting until no accounts remain
        // shows that it was logged out.
        assertTrue(AppHost.await(() -> new SchoolDataAccess(context).getAllUsers().isEmpty(), 10000));
        Intent opened = tap(shown);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        // With no signed-in account, the tap opens LoginActivity instead of the notification's
        // screen and shows this toast.
        assertEquals("Please sign in to see this notification", ShadowToast.getTextOfLatestToast());
    }
}
