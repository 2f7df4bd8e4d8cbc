/*
 * Runs the About page, the dashboard's banner ad and the remove-ads screen on Robolectric, against
 * a Server started before and stopped after every test. Each test signs a user in through AppHost
 * first, because the screens read the logged-in account. Module screens open as SuperActivity with
 * a menu id in the "menu_name" extra. The ad tests wait for the banner to load, then either tap it
 * and send the prefilled inquiry or check that it is hidden. The payment test lets the order fail
 * and checks that the stored option is unchanged.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.Dashboard;
import com.brirotro.edu.activity.SimpleWebViewActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;
import com.brirotro.edu.utils.AdView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About; the dashboard's banner ad with its inquiry, and no ads where a school has them removed; removing ads, never paid. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutAndAdsTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
        AppHost.browser();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    /**
     * The tests below use 40 for About and 41 for removing ads.
     */
    private static Activity module(int menuId) {
        return AppHost.start(SuperActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menuId));
    }

    @Test
    public void aboutShowsTheVersionTheLinksAndTheDescription() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        Activity about = module(40);
        assertTrue(AppHost.texts(about).containsAll(Arrays.asList("Version 2.16.4", "www.schoolapp.example", "Terms & Conditions", "Payment Policy")));
        // The shadow keeps the last HTML passed to loadData, so the description can be checked
        // without rendering it.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webViewAboutDescription)).getLastLoadData().data.contains("brings the school"));

        about.findViewById(R.id.tvPaymentPolicy).performClick();
        // Waits up to five seconds for the activity the tap starts.
        Activity page = AppHost.next(5000);
        assertTrue(page instanceof SimpleWebViewActivity);
        assertTrue(page.getIntent().getStringExtra("loadUrl").endsWith("/payment_policy.html"));
    }

    private static AdView banner(Activity dashboard) throws InterruptedException {
        // The condition never holds, so this only lets two seconds pass for the banner to load
        // before it is looked up.
        AppHost.await(() -> false, 2000);
        return dashboard.findViewById(R.id.adView);
    }

    @Test
    public void aParentTapsTheDashboardsBannerAndSendsAnInquiry() throws Exception {
        AppHost.signedIn("parent1", "parent123");
        AdView ad = banner(AppHost.start(Dashboard.class));
        assertEquals(View.VISIBLE, ad.getVisibility());

        // a finger on the ad's page (the host draws none, so the page is given a phone's size)
        View page = ad.getChildAt(0);
        // With a 100 by 100 page, the touch at 50, 50 lands inside it.
        page.setRight(100);
        page.setBottom(100);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Dialog inquiry = ShadowDialog.getLatestDialog();
        // The inquiry form is prefilled with the signed-in parent's name.
        assertEquals("Priya Sharma", ((EditText) inquiry.findViewById(R.id.etUserName)).getText().toString());
        inquiry.findViewById(R.id.btnSend).performClick();
        assertTrue(AppHost.await(() -> "Thank you! Your inquiry has been sent to Young Coders Summer Camp.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void noBannerWhereTheSchoolHasTheAdsRemoved() throws Exception {
        AppHost.signedIn("pstudent", "pstudent123");
        assertEquals(View.GONE, banner(AppHost.start(Dashboard.class)).getVisibility());
    }

    @Test
    public void removingTheAdsIsTriedAndLeftUnpaid() throws Exception {
        SchoolDataAccess accounts = new SchoolDataAccess(RuntimeEnvironment.getApplication());
        // Sets the stored remove-ads option to true for the signed-in account's token before the
        // screen opens; the last assertion checks it is still true after the failed payment.
        accounts.updateRemoveAdsOption(AppHost.signedIn("parent1", "parent123").token, true);
        Activity removeAds = module(41);
        removeAds.findViewById(R.id.tvProceed).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btProceedToPayment).performClick();

        TextView error = removeAds.findViewById(R.id.tvError);
        assertTrue(AppHost.await(() -> "Payment failed for order FP1570040775. You can try again.".equals(error.getText().toString()), 10000));
        // The server records the order as failed.
        assertEquals("FAILED", server.api().orderStatus("FP1570040775"));
        assertTrue(accounts.getLoggedInUser().showRemoveAds);
    }
}
