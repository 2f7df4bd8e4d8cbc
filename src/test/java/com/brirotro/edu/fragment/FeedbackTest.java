/*
 * Tests the suggestion list (menu 17), the feedback list (menu 23) and the feedback-form list
 * (menu 36) under Robolectric, with a stub server started before each test. It also calls the
 * app's own ApiService directly to check what the server stored or refused. UI steps go through
 * AppHost: sign in, start a screen, take the next started activity, and wait on a condition. When
 * a child screen finishes, its result is passed to the list fragment by calling onActivityResult
 * by hand. Some tests read private fields by reflection, such as the action mode and the form
 * list. AppHost.session gives a second user's token for API checks while another user is signed in
 * on screen.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.activity.AddFeedbackActivity;
import com.brirotro.edu.activity.AddSuggestionActivity;
import com.brirotro.edu.activity.FeedFormDetailActivity;
import com.brirotro.edu.activity.FeedbackDetailActivity;
import com.brirotro.edu.activity.SuggestionDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiService;
import com.brirotro.edu.beans.Assignment;
import com.brirotro.edu.beans.SuggestionReply;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.stub.Server;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Suggestions, feedback to the support team, the feedback forms, and the drawer that leads to the last two. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeedbackTest {

    private final Context context = RuntimeEnvironment.getApplication();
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
        // Uses the same client the app uses, so requests carry the same base address.
        return ApiClient.getInstance().getApiService();
    }

    private static RequestBody json(String value) {
        // Wraps a raw JSON string as a request body for the ApiService calls that take a
        // RequestBody.
        return RequestBody.create(MediaType.parse("application/json"), value);
    }

    private SuperActivity module(int menuId) {
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", menuId));
    }

    /** The row that shows the text in the screen's list with that id, once the list has come in. */
    private static View row(Activity screen, int listId, String text) throws InterruptedException {
        // A one-element array carries the found row out of the lambda, because locals captured by
        // a lambda must be effectively final.
        View[] found = new View[1];
        assertTrue(text, AppHost.await(() -> {
            ViewGroup list = screen.findViewById(listId);
            // findViewById may give null until the list is inflated, and the null check keeps
            // polling instead of failing.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // A row's texts come back as one string, so a fragment such as "How useful" is
                // enough to find a question's row.
                if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    private static void awaitText(Activity screen, String text) throws InterruptedException {
        // Matches either one whole text of the screen or a part of all its texts joined with " /
        // ". This lets a phrase that spans views, or part of a longer text, count as shown.
        assertTrue(text, AppHost.await(() -> AppHost.texts(screen).contains(text) || String.join(" / ", AppHost.texts(screen)).contains(text), 10000));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    // ------------------------------------------------------------------ suggestions

    @Test
    public void parentWritesASuggestionAfterTheScreensMessagesAndTheListShowsIt() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        SuperActivity list = module(17);
        // Waiting for a seeded row first makes sure the list has loaded before the add button is
        // used.
        row(list, R.id.rv, "Longer library hours");
        list.findViewById(R.id.add_suggestion).performClick();
        Activity add = AppHost.next(5000);
        assertTrue(add instanceof AddSuggestionActivity);

        // Sending with nothing filled shows the title message. With only a title, it shows the
        // detail message. Only with both does the screen finish.
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.suggestion_title_edittext)).setText("Sports day in winter");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please enter your suggestion.", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.suggestion_detail_edittext)).setText("Could it be held in December?");
        shadowOf(add).clickMenuItem(R.id.send);
        assertTrue(AppHost.await(add::isFinishing, 10000));

        // The finished screen's result intent is given to the fragment in the container with
        // request code 1. The list must then show the new title.
        list.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onActivityResult(1, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        row(list, R.id.rv, "Sports day in winter");
    }

    @Test
    public void adminRepliesInTheThreadAndTheWriterReadsTheReply() throws Exception {
        // The parent's token is taken without signing the parent in on screen, so the admin can be
        // the one signed in.
        UserAccount parent = AppHost.session("parent1", "parent123");
        AppHost.signedIn("admin1", "admin123");
        SuperActivity list = module(17);
        row(list, R.id.rv, "Longer library hours").performClick();
        Activity thread = AppHost.next(5000);
        assertTrue(thread instanceof SuggestionDetailsActivity);
        awaitText(thread, "Priya Sharma [Parent]");

        ((EditText) thread.findViewById(R.id.reply_edittext)).setText("The library now stays open until 5 pm.");
        thread.findViewById(R.id.buttonSend).performClick();
        ListView replies = thread.findViewById(R.id.suggestionDetailList);
        // Checks the adapter's items rather than the visible rows, looking for a SuggestionReply
        // with the sent text and the admin's user name.
        assertTrue(AppHost.await(() -> {
            for (int i = 0; i < replies.getAdapter().getCount(); i++) {
                Object reply = replies.getAdapter().getItem(i);
                if (reply instanceof SuggestionReply && ((SuggestionReply) reply).getDetail().equals("The library now stays open until 5 pm.")
                        && ((SuggestionReply) reply).getUserName().equals("Rakesh Gupta")) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // Reading the thread with the writer's token shows that the reply was stored on the
        // server, not only added to the admin's list.
        assertTrue(api().getSuggestionsSingle(parent.token, "3101").execute().body().string().contains("The library now stays open"));
    }

    @Test
    public void adminDeletesTheSelectedSuggestions() throws Exception {
        UserAccount parent = AppHost.session("parent1", "parent123");
        AppHost.signedIn("admin1", "admin123");
        SuperActivity list = module(17);
        View row = row(list, R.id.rv, "Longer library hours");
        row.performLongClick();
        row.performClick();
        AppHost.idle();
        // The action mode is not exposed, so it is read from the private mActionMode field of the
        // activity's AppCompat delegate.
        ActionMode mode = ReflectionHelpers.getField(list.getDelegate(), "mActionMode");
        // While rows are being selected, the navigation drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) list.findViewById(R.id.drawer_layout)).getDrawerLockMode(list.findViewById(R.id.drawer_list)));
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(R.id.item_delete), 0);
        // The delete is confirmed in the dialog before anything is removed.
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(AppHost.await(() -> !AppHost.texts(list).contains("Longer library hours") && AppHost.texts(list).contains("Football coaching"), 10000));
        // The parent's own list then reports no suggestions, so the delete reached the server.
        assertTrue(api().getSuggestions(parent.token).execute().body().string().contains("No suggestions yet"));
    }

    // ------------------------------------------------------------------ feedback

    @Test
    public void parentGivesFeedbackWithAPhotoAndTheListShowsIt() throws Exception {
        UserAccount parent = AppHost.signedIn("parent1", "parent123");
        // Puts a file on the device whose bytes are the text "JPEG photo". The test later compares
        // the served attachment with these bytes.
        File photo = AppHost.deviceFile("broken-bus-seat.jpg", "JPEG photo".getBytes(StandardCharsets.UTF_8));
        SuperActivity list = module(23);
        row(list, R.id.rvFeedbackList, "Fee receipt");
        list.findViewById(R.id.fabAddFeedback).performClick();
        AddFeedbackActivity add = (AddFeedbackActivity) AppHost.next(5000);

        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etSubject)).setText("Bus seat");
        ((EditText) add.findViewById(R.id.etDescription)).setText("A seat in the Andheri bus is broken.");
        // Attach starts the gallery picker, and the picker's answer is faked below with an array
        // of paths under "selectedImagePathArray".
        add.findViewById(R.id.btnAttach).performClick();
        assertEquals("com.welrevo.activities.MyGalleryPickerActivity", shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        shadowOf(add).receiveResult(new Intent(add, com.welrevo.activities.MyGalleryPickerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("selectedImagePathArray", new String[]{photo.getAbsolutePath()}));
        shadowOf(add).clickMenuItem(R.id.send);
        assertTrue(AppHost.await(add::isFinishing, 10000));

        // The list fragment is told the add screen finished, with request code 17 and no data, and
        // must then show the new subject.
        list.getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(17, Activity.RESULT_OK, null);
        row(list, R.id.rvFeedbackList, "Bus seat").performClick();
        Activity thread = AppHost.next(5000);
        awaitText(thread, "A seat in the Andheri bus is broken.");
        String all = api().getFeedback(parent.token).execute().body().string();
        // (?s) lets .* cross line breaks, and the group takes the digits of the feedback_id that
        // comes just before "subject":"Bus seat". For example,
        // ..."feedback_id":"3203","subject":"Bus seat"... gives 3203. If nothing matches,
        // replaceAll leaves the whole body unchanged.
        String feedbackId = all.replaceAll("(?s).*\"feedback_id\":\"(\\d+)\",\"subject\":\"Bus seat\".*", "$1");
        String detail = api().getIndividualFeedback(parent.token, feedbackId).execute().body().string();
        // The greedy leading .* makes the match land on the last attachment_id in the detail body.
        String attachment = detail.replaceAll("(?s).*\"attachment_id\":\"(\\d+)\".*", "$1");
        // A plain OkHttp call with the AUTH header fetches the stored attachment. Its body must
        // equal the bytes of the picked file.
        okhttp3.Response image = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.baseUrl() + "/V2.16.1/getfeedbackattachment/" + attachment).addHeader("AUTH", parent.token).build()).execute();
        assertEquals("JPEG photo", image.body().string());
    }

    @Test
    public void anOpenFeedbackTakesARepliesAndAClosedOneNone() throws Exception {
        UserAccount parent = AppHost.signedIn("parent1", "parent123");
        Activity open = AppHost.start(FeedbackDetailActivity.class, new Intent(context, FeedbackDetailActivity.class).putExtra("feedback_id", "3201"));
        awaitText(open, "The receipt is in Fees, under the paid installment. Does it show there?");
        ((EditText) open.findViewById(R.id.etMessage)).setText("Yes, I found it. Thank you.");
        ((FeedbackDetailActivity) open).onClickSend(null);
        row(open, R.id.rvConversation, "Yes, I found it. Thank you.");

        Activity closed = AppHost.start(FeedbackDetailActivity.class, new Intent(context, FeedbackDetailActivity.class).putExtra("feedback_id", "3202"));
        awaitText(closed, "This feedback is closed.");
        // A closed feedback hides the box for writing a reply.
        assertFalse(closed.findViewById(R.id.llMessageWriterBox).isShown());
        // Posting a reply through the API is refused as well, so a closed feedback takes no
        // replies even without the screen.
        assertTrue(api().postReply(parent.token, json("{\"feedback_id\":\"3202\",\"response_text\":\"Again slow\"}"))
                .execute().body().string().contains("This feedback is closed"));
    }

    @Test
    public void aPushsFeedbackOpensOverTheListAndTheDrawersDoesNot() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        // A "feedbackID" extra makes the host start the feedback detail at once, with that id
        // passed on as "feedback_id".
        AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 23).putExtra("feedbackID", "3201"));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedbackDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3201", detail.getStringExtra("feedback_id"));

        SuperActivity screen = module(4);
        ListView drawer = screen.findViewById(R.id.drawer_list);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The drawer is opened by clicking the toolbar child whose content description is the
        // drawer_open string, as a user would tap the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (screen.getString(R.string.drawer_open).equals(toolbar.getChildAt(i).getContentDescription())) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
        assertTrue(AppHost.await(() -> {
            // Calling computeScroll on each poll moves the drawer's slide along, so isDrawerOpen
            // can become true.
            layout.computeScroll();
            return layout.isDrawerOpen(drawer);
        }, 5000));
        int feedback = drawerItem(drawer, "Feedback");
        drawer.performItemClick(drawer.getChildAt(feedback), feedback, 0);
        row(screen, R.id.rvFeedbackList, "Fee receipt");
        // getNextStartedActivity consumes the intent it returns, so the push intent was already
        // taken above. Null here means that choosing Feedback from the drawer started no detail
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void onlyParentsAndStudentsHaveTheFeedbackFormsInTheDrawer() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        ListView drawer = module(32).findViewById(R.id.drawer_list);
        // The admin's drawer lacks "Feedback Forms" but still has "Feedback".
        assertEquals(-1, drawerItem(drawer, "Feedback Forms"));
        assertTrue(drawerItem(drawer, "Feedback") >= 0);
    }

    /** The position of the drawer's item with that title, or -1. */
    private static int drawerItem(ListView drawer, String title) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Every drawer item is cast to UserInfo, and titles must match displayName exactly.
            if (title.equals(((UserInfo) drawer.getAdapter().getItem(i)).displayName)) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ feedback forms

    @Test
    public void parentAnswersAFormAndItComesBackAnswered() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        SuperActivity list = module(36);
        row(list, R.id.rvStudentList, "Parent-Teacher Meeting").performClick();
        FeedFormDetailActivity form = (FeedFormDetailActivity) AppHost.next(5000);
        row(form, R.id.rv, "What should we talk about next time?");

        shadowOf(form).clickMenuItem(R.id.menuSend);
        // Sending an unanswered form shows a dialog with "Oops!!", which is dismissed before
        // answering.
        assertTrue(AppHost.texts(form).contains("Oops!!"));
        press(DialogInterface.BUTTON_POSITIVE);
        ((CompoundButton) ((RadioGroup) row(form, R.id.rv, "How useful").findViewById(R.id.rgAnswer)).getChildAt(0)).performClick();
        ((CompoundButton) ((RadioGroup) row(form, R.id.rv, "convenient").findViewById(R.id.rgAnswer)).getChildAt(1)).performClick();
        ((EditText) row(form, R.id.rv, "next time").findViewById(R.id.etAnswer)).setText("The homework plan.");
        shadowOf(form).clickMenuItem(R.id.menuSend);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.await(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        Fragment forms = list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Request code 61 tells the forms fragment to reload. The answered form sits at index 1 of
        // the private feedbackForms list, and its isSubmitted flag must turn true.
        forms.onActivityResult(61, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> ReflectionHelpers.<List<Assignment>>getField(forms, "feedbackForms").get(1).isSubmitted, 10000));
        row(list, R.id.rvStudentList, "Parent-Teacher Meeting").performClick();
        FeedFormDetailActivity again = (FeedFormDetailActivity) AppHost.next(5000);
        // On reopening, the stored answers are checked, the options are disabled, and the send
        // item is hidden.
        RadioGroup useful = row(again, R.id.rv, "How useful").findViewById(R.id.rgAnswer);
        assertTrue(((CompoundButton) useful.getChildAt(0)).isChecked());
        assertFalse(useful.getChildAt(0).isEnabled());
        assertTrue(((CompoundButton) ((RadioGroup) row(again, R.id.rv, "convenient").findViewById(R.id.rgAnswer)).getChildAt(1)).isChecked());
        assertEquals("The homework plan.", ((EditText) row(again, R.id.rv, "next time").findViewById(R.id.etAnswer)).getText().toString());
        assertFalse(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuSend).isVisible());
    }

    @Test
    public void aFormIsForItsRolesAndClassesAndIsAnsweredOnceAndWhole() throws Exception {
        UserAccount aarav = AppHost.session("aarav", "aarav123");
        String forms = api().gettingFeedbackDetails(aarav.token, json("{\"action\":\"form_list\"}"), 1).execute().body().string();
        assertTrue(forms.contains("Annual Day"));
        // The student's form list leaves out a form that is not meant for students.
        assertFalse(forms.contains("Parent-Teacher Meeting"));
        // Asking for that form's questions is refused as not found, so the server hides it as well
        // as leaving it out of the list.
        assertTrue(api().postStudentFeedback(aarav.token, json("{\"action\":\"question_list\",\"id\":3301}")).execute().body().string()
                .contains("Feedback form not found"));

        // Answers that leave out a question are refused. The full set is accepted once, and
        // sending the same set again is refused.
        String half = "{\"action\":\"add\",\"form_id\":3302,\"answers\":[{\"id\":3321,\"answer\":\"Good\"}]}";
        assertTrue(api().sendFeedback(aarav.token, json(half)).execute().body().string().contains("Please answer every question"));
        String whole = "{\"action\":\"add\",\"form_id\":3302,\"answers\":[{\"id\":3321,\"answer\":\"Good\"},{\"id\":3322,\"answer\":\"More songs\"}]}";
        assertTrue(api().sendFeedback(aarav.token, json(whole)).execute().body().string().contains("\"status\":\"ok\""));
        assertTrue(api().sendFeedback(aarav.token, json(whole)).execute().body().string().contains("You have already submitted this form"));
    }
}
