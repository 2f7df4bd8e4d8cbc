package com.brirotro.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.brirotro.edu.activity.AgreementActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, run by start.sh: opens LauncherActivity against the API
 * stand-in that edu.api.host names and prints each screen as it opens. Given start.user and
 * start.password, it signs in through LoginActivity's fields and accepts the agreement when asked,
 * as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");
        Activity screen = AppHost.start(LauncherActivity.class);
        show(screen);
        boolean signedIn = false;
        for (int step = 0; step < 10; step++) {
            if (screen instanceof WelcomeActivity && !user.isEmpty()) {
                screen.findViewById(R.id.btnSignIn).performClick();
            } else if (screen instanceof LoginActivity && !user.isEmpty() && !signedIn) {
                ((EditText) screen.findViewById(R.id.etUsername)).setText(user);
                ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
                screen.findViewById(R.id.btnSignIn).performClick();
                signedIn = true;
            } else if (screen instanceof AgreementActivity) {
                shadowOf(screen).clickMenuItem(R.id.send);
            }
            Activity next = AppHost.next(8000);
            if (next == null) {
                show(screen);
                break;
            }
            screen = next;
            show(screen);
        }
    }

    private static void show(Activity screen) {
        System.out.println("SCREEN " + AppHost.describe(screen));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  TOAST " + ShadowToast.getTextOfLatestToast());
        }
    }
}
