/*
 * Drives the account switcher end to end under Robolectric, against a Server started before each
 * test and stopped after it. A parent signs in and adds a teacher account through the dashboard's
 * login dialog. The test then switches back to the saved parent from the users list and logs out
 * from the menu. After each step it reads the stored accounts through SchoolDataAccess to check
 * which master uid is signed in and how many accounts are kept. Each change of account shows
 * LauncherActivity before a new Dashboard, and dashboardAfterLauncher checks that order.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.database.SchoolDataAccess;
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
public class AccountsTest {

    private Server server;
    /**
     * The application context backs each SchoolDataAccess the test builds, so the test reads the
     * same stored accounts the app writes.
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

    /**
     * A new SchoolDataAccess is built on each call, so every assertion reads the stored accounts
     * at that moment.
     */
    private SchoolDataAccess accounts() {
        return new SchoolDataAccess(context);
    }

    /** Follows the launcher to the dashboard of the account now signed in. */
    private static Dashboard dashboardAfterLauncher() throws InterruptedException {
        // The launcher must come first, and the activity after it must be a Dashboard. The
        // activity's string form is the failure message, so a wrong screen is named in the report.
        assertTrue(AppHost.next(10000) instanceof LauncherActivity);
        Activity next = AppHost.next(10000);
        assertTrue(String.valueOf(next), next instanceof Dashboard);
        return (Dashboard) next;
    }

    /**
     * Depth-first search that returns the first ListView met, or null if the subtree has none. The
     * popup's content view is searched this way rather than cast.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void addsASecondAccountSwitchesBackAndLogsOut() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        Dashboard dashboard = AppHost.start(Dashboard.class);

        // A null view is passed as the clicked view. The handler shows a login dialog, which is
        // fetched as the latest dialog.
        dashboard.OnClickAddAccount(null);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username_edittext)).setText("teacher1");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("teacher123");
        login.findViewById(R.id.submit_button).performClick();
        Dashboard teacherDashboard = dashboardAfterLauncher();
        // The teacher is now signed in under "301", and both accounts are stored.
        assertEquals("301", accounts().getLoggedInUser().masterUid);
        assertEquals(2, accounts().getAllUsers().size());
        // The faculty tiles come from the rights the server sends for the account.
        assertTrue(AppHost.await(() -> AppHost.texts(teacherDashboard).contains("Schedule"), 5000));
        // Later steps act on the teacher's dashboard, the one now in front.
        dashboard = teacherDashboard;

        dashboard.onClickSeeMoreUsers(null);
        ListView saved = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // With two accounts stored, the list holds one entry. Clicking position 0 signs the parent
        // ("101") back in, as the check after the launcher shows.
        assertEquals(1, saved.getCount());
        saved.performItemClick(null, 0, 0);
        dashboard = dashboardAfterLauncher();
        assertEquals("101", accounts().getLoggedInUser().masterUid);

        dashboard.findViewById(R.id.tvMenu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        ListView items = findList(menu.getContentView());
        // The last menu item leads to a confirmation dialog, and its positive button is pressed.
        items.performItemClick(null, items.getCount() - 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dashboardAfterLauncher();
        // After logging out, one account remains and the teacher ("301") is signed in.
        assertEquals(1, accounts().getAllUsers().size());
        assertEquals("301", accounts().getLoggedInUser().masterUid);
    }
}
