/*
 * Robolectric tests of the transport screens, opened through dashboard menu 11, and of
 * RealtimeBusMapActivity. They cover an admin's route list and a route's stops, a student's stop
 * subscription, reading stops offline, and the live map. List checks wait for the RecyclerView's
 * adapter count and then read row views and their texts. Map checks read the map's markers and
 * polylines from private fields by reflection, and identify the bus as the marker that has a
 * title.
 */
package com.brirotro.edu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.stub.Server;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Transport: the routes and their stops, a student's stop, and the live bus map. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TransportTest {

    /**
     * The application context builds every intent and supplies the connectivity service that one
     * test switches off.
     */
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

    private Activity transport() {
        return AppHost.start(SuperActivity.class, new Intent(context, SuperActivity.class).putExtra("menu_name", 11));
    }

    private static RecyclerView rows(Activity screen, int count) throws InterruptedException {
        // Waits for exactly count adapter items and at least two laid-out rows, so the tests can
        // read row views at positions 0 and 1.
        assertTrue(AppHost.await(() -> {
            RecyclerView list = screen.findViewById(R.id.rv);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() > 1;
        }, 10000));
        return screen.findViewById(R.id.rv);
    }

    private static boolean notified(RecyclerView stops, int position) {
        // A visible notification icon marks the stop the student is subscribed to.
        return stops.getChildAt(position).findViewById(R.id.ivNotification).getVisibility() == View.VISIBLE;
    }

    private ActivityController<RealtimeBusMapActivity> map(Intent intent) {
        // setup runs create, start and resume; idle then runs any work they posted.
        ActivityController<RealtimeBusMapActivity> map = Robolectric.buildActivity(RealtimeBusMapActivity.class, intent).setup();
        AppHost.idle();
        return map;
    }

    private static GoogleMap googleMap(FragmentActivity screen) {
        // The GoogleMap is read from the map fragment's private "map" field.
        return ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentById(R.id.map), "map");
    }

    /** The marker with a title (the bus), or null while there is none. */
    private static Marker bus(GoogleMap map) {
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
            // The bus is taken to be the first marker with a non-null title.
            if (ReflectionHelpers.getField(marker, "title") != null) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void adminSeesTheRoutesAndARoutesStops() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        Activity screen = transport();
        RecyclerView routes = rows(screen, 2);
        // A route row shows the route name, the driver and the vehicle number.
        assertTrue(AppHost.texts(screen).containsAll(Arrays.asList("Andheri Route", "Suresh Patil", "MH-02-CD-5678")));

        routes.getChildAt(0).performClick();
        // Tapping a route replaces the list in the same view with that route's four stops.
        rows(screen, 4);
        assertTrue(AppHost.texts(screen).containsAll(Arrays.asList("Andheri Route - Pickup points", "Gandhi Nagar",
                "Pickup Time: 07:10", "Drop Time: 14:30", "+91 98765 00501")));
    }

    @Test
    public void studentSubscribesToAnotherStopAndTheNextReadShowsIt() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        RecyclerView stops = rows(transport(), 4);
        assertFalse(notified(stops, 1));

        // Tapping the second stop opens a confirmation dialog; its positive button subscribes to
        // that stop.
        stops.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> "You will be notified when the bus reaches Gandhi Nagar".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // A fresh screen reads the stops again, and the icon has moved to the second stop and off
        // the first.
        RecyclerView again = rows(transport(), 4);
        assertTrue(notified(again, 1));
        assertFalse(notified(again, 0));
    }

    @Test
    public void studentsStopsAndDriverAreKeptForReadingOffline() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        rows(transport(), 4);
        // The network is cut only after one successful read, so the second screen can only show
        // data kept from that read.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Activity offline = transport();
        rows(offline, 4);
        assertTrue(AppHost.texts(offline).containsAll(Arrays.asList("Andheri Route - Pickup points", "Suresh Patil", "Lokhandwala Circle")));
    }

    @Test
    public void mapShowsTheRouteItsStopsAndTheBusMovingWithItsPosition() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        RealtimeBusMapActivity screen = map(new Intent(context, RealtimeBusMapActivity.class).putExtra("routeID", "1")).get();
        GoogleMap map = googleMap(screen);
        assertTrue(AppHost.await(() -> bus(map) != null, 10000));
        // The map holds five markers in all, one of them the bus, and a route line of four points.
        assertEquals(5, ReflectionHelpers.<List<Marker>>getField(map, "markers").size());
        List<Polyline> lines = ReflectionHelpers.getField(map, "polylines");
        assertEquals(4, ReflectionHelpers.<List<LatLng>>getField(lines.get(0), "points").size());

        LatLng first = bus(map).getPosition();
        // The first position is copied before polling, so the test passes once the bus marker's
        // latitude changes.
        assertTrue(AppHost.await(() -> bus(map).getPosition().latitude != first.latitude, 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fabShowBusLocation).getVisibility());
    }

    @Test
    public void mapOpenedAgainAfterLeavingItStillFollowsTheBus() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        Intent intent = new Intent(context, RealtimeBusMapActivity.class).putExtra("routeID", "1");
        ActivityController<RealtimeBusMapActivity> left = map(intent);
        assertTrue(AppHost.await(() -> bus(googleMap(left.get())) != null, 10000));
        // The first map is fully torn down before the second is opened with the same intent.
        left.pause().stop().destroy();

        GoogleMap map = googleMap(map(intent).get());
        assertTrue(AppHost.await(() -> bus(map) != null, 10000));
    }

    @Test
    public void routeThatIsNotRunningShowsTheScreensMessage() throws Exception {
        AppHost.signedIn("admin1", "admin123");
        // Route 2 is not running, so the screen shows its not-running text instead of a bus.
        RealtimeBusMapActivity screen = map(new Intent(context, RealtimeBusMapActivity.class).putExtra("routeID", "2")).get();
        View notRunning = screen.findViewById(R.id.tvRouteNotActiveText);
        assertTrue(AppHost.await(() -> notRunning.getVisibility() == View.VISIBLE, 10000));
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.fabShowBusLocation).getVisibility());

        notRunning.performClick();
        assertTrue(AppHost.await(() -> "The bus has still not started!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // No marker with a title appears, so no bus is drawn.
        assertEquals(null, bus(googleMap(screen)));
    }
}
