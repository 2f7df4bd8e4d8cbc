/*
 * Robolectric tests of the placement screens, run against the server that AppHost.startServer
 * brings up before each test and AppHost.stop shuts down after it. Each test signs in a staff or
 * student account with AppHost.signedIn. It then opens a screen, either through SuperActivity's
 * menu_name extra or directly with an id extra, waits for list rows with row, and checks their
 * text. Some tests also call the follow-up API directly through ApiClient with the signed-in
 * user's token, to check what the server stored and not only what the screen shows. The tests
 * share only the server field and the application context.
 */
package com.brirotro.edu.activity;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.stub.Server;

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

/** Placement: the staff's companies, details and follow-up thread; a student's vacancies and job descriptions. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlacementTest {

    /**
     * The Robolectric application, used only to build Intents and to reach the DownloadManager
     * service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced for every test by startServer; stopServer hands the same instance to AppHost.stop.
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

    private Activity placement() {
        // With menu_name 32, SuperActivity shows the company list these tests use;
        // SyllabusPlannerTest opens the same activity with 33 for another list.
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 32));
    }

    /** The row of the screen's list (R.id.rv) that shows the text, once the list has come in. */
    private static View row(Activity screen, String text) throws InterruptedException {
        // A one-element array lets the lambda hand the matching row out, because a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        // Polls for up to 10000 ms, and the text is the assertion message, so a failure names the
        // row that never appeared. Only children laid out in the RecyclerView are searched, so a
        // row scrolled off screen is not found.
        assertTrue(text, AppHost.await(() -> {
            RecyclerView list = screen.findViewById(R.id.rv);
            // The list can be null before the screen has inflated it; the loop then ends at once
            // and the poll tries again.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        // After a passing await, found[0] holds the first matching child; if several rows contain
        // the text, the lowest index wins.
        return found[0];
    }

    private static int rowCount(Activity screen) {
        // Counts adapter items rather than laid-out children, so rows off screen are included; it
        // does not wait, so callers first call row to be sure the list has arrived.
        return ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter().getItemCount();
    }

    /**
     * Depth-first search for the first EditText at or under the view, returning null if there is
     * none; it reaches the edit dialog's text field from the dialog's decor view.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test in the loop condition ends the search at leaf views before any cast
        // to ViewGroup is tried.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String followUp(UserAccount user, String body) throws Exception {
        // Sends the JSON body synchronously on the test thread with the user's token and returns
        // the raw reply text, which the tests check with contains.
        return ApiClient.getInstance().getApiService().followUpApi(user.token,
                RequestBody.create(MediaType.parse("application/json"), body)).execute().body().string();
    }

    @Test
    public void staffSeeTheCompaniesAndAddAFollowUpComment() throws Exception {
        // The returned account carries the token that followUp needs later in the test.
        UserAccount admin = AppHost.signedIn("admin1", "admin123");
        Activity list = placement();
        // Waits for the list to load, because rowCount below reads the adapter without waiting.
        row(list, "Sunrise Textiles");
        // Staff see three companies, the inactive Sunrise Textiles included, where the student
        // test sees two.
        assertEquals(3, rowCount(list));
        assertTrue(AppHost.texts(row(list, "Sunrise Textiles")).contains("Status: INACTIVE"));

        // The follow-up link in the Infosys row starts FollowUpPlacementActivity, and AppHost.next
        // waits up to 5000 ms for that started activity.
        row(list, "Infosys").findViewById(R.id.tvFollowUp).performClick();
        Activity thread = AppHost.next(5000);
        assertTrue(thread instanceof FollowUpPlacementActivity);
        // Waiting for an existing comment makes sure the thread has loaded before anything is
        // sent.
        row(thread, "Please book the hall");
        EditText message = thread.findViewById(R.id.etMessage);
        message.setText("Too short");
        thread.findViewById(R.id.ivSend).performClick();
        // "Too short" has 9 characters, one under the 10 that the toast demands, so it is refused;
        // the last assertion checks that the server never stored it.
        assertEquals("Comment should be at least 10 character long", ShadowToast.getTextOfLatestToast());

        message.setText("The test is fixed for Monday at 10 am.");
        thread.findViewById(R.id.ivSend).performClick();
        row(thread, "The test is fixed for Monday at 10 am.");
        // Reading the thread back with action_type get shows the comment reached the server, not
        // just the local list.
        assertTrue(followUp(admin, "{\"action_type\":\"get\",\"placement_id\":3401}").contains("The test is fixed for Monday"));
        assertFalse(followUp(admin, "{\"action_type\":\"get\",\"placement_id\":3401}").contains("Too short"));
    }

    @Test
    public void staffEditTheirOwnCommentButNoOneElses() throws Exception {
        UserAccount admin = AppHost.signedIn("admin1", "admin123");
        // Starts the thread directly with placement id 3401 and the title Infosys, skipping the
        // company list.
        Activity thread = AppHost.start(FollowUpPlacementActivity.class,
                new Intent(context, FollowUpPlacementActivity.class).putExtra("id", 3401).putExtra("title", "Infosys"));
        View own = row(thread, "Please book the hall");
        // The edit icon shows only on admin1's own comment; on "Called their HR team" it is
        // hidden.
        assertFalse(row(thread, "Called their HR team").findViewById(R.id.ivEdit).isShown());

        own.findViewById(R.id.ivEdit).performClick();
        // Lets the click's work run so that the edit dialog exists before it is fetched.
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText("Please book the hall, the projector and chairs.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edited text appears in the row only once the edit has been saved.
        row(thread, "Please book the hall, the projector and chairs.");

        // Editing comment 3421 directly through the API is refused too, with "Comment not found".
        assertTrue(followUp(admin, "{\"action_type\":\"edit\",\"placement_id\":3401,\"id\":3421,\"comment\":\"Someone else's comment\"}")
                .contains("Comment not found"));
    }

    @Test
    public void staffOpenACompanysDetailInactiveOnesToo() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        // Tapping a company row as staff opens CompanyDetailStaffActivity.
        row(placement(), "Infosys").performClick();
        Activity detail = AppHost.next(5000);
        assertTrue(detail instanceof CompanyDetailStaffActivity);
        // Waits for the job-description list, so that the header texts checked next have loaded.
        row(detail, "Support Associate");
        assertTrue(AppHost.texts(detail).contains("Infosys"));
        assertTrue(AppHost.texts(detail).contains("Total Vacancy: 15"));

        // Staff can open company 3403, which the student test sees refused; its detail shows an
        // empty-list message rather than an error.
        Activity inactive = AppHost.start(CompanyDetailStaffActivity.class,
                new Intent(context, CompanyDetailStaffActivity.class).putExtra("id", 3403));
        assertTrue(AppHost.await(() -> AppHost.texts(inactive).contains("No job descriptions yet"), 10000));
    }

    @Test
    public void studentSeesTheVacanciesAndAVacancysJobDescriptions() throws Exception {
        UserAccount aarav = AppHost.signedIn("aarav", "aarav123");
        Activity list = placement();
        // The student's row for Infosys shows its vacancy count, and the list holds two companies,
        // one fewer than staff see.
        assertTrue(AppHost.texts(row(list, "Infosys")).contains("Total Vacancy: 15"));
        assertEquals(2, rowCount(list));

        row(list, "Infosys").performClick();
        Activity detail = AppHost.next(5000);
        assertTrue(detail instanceof CompanyDetailStudentActivity);
        View jd = row(detail, "Systems Engineer");
        // Job descriptions start collapsed; clicking the row expands it and shows its attachments.
        assertFalse(jd.findViewById(R.id.expandContainer).isShown());
        jd.performClick();
        // "Aptitude test" shows only once the row is expanded, so waiting for it waits for the
        // expansion; the first view in llAttachments is then tapped.
        View open = row(detail, "Aptitude test");
        ((LinearLayout) open.findViewById(R.id.llAttachments)).getChildAt(0).performClick();

        // Tapping the attachment enqueues a download, which the shadow DownloadManager records as
        // request 0.
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        // The URL is the server's base URL with a fixed API path, the file's id and its name; the
        // student's token travels in the request headers.
        assertEquals(server.baseUrl() + "/V2.16.1/files/3411/infosys-systems-engineer.txt", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains(aarav.token));
    }

    @Test
    public void anInactiveCompanyIsNoVacancy() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        Activity detail = AppHost.start(CompanyDetailStudentActivity.class,
                new Intent(context, CompanyDetailStudentActivity.class).putExtra("id", 3403));
        // Opened with 3403, the student detail screen shows "Company not found"; await keeps
        // polling until the reply has been rendered.
        assertTrue(AppHost.await(() -> AppHost.texts(detail).contains("Company not found"), 10000));
    }
}
