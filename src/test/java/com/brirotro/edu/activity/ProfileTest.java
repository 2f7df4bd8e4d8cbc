/*
 * Robolectric tests of reading and editing one's own profile, of a teacher editing a student's
 * profile, and of changing the password, each against a server started before it and stopped after
 * it. The AppHost.PhoneMatrix shadow is installed for every test in the class. Screens that start
 * another activity for a result are driven by hand. The test takes the started Intent from the
 * shadow, starts or builds that activity itself, and returns the result with receiveResult, which
 * is what makes the calling screen load again. Some checks go beyond the screens: they fetch the
 * profile image over HTTP or open a new session with AppHost.session.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.stub.Server;
import com.brirotro.edu.utils.AppUtils;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One's own profile: reading it, editing it with a new photo, a student's by the staff, and the password. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = AppHost.PhoneMatrix.class)
public class ProfileTest {

    /**
     * Set before each test and stopped after it; the tests here use it only through AppHost.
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

    private static boolean shows(Activity screen, String... texts) {
        // True only when every given text is among the screen's texts at the same moment; used
        // inside await, so it keeps polling while the profile loads.
        return AppHost.texts(screen).containsAll(Arrays.asList(texts));
    }

    private static boolean toasted(String text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier matching toast that another has since
        // replaced does not count.
        return AppHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Taps the item of the popup menu shown in front, once it shows. */
    private static void popupItem(String title) throws Exception {
        // WindowManagerGlobal is a hidden framework class reached by reflection; its mViews field
        // lists the root view of each added window, so a popup's window is searched as well as the
        // activity's.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        assertTrue(AppHost.await(() -> {
            for (View window : ReflectionHelpers.<List<View>>getField(global, "mViews")) {
                ArrayList<View> found = new ArrayList<>();
                window.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
                // Only the first match in a shown window is used; hidden windows yield null and
                // are skipped.
                View row = found.isEmpty() || !window.isShown() ? null : found.get(0);
                // Walks up from the text view to the direct child of a ListView, the row that
                // performItemClick needs; if the parents run out first, row becomes null and the
                // next window is tried.
                while (row != null && !(row.getParent() instanceof ListView)) {
                    row = row.getParent() instanceof View ? (View) row.getParent() : null;
                }
                if (row != null) {
                    ListView items = (ListView) row.getParent();
                    // performItemClick returns true only when the list has an item-click listener,
                    // so await keeps trying until the menu is wired up.
                    return items.performItemClick(row, items.getPositionForView(row), 0);
                }
            }
            return false;
        }, 10000));
    }

    /** Runs the cropper on the picture that the screen hands it, and hands the cropped one back. */
    private static void crop(Activity screen) throws InterruptedException {
        // The last activity the screen started for a result is the cropper; the same Intent is
        // passed to receiveResult later so the screen matches the result to its request.
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // setup takes the cropper through create, start and resume, as a device would.
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup();
        // The condition never holds, so the call only lets 500 ms pass for the cropper to load the
        // picture before the crop action is tapped.
        AppHost.await(() -> false, 500);
        shadowOf(cropper.get()).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        // The cropper finishes only once the crop is done, so the test waits up to 10000 ms and
        // then requires RESULT_OK.
        assertTrue(AppHost.await(() -> cropper.get().isFinishing(), 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper.get()).getResultIntent());
    }

    @Test
    public void parentEditsTheProfileWithANewPhotoAndReadsItBack() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        // Puts a picture file on the device so the gallery result can name a real path.
        File photo = AppHost.deviceFile("photo.png", AppHost.picture());
        Activity profile = AppHost.start(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 37));
        // All four texts must show together, which happens only after the profile reply is
        // displayed.
        assertTrue(AppHost.await(() -> shows(profile, "Priya Sharma", "9876500101", "14 Lake View Road, Pune", "12 Jun 1984"), 10000));

        shadowOf(profile).clickMenuItem(R.id.edit_profile);
        // The edit menu item starts EditProfileActivity for a result, and the test starts it from
        // that same Intent so it gets the same extras.
        Intent editing = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = AppHost.start(EditProfileActivity.class, editing);
        edit.findViewById(R.id.ivEdit).performClick();
        popupItem("Gallery");
        // the gallery picker hands back the picture, then the cropper crops it
        Intent picking = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The gallery result names the picture in the selectedImagePathArray extra, after which
        // the screen starts the cropper for it.
        shadowOf(edit).receiveResult(picking, Activity.RESULT_OK, new Intent().putExtra("selectedImagePathArray", new String[]{photo.getPath()}));
        crop(edit);
        ((EditText) edit.findViewById(R.id.etPhoneNo)).setText("9876511111");
        ((EditText) edit.findViewById(R.id.etAddress)).setText("7 Garden Road, Pune");
        // Update sends the new fields and the cropped photo; the toast names both, and the screen
        // finishes afterwards.
        edit.findViewById(R.id.btnUpdate).performClick();
        assertTrue(toasted("Profile and photo updated successfully"));
        assertTrue(edit.isFinishing());

        // Returning RESULT_OK for the edit request makes the profile screen load again and show
        // the new values.
        shadowOf(profile).receiveResult(editing, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> shows(profile, "9876511111", "7 Garden Road, Pune"), 10000));
        // The picture is fetched with a plain OkHttpClient from the URL AppUtils builds for the
        // user name; a 200 reply shows the upload was stored.
        try (Response picture = new OkHttpClient().newCall(new Request.Builder().url(AppUtils.getProfileImageUrl("parent1")).build()).execute()) {
            assertEquals(200, picture.code());
        }
    }

    @Test
    public void parentMustKeepAPhoneNumber() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        // Started without the profile screen, with empty phone and address extras, so the phone
        // field starts empty.
        EditProfileActivity edit = AppHost.start(EditProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)
                .putExtra("phone", "").putExtra("email", "priya.sharma@example.com").putExtra("address", ""));
        edit.findViewById(R.id.btnUpdate).performClick();
        // The empty phone is refused with a toast, and the screen stays open.
        assertEquals("Please enter Phone Number!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void teacherEditsAStudentsProfile() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // userID "201" is aarav, the same id the password tests read back as masterUid.
        Activity student = AppHost.start(StudentProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentProfileActivity.class).putExtra("userID", "201"));
        assertTrue(AppHost.await(() -> shows(student, "Aarav Sharma", "Priya Sharma", "14 Lake View Road, Pune"), 10000));

        student.findViewById(R.id.ivEdit).performClick();
        Intent editing = shadowOf(student).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = AppHost.start(EditProfileActivity.class, editing);
        // The edit screen arrives filled from the Intent, gender included.
        assertTrue(((RadioButton) edit.findViewById(R.id.rbMale)).isChecked());
        ((EditText) edit.findViewById(R.id.etAddress)).setText("9 Lake View Road, Pune");
        edit.findViewById(R.id.btnUpdate).performClick();
        // No photo was changed here, so the toast differs from the one in the parent's test.
        assertTrue(toasted("Profile updated successfully"));

        shadowOf(student).receiveResult(editing, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> shows(student, "9 Lake View Road, Pune"), 10000));
    }

    private static ChangePasswordActivity changePassword(String old, String password, String again) {
        // Fills the three fields and taps send without waiting, so a caller that needs the
        // server's answer must await its toast.
        ChangePasswordActivity screen = AppHost.start(ChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.old_password_editText)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password_edittext)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password_edittext)).setText(again);
        shadowOf(screen).clickMenuItem(R.id.send);
        return screen;
    }

    @Test
    public void studentChangesThePasswordAndSignsInWithTheNewOne() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        ChangePasswordActivity screen = changePassword("aarav123", "Aarav@2024", "Aarav@2024");
        assertTrue(toasted("Your password has been changed"));
        assertTrue(screen.isFinishing());

        // A fresh session with the new password returns aarav's uid 201, and the old password now
        // throws.
        assertEquals("201", AppHost.session("aarav", "Aarav@2024").masterUid);
        assertThrows(Exception.class, () -> AppHost.session("aarav", "aarav123"));
    }

    @Test
    public void passwordChangesThatAreRefused() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        // the screen's own checks: a confirmation that differs, a password too short
        assertFalse(changePassword("aarav123", "Aarav@2024", "Aarav@2025").isFinishing());
        // The mismatch is refused at once, with no wait, and the screen stays open.
        assertEquals("The new password and its confirmation do not match", ShadowToast.getTextOfLatestToast());
        // "Aa@1" has 4 characters, under the 8 that the toast demands.
        assertFalse(changePassword("aarav123", "Aa@1", "Aa@1").isFinishing());
        assertEquals("The new password must have at least 8 characters", ShadowToast.getTextOfLatestToast());
        // the server's: a wrong current password
        ChangePasswordActivity wrong = changePassword("aarav12", "Aarav@2024", "Aarav@2024");
        assertTrue(toasted("The current password is wrong"));
        assertFalse(wrong.isFinishing());
        // The old password still opens a session, so the refused change left it in place.
        assertEquals("201", AppHost.session("aarav", "aarav123").masterUid);
    }
}
