/*
 * Exercises the announcement list and detail screens on Robolectric, against a Server started
 * fresh for each test. The tests open menu 3 as staff and menu 4 as a student or parent. rows()
 * waits until the adapter holds an exact count and some rows are laid out, and detail() opens one
 * announcement by id and gives it a second to load. Several tests switch the signed-in user
 * midway, so later screens see what the earlier user did on the server.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddAnnouncementActivity;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.AnnouncementStatusViewActivity;
import com.brirotro.edu.activity.BirthdayGreetingsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.stub.Json;
import com.brirotro.edu.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AnnouncementsTest {

    private Server server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /** The announcement list as the dashboard tile opens it. */
    private Activity list(int menuId) {
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", menuId));
    }

    /** The list once it shows the given number of rows. */
    private static RecyclerView rows(Activity screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rv_announcements);
        // Requiring laid-out children as well as the count lets row() find view holders at once;
        // the assertion fails if the count is not reached within ten seconds.
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0, 10000));
        return list;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Returns null for a position that has no laid-out view, so callers pick positions already
        // on screen.
        return list.findViewHolderForAdapterPosition(position);
    }

    private Activity detail(String id) throws InterruptedException {
        Activity screen = AppHost.start(AnnouncementDetailActivity.class,
                new Intent(context, AnnouncementDetailActivity.class).putExtra("announcementID", id));
        // The condition is never true, so this just gives the detail a second to load.
        AppHost.await(() -> false, 1000);
        return screen;
    }

    /** The announcements that the user may read, as the list fetches them. */
    private static String announcementsFor(UserAccount reader) throws Exception {
        // Calls the API service directly with no filters and page 1, so the result shows what the
        // server now holds, apart from any screen.
        return ApiClient.getInstance().getApiService()
                .getAnnouncementSearchAd(reader.token, null, null, null, null, null, 1).execute().body().string();
    }

    @Test
    public void staffListIsSearchedByTitle() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity screen = list(3);
        rows(screen, 4);

        // The filter menu item brings up the title field and the search button.
        shadowOf(screen).clickMenuItem(R.id.menuFilter);
        ((EditText) screen.findViewById(R.id.etSearchTitle)).setText("test");
        screen.findViewById(R.id.btnSearch).performClick();

        // Only the two announcements matching "test" remain.
        RecyclerView list = rows(screen, 2);
        assertTrue(AppHost.texts(screen).contains("Timetable for the test week"));
        assertFalse(AppHost.texts(screen).contains("School reopens on Monday"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void listLoadsItsNextPageBelowTheFirst() throws Exception {
        // Stops the per-test server so the seed can be enlarged and a new server started on it.
        server.stop();
        Map<String, Object> seed;
        try (InputStream in = Server.class.getResourceAsStream("/seed.json")) {
            seed = Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<Object> announcements = Json.list(seed.get("announcements"));
        // Adds ten entries built from the first seeded announcement, with ids 901 to 910, titles
        // "Circular 1" to "Circular 10" and a distinct date string each.
        for (int i = 1; i <= 10; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> old = (Map<String, Object>) Json.copy(announcements.get(0));
            old.put("id", String.valueOf(900 + i));
            old.put("title", "Circular " + i);
            old.put("date", "today-" + (10 + i));
            announcements.add(old);
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, Json.write(seed).getBytes(StandardCharsets.UTF_8));
        // The new server reads the enlarged seed from a temp file, and the system property points
        // the app's API host at it.
        server = Server.start(0, file);
        System.setProperty("edu.api.host", server.baseUrl());
        AppHost.signedIn("aarav", "aarav123");

        Activity screen = list(4);
        // Four seeded announcements plus the ten added ones make 14: the first page shows 10, and
        // scrolling to the last row, index 9, makes the list fetch the remaining 4.
        rows(screen, 10).scrollToPosition(9);
        RecyclerView list = rows(screen, 14);
        list.scrollToPosition(13);
        // Gives the scroll half a second to lay out the last row so its text is on screen.
        AppHost.await(() -> false, 500);

        assertTrue(AppHost.texts(screen).contains("Circular 10"));
    }

    @Test
    public void detailDownloadsItsAttachment() throws Exception {
        UserAccount parent = AppHost.signedIn("parent1", "parent123");
        Activity screen = detail("603");
        assertTrue(AppHost.texts(screen).contains("Timetable for the test week"));

        screen.findViewById(R.id.tvViewAttachments).performClick();
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The attachments open in a dialog; the wait is for its single file row.
        AppHost.await(() -> files.getChildCount() == 1, 5000);
        files.performItemClick(files.getChildAt(0), 0, 0);

        // The DownloadManager shadow keeps the enqueued request, so its URI and headers can be
        // checked without downloading anything.
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(server.baseUrl() + "/V2.16.1/files/651/test-week-timetable.txt", shadowOf(request).getUri().toString());
        // The request headers carry the parent's token.
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains(parent.token));
    }

    @Test
    public void seenByTabsListWhoHasOpenedIt() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Opening the detail as the student marks it seen before the teacher looks.
        detail("602");

        AppHost.signedIn("teacher1", "teacher123");
        Activity staffDetail = detail("602");
        // The student count reflects the one visit made by the student.
        assertTrue(AppHost.texts(staffDetail).contains("1/2"));
        ((View) staffDetail.findViewById(R.id.tvCountStudent).getParent()).performClick();
        Activity seenBy = AppHost.next(5000);

        assertTrue(seenBy instanceof AnnouncementStatusViewActivity);
        assertTrue(AppHost.await(() -> AppHost.texts(seenBy).contains("Aarav Sharma")
                && AppHost.texts(seenBy).contains("Not seen by any parent yet"), 10000));
    }

    @Test
    public void deleteNeedsTheDeleteRight() throws Exception {
        AppHost.signedIn("staff1", "staff123");
        Activity office = list(3);
        // staff1 receives one announcement and cannot delete it: the long press starts no
        // selection, so the tap that follows still opens the detail.
        RecyclerView received = rows(office, 1);
        row(received, 0).itemView.performLongClick();
        row(received, 0).itemView.performClick();
        assertTrue(AppHost.next(5000) instanceof AnnouncementDetailActivity);

        UserAccount teacher = AppHost.signedIn("teacher1", "teacher123");
        Activity screen = list(3);
        RecyclerView list = rows(screen, 4);
        row(list, 1).itemView.performLongClick();
        row(list, 1).itemView.performClick();
        AppHost.idle();
        // The action mode is read by reflection from the delegate's mActionMode field to reach its
        // delete item; the positive button then confirms the deletion.
        ActionMode mode = ReflectionHelpers.getField(((SuperActivity) screen).getDelegate(), "mActionMode");
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(R.id.item_delete), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list drops from 4 rows to 3, and the server no longer returns the deleted
        // announcement to the teacher.
        rows(screen, 3);
        assertFalse(announcementsFor(teacher).contains("Timetable for the test week"));
    }

    @Test
    public void composeOpensFromTheList() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        Activity screen = list(3);
        rows(screen, 4);

        assertTrue(screen.findViewById(R.id.fab).isShown());
        screen.findViewById(R.id.fab).performClick();
        // Half a second for the expanded buttons to appear before fab1 is tapped.
        AppHost.await(() -> false, 500);
        screen.findViewById(R.id.fab1).performClick();

        // Reads the intent the tap started instead of waiting for the compose screen.
        assertEquals(AddAnnouncementActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void birthdayOpensTheGreetingCard() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Row 0 of the student's list is the birthday entry.
        row(rows(list(4), 4), 0).itemView.performClick();
        Activity card = AppHost.next(5000);

        assertTrue(card instanceof BirthdayGreetingsActivity);
        assertTrue(AppHost.describe(card).contains("Happy Birthday, Aarav Sharma!"));
    }

    @Test
    public void listAndDetailComeFromTheCacheOffline() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // Visiting the list and announcement 602 while online fills the cache that the offline
        // visits read.
        rows(list(4), 4);
        detail("602");
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        rows(list(4), 4);
        Activity screen = detail("602");
        assertTrue(AppHost.texts(screen).contains("Mathematics test on Friday"));
        // The detail body is loaded into the WebView with a base URL, so the shadow's last
        // loadDataWithBaseURL call holds it.
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("chapter 3 (fractions)"));
    }
}
