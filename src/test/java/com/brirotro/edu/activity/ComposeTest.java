/*
 * Tests three ways of sending content: an announcement to picked users, an announcement to chosen
 * roles, and homework for a class. Each is composed through its screen and sent, then delivery is
 * checked by calling the API directly with a recipient's token through ApiClient and searching the
 * raw reply. AppHost.signedIn sets up the sender inside the app, while AppHost.session only
 * supplies the reader's token for those direct calls. Screens that the compose screen would start
 * for a result are started by hand, and their results are delivered back with receiveResult.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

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
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ComposeTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** The announcements the user may read, as the announcement list fetches them. */
    private static String announcementsFor(String user, String password) throws Exception {
        UserAccount reader = AppHost.session(user, password);
        // The null filter arguments ask for no narrowing. The body is read as raw text so that
        // callers can search it for a title.
        return ApiClient.getInstance().getApiService()
                .getAnnouncementSearchAd(reader.token, null, null, null, null, null, 1).execute().body().string();
    }

    @Test
    public void announcementReachesTheSelectedParentOnly() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity compose = AppHost.start(AddAnnouncementForSelectedUserActivity.class);
        compose.findViewById(R.id.tv_add_user).performClick();
        // The picker is not started automatically; the intent the compose screen asked for is
        // taken and used to start it by hand.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;

        Activity picker = AppHost.start(MultipleAnnouncementUserSelectionActivity.class, pick);
        ((EditText) picker.findViewById(R.id.search_edittext)).setText("Aarav");
        RecyclerView users = picker.findViewById(R.id.rv_multiple_list);
        // Searching "Aarav" must leave exactly one user and one bound row before the click;
        // otherwise getChildAt(0) could be a different user.
        assertTrue(AppHost.await(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1
                && users.getChildCount() == 1, 10000));
        // This selects the parent icon of the found row. That is why parent1 receives the
        // announcement and parent2 must not.
        users.getChildAt(0).findViewById(R.id.iv_parent).performClick();
        shadowOf(picker).clickMenuItem(R.id.done);
        // Hands the picker's result to the compose screen under the original intent, as a return
        // from the picker would.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ((EditText) compose.findViewById(R.id.etTitle)).setText("Parents meeting");
        ((EditText) compose.findViewById(R.id.etDescription)).setText("Saturday at ten.");
        shadowOf(compose).clickMenuItem(R.id.send);
        // The compose screen finishes only once the send has gone through.
        assertTrue(AppHost.await(compose::isFinishing, 10000));

        assertTrue(announcementsFor("parent1", "parent123").contains("Parents meeting"));
        assertTrue(!announcementsFor("parent2", "parent234").contains("Parents meeting"));
    }

    @Test
    public void groupAnnouncementReachesTheChosenRoles() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        Activity compose = AppHost.start(AddAnnouncementActivity.class);
        ((EditText) compose.findViewById(R.id.etAnnouncementTitle)).setText("School closed");
        ((EditText) compose.findViewById(R.id.etAnnouncementDetail)).setText("For the holiday.");
        ((CheckBox) compose.findViewById(R.id.cbRoleParent)).setChecked(true);
        shadowOf(compose).clickMenuItem(R.id.send);
        assertTrue(AppHost.await(compose::isFinishing, 10000));
        // Only the Parent role was checked, so parent2 must receive the announcement and student1
        // must not.
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

        assertTrue(announcementsFor("parent2", "parent234").contains("School closed"));
        assertTrue(!announcementsFor("student1", "student123").contains("School closed"));
    }

    /** Picks the first real item once the list has come in, and lets the lists that hang on it load. */
    private static void choose(Spinner spinner) throws InterruptedException {
        // Waits until the spinner holds more than one item, then selects position 1.
        assertTrue(AppHost.await(() -> spinner.getCount() > 1, 10000));
        spinner.setSelection(1);
        // The condition never holds, so this pauses 500 to let the dependent spinners load. That
        // is why standard, division and subject are chosen in that order.
        AppHost.await(() -> false, 500);
    }

    @Test
    public void homeworkAddedForAClassReachesItsStudents() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity compose = AppHost.start(AddAssignmentActivity.class);
        Spinner standard = compose.findViewById(R.id.spAssignmentStandard);
        Spinner division = compose.findViewById(R.id.spAssignmentDivision);
        Spinner subject = compose.findViewById(R.id.spAssignmentSubject);
        choose(standard);
        choose(division);
        choose(subject);
        ((EditText) compose.findViewById(R.id.etHomework)).setText("Exercise 4, sums 1 to 10");
        shadowOf(compose).clickMenuItem(R.id.send);
        assertTrue(AppHost.await(compose::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

        UserAccount student = AppHost.session("student1", "student123");
        // The request asks for the homework of student id 203 under student1's token. The reply
        // must contain the text just sent.
        String homework = ApiClient.getInstance().getApiService().onGetAssignmentList(student.token,
                RequestBody.create(MediaType.parse("application/json"), "{\"student_id\":\"203\"}"), 1).execute().body().string();
        assertTrue(homework, homework.contains("Exercise 4, sums 1 to 10"));
    }
}
