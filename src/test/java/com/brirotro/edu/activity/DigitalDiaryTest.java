/*
 * Tests the digital diary against the local Server. It covers writing notes from teachers and
 * parents, the listing opened through SuperActivity with menu 35 along with its filter and guide,
 * and a note's thread with replies, closing and notifying. It also checks the server's own rules
 * on who may read, reply to or close a note. Results are checked both on screen and by calling the
 * diary endpoints with a user's token and searching the raw JSON. Screens a note would start for a
 * result are run by hand, and their results are passed to onActivityResult with request codes 1
 * for students and 3 for files.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The digital diary (menu 35): the listing, writing a note, a note's thread, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DigitalDiaryTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** The notes the user sees, as the listing asks for them, filtered by direction. */
    private static String notes(UserAccount user, String direction) throws Exception {
        // The JSON is built by string concatenation. Direction is "sent", "received" or "all" in
        // these tests.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"list\",\"direction\":\"" + direction + "\"}");
        return ApiClient.getInstance().getApiService().getDdMessage(user.token, body, 1).execute().body().string();
    }

    private static SuperActivity listing() {
        return AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 35));
    }

    /** The row of the screen's list that shows the text, once it is there. */
    private static View row(Activity screen, int listId, String text) throws InterruptedException {
        // The one-element array lets the lambda hand back the matching row. A missing list counts
        // as not loaded yet, and the wait fails with the text as its message.
        View[] found = new View[1];
        assertTrue(text, AppHost.await(() -> {
            RecyclerView list = screen.findViewById(listId);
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

    private static void pickType(Activity screen, String type) throws InterruptedException {
        Spinner spinner = screen.findViewById(R.id.typeSpinner);
        assertTrue(AppHost.await(() -> spinner.getCount() > 1, 10000));
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches on a substring of each item's text, and the last match stays selected.
            // Unlike pick in the attendance tests, there is no pause afterwards.
            if (spinner.getItemAtPosition(i).toString().contains(type)) {
                spinner.setSelection(i);
            }
        }
    }

    /** Picks the students in the screen that DigitalDiaryStudentListActivity is, and hands them to the note. */
    private static void chooseStudents(AddDigitalDiaryNoteActivity note, String... names) throws InterruptedException {
        note.findViewById(R.id.btnSelectStudents).performClick();
        Activity picker = AppHost.next(5000);
        assertTrue(picker instanceof DigitalDiaryStudentListActivity);
        for (String name : names) {
            row(picker, R.id.rvStudentList, name).performClick();
        }
        shadowOf(picker).clickMenuItem(R.id.done);
        // Request code 1 carries the picked students back into the note.
        note.onActivityResult(1, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void teacherWritesANoteToTwoChosenStudentsWithADocument() throws Exception {
        UserAccount teacher = AppHost.signedIn("teacher1", "teacher123");
        // Places a small PDF on the device so the file picker can list it.
        AppHost.deviceFile("project-brief.pdf", "%PDF-1.4 brief".getBytes(StandardCharsets.UTF_8));
        AddDigitalDiaryNoteActivity note = AppHost.start(AddDigitalDiaryNoteActivity.class);
        pickType(note, "Homework");
        chooseStudents(note, "Aarav Sharma", "Kabir Mehta");
        ((EditText) note.findViewById(R.id.etDescription)).setText("Bring the science project on Monday.");
        // The file picker is started directly with a limit of one selection. Its result goes back
        // to the note with request code 3.
        SybeBexActivity files = AppHost.start(SybeBexActivity.class, new Intent(note, SybeBexActivity.class).putExtra("maxSelectionLimit", 1));
        row(files, R.id.rvFiles, "project-brief").performClick();
        shadowOf(files).clickMenuItem(R.id.done);
        note.onActivityResult(3, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        note.findViewById(R.id.btnSend).performClick();

        assertTrue(AppHost.await(note::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        String sent = notes(teacher, "sent");
        // Splitting on the escaped note text gives one more part than it has occurrences, so two
        // occurrences mean one sent note per chosen student.
        assertEquals(sent, 2, sent.split("Bring the science project on Monday\\.").length - 1);
        assertTrue(sent, sent.contains("\"student_name\":\"Kabir Mehta\"") && sent.contains("project-brief.pdf"));
        // The new note must also appear in the listing.
        row(listing(), R.id.rvStudentList, "Bring the science project");
    }

    @Test
    public void aNoteWithNoStudentOrNoTextGetsTheScreensMessage() throws Exception {
        UserAccount teacher = AppHost.signedIn("teacher1", "teacher123");
        AddDigitalDiaryNoteActivity note = AppHost.start(AddDigitalDiaryNoteActivity.class);
        pickType(note, "Behaviour");
        ((EditText) note.findViewById(R.id.etDescription)).setText("Talks in class.");
        note.findViewById(R.id.btnSend).performClick();
        // The student check comes before the text check. Text of only spaces counts as no note,
        // and nothing is sent.
        assertEquals("Please select at least one student", ShadowToast.getTextOfLatestToast());

        chooseStudents(note, "Diya Sharma");
        ((EditText) note.findViewById(R.id.etDescription)).setText("  ");
        note.findViewById(R.id.btnSend).performClick();
        assertEquals("Please write the note", ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());
        // The substring ties the student's name to the Behaviour type field, so it matches only
        // the refused note.
        assertFalse(notes(teacher, "all").contains("Diya Sharma\",\"type_text\":\"Behaviour"));
    }

    @Test
    public void parentWritesAboutTheirChildAndTheClassTeacherReceivesIt() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        AddDigitalDiaryNoteActivity note = AppHost.start(AddDigitalDiaryNoteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddDigitalDiaryNoteActivity.class).putExtra("studentID", "201").putExtra("studentName", "Aarav Sharma"));
        // The student is given through the extras, so the student picker button is hidden for the
        // parent.
        assertEquals(View.GONE, note.findViewById(R.id.btnSelectStudents).getVisibility());
        pickType(note, "Behaviour");
        ((EditText) note.findViewById(R.id.etDescription)).setText("Aarav has a cold this week.");
        note.findViewById(R.id.btnSend).performClick();
        assertTrue(AppHost.await(note::isFinishing, 10000));

        String received = notes(AppHost.session("teacher1", "teacher123"), "received");
        // The text followed by the date field must appear in the teacher's received notes, while
        // parent2 must not see the note at all.
        assertTrue(received, received.contains("Aarav has a cold this week.\",\"date\""));
        assertFalse(notes(AppHost.session("parent2", "parent234"), "all").contains("Aarav has a cold"));
    }

    @Test
    public void studentRepliesAndTheTeacherSeesTheReplyAndClosesTheNote() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        DigitalDiaryNoteDetailActivity thread = AppHost.start(DigitalDiaryNoteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryNoteDetailActivity.class).putExtra("id", 1401));
        assertTrue(AppHost.await(() -> AppHost.texts(thread).contains("Aarav did not bring his fractions worksheet."), 10000));
        ((EditText) thread.findViewById(R.id.etMessage)).setText("I will bring it tomorrow.");
        thread.findViewById(R.id.ivSend).performClick();
        assertTrue(AppHost.await(() -> AppHost.texts(thread).contains("I will bring it tomorrow."), 10000));

        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity listing = listing();
        row(listing, R.id.rvStudentList, "fractions worksheet").performClick();
        Activity teacherThread = AppHost.next(5000);
        assertTrue(AppHost.await(() -> AppHost.texts(teacherThread).contains("I will bring it tomorrow."), 10000));
        assertTrue(AppHost.texts(teacherThread).contains("Aarav Sharma"));
        // On this thread Notify is hidden and Close works after confirming the dialog; note 1402
        // below shows the reverse for the same teacher.
        assertFalse(shadowOf(teacherThread).getOptionsMenu().findItem(R.id.menuItemNotify).isVisible());
        shadowOf(teacherThread).clickMenuItem(R.id.menuItemCloseNote);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(teacherThread::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(teacherThread).getResultCode());

        AppHost.signedIn("aarav", "aarav123");
        DigitalDiaryNoteDetailActivity closed = AppHost.start(DigitalDiaryNoteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryNoteDetailActivity.class).putExtra("id", 1401));
        // Once closed, the thread shows the closed message and hides the message box.
        assertTrue(AppHost.await(() -> AppHost.texts(closed).contains("This note is closed."), 10000));
        assertEquals(View.GONE, closed.findViewById(R.id.etMessage).getVisibility());
    }

    @Test
    public void teacherNotifiesTheParentWhoWroteANote() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        DigitalDiaryNoteDetailActivity thread = AppHost.start(DigitalDiaryNoteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryNoteDetailActivity.class).putExtra("id", 1402));
        // The menu reflects the note only after it loads, so the test waits for Notify to become
        // visible.
        assertTrue(AppHost.await(() -> shadowOf(thread).getOptionsMenu().findItem(R.id.menuItemNotify).isVisible(), 10000));
        assertFalse(shadowOf(thread).getOptionsMenu().findItem(R.id.menuItemCloseNote).isVisible());
        shadowOf(thread).clickMenuItem(R.id.menuItemNotify);
        assertTrue(AppHost.await(() -> "Notification sent".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The parent's notifications are fetched directly and must contain the message naming the
        // teacher and the student.
        String parents = ApiClient.getInstance().getApiService().getMsgNotificationInfiniteAd(AppHost.session("parent1", "parent123").token, 1)
                .execute().body().string();
        assertTrue(parents, parents.contains("Neha Verma asks you to read the diary note about Aarav Sharma"));
    }

    @Test
    public void teacherListsSentAndReceivedNotesFilteredByDirectionAndStatus() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity listing = listing();
        row(listing, R.id.rvStudentList, "Kabir read very well");
        RecyclerView list = listing.findViewById(R.id.rvStudentList);
        // Unfiltered, the teacher sees three notes. Filtering on sent and open leaves one, and the
        // filter chips show both choices.
        assertEquals(3, list.getAdapter().getItemCount());

        shadowOf(listing).clickMenuItem(R.id.menuFilter);
        listing.findViewById(R.id.rbDirectionSent).performClick();
        listing.findViewById(R.id.rbStatusOpen).performClick();
        listing.findViewById(R.id.btnSearch).performClick();
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 1, 10000));
        row(listing, R.id.rvStudentList, "fractions worksheet");
        assertTrue(AppHost.texts(listing).contains("Direction: SENT"));
        assertTrue(AppHost.texts(listing).contains("Status: OPEN"));

        listing.findViewById(R.id.ivOutsideDirection).performClick();
        // Tapping the direction arrow changes the direction filter, leaving two notes, one of them
        // about leaving school early.
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 2, 10000));
        row(listing, R.id.rvStudentList, "leave school early");
    }

    @Test
    public void listingGuideStepsFromHelpToTheFirstNote() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity listing = listing();
        row(listing, R.id.rvStudentList, "Kabir read very well");
        shadowOf(listing).clickMenuItem(R.id.help);
        ViewGroup decor = (ViewGroup) listing.getWindow().getDecorView();
        for (String step : new String[]{"Displays this help screen", "filter the list using various parameters",
                "add new Digital Diary Note", "the direction arrow in bottom right corner"}) {
            AppHost.idle();
            assertTrue(step, String.join(" / ", AppHost.texts(listing)).contains(step));
            // The topmost child of the decor view is the current guide step, and clicking it moves
            // to the next step.
            decor.getChildAt(decor.getChildCount() - 1).performClick();
        }
        AppHost.idle();
        assertFalse(String.join(" / ", AppHost.texts(listing)).contains("direction arrow"));
    }

    @Test
    public void theStandInKeepsEachSideToItsOwnNotesAndThreads() throws Exception {
        // Tokens only, with no screens. The teacher may not close 1402, parent2 cannot read 1401,
        // replies to 1403 are refused because it is closed, and parent2 lists Kabir's note but
        // nothing about Aarav.
        UserAccount parent2 = AppHost.session("parent2", "parent234");
        UserAccount teacher = AppHost.session("teacher1", "teacher123");
        RequestBody close = RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"close\",\"id\":\"1402\"}");
        assertTrue(ApiClient.getInstance().getApiService().getDdChatQuery(teacher.token, close).execute().body().string()
                .contains("Only the side that wrote the note can close it"));
        RequestBody read = RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"list\",\"id\":\"1401\"}");
        assertTrue(ApiClient.getInstance().getApiService().getDdChat(parent2.token, read).execute().body().string()
                .contains("No diary note with id 1401"));
        RequestBody reply = RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"add\",\"id\":\"1403\",\"message\":\"Thanks\"}");
        assertTrue(ApiClient.getInstance().getApiService().getDdChat(teacher.token, reply).execute().body().string()
                .contains("This note is closed"));
        assertTrue(notes(parent2, "all").contains("Kabir read very well") && !notes(parent2, "all").contains("Aarav"));
    }
}
