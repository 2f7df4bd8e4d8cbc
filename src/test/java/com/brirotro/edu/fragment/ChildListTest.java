/*
 * Checks that a parent's per-child modules open for the child tapped in the list of children, on
 * Robolectric against a Server started for each test. tapChild opens a module by menu id, waits
 * for the parent's two children and taps the row whose texts contain the name. It then calls
 * AppHost.idle, so the resulting activity start or fragment swap has happened. Modules that open
 * activities are checked through the intent they start. Those that open fragments are checked
 * through the fragment in fragment_container and its arguments.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.ResultExamListActivity;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.activity.ViewPeriodAttendanceActivity;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** A parent's children, through which each per-child module opens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChildListTest {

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

    /** Opens the module's menu id and taps the child's row in the list of children. */
    private SuperActivity tapChild(int menuId, String child) throws InterruptedException {
        SuperActivity screen = AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", menuId));
        ListView list = screen.findViewById(R.id.child_listview);
        // The parent signed in by these tests has two children, so any other count means the list
        // has not loaded yet.
        assertTrue(AppHost.await(() -> list.getChildCount() == 2, 10000));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.texts(row).contains(child)) {
                // Passes the row's index as both position and id.
                list.performItemClick(row, i, i);
                AppHost.idle();
                return screen;
            }
        }
        // Reports the texts that were shown, so a failed lookup says which names were there.
        throw new AssertionError("no child " + child + " in " + AppHost.texts(list));
    }

    @Test
    public void aParentOpensEachPerChildModuleForTheChildTapped() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        // Each pair is a menu id and the activity it should start for the tapped child.
        Object[][] screens = {{6, ScheduleDetailsActivity.class}, {8, ViewDailyAttendanceActivity.class},
                {14, ResultExamListActivity.class}, {21, FeesDetailActivity.class}};
        for (Object[] screen : screens) {
            Intent opened = shadowOf(tapChild((Integer) screen[0], "Diya")).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), opened.getComponent().getClassName());
            // The tapped child's id, 202, and name travel as intent extras.
            assertEquals("202", opened.getStringExtra("Student_id"));
            assertEquals("Diya", opened.getStringExtra("Student_name"));
        }
        // Each triple is a menu id, the fragment shown and the argument key that carries the
        // child's id, which differs between modules.
        Object[][] fragments = {{10, AssignmentListFragment.class, "Student_id"}, {11, RouteChoiceSelectionFragment.class, "userID"},
                {29, QuizModuleFragment.class, "userID"}, {33, SyllabusPlannerSubjectListListFragment.class, "userID"},
                {35, DigitalDiaryNoteListingFragment.class, "userID"}};
        for (Object[] module : fragments) {
            Fragment shown = tapChild((Integer) module[0], "Diya").getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(module[1], shown.getClass());
            assertEquals("202", shown.getArguments().getString((String) module[2]));
        }
        // the children came from the stand-in, and are kept
        assertEquals(2, new SchoolDataAccess(context).getChildren("101").size());
    }

    @Test
    public void inAPeriodSchoolAttendanceOpensThePeriodCalendar() throws Exception {
        UserAccount parent = AppHost.signedIn("parent1", "parent123");
        // Setting the stored school's attendance type to "Period" makes menu 8 start the period
        // calendar instead of the daily attendance checked in the first test.
        new SchoolDataAccess(context).updateSchoolInfo(parent.token, parent.schoolName, parent.schoolLogoUrl, 1, "Period");
        Intent opened = shadowOf(tapChild(8, "Aarav")).getNextStartedActivity();
        assertEquals(ViewPeriodAttendanceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("201", opened.getStringExtra("Student_id"));
    }

    @Test
    public void offlineWithNoChildKeptTheListSaysSo() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        // With no active network and no children saved yet, the list shows "No Connection" instead
        // of rows.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SuperActivity screen = AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 14));
        assertTrue(AppHost.texts(screen).contains("No Connection"));
    }
}
