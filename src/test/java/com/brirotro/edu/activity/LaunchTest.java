/*
 * Checks what LauncherActivity opens for an account already saved in the local database, against a
 * test server started before each test and stopped after it. Each test saves a session through
 * SchoolDataAccess, starts the launcher and takes the next activity it opens. The second test also
 * writes stored lifetime preferences and removes the active network, so the launcher has to decide
 * from stored values alone.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;
import com.brirotro.edu.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LaunchTest {

    private Server server;
    /**
     * The Robolectric application context, shared by the database, the preference store and the
     * connectivity service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    @Test
    public void savedParentGetsItsChildrenStoredBeforeTheDashboard() throws Exception {
        UserAccount parent = AppHost.session("parent1", "parent123");
        // The parent's session is saved before launch, so the launcher starts from a stored
        // account.
        new SchoolDataAccess(context).saveUser(parent);

        AppHost.start(LauncherActivity.class);
        Activity next = AppHost.next(10000);

        assertTrue(next instanceof Dashboard);
        // The count is read back from the local database, so two children stored under the
        // parent's master uid show the launcher saved them while opening the dashboard.
        assertEquals(2, new SchoolDataAccess(context).getChildren(parent.masterUid).size());
    }

    @Test
    public void savedAccountPastItsAppLifetimeOpensTheUpdateScreenOffline() throws Exception {
        new SchoolDataAccess(context).saveUser(AppHost.session("teacher1", "teacher123"));
        // Opens the preference store under the file and key given here. Values under "1", "2" and
        // "5" are written as strings.
        PreferenceStore lifetime = new PreferenceStore(context, "MyAppPref", "AnyRandomKey", true);
        lifetime.put("1", "0");
        lifetime.put("2", "30");
        // Subtracting 2 * 86400000 ms puts the stored date two days back in dd/MM/yyyy form, so it
        // falls before today at any hour.
        lifetime.put("5", new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        // A null active network makes the device look offline to the launcher.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        AppHost.start(LauncherActivity.class);

        assertTrue(AppHost.next(5000) instanceof ApplicationUpdateActivity);
        // The launcher rewrites the value under "2" from the "30" written above to "0".
        assertEquals("0", lifetime.getString("2"));
    }
}
