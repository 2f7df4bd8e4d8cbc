/*
 * Runs the holiday screens under Robolectric against a local Server that is started before and
 * stopped after each test, after signing in through AppHost as a student, a teacher or an admin.
 * The list is SuperActivity opened with menu_name 20, and rows() flattens its shown rows into one
 * text so checks can match substrings such as "name / date weekday". The editor is
 * AddHolidayActivity, filled by add() and pick(). Each test that saves something then checks the
 * result by opening the list again, sometimes as another user.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddHolidayActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.stub.Server;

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

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

/** Holidays (menu 20): the list, and adding, editing and the refused dates on AddHolidayActivity. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp")
public class HolidaysTest {

    /**
     * Expected form of every date in a row, e.g. day five of March prints as "05 Mar" plus the
     * four-digit year; the fixed English locale keeps month names the same whatever the JVM
     * default is.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /**
     * Uses the application context because no activity exists yet when a test opens the list.
     */
    private static SuperActivity holidays() {
        return AppHost.start(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 20));
    }

    /** The list's rows, one text each, once the list has come in. */
    private static String rows(SuperActivity screen) throws InterruptedException {
        // R.id.rv is the holiday RecyclerView; the method fails the test instead of returning an
        // empty text.
        RecyclerView list = screen.findViewById(R.id.rv);
        // Waits up to 10000 ms for the first row, because the rows arrive after the screen has
        // started.
        assertTrue(AppHost.await(() -> list.getChildCount() > 0, 10000));
        StringBuilder rows = new StringBuilder();
        // getChildCount counts only laid-out rows, so rows below the screen are not read; the tall
        // screen qualifier on the class leaves room for more of them.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row spread over several TextViews or lines becomes one line, so "Winter vacation /
            // <start> to <end>" can be matched as one piece.
            rows.append(AppHost.texts(list.getChildAt(i)).replace('\n', ' ')).append('\n');
        }
        return rows.toString();
    }

    /**
     * Works on the latest dialog, so a date field must have been tapped just before; updateDate
     * takes a zero-based month, so March (3 in LocalDate) is passed as 2.
     */
    private static void pick(LocalDate day) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that OK queued, so the chosen date reaches the screen before
        // the next step.
        AppHost.idle();
    }

    private static AddHolidayActivity add(String name) {
        // Started without the holidayBean extra, which the edit path passes; the typed name is
        // only submitted once btnApplyLeave is clicked.
        AddHolidayActivity add = AppHost.start(AddHolidayActivity.class);
        ((EditText) add.findViewById(R.id.etHolidayName)).setText(name);
        return add;
    }

    @Test
    public void studentSeesSingleDaysWithTheirWeekdayAndVacationsAsRanges() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        SuperActivity screen = holidays();
        String rows = rows(screen);
        // Founders' Day is expected four days from today, followed by its full English weekday; if
        // today is a Monday, the row ends in "Friday".
        LocalDate founders = LocalDate.now().plusDays(4);
        assertTrue(rows, rows.contains("Founders' Day / " + founders.format(SHOWN) + " " + founders.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)));
        // A vacation shows its first and last day joined by "to", here 45 and 59 days from today,
        // with no weekday.
        assertTrue(rows, rows.contains("Winter vacation / " + LocalDate.now().plusDays(45).format(SHOWN) + " to " + LocalDate.now().plusDays(59).format(SHOWN)));
        // Teachers' Day must come before Founders' Day in the list's order.
        assertTrue(rows.indexOf("Teachers' Day") < rows.indexOf("Founders' Day"));
        // A student gets no add button.
        assertFalse(screen.findViewById(R.id.add_work).isShown());
    }

    @Test
    public void adminAddsAHolidayThatAStudentThenSees() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        SuperActivity screen = holidays();
        // Called only to wait until the list has loaded; the admin's add button is clicked after
        // that.
        rows(screen);
        screen.findViewById(R.id.add_work).performClick();
        // Robolectric only records the started Intent, so the test checks its target and then
        // opens the editor itself through add().
        assertEquals(AddHolidayActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AddHolidayActivity add = add("Science fair");
        // No date is picked, so the saved holiday falls on today, which the student's row later
        // shows.
        add.findViewById(R.id.btnApplyLeave).performClick();
        // The editor finishes only after the save has been answered; the success toast is checked
        // after that.
        assertTrue(AppHost.await(add::isFinishing, 10000));
        assertEquals("Holiday added successfully", ShadowToast.getTextOfLatestToast());

        // The list is opened again as the student, so the check covers what another role sees.
        AppHost.signedIn("aarav", "aarav123");
        assertTrue(rows(holidays()).contains("Science fair / " + LocalDate.now().format(SHOWN)));
    }

    @Test
    public void adminAddsAVacationFromOneDayToAnother() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        AddHolidayActivity add = add("Spring break");
        // Choosing vacation shows the end-date field, which a single day does not have.
        add.findViewById(R.id.radioButtonVacation).performClick();
        assertTrue(add.findViewById(R.id.containerToDate).isShown());
        // Seventy days ahead; the end date is five days after that.
        LocalDate start = LocalDate.now().plusDays(70);
        // The end date is picked before the start date, so the screen must accept the two dates in
        // either order.
        add.onClickEndDate(null);
        pick(start.plusDays(5));
        add.onClickStartDate(null);
        pick(start);
        add.findViewById(R.id.btnApplyLeave).performClick();
        assertTrue(AppHost.await(add::isFinishing, 10000));

        assertTrue(rows(holidays()).contains("Spring break / " + start.format(SHOWN) + " to " + start.plusDays(5).format(SHOWN)));
    }

    @Test
    public void adminRenamesAHolidayFromTheList() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        SuperActivity screen = holidays();
        rows(screen);
        RecyclerView list = screen.findViewById(R.id.rv);
        // The second row is expected to hold Autumn break; its tap starts an editor Intent instead
        // of opening it in place.
        list.getChildAt(1).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // The Intent carries the holiday as a string extra named holidayBean, which includes its
        // name.
        assertTrue(edit.getStringExtra("holidayBean").contains("Autumn break"));
        // Starting the editor with that Intent puts it in edit mode, where the submit button reads
        // Update.
        AddHolidayActivity screenForEdit = AppHost.start(AddHolidayActivity.class, edit);
        assertEquals("Update", ((TextView) screenForEdit.findViewById(R.id.btnApplyLeave)).getText().toString());
        ((EditText) screenForEdit.findViewById(R.id.etHolidayName)).setText("Autumn holidays");
        screenForEdit.findViewById(R.id.btnApplyLeave).performClick();
        assertTrue(AppHost.await(screenForEdit::isFinishing, 10000));

        String rows = rows(holidays());
        // The old name must be gone, so the save replaced the holiday rather than adding a second
        // one.
        assertTrue(rows, rows.contains("Autumn holidays") && !rows.contains("Autumn break"));
    }

    @Test
    public void facultyWithoutTheEditRightOpensNothing() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity screen = holidays();
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.rv)).getChildAt(0).performClick();
        // A null next Intent means tapping a row started no activity at all.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // The add button must be GONE for this teacher, not merely hidden behind something else.
        assertEquals(View.GONE, screen.findViewById(R.id.add_work).getVisibility());
    }

    @Test
    public void blankNameOrEndBeforeStartGetsTheScreensMessageAndStays() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        // Two spaces count as blank, so the name is trimmed before it is checked.
        AddHolidayActivity add = add("  ");
        add.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Holiday Name cannot be blank!", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.etHolidayName)).setText("Spring break");
        add.findViewById(R.id.radioButtonVacation).performClick();
        add.onClickStartDate(null);
        // Start 10 days ahead and end 8 days ahead, so the end comes two days before the start and
        // must be refused.
        pick(LocalDate.now().plusDays(10));
        add.onClickEndDate(null);
        pick(LocalDate.now().plusDays(8));
        add.findViewById(R.id.btnApplyLeave).performClick();
        // Waited for because this message can appear after an asynchronous step, unlike the
        // blank-name toast, which is checked at once.
        assertTrue(AppHost.await(() -> "The end date can't be before the start date".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(add.isFinishing());
        // Opening the list again confirms that neither refused attempt saved anything.
        assertFalse(rows(holidays()).contains("Spring break"));
    }
}
