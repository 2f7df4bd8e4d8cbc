/*
 * Drives the exam and result screens under Robolectric against a stub server that is started
 * before each test and stopped after it. Each test signs a user in, opens the module host with a
 * menu id (13 for the exam list, 14 for results), and waits for list rows. It then taps rows to
 * reach detail screens and checks their texts or intent extras. The offline tests clear the active
 * network through the ConnectivityManager shadow and reopen a screen that was already shown
 * online. One test replaces the default server with one started from an enlarged copy of the seed
 * data, so the exam list has a second page to load.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.ExamDetailsStaffActivity;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.ResultExamListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.DateStatus;
import com.brirotro.edu.stub.Json;
import com.brirotro.edu.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExamsAndResultsTest {

    /**
     * Reassigned when a test restarts the server, so stopServer always stops whichever instance is
     * current.
     */
    private Server server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** The module host as a dashboard tile opens it. */
    private Activity module(int menuId) {
        // The menu id goes into the "menu_name" extra of the intent that starts the host screen.
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", menuId));
    }

    /** The list once it shows the given number of rows. */
    private static ListView rows(Activity screen, int listId, int count) throws InterruptedException {
        ListView list = screen.findViewById(listId);
        // The count must match exactly, so a list that stops short or overshoots fails once the
        // wait of 10000 runs out. The child check matters because tap uses getChildAt, which gives
        // null before any row is laid out.
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getChildCount() > 0, 10000));
        return list;
    }

    /** Taps the row as a person does, and returns the screen that it opens. */
    private static Activity tap(ListView list, int position) throws InterruptedException {
        // Passing the row's view, position and id runs the list's item click listener the same way
        // a finger would. AppHost.next then hands back the screen that the listener starts.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return AppHost.next(10000);
    }

    private void offline() {
        // With no active network info, any code that asks for the current network finds none.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void examListLoadsItsNextPageBelowTheFirst() throws Exception {
        // The default server is stopped so that the one built from the enlarged seed can take its
        // place.
        server.stop();
        Map<String, Object> seed;
        try (InputStream in = Server.class.getResourceAsStream("/seed.json")) {
            seed = Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<Object> exams = Json.list(seed.get("exams"));
        // Ten copies of the first exam are added, with ids 950 to 959 and titles Weekly Test 1 to
        // Weekly Test 10. Together with this student's two seeded exams, that makes twelve rows: a
        // first page of ten and a second page of two.
        for (int i = 0; i < 10; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> weekly = (Map<String, Object>) Json.copy(exams.get(0));
            weekly.put("id", String.valueOf(950 + i));
            weekly.put("title", "Weekly Test " + (i + 1));
            exams.add(weekly);
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, Json.write(seed).getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed, and the real address is read back from baseUrl on the next line. The
        // API host property is set from it before sign-in, because the new server may sit at a
        // different address.
        server = Server.start(0, file);
        System.setProperty("edu.api.host", server.baseUrl());
        AppHost.signedIn("aarav", "aarav123");

        Activity screen = module(13);
        // Selecting row 9, the last of the first ten, brings the end of the list into view. The
        // next wait then expects the list to have grown to twelve.
        rows(screen, R.id.main_exams_list, 10).setSelection(9);
        ListView list = rows(screen, R.id.main_exams_list, 12);

        // Row 0 holds the last copy added (id 959) and row 11 holds id 901, so the copies come
        // before the seed's own exams.
        assertEquals("Weekly Test 10", ((DateStatus) list.getAdapter().getItem(0)).title);
        assertEquals(901, list.getAdapter().getItemId(11));
    }

    @Test
    public void examListIsReadFromTheLocalTableOffline() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // This first visit is made online. The same two rows must then come back from the local
        // table once the network is gone.
        rows(module(13), R.id.main_exams_list, 2);
        offline();

        Activity exams = module(13);
        rows(exams, R.id.main_exams_list, 2);

        assertTrue(AppHost.texts(exams).contains("Half-Yearly Examination"));
    }

    @Test
    public void studentOpensAnExamSchedule() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        Activity schedule = tap(rows(module(13), R.id.main_exams_list, 2), 0);

        assertTrue(schedule instanceof ExamDetailsActivity);
        List<String> texts = AppHost.texts(schedule);
        assertTrue(texts.toString(), texts.contains("Exam - Half-Yearly Examination") && texts.contains("English")
                && texts.contains("Total marks: 100"));
    }

    @Test
    public void staffOpenAnExamSchedule() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // A teacher sees three exams where the student sees two, so the list depends on who is
        // signed in.
        Activity schedule = tap(rows(module(13), R.id.main_exams_list, 3), 0);

        assertTrue(schedule instanceof ExamDetailsStaffActivity);
        assertEquals(2, rows(schedule, R.id.exam_detail_list, 2).getCount());
        assertTrue(AppHost.texts(schedule).contains("Exam - Unit Test 1"));
    }

    @Test
    public void staffFindAStudentByClassAndNameAndOpenTheirResults() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity search = module(14);
        // For the standard spinner and then the division spinner, the test waits for more than one
        // entry and picks index 1, the entry after index 0. After each pick the student list must
        // show two rows.
        for (int spinner : new int[]{R.id.standard_select_spinner, R.id.division_select_spinner}) {
            Spinner choice = search.findViewById(spinner);
            assertTrue(AppHost.await(() -> choice.getCount() > 1, 10000));
            choice.setSelection(1);
            rows(search, R.id.result_student_list, 2);
        }
        ((EditText) search.findViewById(R.id.search_edittext)).setText("Aarav");

        // Typing the name narrows the two rows to one, and tapping that row opens the student's
        // exam list with the id passed as "Student_id".
        Activity results = tap(rows(search, R.id.result_student_list, 1), 0);

        assertTrue(results instanceof ResultExamListActivity);
        assertEquals("201", results.getIntent().getStringExtra("Student_id"));
        rows(results, R.id.result_exam_list, 1);
        assertTrue(AppHost.texts(results).contains("Unit Test 1"));
    }

    @Test
    public void staffPickAnotherStandardAfterADivisionAndSeeThatStandardsStudents() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity search = module(14);
        Spinner standard = search.findViewById(R.id.standard_select_spinner);
        Spinner division = search.findViewById(R.id.division_select_spinner);
        View loading = search.findViewById(R.id.loading);
        assertTrue(AppHost.await(() -> standard.getCount() == 3, 10000));
        standard.setSelection(1);
        assertTrue(AppHost.await(() -> division.getCount() > 1, 10000));
        division.setSelection(1);
        // The test waits for the loading view to go and for the student rows before going on.
        // callsEnded then confirms that no request from the earlier picks is still open and could
        // overwrite the list after the next pick.
        assertTrue(AppHost.await(() -> loading.getVisibility() == View.GONE, 10000));
        rows(search, R.id.result_student_list, 2);
        // the standard's list and the division's both come back before the user picks again
        assertTrue(AppHost.callsEnded());

        standard.setSelection(2);
        rows(search, R.id.result_student_list, 1);
        assertTrue(AppHost.texts(search).contains("Diya Sharma"));
    }

    @Test
    public void studentOpensTheirResultWhichIsKeptForOffline() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        module(14);
        // For a student, module 14 opens a further screen by itself, and that screen is the
        // student's own exam list.
        Activity results = AppHost.next(10000);
        Activity result = tap(rows(results, R.id.result_exam_list, 1), 0);

        assertTrue(result instanceof ResultDetailActivity);
        rows(result, R.id.result_marks_list, 3);
        List<String> online = AppHost.texts(result);
        assertTrue(online.toString(), online.contains("42 / 50") && online.contains("Total: 125 / 150")
                && online.contains("Grade: A") && online.contains("Result: Pass"));

        offline();
        // The detail is restarted offline with the same intent, and the texts must equal the
        // online ones, in the same order.
        Activity kept = AppHost.start(ResultDetailActivity.class, result.getIntent());
        rows(kept, R.id.result_marks_list, 3);
        assertEquals(online, AppHost.texts(kept));
    }

    @Test
    public void parentOfAnotherChildGetsTheRefusalInsteadOfResults() throws Exception {
        AppHost.signedIn("parent2", "parent234");
        Activity results = AppHost.start(ResultExamListActivity.class, new Intent(context, ResultExamListActivity.class)
                .putExtra("Student_id", "201").putExtra("Student_name", "Aarav Sharma"));

        // The refusal appears as the screen's text while the list stays empty, rather than showing
        // another student's results.
        assertTrue(AppHost.await(() -> AppHost.texts(results).contains("No results found for this student"), 10000));
        assertEquals(0, ((ListView) results.findViewById(R.id.result_exam_list)).getCount());
    }
}
