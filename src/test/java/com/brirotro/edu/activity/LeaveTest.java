/*
 * Runs the leave screens end to end under Robolectric, against a test server started before each
 * test and stopped after it. AppHost.signedIn switches users, so one test can apply as a student
 * or staff member and then review as a teacher or admin. studentLeave and staffLeave build
 * requests the way the apply screens send them, letting a test seed a leave through the API and
 * then act on it through the UI. row and tab find content by polling AppHost.texts, because lists
 * load after their requests return, and press clicks a button on whichever dialog is latest. The
 * last test calls the API directly and checks the server's refusal messages.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiService;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Students' leave (menus 28 and 27) and staff leave (menu 30) through their screens, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LeaveTest {

    /**
     * Day, month and year with dashes. The request dates use it, and its first two characters are
     * the day number that day rows are matched on.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    private static ApiService api() {
        return ApiClient.getInstance().getApiService();
    }

    /**
     * A plain-text body for each field updateLeave takes.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private static RequestBody json(String value) {
        return RequestBody.create(MediaType.parse("application/json"), value);
    }

    /**
     * Counted from today, so the dates stay in the future whenever the tests run; day(1) is
     * tomorrow and day(2) the day after.
     */
    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).format(DMY);
    }

    /** A student's leave applied as ApplyStudentLeaveActivity sends it; returns the reply. */
    private static String studentLeave(UserAccount student, String comment) throws Exception {
        // Sends tomorrow to the day after with a fixed reason, the given comment, and null as the
        // last argument.
        return api().updateLeave(student.token, text(student.masterUid), text(day(1)), text(day(2)), text("Health issues"),
                text(comment), null).execute().body().string();
    }

    /** A two-day staff leave as ApplyLeaveStaffActivity sends it; returns the reply. */
    private static String staffLeave(UserAccount staff, String reason) throws Exception {
        // Paid leave with type id 1 from tomorrow to the day after. The reason is inserted into
        // the JSON text as given.
        return api().postLeaveDetails(staff.token, json("{\"leave_type\":\"paid_leave\",\"leave_type_id\":1,\"start_date\":\""
                + day(1) + "\",\"end_date\":\"" + day(2) + "\",\"type\":0,\"reason\":\"" + reason + "\"}")).execute().body().string();
    }

    private static SuperActivity module(int menuId) {
        // SuperActivity picks the module from the menu_name extra.
        return AppHost.start(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menuId));
    }

    /** The texts of a students' leave tab (0 pending, 1 confirmed, 2 rejected) once the list has come in. */
    private static String tab(SuperActivity screen, int tab) throws InterruptedException {
        // A short fixed pause lets the just-started screen attach its fragment before it is looked
        // up.
        AppHost.await(() -> false, 300);
        Fragment leave = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Child fragments are indexed by tab order, so tab must be 0 to 2. Any text ends the wait,
        // including an empty-state message.
        assertTrue(AppHost.await(() -> !AppHost.texts(leave.getChildFragmentManager().getFragments().get(tab).getView()).isEmpty(), 10000));
        return AppHost.texts(leave.getChildFragmentManager().getFragments().get(tab).getView());
    }

    /** The list row of the screen's list that shows the text. */
    private static View row(View screen, int listId, String text) throws InterruptedException {
        // A one-element array, because the lambda can only write into an effectively final
        // variable.
        View[] found = new View[1];
        assertTrue(text, AppHost.await(() -> {
            RecyclerView list = screen.findViewById(listId);
            // A list not yet inflated is null and just means another poll. Only attached children
            // are searched, so a row outside the laid-out area is not found.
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

    /**
     * The students' leave tabs keep their rows in rvLeave.
     */
    private static View row(Fragment tab, String text) throws InterruptedException {
        return row(tab.getView(), R.id.rvLeave, text);
    }

    private static Fragment pendingTab(SuperActivity screen) {
        // Returns at once without waiting; callers pass it to row, whose polling covers the load.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments().get(0);
    }

    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // Lets the click's effects run before the next step reads them.
        AppHost.idle();
    }

    private static void awaitToast(String text) throws InterruptedException {
        assertTrue(text, AppHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    // ------------------------------------------------------------------ students' leave

    @Test
    public void studentAppliesWithADocumentFromThePickerAndSeesItPending() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Puts a file on the device so the picker can list it.
        AppHost.deviceFile("dentist-note.pdf", "%PDF-1.4 note".getBytes(StandardCharsets.UTF_8));
        ApplyStudentLeaveActivity apply = AppHost.start(ApplyStudentLeaveActivity.class);
        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(2);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Dentist appointment");

        // The picker is started directly with a limit of one file. Its result is then handed back
        // to the apply screen by hand.
        SybeBexActivity picker = AppHost.start(SybeBexActivity.class,
                new Intent(apply, SybeBexActivity.class).putExtra("maxSelectionLimit", 1));
        row(picker.getWindow().getDecorView(), R.id.rvFiles, "dentist-note").performClick();
        shadowOf(picker).clickMenuItem(R.id.done);
        // Delivers the picker's result intent to the apply screen as an activity result under
        // request code 9.
        apply.onActivityResult(9, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        apply.findViewById(R.id.btnApplyLeave).performClick();
        // The apply screen finishing is the sign the leave was accepted.
        assertTrue(AppHost.await(apply::isFinishing, 10000));

        String pending = tab(module(28), 0);
        // Both the comment and the attached file's name must appear in the pending tab.
        assertTrue(pending, pending.contains("Dentist appointment") && pending.contains("dentist-note.pdf"));
    }

    @Test
    public void endBeforeStartOrNoReasonGetsTheScreensMessageAndSendsNothing() throws Exception {
        UserAccount aarav = AppHost.signedIn("aarav", "aarav123");
        ApplyStudentLeaveActivity apply = AppHost.start(ApplyStudentLeaveActivity.class);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Sports meet");
        // With no reason chosen, the screen answers at once with a toast.
        apply.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Please select a reason!", ShadowToast.getTextOfLatestToast());

        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(3);
        LocalDate start = LocalDate.now().plusDays(3);
        // Called with null, since no view is needed to open the picker.
        apply.onClickStartDate(null);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
        apply.onClickEndDate(null);
        // One day before the start, which makes the range invalid.
        LocalDate end = start.minusDays(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
        apply.findViewById(R.id.btnApplyLeave).performClick();
        // A fixed half second in which a request, had one been sent, could finish before the
        // checks below.
        AppHost.await(() -> false, 500);
        assertEquals("End date cannot be greater than Start date!", ShadowToast.getTextOfLatestToast());
        assertTrue(!apply.isFinishing());
        // The server is checked too, so a leave sent despite the toast would still fail the test.
        assertTrue(!api().getApplyLeave(aarav.token).execute().body().string().contains("Sports meet"));
    }

    @Test
    public void studentCancelsAPendingLeave() throws Exception {
        UserAccount aarav = AppHost.signedIn("aarav", "aarav123");
        // Seeded through the API, so only the cancel goes through the UI.
        studentLeave(aarav, "Sports meet");
        SuperActivity leave = module(28);
        row(pendingTab(leave), "Sports meet").findViewById(R.id.ivCancelLeave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Leave cancelled");
        // After the cancel, the pending tab shows only its empty-state string.
        assertTrue(tab(leave, 0).contains(leave.getString(R.string.no_pending_leaves_parent)));
        // The student's raw leave list from the server must now carry status 2.
        assertTrue(api().getApplyLeave(aarav.token).execute().body().string().contains("\"status\":2"));
    }

    @Test
    public void classTeacherConfirmsOneAndRejectsAnotherAndTheApplicantsSeeEachStatus() throws Exception {
        // Applied through a separate session, so the teacher can be the one signed in for the UI.
        studentLeave(AppHost.session("aarav", "aarav123"), "Dentist appointment");
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity review = module(27);
        // Rows are found by student name, so confirm and reject each hit that student's pending
        // leave.
        row(pendingTab(review), "Aarav Sharma").findViewById(R.id.ivConfirmLeave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Leave confirmed");
        row(pendingTab(review), "Kabir Mehta").findViewById(R.id.ivRejectLeave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Leave rejected");

        AppHost.signedIn("aarav", "aarav123");
        assertTrue(tab(module(28), 1).contains("Dentist appointment"));
        // The rejected leave is checked through parent2's session, in the rejected tab.
        AppHost.signedIn("parent2", "parent234");
        assertTrue(tab(module(28), 2).contains("Family wedding in Jaipur"));
    }

    @Test
    public void adminSeesAllPendingLeavesOrOneClassInEveryState() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        SuperActivity review = module(27);
        String allPending = tab(review, 0);
        // The all-pending view is what opens first, so a leave that is not pending must be missing
        // from it.
        assertTrue(allPending, allPending.contains("Kabir Mehta") && !allPending.contains("Fever"));

        shadowOf(review).clickMenuItem(R.id.filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Spinner standard = review.findViewById(R.id.standardSpinner);
        Spinner division = review.findViewById(R.id.divisionSpinner);
        // Each spinner fills from the server, the division list only after a standard is set, so
        // both counts are awaited.
        assertTrue(AppHost.await(() -> standard.getCount() > 1, 10000));
        standard.setSelection(1);
        assertTrue(AppHost.await(() -> division.getCount() > 1, 10000));
        division.setSelection(1);
        // With a class chosen, the confirmed tab lists that class's confirmed leave.
        String confirmed = tab(review, 1);
        assertTrue(confirmed, confirmed.contains("Aarav Sharma") && confirmed.contains("Fever"));
    }

    // ------------------------------------------------------------------ staff leave

    @Test
    public void facultyAppliesForTwoDaysEndingWithAHalfDay() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        ApplyLeaveStaffActivity apply = AppHost.start(ApplyLeaveStaffActivity.class);
        Spinner type = apply.findViewById(R.id.leaveTypeSpinner);
        // The leave types load from the server, so the count is awaited before selecting.
        assertTrue(AppHost.await(() -> type.getCount() == 4, 10000));
        type.setSelection(1);
        LocalDate end = LocalDate.now().plusDays(1);
        // Only the end date is set; the start stays as the screen sets it.
        apply.onClickEndDate(null);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
        apply.findViewById(R.id.switchPartialDays).performClick();
        ((Spinner) apply.findViewById(R.id.partialDayModeSpinner)).setSelection(3);
        AppHost.idle();
        ((EditText) apply.findViewById(R.id.etComment)).setText("Family function");
        apply.findViewById(R.id.btnApplyLeave).performClick();
        assertTrue(AppHost.await(apply::isFinishing, 10000));

        // Menu 30 opens the staff leave list, where the new leave's row shows its day count, type
        // name and status.
        String own = AppHost.texts(row(module(30).getWindow().getDecorView(), R.id.rv, "Family function"));
        assertTrue(own, own.contains("(1.5 day(s))") && own.contains("Casual Leave") && own.contains("PENDING"));
    }

    /** Opens the days of the staff leave whose row shows the text, from the staff leave list. */
    private static IndividualStaffLeaveListActivity days(String text) throws Exception {
        // Clicking a leave row opens its per-day screen, which next catches.
        row(module(30).getWindow().getDecorView(), R.id.rv, text).performClick();
        Activity days = AppHost.next(5000);
        // A short pause so the day rows can start loading before callers search them.
        AppHost.await(() -> false, 300);
        return (IndividualStaffLeaveListActivity) days;
    }

    @Test
    public void approverConfirmsOneDayAndRejectsTheOtherWithACommentAndTheApplicantSeesBoth() throws Exception {
        staffLeave(AppHost.session("teacher1", "teacher123"), "Family function");
        AppHost.signedIn("admin1", "admin123");
        IndividualStaffLeaveListActivity days = days("Family function");
        // Day rows are matched on the two-digit day of the month followed by " / "; for a day(1)
        // on the 5th that is "05 / ".
        row(days.getWindow().getDecorView(), R.id.rv, day(1).substring(0, 2) + " / ").findViewById(R.id.ivConfirmed).performClick();
        row(days.getWindow().getDecorView(), R.id.rv, day(2).substring(0, 2) + " / ").findViewById(R.id.ivRejected).performClick();
        // Update asks for a comment in a dialog before sending; the text entered is what the
        // applicant later sees.
        days.findViewById(R.id.btnUpdate).performClick();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.et)).setText("Exam duty on the second day");
        comment.findViewById(R.id.btAdd).performClick();
        // The per-day screen closes once the update is accepted.
        assertTrue(AppHost.await(days::isFinishing, 10000));

        AppHost.signedIn("teacher1", "teacher123");
        IndividualStaffLeaveListActivity own = days("Family function");
        View rejected = row(own.getWindow().getDecorView(), R.id.rv, "REJECTED");
        assertTrue(AppHost.texts(own.findViewById(R.id.rv)).contains("CONFIRMED"));
        // A long press on the rejected day shows the approver's comment on screen.
        rejected.performLongClick();
        assertTrue(AppHost.texts(own).contains("Exam duty on the second day"));
    }

    @Test
    public void approverConfirmsAllPendingDaysAtOnce() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        IndividualStaffLeaveListActivity days = days("Minor surgery");
        // Confirm-all first asks for confirmation, then opens the same comment dialog, which is
        // sent here with no text entered.
        days.onClickConfirmAll(null);
        press(DialogInterface.BUTTON_POSITIVE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btAdd).performClick();
        assertTrue(AppHost.await(days::isFinishing, 10000));
        String leave = AppHost.texts(row(module(30).getWindow().getDecorView(), R.id.rv, "Minor surgery"));
        // All days are confirmed, so the leave's row no longer shows a pending status.
        assertTrue(leave, leave.contains("CONFIRMED") && !leave.contains("PENDING"));
    }

    @Test
    public void applicantCancelsAnOwnPendingDay() throws Exception {
        AppHost.signedIn("teacher2", "teacher234");
        IndividualStaffLeaveListActivity days = days("Minor surgery");
        // The applicant's own cancel button on the seeded day six days from today.
        row(days.getWindow().getDecorView(), R.id.rv, LocalDate.now().plusDays(6).format(DMY).substring(0, 2) + " / ")
                .findViewById(R.id.cancelLeave).performClick();
        days.findViewById(R.id.btnUpdate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btAdd).performClick();
        assertTrue(AppHost.await(days::isFinishing, 10000));
        String leave = AppHost.texts(row(module(30).getWindow().getDecorView(), R.id.rv, "Minor surgery"));
        // Per-status totals after one full day is cancelled: 1.5 still pending and 1.0 cancelled.
        assertTrue(leave, leave.contains("PENDING: 1.5") && leave.contains("CANCELLED: 1.0"));
    }

    @Test
    public void othersAndOwnLeavesInTabsWithTheStatusFilter() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        SuperActivity leave = module(30);
        RecyclerView list = leave.findViewById(R.id.rv);
        row(leave.getWindow().getDecorView(), R.id.rv, "Minor surgery");
        shadowOf(leave).clickMenuItem(R.id.filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.radioButtonShowCancelled).performClick();
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertTrue(AppHost.texts(list).contains("Holiday with family"));

        ((android.support.design.widget.TabLayout) leave.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertTrue(AppHost.texts(leave.findViewById(R.id.errorContainer)).contains("No record found."));
    }

    @Test
    public void helpIsShownOverTheFirstDay() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        IndividualStaffLeaveListActivity days = days("Minor surgery");
        shadowOf(days).clickMenuItem(R.id.legend);
        Activity help = AppHost.next(5000);
        assertTrue(help instanceof MyHelpActivity);
        // The help screen receives 1 in its screen extra, and the staff per-day section must be
        // the visible one.
        assertEquals(1, help.getIntent().getIntExtra("screen", 0));
        assertEquals(View.VISIBLE, help.findViewById(R.id.containerStaffIndividualLeaveDates).getVisibility());
    }

    // ------------------------------------------------------------------ the stand-in's rules

    @Test
    public void theStandInRefusesWhatTheLeaveDataDoesNotAllow() throws Exception {
        // Four sessions, so each refusal is tried by the user it concerns.
        UserAccount aarav = AppHost.session("aarav", "aarav123");
        UserAccount kabir = AppHost.session("student1", "student123");
        UserAccount teacher = AppHost.session("teacher1", "teacher123");
        UserAccount teacher2 = AppHost.session("teacher2", "teacher234");
        // An end date before the start is refused.
        assertTrue(api().updateLeave(aarav.token, text("201"), text(day(3)), text(day(2)), text("Other"), text("x"), null)
                .execute().body().string().contains("cannot be before"));
        // Cancelling leave 902 as another student finds no such leave, and as its owner it is
        // refused because the leave is not pending.
        assertTrue(api().cancelLeave(kabir.token, "902").execute().body().string().contains("No such leave"));
        assertTrue(api().cancelLeave(aarav.token, "902").execute().body().string().contains("Only a pending leave"));
        // Approving 902 fails as no longer pending, and a student approving 901 has no rights.
        assertTrue(api().approveLeave(teacher.token, "902", 1).execute().body().string().contains("no longer pending"));
        assertTrue(api().approveLeave(aarav.token, "901", 1).execute().body().string().contains("no rights"));

        // A per-day update of leave 953 with one day id and one status filled in by String.format.
        String days = "{\"leave_id\":\"953\",\"comment\":\"\",\"leave_details\":[{\"id\":\"%s\",\"status\":%d}]}";
        // teacher2 may not set status 2 on day 966, and for teacher1 the leave does not exist.
        assertTrue(api().getLeaveDetails(teacher2.token, json(String.format(days, "966", 2))).execute().body().string().contains("cannot set"));
        assertTrue(api().getLeaveDetails(teacher.token, json(String.format(days, "966", 2))).execute().body().string().contains("No such leave"));
        // Day 961 of leave 951 cannot be set to status 3 by teacher2.
        String past = "{\"leave_id\":\"951\",\"comment\":\"\",\"leave_details\":[{\"id\":\"961\",\"status\":3}]}";
        assertTrue(api().getLeaveDetails(teacher2.token, json(past)).execute().body().string().contains("cannot set"));
        // teacher1's all-leave list holds "Moving house" but not "Minor surgery", the leave
        // teacher2 works on in the earlier tests.
        assertTrue(api().postStaffLeave(teacher.token, json("{\"action_type\":\"all_leave\",\"permission_all\":1}"))
                .execute().body().string().contains("Moving house"));
        assertTrue(!api().postStaffLeave(teacher.token, json("{\"action_type\":\"all_leave\",\"permission_all\":1}"))
                .execute().body().string().contains("Minor surgery"));
    }
}
