/*
 * Robolectric tests of the timetable and schedule screens as a student, a parent, teachers and an
 * admin see them. Each test signs in through AppHost against a server started before it and
 * stopped after it. Each test then opens a screen from the dashboard menu or straight onto a date.
 * The helpers poll the view tree for shown text, tap rows and read the dialog that opens as "title
 * | message". The expected rows depend on today's date, so tests branch on Sunday, which has no
 * periods, and on whether a day is today.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.stub.Server;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TimetableTest {

    /**
     * Set before every test and stopped after it; one test also stops it partway through, so the
     * screen's later requests fail.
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

    /** The module that the dashboard's Timetable (6) or Schedule (5) tile opens for the signed-in user. */
    private static Activity open(int menu) throws InterruptedException {
        // SuperActivity picks the module from the menu_name extra. When it finishes itself after
        // handing off, the module is the next activity started within 5 s; otherwise SuperActivity
        // shows the module itself.
        Activity host = AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class)
                .putExtra("menu_name", menu));
        return host.isFinishing() ? AppHost.next(5000) : host;
    }

    /** A student's timetable opened on a date, as a timetable change notification opens it. */
    private static Activity studentDay(LocalDate day) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is the form this extra is passed
        // in.
        return AppHost.start(ScheduleDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleDetailsActivity.class)
                .putExtra("timetablechangeDate", day.toString()));
    }

    private static String title(LocalDate day) {
        // Builds the screen's day header: two-digit day, short month, then full weekday and year,
        // in the default locale. Taking the start of the day in the system zone keeps the same
        // calendar day when converting to Date.
        return new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault()).format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /** The shown text view that holds the text, once it is there. */
    private static TextView shown(Activity screen, String text) throws InterruptedException {
        // A one-element array lets the polling lambda hand the match back, since a lambda cannot
        // assign a local variable.
        TextView[] found = new TextView[1];
        // Polls for up to 10 s; on timeout the failure message carries AppHost's description of
        // the screen.
        assertTrue(text + " in " + AppHost.describe(screen), AppHost.await(() -> (found[0] = find(screen.getWindow().getDecorView(), text)) != null, 10000));
        return found[0];
    }

    private static TextView find(View view, String text) {
        // Depth-first search that returns the first match in child order. It uses contains, so
        // "Break" matches a longer row text. isShown also checks ancestors, so text inside hidden
        // containers is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group skips the
        // loop and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row and returns the dialog that it opens, with its title and message. */
    private static AlertDialog tap(Activity screen, String row) throws InterruptedException {
        shown(screen, row).performClick();
        // Runs the click's posted work so that any dialog exists before the shadow is asked for
        // the latest one.
        AppHost.idle();
        // If the click opened no dialog, this is whatever alert dialog was shown last, or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String said(AlertDialog dialog) {
        // Paragraph breaks become " / ", so a message of "Time - A\n\nRoom" reads "Time - A /
        // Room".
        return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage().toString().replace("\n\n", " / ");
    }

    /** Today, or the day before when today is a Sunday, which has no periods; the staff's screens start on today. */
    private static LocalDate schoolDay(Activity screen) throws InterruptedException {
        // On a Sunday, one press of previous_day moves the staff screen to Saturday, and the
        // returned date follows it.
        LocalDate day = LocalDate.now();
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            // Waits for Sunday's empty text first, so the click acts on a loaded day.
            shown(screen, "No periods on this day");
            screen.findViewById(R.id.previous_day).performClick();
            day = day.minusDays(1);
        }
        return day;
    }

    @Test
    public void studentsDayAndTheNext() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // For a student, the Timetable tile opens ScheduleDetailsActivity.
        Activity timetable = open(6);
        assertTrue(timetable instanceof ScheduleDetailsActivity);
        LocalDate today = LocalDate.now();
        shown(timetable, title(today));
        // A period row is "start - end", two spaces, the subject, then the teacher on a new line.
        shown(timetable, today.getDayOfWeek() == DayOfWeek.SUNDAY ? "No periods on this day" : "10:45 - 11:30  Science\nArjun");

        timetable.findViewById(R.id.next_day).performClick();
        shown(timetable, title(today.plusDays(1)));
        shown(timetable, "11:30 - 12:15  Science quiz\nArjun");
    }

    @Test
    public void breakAndEventRowsOpenTheirDialogs() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // the quiz of 5-A is tomorrow and the sports practice in three days, one of them on a school day
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        boolean sunday = tomorrow.getDayOfWeek() == DayOfWeek.SUNDAY;
        // When tomorrow is a Sunday, the screen opens two days later, which is three days from
        // today, where the sports practice falls; otherwise it opens tomorrow, with the quiz.
        Activity timetable = studentDay(sunday ? tomorrow.plusDays(2) : tomorrow);
        assertEquals("BREAK TIME | Time - 10:30 To 10:45", said(tap(timetable, "Break")));
        assertEquals(sunday ? "Event | Details: Sports day practice / Class Room: Playground"
                : "Event | [5-A] / Details: Science quiz / Class Room: Library", said(tap(timetable, sunday ? "Sports day" : "Science quiz")));
        // A regular period's dialog lists class, subject, teacher, time and room.
        assertEquals("Schedule | [5-A] / Subject - MATHEMATICS / Taken By - NEHA / Time - 09:00 to 09:45 / Class Room: Room 101",
                said(tap(timetable, "Mathematics")));
    }

    @Test
    public void holidayAndDayWithoutPeriodsShowTheScreensText() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Four days ahead is a named holiday that also has no periods.
        Activity timetable = studentDay(LocalDate.now().plusDays(4));
        shown(timetable, "Founders' Day");
        shown(timetable, "No periods on this day");

        // The search starts five days out, past the holiday, and stops at the first Sunday, which
        // is at most eleven days from today.
        LocalDate sunday = LocalDate.now().plusDays(5);
        while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) {
            sunday = sunday.plusDays(1);
        }
        Activity empty = studentDay(sunday);
        shown(empty, "No periods on this day");
        // A plain Sunday leaves the holiday-name view hidden.
        assertFalse(empty.findViewById(R.id.holiday_name_textview).isShown());
    }

    @Test
    public void aDayLoadedAfterAnOfflineDayShowsItsHeaderAgain() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        Activity timetable = open(6);
        View header = timetable.findViewById(R.id.linear_for_day_header);
        shown(timetable, title(LocalDate.now()));
        ConnectivityManager connectivity = (ConnectivityManager) timetable.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored once the offline day has been reached.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the reply kept the days of this week; offline, the first day after them can't be loaded
        for (int i = 0; i < 7 && header.isShown(); i++) {
            timetable.findViewById(R.id.next_day).performClick();
        }
        assertFalse(header.isShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A leftward fling with the network back loads that same next day again.
        swipe(timetable, 400, 20);
        assertTrue(AppHost.await(header::isShown, 10000));
        // The empty-day text must go away along with the header's return.
        assertFalse(timetable.findViewById(R.id.noRecordTextView).isShown());
    }

    @Test
    public void anotherParentsChildShowsTheServersMessage() throws Exception {
        AppHost.signedIn("parent2", "parent234");
        // These extras name a student who is not this parent's child, so the screen shows the
        // server's refusal text instead of a day.
        Activity timetable = AppHost.start(ScheduleDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScheduleDetailsActivity.class)
                .putExtra("Student_id", "201").putExtra("Student_name", "Aarav"));
        shown(timetable, "Not your child");
        assertFalse(timetable.findViewById(R.id.linear_for_day_header).isShown());
    }

    @Test
    public void facultyDayPeriodDetailsAndHomework() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // For a teacher, the Schedule tile opens the day's own periods.
        Activity schedule = open(5);
        LocalDate day = schoolDay(schedule);
        shown(schedule, title(day));
        AlertDialog period = tap(schedule, "English");
        // The homework line is expected only when the day is today. On a Sunday, schoolDay steps
        // back to Saturday, whose period carries none.
        assertEquals("Schedule | Class - [5-A] / Subject - ENGLISH" + (day.equals(LocalDate.now()) ? " / Homework - Write a paragraph on 'My School'" : "")
                + " / Time - 09:45 to 10:30 / Class Room: Room 101", said(period));
        // a school that takes attendance by the day offers no attendance from the period
        assertFalse(period.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());

        // The positive button opens AddAssignmentActivity, passing the period's id and its
        // homework id and text as extras.
        period.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity homework = AppHost.next(10000);
        assertTrue(homework instanceof AddAssignmentActivity);
        assertEquals("12", homework.getIntent().getStringExtra("period_id"));
        assertEquals("502", homework.getIntent().getStringExtra("homework_id"));
        assertEquals("Write a paragraph on 'My School'", homework.getIntent().getStringExtra("homework_details"));
    }

    @Test
    public void facultyLeaveTheScheduleWhileTheNextDayLoadsOrFails() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // Two passes. In the first the server still answers. The first pass ends by stopping the
        // server, so in the second the next-day request fails. The test only requires that neither
        // outcome throws once the activity is destroyed.
        for (int left = 0; left < 2; left++) {
            ActivityController<SuperActivity> schedule = Robolectric.buildActivity(SuperActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 5)).setup();
            shown(schedule.get(), title(LocalDate.now()));
            schedule.get().findViewById(R.id.next_day).performClick();
            // Leaves the screen while the next-day request is still pending.
            schedule.pause().stop().destroy();
            // the day's reply, then (the stand-in stopped) its failure, reaches the screen that was left
            AppHost.stop(server);
        }
    }

    @Test
    public void swipingTheDayMovesToTheNextAndBack() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity schedule = open(5);
        LocalDate today = LocalDate.now();
        shown(schedule, title(today));
        // Moving from x 400 to x 20 is a leftward fling, which moves to the next day; the reverse
        // goes back.
        swipe(schedule, 400, 20);
        shown(schedule, title(today.plusDays(1)));
        swipe(schedule, 20, 400);
        shown(schedule, title(today));
    }

    /** A fling across the day's page, once the day has come in. */
    private static void swipe(Activity screen, float fromX, float toX) throws InterruptedException {
        // Waits until the page exists and no loading text remains, so the fling is not dropped
        // while the day is still loading.
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.weekView) != null && !AppHost.texts(screen).contains("Please wait…"), 10000));
        View view = screen.findViewById(R.id.weekView);
        // All three events share the down time t and are 40 ms apart at y 300. For 400 to 20 the
        // move lands at 210, so the fling covers 380 px in 80 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void adminSeesTheDayOfAStandardAndDivision() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        Activity schedule = open(5);
        // An admin must choose a standard and division before any periods appear.
        shown(schedule, "Select the standard and division");
        pick(schedule.findViewById(R.id.standard_select_spinner), "7");
        pick(schedule.findViewById(R.id.division_select_spinner), "B");
        // The returned date is not needed; the call only steps past a Sunday.
        schoolDay(schedule);
        shown(schedule, "09:45 - 10:30  Science\n[7-B]");
        assertEquals("Schedule | Class - [7-B] / Subject - MATHEMATICS / Time - 09:00 to 09:45 / Class Room: Room 302",
                said(tap(schedule, "Mathematics")));
        // An admin's period dialog offers Update as its neutral button.
        assertEquals("Update", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    private static void pick(Spinner spinner, String item) throws InterruptedException {
        // Waits until the spinner holds more than one item, which shows its list has been loaded.
        assertTrue(AppHost.await(() -> spinner.getCount() > 1, 10000));
        // There is no break, so with duplicate items the last match is selected; with no match the
        // selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // The condition is never true, so this only waits 300 ms for the selection's load to
        // start; the result is ignored.
        AppHost.await(() -> false, 300);
    }

    @Test
    public void periodSchoolTakesAPeriodsAttendanceThatTheStudentsCalendarShows() throws Exception {
        // This teacher's school takes attendance per period, so the period dialog's neutral button
        // opens the roll.
        AppHost.signedIn("pteacher", "pteacher123");
        Activity schedule = open(5);
        LocalDate day = schoolDay(schedule);
        AlertDialog period = tap(schedule, "English");
        period.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Activity roll = AppHost.next(10000);
        assertTrue(roll instanceof AddPeriodTypeAttendanceRollNumberListActivity);
        // The roll receives the period's date as an ISO string.
        assertEquals(day.toString(), roll.getIntent().getStringExtra("attendance_date"));
        shown(roll, "ENGLISH");
        RecyclerView grid = roll.findViewById(R.id.rvAttendance);
        assertTrue(AppHost.await(() -> grid.getChildCount() == 2, 10000));
        // Two clicks on a roll of two yield "0 present, 2 absent", so each click leaves that
        // student marked absent.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        shadowOf(roll).clickMenuItem(R.id.atttendance_send);
        assertTrue(AppHost.await(() -> "Attendance saved: 0 present, 2 absent".equals(ShadowToast.getTextOfLatestToast()), 10000));

        AppHost.signedIn("pstudent", "pstudent123");
        // For a student, menu 8 opens the period-attendance calendar.
        ViewPeriodAttendanceActivity calendar = (ViewPeriodAttendanceActivity) open(8);
        // A fixed 300 ms pause so the calendar can load before the date is chosen.
        AppHost.await(() -> false, 300);
        // CalendarDay takes a zero-based month here, hence one is subtracted from LocalDate's
        // one-based month.
        calendar.onDateSelected(calendar.calendarView, CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()), true);
        Activity detail = AppHost.next(5000);
        shown(detail, "English");
        // Each detail row reads "subject, time, status".
        assertTrue(AppHost.describe(detail), AppHost.texts(detail).toString().contains("English, 09:45 - 10:30, Absent"));
    }

    @Test
    public void aStudentWithNoParentsNumberOnThePeriodsRollCanBeTexted() throws Exception {
        AppHost.signedIn("pteacher", "pteacher123");
        Activity schedule = open(5);
        schoolDay(schedule);
        tap(schedule, "English").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Activity roll = AppHost.next(10000);
        RecyclerView grid = roll.findViewById(R.id.rvAttendance);
        assertTrue(AppHost.await(() -> grid.getChildCount() == 2, 10000));
        // A long click on a roll entry opens a dialog whose SMS button tries to text the student.
        // With no messaging app installed, a toast reports the failure.
        grid.getChildAt(0).performLongClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fabSms).performClick();
        assertEquals("Oops! No Messaging app found on the Device!", ShadowToast.getTextOfLatestToast());
    }
}
