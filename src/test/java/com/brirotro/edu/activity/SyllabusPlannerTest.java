/*
 * Robolectric tests of the syllabus planner on a tall 411 by 1400 dp screen, so that more list
 * rows are laid out for row to find, each against a server started before it. Teachers, an admin
 * and a student sign in in turn. The tests add, filter, edit and delete subjects through their
 * dialogs, add topics, sub-topics and content through a name dialog, and mark topics by swiping,
 * then check the rows and progress figures that result. Helpers wait for rows, pick spinner items,
 * and tap popup or dialog buttons found through Robolectric shadows. The last test calls the
 * syllabus endpoints directly with a teacher's token to check the server's refusals and its
 * progress figure.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.stub.Server;
import com.sybebex.activities.SybeBexActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The syllabus planner (menu 33): subjects, their topics and sub-topics, and content, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp")
public class SyllabusPlannerTest {

    /**
     * The Robolectric application, used to build Intents and reach the DownloadManager service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced before every test and passed to AppHost.stop after it.
     */
    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    private SuperActivity subjects() {
        // menu_name 33 opens the planner's subject list inside SuperActivity.
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 33));
    }

    /** The row of the screen's list that shows the text, once it is there. */
    private static View row(Activity screen, String text) throws InterruptedException {
        // Polls up to 10000 ms for a laid-out child of R.id.rv whose texts include the text, and
        // returns the first such child; rows off screen are not found.
        View[] found = new View[1];
        assertTrue(text, AppHost.await(() -> {
            RecyclerView list = screen.findViewById(R.id.rv);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    private static void pick(Spinner spinner, String choice) throws InterruptedException {
        // Items may still be loading, so matching is retried; contains lets "5" match any item
        // holding a 5, and the first such item is selected.
        assertTrue(choice, AppHost.await(() -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().contains(choice)) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        // A condition that never holds, used as a 300 ms pause after each selection before the
        // next step.
        AppHost.await(() -> false, 300);
    }

    /**
     * Clicks the row, takes the activity it starts, and waits up to 5000 ms for its list to show a
     * row; a list that stays empty is not treated as a failure here.
     */
    private static Activity open(Activity screen, String rowText) throws InterruptedException {
        row(screen, rowText).performClick();
        Activity next = AppHost.next(5000);
        AppHost.await(() -> ((RecyclerView) next.findViewById(R.id.rv)).getChildCount() > 0, 5000);
        return next;
    }

    /** The subject dialog that is open (the progress shown over it while its lists load is not it). */
    private static Dialog subjectDialog() {
        // Several dialogs can be in the shown list at once, so the first that is still showing and
        // has the subject spinner is taken.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.spinnerSubject) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no subject dialog");
    }

    /** Picks the item of the popup menu that a row's options button shows. */
    private void popupItem(String title) {
        // The latest popup window is the one the row's options icon opened; its content is walked
        // down through first children to the ListView of items.
        View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(view instanceof ListView)) {
            // Each view on the way down is assumed to be a ViewGroup; a leaf reached before a
            // ListView would fail this cast.
            view = ((ViewGroup) view).getChildAt(0);
        }
        ListView items = (ListView) view;
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the item's string form exactly, then clicks it by position without a row
            // view.
            if (String.valueOf(items.getItemAtPosition(i)).equals(title)) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Names a new topic, sub-topic or content file in the dialog shown, and saves it. */
    private static void name(String text) {
        // The name dialog must be the latest shown dialog and hold an etName field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String reply(String endpointJson, UserAccount user) throws Exception {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), endpointJson);
        // Sends the body synchronously with the user's token and returns the raw reply text.
        return ApiClient.getInstance().getApiService().saveSyllabus(user.token, body).execute().body().string();
    }

    @Test
    public void teacherAddsASubjectAndTheStudentSeesItReadOnly() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity list = subjects();
        // Waiting for a known row makes sure the list has loaded before the add button is used.
        row(list, "Lecture: 40");
        list.findViewById(R.id.add_work).performClick();
        Dialog dialog = subjectDialog();
        pick(dialog.findViewById(R.id.standardSpinner), "5");
        pick(dialog.findViewById(R.id.divisionSpinner), "A");
        pick(dialog.findViewById(R.id.spinnerSubject), "English");
        pick(dialog.findViewById(R.id.spinnerTeacher), "Neha Verma");
        ((EditText) dialog.findViewById(R.id.etLectureCount)).setText("30");
        dialog.findViewById(R.id.btnAdd).performClick();
        // The new English subject's row shows its 30 lectures.
        assertTrue(AppHost.texts(row(list, "English")).contains("Lecture: 30"));

        // Signing in as the student replaces the teacher's session for the rest of the test.
        AppHost.signedIn("aarav", "aarav123");
        SuperActivity students = subjects();
        View english = row(students, "English");
        // The student sees class 5-A subjects only: a 7-B subject is absent, and the edit and add
        // buttons are gone.
        assertTrue(AppHost.texts(english).contains("[5-A]"));
        assertFalse(AppHost.texts(students).contains("[7-B]"));
        assertEquals(View.GONE, english.findViewById(R.id.ivEdit).getVisibility());
        assertEquals(View.GONE, students.findViewById(R.id.add_work).getVisibility());
        Activity topics = open(students, "Mathematics");
        assertEquals(View.GONE, topics.findViewById(R.id.add_work).getVisibility());
        AppHost.swipe(row(topics, "Geometry"), true);
        AppHost.await(() -> false, 1000);
        assertTrue(AppHost.texts(row(topics, "Geometry")).contains("TODO"));
    }

    @Test
    public void teacherFiltersTheSubjectsByClassAndSubject() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity list = subjects();
        // Waits for a 35-lecture row, showing that the unfiltered list has loaded.
        row(list, "Lecture: 35");
        shadowOf(list).clickMenuItem(R.id.menuFilter);
        pick(list.findViewById(R.id.standardSpinner), "5");
        pick(list.findViewById(R.id.divisionSpinner), "A");
        pick(list.findViewById(R.id.subjectSpinner), "Science");
        list.findViewById(R.id.btnSearch).performClick();
        // Filtering by 5-A and Science leaves exactly one subject, and the screen then shows the
        // chosen class and subject.
        assertTrue(AppHost.await(() -> ((RecyclerView) list.findViewById(R.id.rv)).getAdapter().getItemCount() == 1, 10000));
        assertTrue(AppHost.texts(row(list, "Science")).contains("Arjun Rao"));
        assertTrue(AppHost.texts(list).contains("Class: 5-A") && AppHost.texts(list).contains("Subject: Science"));
    }

    @Test
    public void adminEditsASubjectAndDeletesIt() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        SuperActivity list = subjects();
        // The options icon of the 30-lecture subject opens a popup with Edit and Delete.
        row(list, "Lecture: 30").findViewById(R.id.ivEdit).performClick();
        popupItem("Edit");
        Dialog dialog = subjectDialog();
        pick(dialog.findViewById(R.id.spinnerTeacher), "Arjun Rao");
        ((EditText) dialog.findViewById(R.id.etLectureCount)).setText("36");
        dialog.findViewById(R.id.btnAdd).performClick();
        // After the edit, the same subject reads 36 lectures.
        row(list, "Lecture: 36");

        row(list, "Lecture: 36").findViewById(R.id.ivEdit).performClick();
        popupItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> "Subject deleted successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The texts are joined so contains searches all of them; the wait ends once no text
        // mentions Science.
        assertTrue(AppHost.await(() -> !String.join(" / ", AppHost.texts(list)).contains("Science"), 10000));
        // once every load that the delete started has had its reply, each other subject stands once
        Thread.sleep(1000);
        // idle lets those late replies update the list before the count is read, and two subjects
        // must remain.
        AppHost.idle();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void topicAddedAndMarkedCompletedMovesTheSubjectsProgress() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity list = subjects();
        Activity topics = open(list, "Lecture: 40");
        // The subject's topics screen shows 50.0% before any change.
        assertTrue(AppHost.texts(topics).contains("50.0%"));
        topics.findViewById(R.id.add_work).performClick();
        name("Measurement");
        row(topics, "Measurement");
        AppHost.swipe(row(topics, "Geometry"), true);
        // A right swipe marks Geometry COMPLETED and the figure becomes 62.5%; a left swipe on
        // Fractions then lowers it to 37.5%.
        assertTrue(AppHost.await(() -> AppHost.texts(topics).contains("62.5%"), 10000));
        assertTrue(AppHost.texts(row(topics, "Geometry")).contains("COMPLETED"));
        AppHost.swipe(row(topics, "Fractions"), false);
        assertTrue(AppHost.await(() -> AppHost.texts(topics).contains("37.5%"), 10000));

        topics.onBackPressed();
        assertTrue(topics.isFinishing());
        // The topics screen's result code goes back to the subject list as the answer to the
        // request that opened it, and the list then shows 37.5% too.
        shadowOf(list).receiveResult(topics.getIntent(), shadowOf(topics).getResultCode(), null);
        assertTrue(AppHost.await(() -> AppHost.texts(list).contains("37.5%"), 10000));
    }

    @Test
    public void subTopicAddedAndCompletedSetsItsTopicsProgress() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity topics = open(subjects(), "Lecture: 40");
        // Tapping a topic shows its sub-topics in the same activity, so add_work now adds a
        // sub-topic.
        row(topics, "Decimals").performClick();
        row(topics, "Adding decimals");
        topics.findViewById(R.id.add_work).performClick();
        name("Rounding decimals");
        AppHost.swipe(row(topics, "Rounding decimals"), true);
        assertTrue(AppHost.await(() -> String.join(" / ", AppHost.texts(topics)).contains("Rounding decimals / Neha Verma / COMPLETED"), 10000));

        topics.onBackPressed();
        // Back returns from the sub-topics to the topics in the same activity instead of finishing
        // it, and Decimals then shows 67.0%.
        assertTrue(AppHost.await(() -> String.join(" / ", AppHost.texts(topics)).contains("Decimals / Neha Verma / PROGRESS: 67.0%"), 10000));
    }

    @Test
    public void contentFileOpensAndATeacherAddsOne() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // Puts a PDF on the device so that the file picker has a file to list.
        AppHost.deviceFile("decimals-chart.pdf", "%PDF-1.4 chart".getBytes(StandardCharsets.UTF_8));
        Activity topics = open(subjects(), "Lecture: 40");
        shadowOf(topics).clickMenuItem(R.id.menuContent);
        Activity content = AppHost.next(5000);
        row(content, "Term plan").performClick();
        // Tapping a content row enqueues a download, recorded by the shadow DownloadManager as
        // request 0.
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/1412/maths-term-plan.txt"));

        content.findViewById(R.id.add_work).performClick();
        Activity files = AppHost.next(5000);
        // The add button opens SybeBexActivity to pick a file; the half-second pause lets it list
        // the device's files before the first is tapped.
        assertTrue(files instanceof SybeBexActivity);
        AppHost.await(() -> false, 500);
        View file = ((RecyclerView) files.findViewById(R.id.rvFiles)).getChildAt(0);
        file.performClick();
        shadowOf(files).clickMenuItem(R.id.done);
        // The picker's result goes back to the content screen under a new Intent for
        // SybeBexActivity, after which the name dialog is shown for the file.
        shadowOf(content).receiveResult(new Intent(content, SybeBexActivity.class), Activity.RESULT_OK, shadowOf(files).getResultIntent());
        name("Decimals chart");
        assertTrue(AppHost.texts(row(content, "Decimals chart")).contains("Neha Verma"));
    }

    @Test
    public void theStandInComputesProgressAndRefusesWhatTheRightsDoNot() throws Exception {
        // AppHost.session gives a token without going through any screen.
        UserAccount teacher = AppHost.session("teacher1", "teacher123");
        // The server refuses three requests: a subject already planned for 5-A, a class that is
        // not the teacher's, and a delete the teacher has no rights to.
        assertTrue(reply("{\"action\":\"add_subject\",\"standard\":\"5\",\"division\":\"A\",\"subject_id\":\"1\"}", teacher)
                .contains("Mathematics is already planned for 5-A"));
        assertTrue(reply("{\"action\":\"add_subject\",\"standard\":\"6\",\"division\":\"A\",\"subject_id\":\"2\"}", teacher)
                .contains("Please select a class of yours"));
        assertTrue(reply("{\"action\":\"delete_subject\",\"syllabus_subject_id\":\"1421\"}", teacher)
                .contains("You have no rights to delete the syllabus"));
        RequestBody done = RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"change_status\",\"topic_id\":\"1432\",\"status\":\"COMPLETED\"}");
        // The reply is not read; the sub-topic list fetched next shows the effect.
        ApiClient.getInstance().getApiService().callApiOnTopicAdd(teacher.token, done).execute();
        RequestBody subTopics = RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"list\",\"topic_id\":\"1432\"}");
        String decimals = ApiClient.getInstance().getApiService().listSubTopics(teacher.token, subTopics, 1).execute().body().string();
        assertFalse(decimals, decimals.contains("TODO"));
        assertTrue(decimals, decimals.contains("\"progress\":66.7"));
    }
}
