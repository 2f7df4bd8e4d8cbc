/*
 * Robolectric tests of the to-do list, of adding to-dos, of the reminders due today and of the
 * reminder job's notifications, each against its own server. Tests sign in, sometimes add a to-do
 * straight through the API client, open the list through SuperActivity and wait for rows, dialogs
 * or toasts. The asserted row strings join the texts of a row and of successive rows with " / ".
 * The reminder job tests start the launcher, catch the job service it starts, run that service
 * once and read the notifications it posts.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddTodoActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.TodoReminderActivity;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.service.ToDoReminderJobSchedulerService;
import com.brirotro.edu.stub.Server;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The to-do list (menu 16), adding a to-do, today's reminders and the reminder job's notification. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp")
public class TodoTest {

    /**
     * The form in which the rows show due dates: day, short month name and four-digit year. The
     * English locale keeps month names the same on every machine.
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
     * Opens the list. Its reply waits (the stand-in answers one request at a time) until the screen
     * has drawn its first frame with its options menu, as a reply over a network comes after that.
     */
    private SuperActivity todo() {
        // The lock is held only while AppHost.start runs, so the held reply goes out once start
        // returns.
        synchronized (server.api()) {
            return AppHost.start(SuperActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 16));
        }
    }

    /** The rows of the tab shown, once the list has come in ("" for an empty tab). */
    private static String rows(Activity screen) throws InterruptedException {
        // This wait's condition never holds, so it always runs its full 300 and its result is
        // ignored; it gives the screen time to start a reload before the check below. Without it,
        // rows from before a tab change could be read as the new ones.
        AppHost.await(() -> false, 300);
        assertTrue(AppHost.await(() -> !AppHost.texts(screen.findViewById(R.id.todoList)).isEmpty()
                || screen.findViewById(R.id.noRecordTextView).isShown(), 10000));
        return AppHost.texts(screen.findViewById(R.id.todoList));
    }

    private static String tab(Activity screen, int tabId) throws InterruptedException {
        // Clicking a tab switches the list to that status before the rows are read.
        screen.findViewById(tabId).performClick();
        return rows(screen);
    }

    /** Starts the selection with the first row and picks the action mode's item. */
    private static void selectFirstAnd(Activity screen, int itemId) {
        ((ListView) screen.findViewById(R.id.todoList)).setItemChecked(0, true);
        // Checking a list item starts the selection action mode. The mode is read from the
        // AppCompat delegate's private mActionMode field so that its menu items can be run.
        ActionMode mode = ReflectionHelpers.getField(((SuperActivity) screen).getDelegate(), "mActionMode");
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(itemId), 0);
    }

    private static Button reminderBadge(Activity screen) throws InterruptedException {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(AppHost.await(() -> toolbar.getMenu().findItem(R.id.reminder_badge) != null
                && toolbar.getMenu().findItem(R.id.reminder_badge).isVisible(), 10000));
        // The badge is the action view of the reminder_badge item, a Button whose text is the
        // count of reminders.
        return (Button) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.reminder_badge));
    }

    private static void addTodo(UserAccount user, String subject, LocalDate due) throws Exception {
        ApiClient.getInstance().getApiService().postToDo(user.token, RequestBody.create(MediaType.parse("application/json"),
                "{\"subject\":\"" + subject + "\",\"due_date\":\"" + due + "\",\"status\":\"TODO\"}")).execute();
    }

    /** Starts the app, which schedules the reminder job, and runs that job once. */
    private static NotificationManager reminderJobFromTheStart() throws Exception {
        AppHost.start(LauncherActivity.class);
        Intent job = null;
        // Up to 100 tries of about 50 ms each, idling the main looper between them, for a started
        // service that is the reminder job. getNextStartedService takes each started service off
        // the queue, so other services seen here are dropped.
        for (int i = 0; i < 100 && job == null; i++) {
            AppHost.idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            job = started != null && started.getComponent().getClassName().equals(ToDoReminderJobSchedulerService.class.getName()) ? started : null;
            Thread.sleep(50);
        }
        // create and then startCommand, with flags 0 and start id 1, run the job once, as the
        // system would start it.
        Robolectric.buildService(ToDoReminderJobSchedulerService.class, job).create().startCommand(0, 1);
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void addedToDoDueTodayIsListedAndCountedInTodaysReminders() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        AddTodoActivity add = AppHost.start(AddTodoActivity.class);
        ((EditText) add.findViewById(R.id.title_edittext)).setText("Collect the science fair forms");
        shadowOf(add).clickMenuItem(R.id.send);
        // Saving closes the add screen, which must also report RESULT_OK.
        assertTrue(AppHost.await(add::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        SuperActivity screen = todo();
        String rows = rows(screen);
        assertTrue(rows, rows.contains("Collect the science fair forms / " + LocalDate.now().format(SHOWN)));
        // The badge counts 2: the to-do just added, and Check 5-A homework notebooks, which is
        // also due today for this teacher.
        assertEquals("2", reminderBadge(screen).getText().toString());
    }

    @Test
    public void blankTitleGetsTheScreensMessageAndSendsNothing() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        AddTodoActivity add = AppHost.start(AddTodoActivity.class);
        ((EditText) add.findViewById(R.id.title_edittext)).setText("   ");
        shadowOf(add).clickMenuItem(R.id.send);
        // The toast is read without waiting, so the check runs at once during the click.
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void changingTheStatusOfSelectedOnesMovesThemToThatGroup() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity screen = todo();
        assertTrue(rows(screen).contains("Check 5-A homework notebooks"));
        selectFirstAnd(screen, R.id.item_status_change);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertTrue(AppHost.await(() -> "To-do updated".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The default tab no longer holds the row.
        assertFalse(rows(screen).contains("Check 5-A homework notebooks"));
        assertTrue(tab(screen, R.id.completed_tab).contains("Check 5-A homework notebooks"));
        // The other rows keep their status.
        assertTrue(tab(screen, R.id.inprogress_tab).contains("Prepare the fractions test"));
    }

    @Test
    public void deletingSelectedOnesRemovesThem() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity screen = todo();
        assertTrue(tab(screen, R.id.inprogress_tab).contains("Prepare the fractions test"));
        // The first row of the in-progress tab is the one selected and deleted.
        selectFirstAnd(screen, R.id.item_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> "To-do deleted".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Both a newly opened list and the old screen's in-progress tab must be missing the row.
        assertFalse(rows(todo()).contains("Prepare the fractions test") || tab(screen, R.id.inprogress_tab).contains("Prepare the fractions test"));
    }

    @Test
    public void todaysRemindersAreMarkedDoneOrMovedAndTheListReloads() throws Exception {
        UserAccount teacher = AppHost.signedIn("teacher1", "teacher123");
        addTodo(teacher, "Return the lab keys", LocalDate.now());
        SuperActivity screen = todo();
        rows(screen);
        reminderBadge(screen).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        TodoReminderActivity reminders = AppHost.start(TodoReminderActivity.class, opened);
        ListView list = reminders.findViewById(R.id.reminderList);
        assertTrue(AppHost.texts(list).contains("Check 5-A homework notebooks / Done / Move / Return the lab keys / Done / Move"));

        // Done removes the first reminder, which leaves one row.
        list.getChildAt(0).findViewById(R.id.btnDone).performClick();
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 1, 10000));
        // Move opens a date picker for the new due date.
        list.getChildAt(0).findViewById(R.id.btnMove).performClick();
        LocalDate later = LocalDate.now().plusDays(3);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once moved, the to-do is no longer due today, so the list is empty and the empty-list
        // text shows.
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 0, 10000));
        assertTrue(reminders.findViewById(R.id.noRecordTextView).isShown());
        assertEquals(Activity.RESULT_OK, shadowOf(reminders).getResultCode());

        // Handing the reminder screen's RESULT_OK back to the list makes it reload: the moved
        // to-do shows its date three days ahead, and the one marked done is in the completed tab.
        shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(rows(screen).contains("Return the lab keys / " + later.format(SHOWN)));
        assertTrue(tab(screen, R.id.completed_tab).contains("Check 5-A homework notebooks"));
    }

    @Test
    public void reminderJobNotifiesAStudentOfTheToDoDueTodayAndOpensTheList() throws Exception {
        // student1 has one to-do due today.
        AppHost.signedIn("student1", "student123");
        NotificationManager manager = reminderJobFromTheStart();
        assertTrue(AppHost.await(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Today's Due Date Reminder", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1 Reminders for student1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens SuperActivity with menu 16, the to-do list.
        assertEquals(16, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("menu_name", 0));
    }

    @Test
    public void reminderJobKeepsANotificationForEachAccountWithAToDoDueToday() throws Exception {
        // staff1 gets a to-do due today through the API before teacher1 and student1 also sign in
        // on this device.
        addTodo(AppHost.signedIn("staff1", "staff123"), "Order the exam stationery", LocalDate.now());
        AppHost.signedIn("teacher1", "teacher123");
        AppHost.signedIn("student1", "student123");
        NotificationManager manager = reminderJobFromTheStart();
        // The job's notifications are counted once it has run.
        assertTrue(AppHost.await(() -> shadowOf(manager).getAllNotifications().size() == 2, 10000));
    }

    @Test
    public void helpTourGoesFromTheHelpItemToTheAddButton() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity screen = todo();
        rows(screen);
        shadowOf(screen).clickMenuItem(R.id.help);
        // The help menu item starts a tour whose first step describes the help item.
        assertTrue(AppHost.texts(screen).contains("Displays this help screen"));
        android.view.ViewGroup decor = (android.view.ViewGroup) screen.getWindow().getDecorView();
        // The tour's overlay is the last child added to the decor view; clicking it moves on to
        // the next step, about the add button.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        assertTrue(AppHost.texts(screen).contains("User can add new TODOs"));
    }
}
