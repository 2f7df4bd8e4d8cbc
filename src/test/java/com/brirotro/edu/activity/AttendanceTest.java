/*
 * Tests the attendance module opened through SuperActivity with menu_name 8, which leads to a
 * different screen for each role. Teachers take the roll by standard and division, and students
 * see a daily or period calendar with monthly totals. signIn stores the account's access rights
 * before any screen opens, and each test calls it again whenever it changes user. Expected totals
 * are worked out from seeded offsets counted back from today, so they stay right on any run date.
 * Helpers wait on screen text or spinner contents because the data arrives asynchronously.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AttendanceTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** Signs in as the user, keeping the access rights of the sign-in reply as LoginTask does. */
    private static void signIn(String user, String password) throws Exception {
        UserAccount account = AppHost.signedIn(user, password);
        // Rights are written against the master uid of the account just signed in. Calling this
        // again mid-test makes the next screen use the new user's rights.
        new SchoolDataAccess(RuntimeEnvironment.getApplication()).updateAccessRightsByMasterUid(account.masterUid, account.accessRights);
    }

    /** The attendance module as the dashboard's tile opens it for the signed-in user. */
    private static Activity openAttendance() throws InterruptedException {
        // SuperActivity may finish at once after starting the module's own screen; in that case
        // the next started activity is returned, otherwise the host itself is the screen.
        Activity host = AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class)
                .putExtra("menu_name", 8));
        Activity screen = host.isFinishing() ? AppHost.next(5000) : host;
        // The condition never holds, so this only pauses for 300 to let the screen's first loads
        // run.
        AppHost.await(() -> false, 300);
        return screen;
    }

    private static void pick(Spinner spinner, String item) throws InterruptedException {
        // Waits until the spinner holds more than one item. It then selects every position whose
        // item equals the text, so the last match wins. If nothing matches, the selection stays
        // unchanged.
        assertTrue(AppHost.await(() -> spinner.getCount() > 1, 10000));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // A short pause so lists that depend on this choice can load.
        AppHost.await(() -> false, 300);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The present, absent (and leave) totals of the month the calendar shows, once they have come in. */
    private static String totals(Activity screen) throws InterruptedException {
        // The absent count reads "-" or empty until the month's data arrives, so waiting on it
        // avoids returning placeholder totals. A result looks like "3/1".
        assertTrue(AppHost.await(() -> !text(screen, R.id.tvAbsentCount).equals("-")
                && !text(screen, R.id.tvAbsentCount).isEmpty(), 10000));
        return text(screen, R.id.tvPresentCount) + "/" + text(screen, R.id.tvAbsentCount);
    }

    private static String totalsWithLeave(Activity screen) throws InterruptedException {
        // Adds the leave count to the totals, giving for example "4/1/1".
        return totals(screen) + "/" + text(screen, R.id.tvLeaveCount);
    }

    /** The seeded present, absent and leave days (days before today) of a student that fall in the month of the given day. */
    private static String seeded(LocalDate month, int[] present, int[] absent, int[] leave) {
        return inMonth(month, present) + "/" + inMonth(month, absent) + "/" + inMonth(month, leave);
    }

    /**
     * Counts the offsets whose date, that many days before today, falls in the same month and year
     * as month. For example, on the 15th the offsets {1, 2, 20, 33} land on the 14th, the 13th and
     * two dates in earlier months, so the current month counts 2.
     */
    private static int inMonth(LocalDate month, int[] daysAgo) {
        int n = 0;
        for (int ago : daysAgo) {
            LocalDate day = LocalDate.now().minusDays(ago);
            n += day.getMonth() == month.getMonth() && day.getYear() == month.getYear() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void dayTakenWithTwoAbsenteesShowsOnTheStudentsCalendar() throws Exception {
        signIn("aarav", "aarav123");
        // Records the student's totals before the roll as present/absent strings, which are
        // compared after the roll.
        String[] before = totals(openAttendance()).split("/");

        signIn("teacher1", "teacher123");
        Activity take = openAttendance();
        pick(take.findViewById(R.id.standard_select_spinner), "5");
        pick(take.findViewById(R.id.division_select_spinner), "A");
        RecyclerView grid = take.findViewById(R.id.rvAttendance);
        // Standard 5, division A has two rows. Clicking both marks them absent, as the toast
        // reporting 0 present, 2 absent confirms.
        assertTrue(AppHost.await(() -> grid.getChildCount() == 2, 10000));
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        shadowOf(take).clickMenuItem(R.id.atttendance_send);
        assertTrue(AppHost.await(() -> "Absent: 2".equals(text(take, R.id.tvAbsent)), 10000));
        assertEquals("Attendance saved: 0 present, 2 absent", ShadowToast.getTextOfLatestToast());

        signIn("aarav", "aarav123");
        String[] after = totals(openAttendance()).split("/");
        // The present total is unchanged and the absent total rises by exactly one, for the day
        // just taken.
        assertEquals(before[0], after[0]);
        assertEquals(Integer.parseInt(before[1]) + 1, Integer.parseInt(after[1]));
    }

    @Test
    public void submitWithoutStandardOrDivisionAsksForThem() throws Exception {
        signIn("teacher1", "teacher123");
        Activity take = openAttendance();
        // With nothing chosen, sending asks for the standard first. Once the standard is set, it
        // asks for the division.
        shadowOf(take).clickMenuItem(R.id.atttendance_send);
        assertEquals("Please Select Standard", ShadowToast.getTextOfLatestToast());
        pick(take.findViewById(R.id.standard_select_spinner), "5");
        shadowOf(take).clickMenuItem(R.id.atttendance_send);
        assertEquals("Please Select Division", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rollRefusedByTheServerShowsItsMessage() throws Exception {
        signIn("pteacher", "pteacher123");
        Activity take = openAttendance();
        pick(take.findViewById(R.id.standard_select_spinner), "8");
        pick(take.findViewById(R.id.division_select_spinner), "A");
        // For pteacher, class 8 A, the server refuses the roll, and its message (containing
        // "period by period") appears in the no-record text.
        assertTrue(AppHost.await(() -> text(take, R.id.noRecordTextView).contains("period by period"), 10000));
    }

    @Test
    public void dailyCalendarShowsTheMonthAndTheMonthBefore() throws Exception {
        signIn("aarav", "aarav123");
        Activity calendar = openAttendance();
        assertTrue(calendar instanceof ViewDailyAttendanceActivity);
        // day 10 ago was marked absent, and falls in the student's confirmed leave
        int[] present = {1, 2, 20, 33}, absent = {40}, leave = {10};
        // The expected totals come from the same offsets, counted for the current month.
        assertEquals(seeded(LocalDate.now(), present, absent, leave), totalsWithLeave(calendar));
        ((MaterialCalendarView) calendar.findViewById(R.id.calendarView)).goToPrevious();
        // Moving to the previous month resets the absent count to "-" until that month loads;
        // totalsWithLeave then waits for it.
        assertEquals("-", text(calendar, R.id.tvAbsentCount));
        assertEquals(seeded(LocalDate.now().minusMonths(1), present, absent, leave), totalsWithLeave(calendar));
    }

    @Test
    public void calendarGuideStepsThroughTheScreen() throws Exception {
        signIn("aarav", "aarav123");
        Activity calendar = openAttendance();
        totals(calendar);
        shadowOf(calendar).clickMenuItem(R.id.help);
        // Each guide step is taken as the topmost child of the decor view, and clicking it
        // advances to the next step. After the fourth step, the last step's text must be gone.
        ViewGroup decor = (ViewGroup) calendar.getWindow().getDecorView();
        for (String step : new String[]{"Displays this help screen", "Change Month by tapping on arrows or by swiping right or left",
                "The RED dot represents the Absent", "This will display monthly attendance count"}) {
            AppHost.idle();
            View guide = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(step, String.join(" / ", AppHost.texts(calendar)).contains(step));
            guide.performClick();
        }
        AppHost.idle();
        assertTrue(!String.join(" / ", AppHost.texts(calendar)).contains("monthly attendance count"));
    }

    @Test
    public void periodCalendarOpensTheDaysPeriods() throws Exception {
        signIn("pstudent", "pstudent123");
        ViewPeriodAttendanceActivity calendar = (ViewPeriodAttendanceActivity) openAttendance();
        // The monthly counter becomes visible once the period data has arrived.
        assertTrue(AppHost.await(() -> calendar.findViewById(R.id.containerMonthlyCounter).getVisibility() == View.VISIBLE, 10000));
        LocalDate now = LocalDate.now();
        // An offset repeats when that day holds several periods. Day 1 counts as two present
        // periods and one absent, and the total is present plus absent.
        int present = inMonth(now, new int[]{1, 1, 2, 2, 20, 33, 40}), absent = inMonth(now, new int[]{1, 10, 33});
        assertEquals(present + "/" + absent + "/" + (present + absent), text(calendar, R.id.tvPresentCount) + "/"
                + text(calendar, R.id.tvAbsentCount) + "/" + text(calendar, R.id.tvTotalCount));

        // Picks yesterday unless yesterday was a Sunday, in which case it picks the day before.
        // The offsets give day 1 three periods (second absent) and day 2 two periods (both
        // present), which sets the expected row count and the second period's status.
        boolean sunday = now.minusDays(1).getDayOfWeek() == DayOfWeek.SUNDAY;
        LocalDate day = now.minusDays(sunday ? 2 : 1);
        // CalendarDay.from is given a zero-based month here, hence getMonthValue() - 1.
        calendar.onDateSelected(calendar.calendarView, CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()), true);
        Activity detail = AppHost.next(5000);
        RecyclerView periods = detail.findViewById(R.id.rv);
        assertTrue(AppHost.await(() -> periods.getChildCount() == (sunday ? 2 : 3), 10000));
        List<String> texts = AppHost.texts(detail);
        // The joined texts must list Mathematics and then English, each with its time and status,
        // in that order.
        assertTrue(texts.toString(), String.join(" / ", texts).contains("Mathematics / 09:00 - 09:45 / Present / English / 09:45 - 10:30 / "
                + (sunday ? "Present" : "Absent")));
    }
}
