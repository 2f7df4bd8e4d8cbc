/*
 * Drives the staff directory and the staff's student search on Robolectric, against a Server
 * started for each test. The directory test filters staff through the toolbar's SearchView and
 * opens a profile. The search tests choose a standard, then a division, and wait for the student
 * list after each choice. One then follows a student to the profile and a one-to-one announcement,
 * which is read back by signing in as the parent, so the send must have reached the server.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.ActivityOneToOneAnnouncement;
import com.brirotro.edu.activity.StaffProfileActivity;
import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.stub.Server;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** The staff directory, and the staff's student search down to a one-to-one announcement to a parent. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DirectoryTest {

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
     * Opens SuperActivity with the menu id in the "menu_name" extra; here 38 is the staff
     * directory and 39 the student search.
     */
    private static Activity module(int menuId) {
        return AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menuId));
    }

    @Test
    public void teacherFiltersTheStaffDirectoryAndOpensAProfile() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity directory = module(38);
        RecyclerView staff = directory.findViewById(R.id.rv);
        // Four staff members are listed before filtering.
        assertTrue(AppHost.await(() -> staff.getAdapter().getItemCount() == 4, 10000));

        SearchView search = (SearchView) ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Sets the query without submitting it, and the list narrows to the single match.
        search.setQuery("arj", false);
        // Also waiting for one laid-out child keeps getChildAt(0) from being null.
        assertTrue(AppHost.await(() -> staff.getAdapter().getItemCount() == 1 && staff.getChildCount() == 1, 10000));
        staff.getChildAt(0).performClick();

        Activity profile = AppHost.next(5000);
        assertTrue(profile instanceof StaffProfileActivity);
        // The profile shows the member's qualification, subjects, address and status.
        assertTrue(AppHost.texts(profile).containsAll(Arrays.asList("Arjun Rao", "B.Sc., B.Ed.", "Science, English", "5 Station Road, Pune", "INACTIVE")));
    }

    @Test
    public void teacherFindsAStudentAndSendsTheParentAnAnnouncementThatTheParentSees() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity search = module(39);
        ListView students = search.findViewById(R.id.result_student_list);
        // Standard first, then division: each spinner is waited on until it holds more than its
        // first entry, item 1 is chosen, and the list then shows two students.
        for (int spinner : new int[]{R.id.standard_select_spinner, R.id.division_select_spinner}) {
            Spinner choice = search.findViewById(spinner);
            assertTrue(AppHost.await(() -> choice.getCount() > 1, 10000));
            choice.setSelection(1);
            assertTrue(AppHost.await(() -> students.getCount() == 2, 10000));
        }
        ((EditText) search.findViewById(R.id.search_edittext)).setText("aarav");
        assertTrue(AppHost.await(() -> students.getCount() == 1 && students.getChildCount() == 1, 10000));
        students.performItemClick(students.getChildAt(0), 0, 0);

        Activity student = AppHost.next(5000);
        assertTrue(student instanceof StudentProfileActivity);
        // The profile fills in after its own request, so its texts are awaited.
        assertTrue(AppHost.await(() -> AppHost.texts(student).containsAll(Arrays.asList("Aarav Sharma", "Priya Sharma", "9876500101")), 10000));
        student.findViewById(R.id.ivAnnouncement).performClick();

        Activity announce = AppHost.next(5000);
        assertTrue(announce instanceof ActivityOneToOneAnnouncement);
        ((RadioGroup) announce.findViewById(R.id.radioGroup)).check(R.id.radioButtonParent);
        ((EditText) announce.findViewById(R.id.announcement_title_edittext)).setText("Aarav's science project");
        ((EditText) announce.findViewById(R.id.announcement_detail_edittext)).setText("It won the first prize.");
        shadowOf(announce).clickMenuItem(R.id.send);
        // The screen finishes once the send succeeds, and a toast confirms it.
        assertTrue(AppHost.await(announce::isFinishing, 10000));
        assertEquals("Announcement sent", ShadowToast.getTextOfLatestToast());

        // Signing in as the parent and opening the announcement list shows the new title, so it
        // went through the server to the parent.
        AppHost.signedIn("parent1", "parent123");
        Activity announcements = module(4);
        assertTrue(AppHost.await(() -> AppHost.texts(announcements).contains("Aarav's science project"), 10000));
    }

    @Test
    public void teacherPicksAnotherStandardAfterADivisionAndSeesThatStandardsStudents() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity search = module(39);
        ListView students = search.findViewById(R.id.result_student_list);
        Spinner standard = search.findViewById(R.id.standard_select_spinner);
        Spinner division = search.findViewById(R.id.division_select_spinner);
        View loading = search.findViewById(R.id.loading);
        // Three entries, so indices 1 and 2 used below both exist.
        assertTrue(AppHost.await(() -> standard.getCount() == 3, 10000));
        standard.setSelection(1);
        assertTrue(AppHost.await(() -> division.getCount() > 1, 10000));
        division.setSelection(1);
        // Waits until the loading view hides and the division's two students show.
        assertTrue(AppHost.await(() -> loading.getVisibility() == View.GONE && students.getCount() == 2, 10000));
        // the standard's list and the division's both come back before the user picks again
        assertTrue(AppHost.callsEnded());

        standard.setSelection(2);
        // The second standard has one student, and the list now shows that student.
        assertTrue(AppHost.await(() -> students.getCount() == 1 && AppHost.texts(search).contains("Diya Sharma"), 10000));
    }
}
