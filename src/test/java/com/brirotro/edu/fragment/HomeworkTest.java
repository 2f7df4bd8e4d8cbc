/*
 * Runs the homework screens under Robolectric against a local Server that is started and stopped
 * around each test. A user is signed in through AppHost, then SuperActivity is opened with
 * menu_name 10. homework() and rows() block until the list holds exactly the expected number of
 * rows and no "Please wait…" text remains. pick() picks spinner choices that load only after
 * earlier choices. Tapping a row, its seen-by link or an attachment leads to the editor, the
 * status screen or a DownloadManager request, and AppHost.next hands over the activity that was
 * started.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.AssignmentStatusViewActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeworkTest {

    private Server server;
    /**
     * Application context, used to build Intents and to reach system services such as
     * DownloadManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** The homework list, as the dashboard's Assignments tile opens it, once it shows the given rows. */
    private Activity homework(int count) throws InterruptedException {
        Activity screen = AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 10));
        rows(screen, count);
        return screen;
    }

    private static RecyclerView rows(Activity screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // Waits for three things at once: the adapter count is exactly the one given, some rows
        // are laid out, and no "Please wait…" text remains anywhere on the screen.
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0
                && !AppHost.texts(screen).contains("Please wait…"), 10000));
        return list;
    }

    /** Picks the choice once the spinner has it, and lets the lists that hang on it load. */
    private static void pick(Activity screen, int spinnerId, String choice) throws InterruptedException {
        Spinner spinner = screen.findViewById(spinnerId);
        // Polled because a spinner's choices arrive after loading; the first choice whose text
        // contains the given value is selected.
        assertTrue(AppHost.await(() -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().contains(choice)) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        // The condition is always false, so this is a fixed 500 ms pause that lets the selection
        // start the next load; its result is ignored.
        AppHost.await(() -> false, 500);
        // Only after that pause is the loading text waited away, so the loading text is not
        // checked before the next load has started.
        assertTrue(AppHost.await(() -> !AppHost.texts(screen).contains("Please wait…"), 10000));
    }

    @Test
    public void staffListIsFilteredByClassAndSubject() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // The teacher starts with three homework rows before filtering.
        Activity screen = homework(3);

        // The filter menu item shows the class, division and subject spinners; each one is picked
        // after the one before it has filled.
        shadowOf(screen).clickMenuItem(R.id.menuFilter);
        pick(screen, R.id.standardSpinner, "5");
        pick(screen, R.id.divisionSpinner, "A");
        pick(screen, R.id.subjectSpinner, "English");
        screen.findViewById(R.id.btnSearch).performClick();

        // After the search only the Class 5 A English homework remains.
        rows(screen, 1);
        assertTrue(AppHost.texts(screen).contains("Write a paragraph on 'My School'"));
        assertTrue(AppHost.texts(screen).contains("Subject: English"));
    }

    @Test
    public void tappedHomeworkOpensInItsEditorAndIsDeletedThere() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity screen = homework(3);
        // The first row is tapped; its homework is expected to have the id 502.
        rows(screen, 3).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits up to 5000 ms for the activity that the tap started.
        Activity editor = AppHost.next(5000);
        assertTrue(editor instanceof AddAssignmentActivity);
        assertEquals("502", editor.getIntent().getStringExtra("homework_id"));
        assertTrue(AppHost.texts(editor).contains("Write a paragraph on 'My School'"));

        shadowOf(editor).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(editor::isFinishing, 10000));
        // RESULT_OK tells the list screen that it should reload.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Opening the list again must show two rows, without the deleted homework.
        assertFalse(AppHost.texts(homework(2)).contains("Write a paragraph on 'My School'"));
    }

    @Test
    public void studentSeesTheClassHomeworkAndItsAttachment() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        Activity screen = homework(2);
        // The student's list has two rows and leaves out homework meant for another class.
        assertFalse(AppHost.texts(screen).contains("Draw and label a plant cell"));

        RecyclerView list = rows(screen, 2);
        // The second row's first attachment view is tapped.
        ViewGroup files = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.attachment_layout_inner);
        files.getChildAt(0).performClick();

        // The tap enqueues a DownloadManager request instead of opening the file; the shadow keeps
        // it as request 0.
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/652/fractions-exercise-3.2.txt"));
    }

    @Test
    public void seenByTabsListTheStudentsWhoHaveSeenIt() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Opening the list as the student is what marks the homework as seen by him.
        homework(2);

        AppHost.signedIn("teacher1", "teacher123");
        Activity screen = homework(3);
        // "1/2" is the seen count out of the class's students, shown on the teacher's row.
        assertTrue(AppHost.texts(screen).contains("1/2"));
        rows(screen, 3).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.student_view_status).performClick();
        Activity seenBy = AppHost.next(5000);

        assertTrue(seenBy instanceof AssignmentStatusViewActivity);
        // The status screen lists who has seen the homework and says that no parent has seen it
        // yet.
        assertTrue(AppHost.await(() -> AppHost.texts(seenBy).contains("Aarav Sharma")
                && AppHost.texts(seenBy).contains("Not seen by any parent yet"), 10000));
    }
}
