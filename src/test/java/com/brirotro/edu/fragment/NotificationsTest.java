/*
 * Runs the notification list under Robolectric against a local Server started and stopped around
 * each test. The list is SuperActivity opened with menu_name 2. Row taps are checked through the
 * Intents or fragments they start, and row() and bold() find a row and read its unread styling.
 * served() asks the server directly through the app's own ApiService, so a test can compare the
 * screen, the server and the SchoolDataAccess database that the app writes to. The last test makes
 * only API calls as several users, to check who is told of an announcement or an absence and that
 * reading or deleting affects only the caller's copy.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiService;
import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;
import com.brirotro.edu.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The notification list: its rows and ads, opening one, deleting, the offline read, the badge, and the stand-in's notifications. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp")
public class NotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /**
     * Reaches the same ApiService singleton that the app uses, so direct calls go to the same
     * server as the screens do.
     */
    private static ApiService api() {
        return ApiClient.getInstance().getApiService();
    }

    private SuperActivity notifications(int menuId) {
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", menuId));
    }

    /** The list once its rows are shown. */
    private static RecyclerView rows(SuperActivity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.notification_list);
        // Waits up to 10000 ms because the rows arrive after the screen has started.
        assertTrue(AppHost.await(() -> list.getChildCount() > 0, 10000));
        return list;
    }

    /**
     * Returns the first laid-out row whose texts contain the given text; if none does, it fails
     * with every text in the list to show what was there.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.texts(list));
    }

    /**
     * Unread rows are shown with a bold title; the bit test still counts a title that is both bold
     * and italic.
     */
    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.notification_name)).getTypeface();
        return (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /** The user's notifications as the stand-in lists them now, ads left out. */
    private static List<JSONObject> served(UserAccount user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Only page 1 is read, so this method sees just what the first page returns.
        JSONObject reply = new JSONObject(api().getMsgNotificationInfiniteAd(user.token, 1).execute().body().string());
        JSONArray data = reply.optJSONArray("data");
        // A reply without a data array gives an empty list instead of an error.
        for (int i = 0; data != null && i < data.length(); i++) {
            // Rows with is_ad other than 0 are ads and are dropped, so counts cover notifications
            // only.
            if (data.getJSONObject(i).getInt("is_ad") == 0) {
                out.add(data.getJSONObject(i));
            }
        }
        return out;
    }

    /**
     * Matches by title prefix and returns null when nothing matches, which lets tests assert that
     * a user was not told.
     */
    private static JSONObject served(UserAccount user, String title) throws Exception {
        for (JSONObject n : served(user)) {
            if (n.getString("title").startsWith(title)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void studentOpensAnUnreadOneWhichOpensItsScreenAndShowsRead() throws Exception {
        UserAccount aarav = AppHost.signedIn("aarav", "aarav123");
        SuperActivity screen = notifications(2);
        RecyclerView list = rows(screen);
        // an ad row among the notifications
        assertTrue(AppHost.texts(list).contains("20% off on school books this month"));
        View exam = row(list, "Half-Yearly Examination: the timetable is out");
        assertTrue(bold(exam));

        exam.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExamDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The exam notification's target travels as the Exam_id extra.
        assertEquals("902", opened.getStringExtra("Exam_id"));
        // Lets the tap's queued work run so the row is redrawn before its style is read again.
        AppHost.idle();
        assertFalse(bold(row(list, "Half-Yearly Examination: the timetable is out")));
        // The server learns of the read asynchronously, so this polls; the lambda cannot throw
        // checked exceptions, so they are wrapped.
        assertTrue(AppHost.await(() -> {
            try {
                return "1".equals(served(aarav, "Half-Yearly").getString("notif_is_read"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        // The copy kept in the local database, under the user's masterUid, must also be marked
        // read.
        for (Notification n : new SchoolDataAccess(context).getNotifications(aarav.masterUid)) {
            if (n.title.startsWith("Half-Yearly")) {
                assertEquals("1", n.notifIsRead);
            }
        }
    }

    @Test
    public void eachTypeOpensTheScreenThatItNames() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        SuperActivity screen = notifications(2);
        RecyclerView list = rows(screen);

        row(list, "The result of Unit Test 1 is out").performClick();
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultDetailActivity.class.getName(), result.getComponent().getClassName());
        // Each notification type starts its own activity with its own extra, here Result_id for a
        // result and Student_id for fees.
        assertEquals("1101", result.getStringExtra("Result_id"));

        row(list, "Fee reminder").performClick();
        Intent fees = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeesDetailActivity.class.getName(), fees.getComponent().getClassName());
        assertEquals("201", fees.getStringExtra("Student_id"));

        // attendance: the record is asked for first, and its month opens
        row(list, "Aarav was marked absent").performClick();
        Intent attendance = null;
        // The attendance tap first fetches the record over the network and starts the screen only
        // afterwards, so this polls every 20 ms for up to 10 seconds, idling the main thread each
        // time.
        for (long end = System.currentTimeMillis() + 10000; attendance == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHost.idle();
            attendance = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(attendance);
        assertEquals(ViewDailyAttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals("201", attendance.getStringExtra("Student_id"));
        // The month to show comes from the fetched record, so only the presence of the date extra
        // is checked.
        assertTrue(attendance.hasExtra("Attendance_date"));

        row(list, "Infosys is coming to recruit").performClick();
        AppHost.idle();
        // Placement and announcement notifications replace the fragment in fragment_container
        // instead of starting an activity.
        Fragment placement = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(placement instanceof CompanyListFragment);
        assertEquals(3401, placement.getArguments().getInt("id"));
        // Pops the placement fragment so the notification list is back in the container before the
        // next row is tapped.
        screen.getSupportFragmentManager().popBackStackImmediate();

        row(list, "New announcement: Mathematics test on Friday").performClick();
        AppHost.idle();
        Fragment announcement = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(announcement instanceof AnnouncementListFragment);
        assertEquals("602", announcement.getArguments().getString("Announcement_id"));
        screen.getSupportFragmentManager().popBackStackImmediate();

        row(list, "Syllabus: Fractions").performClick();
        AppHost.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SyllabusPlannerSubjectListListFragment);
    }

    @Test
    public void aParentsSyllabusNotificationOpensTheChildsSubjects() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        SuperActivity screen = notifications(2);
        row(rows(screen), "Syllabus: Fractions is completed in Aarav's Mathematics").performClick();
        AppHost.idle();
        Fragment subjects = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(subjects instanceof SyllabusPlannerSubjectListListFragment);
        // For a parent the subject list is opened for the child, whose id 201 is the one the
        // student's fee and attendance Intents carry.
        assertEquals("201", subjects.getArguments().getString("userID"));
    }

    @Test
    public void theSelectedOnesAreDeletedHereAndOnTheServer() throws Exception {
        UserAccount aarav = AppHost.signedIn("aarav", "aarav123");
        SuperActivity screen = notifications(2);
        RecyclerView list = rows(screen);
        // A long press starts selection mode; after the two taps the title must count two selected
        // rows.
        row(list, "Fee reminder").performLongClick();
        row(list, "Fee reminder").performClick();
        row(list, "Aarav was marked absent").performClick();
        // The action mode is read from the AppCompat delegate's mActionMode field through
        // reflection, since the activity offers no getter for it.
        ActionMode mode = ReflectionHelpers.getField(screen.getDelegate(), "mActionMode");
        assertEquals("Selected : 2", mode.getTitle());
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(R.id.item_delete), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The absent row disappears once the server has answered, so that is waited for; the fee
        // row is then checked by its full text.
        assertTrue(AppHost.await(() -> !AppHost.texts(list).contains("Aarav was marked absent"), 10000));
        assertFalse(AppHost.texts(list).contains("Fee reminder: the second installment of Rs. 3500 is due"));
        // Both the server and the local database must be down to five notifications.
        assertEquals(5, served(aarav).size());
        assertEquals(5, new SchoolDataAccess(context).getNotifications(aarav.masterUid).size());
    }

    @Test
    public void offlineTheListShowsWhatWasKept() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        rows(notifications(2));
        // Waits for the five notifications of user 101 to be stored locally; the result is
        // ignored, and the offline list below checks the count.
        AppHost.await(() -> new SchoolDataAccess(context).getNotifications("101").size() == 5, 10000);

        // A null active network makes the app treat the device as offline, so the list must come
        // from the local database.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView offline = rows(notifications(2));
        // The adapter holds all five stored notifications, not just the laid-out ones.
        assertEquals(5, offline.getAdapter().getItemCount());
        assertTrue(AppHost.texts(offline).contains("The result of Unit Test 1 for Diya is out"));
    }

    @Test
    public void theDashboardsBadgeCountsTheUnreadOnes() throws Exception {
        UserAccount aarav = AppHost.signedIn("aarav", "aarav123");
        // The first dashboard tile's flags carry the unread count, five for this student.
        assertEquals(5, AppUtils.getDashboardItems(context, aarav.type, null, aarav.accessRights).get(0).flags);
        api().notificationRead(aarav.token, served(aarav, "Half-Yearly").getString("id")).execute();
        // The rights are fetched again and passed as the third argument instead of the account's
        // access rights; after one read the count drops from 5 to 4.
        JSONObject rights = new JSONObject(api().getStaffLeaveRights(aarav.token, aarav.masterUid).execute().body().string());
        assertEquals(4, AppUtils.getDashboardItems(context, aarav.type, rights.getString("data"), null).get(0).flags);
    }

    @Test
    public void theStandInTellsThoseThatTheAppsActionsConcernAndKeepsEachOnesOwn() throws Exception {
        // Four accounts are held at once, so users act in turn through their tokens without
        // switching the signed-in user.
        UserAccount teacher = AppHost.session("teacher1", "teacher123");
        UserAccount parent = AppHost.session("parent2", "parent234");
        UserAccount kabir = AppHost.session("student1", "student123");
        UserAccount aarav = AppHost.session("aarav", "aarav123");
        // The announcement goes only to students of Class 5 A, so Aarav is told and the parent
        // below is not.
        JSONObject posted = new JSONObject(api().postAnnouncements(teacher.token, json("{\"announcement_title\":\"Sports day\","
                + "\"announcement_detail\":\"On Monday\",\"selected_roles\":[\"student\"],"
                + "\"selected_classes\":[{\"standard\":\"5\",\"division\":\"A\"}]}")).execute().body().string());
        JSONObject announced = served(aarav, "New announcement: Sports day");
        // Type 0 marks an announcement, and its target is the id that the post returned.
        assertEquals(0, announced.getInt("type"));
        assertEquals(posted.getJSONObject("data").getString("announcement_id"), announced.getString("target"));
        assertEquals(null, served(parent, "New announcement: Sports day"));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Marks roll number 2 of Class 5 A absent for today, formatted as yyyy-MM-dd.
        api().postAttendanceDetails(teacher.token, json("{\"standard\":\"5\",\"division\":\"A\",\"attendance_date\":\""
                + today + "\",\"rollno\":\"2\"}")).execute();
        // the absent student and the parent are told, with the record to open
        JSONObject told = served(parent, "Kabir Mehta was absent");
        // Type 3 marks an absence; its target is the attendance record, which opens with user_id
        // 203.
        assertEquals(3, told.getInt("type"));
        assertNotNull(served(kabir, "Kabir Mehta was absent"));
        assertEquals(null, served(aarav, "Kabir Mehta was absent"));
        JSONObject record = new JSONObject(api().getAttendanceTwo(parent.token, told.getString("target")).execute().body().string());
        assertEquals("203", record.getJSONArray("data").getJSONObject(0).getString("user_id"));

        // reading and deleting change the user's own alone
        String id = told.getString("id");
        // Reading another user's notification id is refused with status "error".
        assertEquals("error", new JSONObject(api().notificationRead(aarav.token, id).execute().body().string()).getString("status"));
        // A trash request from Aarav leaves the parent's copy, and only the parent's own request
        // removes it.
        api().moveToTrash(aarav.token, json("{\"ids\":[\"" + id + "\"]}")).execute();
        assertNotNull(served(parent, "Kabir Mehta was absent"));
        api().moveToTrash(parent.token, json("{\"ids\":[\"" + id + "\"]}")).execute();
        assertEquals(null, served(parent, "Kabir Mehta was absent"));
    }

    /**
     * okhttp3 RequestBody.create with the media type first; every body posted here is JSON.
     */
    private static RequestBody json(String value) {
        return RequestBody.create(MediaType.parse("application/json"), value);
    }
}
