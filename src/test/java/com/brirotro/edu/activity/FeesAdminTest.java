/*
 * Drives the admin's fee screens under Robolectric against a local test server that is started
 * before each test and stopped after it, so every test begins signed in as admin1 on the server's
 * seeded data. Tests open an activity through AppHost, pick spinner values with choose, and click.
 * They then poll with AppHost.await until the expected texts or row counts appear, because the
 * screens fill in only after their requests return. The reminder test also reads the result back
 * through the API with a student's own session, so its check reaches past the admin's UI into what
 * the server stored.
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

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** The admin's fees: payment totals, the dues searches with reminders, and the search by name. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeesAdminTest {

    /**
     * Kept in a field between signIn and stopServer, so the server started for a test is the one
     * shut down after it.
     */
    private Server server;

    @Before
    public void signIn() throws Exception {
        server = AppHost.startServer();
        // Each test in this class acts as admin1.
        AppHost.signedIn("admin1", "admin123");
    }

    @After
    public void stopServer() throws InterruptedException {
        // JUnit runs this even when a test fails, so a failed test does not leave its server
        // running into the next one.
        AppHost.stop(server);
    }

    /** Picks the item with the given text once the list has come in, and lets what hangs on it load. */
    private static void choose(Spinner spinner, String text) throws InterruptedException {
        // Polls for up to ten seconds because the spinner's items arrive with a network reply. The
        // assertion fails the test if no item matches in that time.
        assertTrue(AppHost.await(() -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                // An item is either a map, whose "name" entry is the shown text, or a plain value
                // passed through String.valueOf. The match is by prefix, so the first position
                // whose text starts with the given one wins; "5" would also match an item starting
                // with "50".
                String shown = item instanceof HashMap ? String.valueOf(((HashMap<?, ?>) item).get("name")) : String.valueOf(item);
                if (shown.startsWith(text)) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        // A condition that is never true turns await into a fixed half-second pause, giving the
        // selection's listeners time to load what depends on it.
        AppHost.await(() -> false, 500);
    }

    @Test
    public void adminSeesThePaymentTotalsAndReloadsThem() throws Exception {
        // For an admin, menu 21 shows the payment totals. The grand total is awaited as the sign
        // of loading, and the two other amounts are then checked at once, relying on them arriving
        // in the same load.
        Activity host = AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21));
        assertTrue(AppHost.await(() -> AppHost.texts(host).contains("₹ 14500"), 10000));
        assertTrue(AppHost.texts(host).containsAll(Arrays.asList("₹ 3500", "₹ 4000")));
        // After reload the same total must come back within the wait, which shows the screen fills
        // again from a fresh request.
        host.findViewById(R.id.tvReload).performClick();
        assertTrue(AppHost.await(() -> AppHost.texts(host).contains("₹ 14500"), 10000));
    }

    @Test
    public void studentsWithDuesAreRemindedAndNotified() throws Exception {
        Activity dues = AppHost.start(FeeSearchByDueDateOrInstallmentActivity.class);
        // The standard is chosen before the division because choose waits for the division list,
        // which fills in once a standard is set.
        choose(dues.findViewById(R.id.standardSpinner), "5");
        choose(dues.findViewById(R.id.divisionSpinner), "A");
        dues.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = dues.findViewById(R.id.rvStudentList);
        // With the due-date search left as the default, exactly one row comes back for 5 A.
        assertTrue(AppHost.await(() -> rows.getChildCount() == 1, 10000));
        assertTrue(AppHost.texts(dues).contains("Aarav Sharma"));

        // The reminder menu item brings up the send-reminder button. idle lets that change settle
        // before the button is clicked.
        shadowOf(dues).clickMenuItem(R.id.sendReminder);
        AppHost.idle();
        dues.findViewById(R.id.btnSendNotificationReminder).performClick();
        // Sending with no row ticked is refused at once with a toast, so no wait is needed.
        assertEquals("No item is selected!", ShadowToast.getTextOfLatestToast());

        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        dues.findViewById(R.id.btnSendNotificationReminder).performClick();
        // With one row ticked, the toast's count reads 1 student.
        assertTrue(AppHost.await(() -> "Reminder sent to 1 student".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // A separate session for the student reads the notifications as that student would, so the
        // check proves the reminder was stored on the server and not only shown in the toast.
        UserAccount aarav = AppHost.session("aarav", "aarav123");
        // Asks for page 1 of the student's notifications. The raw body is used as the assertion
        // message, so a failure shows what came back.
        String notifications = ApiClient.getInstance().getApiService().getMsgNotificationInfiniteAd(aarav.token, 1).execute().body().string();
        assertTrue(notifications, notifications.contains("Fee reminder: Second installment"));
    }

    @Test
    public void installmentSearchListsWhoHasNotPaidIt() throws Exception {
        Activity dues = AppHost.start(FeeSearchByDueDateOrInstallmentActivity.class);
        choose(dues.findViewById(R.id.standardSpinner), "5");
        choose(dues.findViewById(R.id.divisionSpinner), "A");
        // Choosing the installment option is what makes the installment spinner usable before
        // choose looks in it.
        dues.findViewById(R.id.radioButtonInstallment).performClick();
        choose(dues.findViewById(R.id.installmentSpinner), "Third installment");
        dues.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = dues.findViewById(R.id.rvStudentList);
        // The installment search returns two rows for the same class, where the due-date search
        // returned one.
        assertTrue(AppHost.await(() -> rows.getChildCount() == 2, 10000));
        assertTrue(AppHost.texts(dues).containsAll(Arrays.asList("Aarav Sharma", "Kabir Mehta")));
    }

    @Test
    public void studentFoundByNameOpensTheirFees() throws Exception {
        Activity search = AppHost.start(FeeSearchCommonActivity.class);
        ((EditText) search.findViewById(R.id.etSearch)).setText("Kabir");
        RecyclerView rows = search.findViewById(R.id.rvStudentList);
        assertTrue(AppHost.await(() -> rows.getChildCount() == 1, 10000));
        rows.getChildAt(0).performClick();
        // Clicking the row starts another activity, which next waits up to five seconds to catch.
        Activity fees = AppHost.next(5000);
        assertTrue(fees instanceof FeesDetailActivity);
        // The detail screen shows this amount with two decimals, while the admin totals earlier
        // had none.
        assertTrue(AppHost.await(() -> AppHost.texts(fees).contains("₹ 3500.00"), 10000));
        assertTrue(AppHost.texts(fees).contains("₹ 7000"));
    }
}
