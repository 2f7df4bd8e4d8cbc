/*
 * Robolectric tests that drive the quiz module end to end, each against its own server from
 * AppHost.startServer. Students play quizzes and open exams; staff add, edit, deactivate, notify
 * and delete quizzes and their questions. Each test signs in, opens a screen through AppHost, then
 * waits for a list, dialog or toast to reach the expected state before acting again, because the
 * screens load their data asynchronously. The helpers find shown views by their exact text and
 * click them as a user would, so the tests depend on the visible wording. Signing in again partway
 * through switches the acting user on the same server.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.AddQuizQuestionsActivity;
import com.brirotro.edu.activity.ExamPlayActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;
import com.brirotro.edu.utils.SimpleTokenStringView;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuizTest {

    /** Quiz 1201 as the staff list hands it on: two levels, Easy first. */
    private static final String FRACTIONS = "{\"id\":1201,\"title\":\"Fractions\",\"type\":\"quiz\",\"time\":30,\"marks\":1,"
            + "\"classes\":[{\"standard\":\"5\",\"division\":\"A\"}],\"difficulty\":[{\"id\":1,\"title\":\"Easy\"},{\"id\":2,\"title\":\"Medium\"}],\"is_active\":true}";
    /**
     * Quiz 1202 has one Easy level for class 5, all divisions, and 2 marks per question; the play
     * tests pick it, and the score list and edit screens receive it as their quizCategoryBean
     * extra.
     */
    private static final String PLANTS = "{\"id\":1202,\"title\":\"Plants and animals\",\"type\":\"quiz\",\"time\":20,\"marks\":2,"
            + "\"classes\":[{\"standard\":\"5\",\"division\":\"ALL\"}],\"difficulty\":[{\"id\":1,\"title\":\"Easy\"}],\"is_active\":true}";

    private Server server;
    /**
     * Robolectric's application, used to build the intents that open screens.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
        // the host plays a whole animation in one step; the question timers are to run in time
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    @After
    public void stopServer() throws InterruptedException {
        // @After runs even when a test fails, so the next test never finds this server still
        // running.
        AppHost.stop(server);
    }

    /** Signs in as the user, keeping the access rights of the sign-in reply as LoginTask does. */
    private static void signIn(String user, String password) throws Exception {
        UserAccount account = AppHost.signedIn(user, password);
        // The rights are stored under the account's masterUid in the local database that the
        // screens read from.
        new SchoolDataAccess(RuntimeEnvironment.getApplication()).updateAccessRightsByMasterUid(account.masterUid, account.accessRights);
    }

    private Activity quizModule() {
        // Menu number 29 makes SuperActivity show the quiz module, with quizzes in rvQuiz and
        // exams in rvExam on the second page of viewpager_quiz.
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 29));
    }

    /**
     * Waits until the adapter reports exactly count items and the list has laid out count child
     * views, so every row can be found and tapped. A list still loading, or one with a different
     * count, fails the test once await's limit of 10000 runs out. The list is returned so callers
     * can search it again after it reloads.
     */
    private static RecyclerView rows(View parent, int id, int count) throws InterruptedException {
        RecyclerView list = parent.findViewById(id);
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() == count, 10000));
        return list;
    }

    /** The shown view with the text, or null. */
    private static View withText(View view, String text) {
        // A TextView matches only on its whole text and only while shown, so hidden views and
        // partial matches are skipped; the search is depth first and returns the first match in
        // child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        // The loop condition also checks for a ViewGroup, so a leaf that did not match ends the
        // search of that branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text as a person does: its row of a dialog's list, else the nearest view that listens for clicks. */
    private static void tap(View root, String text) {
        View view = withText(root, text);
        assertTrue("not shown: " + text, view != null);
        // Walks up from the matched view and stops at the first ancestor (or the view itself) that
        // has a click listener or is a row of a ListView. If neither is found, the tap does
        // nothing and the test fails later on whatever it waits for.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            // The rows of a dialog's list carry no click listener of their own; the ListView's
            // item click listener handles them, so the row is clicked through performItemClick at
            // its adapter position.
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                return;
            }
        }
    }

    /** The dialog in front, once it shows the text. */
    private static View dialog(String text) throws InterruptedException {
        // Waits for the latest dialog's window to show the text, which also covers a list that
        // fills in after the dialog opens; the decor view is returned so tap searches only that
        // dialog.
        assertTrue(text, AppHost.await(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null, 10000));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static boolean toast(String text) throws InterruptedException {
        // Only the latest toast is compared, so the text must be the one most recently shown when
        // await checks.
        return AppHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * setText skips the keyboard but still fires any text watchers on the field.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void studentPlaysAQuizToItsScoreWhichStaffThenSee() throws Exception {
        // aarav is a student, and the module shows him two quizzes.
        signIn("aarav", "aarav123");
        Activity module = quizModule();
        // Picking a quiz opens a dialog of its levels, and choosing Easy is expected to start
        // QuizPlayActivity.
        tap(rows(module.getWindow().getDecorView(), R.id.rvQuiz, 2), "Plants and animals");
        tap(dialog("Easy"), "Easy");
        Activity play = AppHost.next(10000);
        assertTrue(play instanceof QuizPlayActivity);
        for (int i = 0; i < 3; i++) {
            // every question is true or false; two of the three are true
            tap(rows(play.getWindow().getDecorView(), R.id.rvOptions, 2), "True");
            play.findViewById(R.id.btnNext).performClick();
        }
        // True on all three questions gives two right answers at the quiz's 2 marks each, so 4 out
        // of a possible 3 × 2 = 6.
        assertTrue(AppHost.await(() -> AppHost.texts(play).contains("You have answered every question of this level. Your score: 4 of 6"), 10000));
        // The score board shows the same 4, with two decimals.
        assertEquals("4.00", ((TextView) play.findViewById(R.id.tvScoreBoard)).getText().toString());

        // A teacher on the same server now opens the score list for quiz 1202, which must have two
        // rows, one of them aarav's new Easy score of 4.
        signIn("teacher1", "teacher123");
        Activity scores = AppHost.start(QuizScoreListStaffActivity.class,
                new Intent(context, QuizScoreListStaffActivity.class).putExtra("quizCategoryBean", PLANTS));
        rows(scores.getWindow().getDecorView(), R.id.rv, 2);
        assertTrue(AppHost.texts(scores).toString(), AppHost.texts(scores).contains("Aarav Sharma") && AppHost.texts(scores).contains("Easy: 4"));
    }

    @Test
    public void anAnsweredQuestionKeepsItsMarksWhenTheAppComesBackFromTheBackground() throws Exception {
        signIn("aarav", "aarav123");
        Activity module = quizModule();
        tap(rows(module.getWindow().getDecorView(), R.id.rvQuiz, 2), "Plants and animals");
        tap(dialog("Easy"), "Easy");
        Intent[] started = new Intent[1];
        // The started intent is taken from the application's shadow instead of through
        // AppHost.next, so the activity can be built with a controller that can pause and resume
        // it. The lambda writes into an array because a lambda can capture only effectively final
        // locals.
        assertTrue(AppHost.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        ActivityController<QuizPlayActivity> controller = Robolectric.buildActivity(QuizPlayActivity.class, started[0]).setup();
        Activity play = controller.get();
        tap(rows(play.getWindow().getDecorView(), R.id.rvOptions, 2), "True");
        // the phone's home button, back to the app, and the question's time runs out before Next
        controller.pause().resume();
        // 30 seconds of the main looper is more than the quiz's time of 20, so the question's
        // timer runs out while an answer is already chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        play.findViewById(R.id.btnNext).performClick();
        for (int i = 0; i < 2; i++) {
            tap(rows(play.getWindow().getDecorView(), R.id.rvOptions, 2), "True");
            play.findViewById(R.id.btnNext).performClick();
        }
        // The same 4 of 6 as in the first test means the answer given before the pause still
        // counted after the timer expired.
        assertTrue(AppHost.texts(play).toString(), AppHost.await(() -> AppHost.texts(play).contains("You have answered every question of this level. Your score: 4 of 6"), 10000));
    }

    @Test
    public void studentOpensATimedExamFromTheExamTab() throws Exception {
        signIn("aarav", "aarav123");
        Activity module = quizModule();
        ((ViewPager) module.findViewById(R.id.viewpager_quiz)).setCurrentItem(1);
        tap(rows(module.getWindow().getDecorView(), R.id.rvExam, 1), "English unit test");
        tap(dialog("Medium"), "Medium");
        Activity exam = AppHost.next(10000);

        assertTrue(exam instanceof ExamPlayActivity);
        // The title joins the exam's name with the chosen level in parentheses.
        assertEquals("English unit test(Medium)", ((TextView) exam.findViewById(R.id.exam_tvCategoryName)).getText().toString());
    }

    @Test
    public void staffAddAQuizForAllClassesWhichStudentsThenSee() throws Exception {
        signIn("teacher1", "teacher123");
        Activity add = AppHost.start(AddQuizActivity.class);
        type(add, R.id.etQuizName, "Number facts");
        // Levels are picked in a dialog: tapping Easy checks it, and the positive button confirms
        // the choice, which then shows as a token.
        add.findViewById(R.id.ivAddDifficulty).performClick();
        tap(dialog("Easy"), "Easy");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> !((SimpleTokenStringView) add.findViewById(R.id.tokenViewDifficulties)).getObjects().isEmpty(), 10000));
        type(add, R.id.etTimePerQuestion, "30");
        type(add, R.id.etMarksPerQuestion, "1");
        // The send menu item saves the quiz; on success a toast shows and the screen finishes.
        shadowOf(add).clickMenuItem(R.id.send);
        assertTrue(toast("Quiz added successfully"));
        assertTrue(add.isFinishing());

        signIn("aarav", "aarav123");
        // The student now sees three quizzes instead of two, the new one among them.
        View list = rows(quizModule().getWindow().getDecorView(), R.id.rvQuiz, 3);
        assertTrue(withText(list, "Number facts") != null);
    }

    @Test
    public void quizWithoutATitleGetsTheScreensMessageAndStaysOpen() throws Exception {
        signIn("teacher1", "teacher123");
        Activity add = AppHost.start(AddQuizActivity.class);
        // Sending with every field empty must show the title message and leave the screen open.
        shadowOf(add).clickMenuItem(R.id.send);

        assertTrue(toast("Please enter the Quiz Name!"));
        assertFalse(add.isFinishing());
    }

    @Test
    public void staffAddEditAndDeleteTheQuestionsOfALevel() throws Exception {
        signIn("teacher1", "teacher123");
        // selectedSubCategoryIndex 0 opens the first level of FRACTIONS, Easy, which holds three
        // questions.
        Intent level = new Intent(context, QuizQuestionListStaffActivity.class).putExtra("quizCategoryBean", FRACTIONS)
                .putExtra("selectedSubCategoryIndex", 0);
        Activity questions = AppHost.start(QuizQuestionListStaffActivity.class, level);
        View list = rows(questions.getWindow().getDecorView(), R.id.rv, 3);

        questions.findViewById(R.id.fabAdd).performClick();
        Activity add = AppHost.next(10000);
        type(add, R.id.etQuestion, "Is 4 an even number?");
        type(add, R.id.etOption1, "Yes");
        type(add, R.id.etOption2, "No");
        // Marking the third option right while only two options have text is refused with a toast;
        // the first option is then marked right and the save succeeds.
        add.findViewById(R.id.rbIsCorrect3).performClick();
        shadowOf(add).clickMenuItem(R.id.send);
        assertTrue(toast("Correct Option can't be empty!"));
        add.findViewById(R.id.rbIsCorrect1).performClick();
        shadowOf(add).clickMenuItem(R.id.send);
        assertTrue(toast("Question added successfully"));
        // Passing the add screen's own intent lets the shadow find the request that started it,
        // and delivers RESULT_OK to the list as if that screen had finished; the list then reloads
        // to four rows.
        shadowOf(questions).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        rows(questions.getWindow().getDecorView(), R.id.rv, 4);

        tap(list, "1/2 + 1/2 = ?");
        Activity edit = AppHost.next(10000);
        // the question's own right option (the first) is the one checked
        assertTrue(((RadioButton) edit.findViewById(R.id.rbIsCorrect1)).isChecked());
        assertFalse(((RadioButton) edit.findViewById(R.id.rbIsCorrect3)).isChecked());
        // Only the third option changes; sending saves the edit.
        type(edit, R.id.etOption3, "3/4");
        shadowOf(edit).clickMenuItem(R.id.send);
        assertTrue(toast("Question updated successfully"));

        tap(list, "What is half of 10?");
        Activity delete = AppHost.next(10000);
        // The delete menu item asks for confirmation, and its positive button confirms it.
        shadowOf(delete).clickMenuItem(R.id.delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toast("Question deleted successfully"));
        shadowOf(questions).receiveResult(delete.getIntent(), Activity.RESULT_OK, null);
        rows(questions.getWindow().getDecorView(), R.id.rv, 3);
        // list is the same RecyclerView found at the start, so these checks see the rows after the
        // reload.
        assertTrue(withText(list, "1/2 + 1/2 = ?") != null && withText(list, "What is half of 10?") == null);
        // A row shows the text 1, while 3/4, the option just typed into the edited question,
        // appears in no row.
        assertTrue(withText(list, "1") != null && withText(list, "3/4") == null);
    }

    @Test
    public void questionWithAnEmptyOptionBeforeTheRightOneKeepsThatAnswer() throws Exception {
        signIn("teacher1", "teacher123");
        Intent level = new Intent(context, QuizQuestionListStaffActivity.class).putExtra("quizCategoryBean", FRACTIONS)
                .putExtra("selectedSubCategoryIndex", 1);
        Activity questions = AppHost.start(QuizQuestionListStaffActivity.class, level);
        View list = rows(questions.getWindow().getDecorView(), R.id.rv, 1);

        questions.findViewById(R.id.fabAdd).performClick();
        Activity add = AppHost.next(10000);
        type(add, R.id.etQuestion, "1/3 + 1/3 = ?");
        type(add, R.id.etOption1, "1/6");
        type(add, R.id.etOption2, "2/6");
        // Option 3 stays empty and option 4 is marked right.
        type(add, R.id.etOption4, "2/3");
        add.findViewById(R.id.rbIsCorrect4).performClick();
        shadowOf(add).clickMenuItem(R.id.send);
        assertTrue(toast("Question added successfully"));
        shadowOf(questions).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        rows(questions.getWindow().getDecorView(), R.id.rv, 2);
        // The new row shows 2/3, the text of the option marked right, and not the second option
        // 2/6.
        assertTrue(withText(list, "2/3") != null && withText(list, "2/6") == null);
    }

    @Test
    public void staffMakeAQuizInactiveAndStudentsNoLongerSeeIt() throws Exception {
        signIn("teacher1", "teacher123");
        // Opening the add screen with a quiz in the extra fills the form from it for editing.
        Activity edit = AppHost.start(AddQuizActivity.class, new Intent(context, AddQuizActivity.class).putExtra("quizCategoryBean", PLANTS));
        assertEquals("Plants and animals", ((EditText) edit.findViewById(R.id.etQuizName)).getText().toString());
        // The click flips the quiz's active switch from on to off before it is sent.
        edit.findViewById(R.id.switchIsActive).performClick();
        shadowOf(edit).clickMenuItem(R.id.send);
        assertTrue(toast("Quiz updated successfully"));

        signIn("aarav", "aarav123");
        // Only one quiz is left for the student, and it is Fractions.
        View list = rows(quizModule().getWindow().getDecorView(), R.id.rvQuiz, 1);
        assertTrue(withText(list, "Fractions") != null);
    }

    @Test
    public void staffNotifyTheStudentsOfAQuiz() throws Exception {
        signIn("teacher1", "teacher123");
        RecyclerView list = rows(quizModule().getWindow().getDecorView(), R.id.rvQuiz, 2);
        // The notify icon of the first row opens a confirmation dialog, and its positive button
        // sends the notice.
        list.getChildAt(0).findViewById(R.id.ivNotify).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast reports how many students were notified.
        assertTrue(toast("2 students notified"));
    }

    @Test
    public void staffDeleteAQuizAndItsRowGoes() throws Exception {
        signIn("teacher1", "teacher123");
        Activity module = quizModule();
        RecyclerView list = rows(module.getWindow().getDecorView(), R.id.rvQuiz, 2);
        // The more icon of the second row opens a popup menu.
        list.getChildAt(1).findViewById(R.id.ivMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's own listener is called with its delete item instead of clicking a shown
        // menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(toast("Quiz deleted successfully"));
        rows(module.getWindow().getDecorView(), R.id.rvQuiz, 1);
        // Fractions remains, so the deleted second row was Plants and animals.
        assertTrue(withText(list, "Fractions") != null);
    }

    @Test
    public void textReadFromAPictureWithoutARecognizerFindsNone() throws Exception {
        signIn("teacher1", "teacher123");
        Activity add = AppHost.start(AddQuizQuestionsActivity.class,
                new Intent(context, AddQuizQuestionsActivity.class).putExtra("quizCategoryBean", FRACTIONS));
        // A picture from the app's resources is copied into the cache to serve as the crop
        // screen's output file.
        File cropped = new File(context.getCacheDir(), "cropped.png");
        Files.copy(Paths.get("src/main/res/drawable/quiz.png"), cropped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the crop screen hands back the cropped picture
        ReflectionHelpers.callInstanceMethod(add, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, UCrop.REQUEST_CROP),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped))));

        // With no recognizer available, reading the picture finds no text, so a toast shows and
        // the clipboard field stays empty.
        assertTrue(toast("Unable to find any text on the image!"));
        assertEquals("", ((EditText) add.findViewById(R.id.etOCRClipBoard)).getText().toString());
    }
}
