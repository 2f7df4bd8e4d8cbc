/*
 * Exercises a student's fee screens under Robolectric as the signed-in student aarav, against a
 * test server started before each test and stopped after it. feesOf opens FeesDetailActivity for a
 * student id and waits until its main container becomes visible, which marks the data as loaded.
 * The payment tests reach the confirmation dialog either from the pay button or from the selection
 * action mode. proceedToPayment then clicks through to the status dialog and asserts that the
 * payment failed, both on screen and in the server's order record. Reopening the detail afterwards
 * confirms the installment is still due.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.stub.Server;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A student's fees: the detail, the due and paid lists, and paying, which is never completed here. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeesTest {

    /**
     * Also read by proceedToPayment, which asks this server for the status of the order id the
     * dialog shows.
     */
    private Server server;

    @Before
    public void signIn() throws Exception {
        server = AppHost.startServer();
        AppHost.signedIn("aarav", "aarav123");
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    private static Activity feesOf(String studentId) throws InterruptedException {
        Activity fees = AppHost.start(FeesDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeesDetailActivity.class).putExtra("Student_id", studentId));
        // The main container's visibility is awaited as the load signal; texts read before it
        // turns visible would miss the fee data.
        assertTrue(AppHost.await(() -> fees.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE, 10000));
        return fees;
    }

    /** Proceeds in the open confirmation dialog and returns the order id of the payment status that comes back. */
    private String proceedToPayment() throws InterruptedException {
        // The confirmation dialog must be the latest one shown. The click leads to the payment
        // status dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btProceedToPayment).performClick();
        // The status dialog is known by its order id view; until that appears, the latest dialog
        // is still the confirmation.
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvOrderId) != null, 10000));
        Dialog status = ShadowDialog.getLatestDialog();
        // The failure container must be visible, so this helper only fits payments that end in
        // failure.
        assertEquals(View.VISIBLE, status.findViewById(R.id.containerFailure).getVisibility());
        String order = ((TextView) status.findViewById(R.id.tvOrderId)).getText().toString();
        // The server's record is polled on its own because it may be updated after the dialog
        // shows. The order id read from the dialog is the key for that lookup.
        assertTrue(AppHost.await(() -> "FAILED".equals(server.api().orderStatus(order)), 10000));
        return order;
    }

    @Test
    public void studentOpensTheirOwnFees() throws Exception {
        // For a student, menu 21 forwards to the fee detail screen, which next then catches.
        AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21));
        Activity fees = AppHost.next(5000);
        assertTrue(fees instanceof FeesDetailActivity);
        // The two-decimal amount is awaited as the sign the details loaded; the other texts are
        // then checked at once.
        assertTrue(AppHost.await(() -> AppHost.texts(fees).contains("₹ 7000.00"), 10000));
        assertTrue(AppHost.texts(fees).containsAll(Arrays.asList("Aarav Sharma", "₹ 10500", "₹ 3500", "Second installment", "Tuition fees")));
    }

    @Test
    public void failedPaymentIsReportedAndTheInstallmentStaysDue() throws Exception {
        Activity fees = feesOf("201");
        // The detail screen's pay button leads to the same confirmation dialog that
        // proceedToPayment expects.
        fees.findViewById(R.id.btnPay).performClick();
        proceedToPayment();

        // Reopening fetches the data again, so a second installment still listed at 7000.00 shows
        // the failed payment changed nothing.
        Activity again = feesOf("201");
        assertTrue(AppHost.texts(again).containsAll(Arrays.asList("Second installment", "₹ 7000.00")));
    }

    @Test
    public void selectedDueInstallmentsArePaidTogether() throws Exception {
        Activity list = AppHost.start(FeesListActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeesListActivity.class)
                .putExtra("userId", "201").putExtra("studentId", "201"));
        RecyclerView rows = list.findViewById(R.id.rv_fees_list);
        // The adapter is checked first because the child count reads zero until data is attached.
        // Two rows are the due installments.
        assertTrue(AppHost.await(() -> rows.getAdapter() != null && rows.getChildCount() == 2, 10000));
        // Each click adds a row to the selection, and the action mode's title shows the running
        // total.
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        AppHost.idle();
        // The support action mode has no public getter here, so it is read from the delegate's
        // private mActionMode field.
        ActionMode mode = ReflectionHelpers.getField(((AppCompatActivity) list).getDelegate(), "mActionMode");
        // Both due rows together total 7000, shown in the title with one decimal place.
        assertEquals("Total : ₹ 7000.0", mode.getTitle());

        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(R.id.item_make_payment), 0);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAmount)).getText().toString().startsWith("Amount: 7000.0"));
        proceedToPayment();
    }

    @Test
    public void filterShowsThePaidInstallments() throws Exception {
        Activity list = AppHost.start(FeesListActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeesListActivity.class)
                .putExtra("userId", "201").putExtra("studentId", "201"));
        RecyclerView rows = list.findViewById(R.id.rv_fees_list);
        assertTrue(AppHost.await(() -> rows.getAdapter() != null && rows.getChildCount() == 2, 10000));
        shadowOf(list).clickMenuItem(R.id.filter);
        ListView filters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the filter list is the paid filter. The item's view, position and id are
        // passed as a real tap would pass them.
        filters.performItemClick(filters.getChildAt(1), 1, filters.getItemIdAtPosition(1));
        // Only one row remains, and its method and receipt number are checked below.
        assertTrue(AppHost.await(() -> rows.getChildCount() == 1, 5000));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("First installment", "Cash", "RCPT-1001")));
    }
}
