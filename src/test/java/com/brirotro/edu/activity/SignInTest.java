/*
 * Robolectric tests of getting into the app: a new user's path from the launcher through welcome,
 * login and agreement to the dashboard, a refused password, the forgot-password notice, and
 * signing in with a one-time code. Each test runs against a server started before it and stopped
 * after it. Each checks the screens reached, through AppHost.next, and what the local
 * SchoolDataAccess store holds afterwards.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {

    /**
     * Kept so that the OTP test can read the code the server issued.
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

    /**
     * Fills both fields, taps sign in, and returns the next activity started within 10000 ms, or
     * null when none starts, as after a wrong password.
     */
    private static Activity signIn(Activity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return AppHost.next(10000);
    }

    @Test
    public void newUserSignsInAcceptsTheAgreementAndReachesTheDashboard() throws Exception {
        // With nobody signed in, the launcher goes on to WelcomeActivity.
        AppHost.start(LauncherActivity.class);
        Activity welcome = AppHost.next(5000);
        assertTrue(welcome instanceof WelcomeActivity);

        welcome.findViewById(R.id.btnSignIn).performClick();
        Activity login = AppHost.next(5000);
        assertTrue(login instanceof LoginActivity);

        // parent2's sign-in leads to AgreementActivity, and the user is already stored locally as
        // a parent before the agreement is accepted.
        Activity agreement = signIn(login, "parent2", "parent234");
        assertTrue(agreement instanceof AgreementActivity);
        assertEquals("parent", new SchoolDataAccess(RuntimeEnvironment.getApplication()).getLoggedInUser().type);

        // Accepting goes back through LauncherActivity, which then opens the Dashboard.
        shadowOf(agreement).clickMenuItem(R.id.send);
        Activity launcher = AppHost.next(10000);
        assertTrue(launcher instanceof LauncherActivity);
        Activity dashboard = AppHost.next(10000);
        assertTrue(dashboard instanceof Dashboard);
        // A parent's tiles: the timetable, not the staff schedule.
        assertTrue(AppHost.await(() -> AppHost.texts(dashboard).contains("Timetable"), 5000));
        assertFalse(AppHost.texts(dashboard).contains("Schedule"));
        // The sign-in also stored one child under "102".
        assertEquals(1, new SchoolDataAccess(RuntimeEnvironment.getApplication()).getChildren("102").size());
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        Activity login = AppHost.start(LoginActivity.class);
        // No activity follows a wrong password.
        assertNull(signIn(login, "parent1", "wrong"));
        assertTrue(AppHost.await(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused sign-in leaves the local user store empty.
        assertTrue(new SchoolDataAccess(RuntimeEnvironment.getApplication()).getAllUsers().isEmpty());
    }

    @Test
    public void forgotPasswordShowsTheNoticeForAKnownUserOnly() throws Exception {
        Activity forgot = AppHost.start(ForgotPasswordActivity.class);
        EditText userName = forgot.findViewById(R.id.username_edittext);

        userName.setText("nobody");
        shadowOf(forgot).clickMenuItem(R.id.send);
        // Waits for any toast, then requires the forgot-password error string from resources
        // rather than a fixed text.
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(forgot.getString(R.string.error_forgot_password), ShadowToast.getTextOfLatestToast());

        userName.setText("teacher1");
        shadowOf(forgot).clickMenuItem(R.id.send);
        // For a known user, the notice view becomes visible instead of a toast.
        assertTrue(AppHost.await(() -> forgot.findViewById(R.id.forget_notice).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void anOtpSentToTheMobileSignsIn() throws Exception {
        Activity otpRequest = AppHost.start(LoginWithOtpActivity.class);
        ((EditText) otpRequest.findViewById(R.id.school_code_ed)).setText("DEMO");
        ((EditText) otpRequest.findViewById(R.id.mobile_number_ed)).setText("9876500101");
        otpRequest.findViewById(R.id.send_otp).performClick();

        Activity verify = AppHost.next(10000);
        assertTrue(verify instanceof VerifyOtpActivity);
        // The server keeps the last code it issued for each mobile number, so the test reads the
        // code there.
        String otp = server.api().lastOtp("9876500101");
        assertNotNull(otp);
        ((EditText) verify.findViewById(R.id.otp_ed)).setText(otp);
        verify.findViewById(R.id.verify_otp).performClick();

        assertNotNull(AppHost.next(10000));
        // The session stored after verification belongs to uid 101, the owner of the mobile number
        // entered.
        assertEquals("101", new SchoolDataAccess(RuntimeEnvironment.getApplication()).getLoggedInUser().masterUid);
    }
}
