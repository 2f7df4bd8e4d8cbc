/*
 * Shows a bus's live position on a Google Map, together with its route, driver and stop details.
 * onCreate checks the network and reads a route ID (admin or staff) or a user ID plus pickup flag
 * (parent or student), then asks for the map. onMapReady calls fetchPopupAd, which requests the
 * route details; a good response fills the driver panel and dialog, adds stop markers, draws the
 * route line, and, when route_status is "1", dismissPopupAd subscribes to the Firebase node under
 * the school code and route ID. Each location snapshot goes through updateBusMarker, and the
 * camera follows the bus until a user gesture turns following off. The Firebase connection is
 * dropped in onPause and restored in onResume once tracking has started.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.LocationFirebaseBean;
import com.brirotro.edu.beans.RouteStop;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.MarkerAnimator;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RealtimeBusMapActivity extends BaseAppCompatActivity implements GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback {

    /**
     * Latest snapshot from Firebase; lat and log are the coordinates. It stays null until the
     * first non-null snapshot.
     */
    private LocationFirebaseBean busLocation;
    private GoogleMap googleMap;
    private Marker busMarker;

    private TextView driverNameView, driverContactView, busNumberView, routeNotActiveView, driverStoppedView;
    private View driverDetailsContainer;
    private FloatingActionButton fabShowLocation;
    /**
     * followBus makes updates recentre the camera; a gesture clears it and the button sets it.
     * zoomToDefault picks zoom 15 over the current zoom; a gesture clears it and onResume sets it
     * again. routeActive is set once the Firebase listener is attached, and hasLocationFix once a
     * first location has arrived.
     */
    private boolean followBus = true, zoomToDefault = true, routeActive = false, hasLocationFix = false;
    private String routeId, userId;
    /**
     * Heading in degrees from the marker's position to the new fix. It is used for the camera only
     * while the map is tilted.
     */
    private double bearing = 0;
    private boolean isPickup = false;
    private ImageView driverPhotoView;
    private DatabaseReference rootRef;
    private DatabaseReference currentLocationRef;
    private ValueEventListener locationListener;
    private AlertDialog driverDialog;
    /**
     * Replaced on each route response; each entry becomes a tagged marker.
     */
    private List<RouteStop> pickupPoints = new ArrayList<>();
    /**
     * Styled once in onCreate; drawPolyline adds the decoded points and draws it.
     */
    private PolylineOptions routePolyline;
    private FirebaseDatabase firebaseDatabase;
    private ApiCallback<ResponseBody> routeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime_bus_map);

        loadAd(findViewById(R.id.adView), 66);

        // Offline, the screen closes before any role checks or map setup.
        if(!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The user's role decides the required extra: a route ID for admin or staff, and a user ID
        // plus isPickup for parent or student. Any other role closes the screen.
        if(currentUser.isAdmin() || currentUser.isStaff()) {
            if(!getIntent().hasExtra("routeID") && TextUtils.isEmpty(getIntent().getStringExtra("routeID"))) {
                Toast.makeText(this, "Invalid route ID!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            routeId = getIntent().getStringExtra("routeID");
        } else if(currentUser.isParent() || currentUser.isStudent()) {
            if(!getIntent().hasExtra("isPickup")) {
                Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The flag is passed to the student route request to pick which route's details are
            // returned.
            isPickup = getIntent().getBooleanExtra("isPickup", false);

            if(!getIntent().hasExtra("userID") && TextUtils.isEmpty(getIntent().getStringExtra("userID"))) {
                Toast.makeText(this, "Invalid user ID!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            userId = getIntent().getStringExtra("userID");
        } else {
            Toast.makeText(this, "Invalid user!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ApiClient.getInstance().createServiceWithInterceptor();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The route request is started from onMapReady, so googleMap is already set when route
        // markers, the polyline and bus updates use it.
        mapFragment.getMapAsync(this);

        setToolbarTitle("Real-time Bus Location");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        driverPhotoView = (ImageView) findViewById(R.id.ivDriver);
        driverNameView = (TextView) findViewById(R.id.tvDriverName);
        driverContactView = (TextView) findViewById(R.id.tvDriverContact);
        busNumberView = (TextView) findViewById(R.id.tvBusNumber);
        routeNotActiveView = (TextView) findViewById(R.id.tvRouteNotActiveText);
        driverStoppedView = (TextView) findViewById(R.id.tvDriverStoppedTracking);
        driverDetailsContainer = findViewById(R.id.containerDriverDetails);

        fabShowLocation = (FloatingActionButton) findViewById(R.id.fabShowBusLocation);
        fabShowLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap turns following back on and recentres on the bus. It uses zoom 15 unless
                // the user has zoomed since the last resume, and keeps the current bearing and
                // tilt.
                followBus = true;
                if(busLocation != null && googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(busLocation.lat, busLocation.log))
                            .zoom(zoomToDefault ? 15 : googleMap.getCameraPosition().zoom)
                            .bearing(googleMap.getCameraPosition().bearing)
                            .tilt(googleMap.getCameraPosition().tilt)
                            .build()));
                }
            }
        });

        fabShowLocation.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press switches the tilt between 0 and 90 while recentring. Tilt gestures
                // are turned off in onMapReady, so this is the only way to tilt. It returns true
                // to consume the press only when there was a bus to centre on.
                followBus = true;
                if(busLocation != null && googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(busLocation.lat, busLocation.log))
                            .zoom(googleMap.getCameraPosition().zoom)
                            .bearing(googleMap.getCameraPosition().bearing)
                            .tilt(googleMap.getCameraPosition().tilt == 0 ? 90 : 0)
                            .build()));
                    return true;
                }
                return false;
            }
        });

        locationListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A null value before any fix is ignored, because the bus may not have reported
                // yet. A null value after a fix stops tracking: the listener is removed, the
                // stopped text is shown, the button is hidden and the Firebase client goes
                // offline.
                if(snapshot.getValue(LocationFirebaseBean.class) == null) {
                    if(!hasLocationFix)
                        return;
                    currentLocationRef.removeEventListener(this);
                    driverStoppedView.setVisibility(View.VISIBLE);
                    fabShowLocation.setVisibility(View.GONE);
                    if(rootRef != null) {
                        DatabaseReference.goOffline();
                    }
                    return;
                }
                // Marks that a fix was seen, so a later null snapshot is treated as tracking
                // having stopped.
                hasLocationFix = true;
                busLocation = snapshot.getValue(LocationFirebaseBean.class);
                updateBusMarker();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {}
        };

        routePolyline = new PolylineOptions();
        routePolyline.color(0xff0000ff)
                .width(10.0F)
                .startCap(new RoundCap())
                .endCap(new RoundCap());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Listening for camera moves lets onCameraMoveStarted turn following off when the user
        // drags or zooms.
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.setTrafficEnabled(true);
        // Stop markers carry a RouteStop tag and get the custom info window. The bus marker has no
        // tag, so it falls back to the default window with its title.
        googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        fetchPopupAd();
    }

    private void fetchPopupAd() {
        // One callback serves both the admin or staff request and the parent or student request.
        routeCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    JSONObject responseObject = new JSONObject(response.body().string());

                    if(!responseObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(RealtimeBusMapActivity.this, responseObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The local broadcast goes out on every ok response, before the route data is
                    // read.
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 11));

                    JSONObject dataObject = responseObject.getJSONObject("data");
                    // The server's route ID replaces the field here. For parent and student users
                    // this is the first time it is set, and dismissPopupAd and
                    // onClickRouteNotActiveText both depend on it.
                    routeId = dataObject.getString("route_id");
                    setToolbarTitle(dataObject.getString("route_name"));

                    showDriverDetails(dataObject.getString("route_name"),
                            dataObject.getString("route_desc"),
                            dataObject.getString("route_bus_no"),
                            dataObject.getString("driver_fname") + " " + dataObject.getString("driver_lname"),
                            dataObject.getString("driver_phone_no"),
                            dataObject.getString("driver_photo"));

                    driverDetailsContainer.setVisibility(View.VISIBLE);

                    pickupPoints.clear();

                    // The "pickup_details" value is a JSON array string decoded by Gson into
                    // RouteStop objects.
                    List<RouteStop> routeStops = new Gson().fromJson(dataObject.getString("pickup_details"), new TypeToken<List<RouteStop>>(){}.getType());
                    pickupPoints.addAll(routeStops);
                    addPickupMarkers();

                    if(dataObject.has("polyline")) {
                        drawPolyline(dataObject.getString("polyline"));
                    }

                    // Status "1" starts live tracking. Any other value shows the not-active text,
                    // whose tap handler onClickRouteNotActiveText asks the server again.
                    if(dataObject.getString("route_status").equalsIgnoreCase("1")) {
                        dismissPopupAd();
                    } else {
                        routeNotActiveView.setVisibility(View.VISIBLE);
                        fabShowLocation.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // A malformed response closes the screen instead of leaving a half-filled map.
                    e.printStackTrace();
                    Toast.makeText(RealtimeBusMapActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While the base callback is retrying, the dialog stays and the screen stays open.
                // Only a final failure closes it.
                if(isRetrying())
                    return;

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(RealtimeBusMapActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The role branches match onCreate, which has already closed the screen for any other
        // role.
        if(currentUser.isAdmin() || currentUser.isStaff()) {
            if(TextUtils.isEmpty(routeId)) {
                Toast.makeText(this, "Invalid Route ID!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            progressDialog.show();
            ApiClient.getInstance().getApiService().getRouteDetails(currentUser.token, routeId).enqueue(routeCallback);
        } else if (currentUser.isParent() || currentUser.isStudent()) {
            if(TextUtils.isEmpty(userId)) {
                Toast.makeText(this, "Invalid User ID!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            progressDialog.show();
            ApiClient.getInstance().getApiService().getRouteDetailsForStudent(currentUser.token, userId, isPickup).enqueue(routeCallback);
        }
    }

    /**
     * Subscribes to the bus's current-location node and switches the UI to tracking. It is reached
     * from the route response and from the status re-check, both only when status is "1".
     */
    private void dismissPopupAd() {

        if(TextUtils.isEmpty(routeId)) {
            Toast.makeText(this, "Invalid Route ID!", Toast.LENGTH_SHORT).show();
            return;
        }

        firebaseDatabase = FirebaseDatabase.getInstance();
        rootRef = firebaseDatabase.getReference();
        // Builds the Firebase path <school code>/<routeId>/current.
        currentLocationRef = rootRef.child(currentUser.schoolCode).child(routeId).child("current");
        // an earlier map screen may have left the client offline when it paused
        DatabaseReference.goOnline();
        // The listener fires once with the value already stored and then on every change, each
        // time going through onDataChange.
        currentLocationRef.addValueEventListener(locationListener);

        fabShowLocation.setVisibility(View.VISIBLE);
        routeNotActiveView.setVisibility(View.GONE);
        // This flag lets onResume bring the connection back only after tracking has begun.
        routeActive = true;
    }

    /**
     * Fills the on-screen driver panel and builds the dialog that onClickDriverDetail shows.
     * driverContact is final so the call button's listener can read it.
     */
    private void showDriverDetails(String routeName, String routeDetail, String busNumber, String driverName, final String driverContact, String photoUrl) {
        if(!TextUtils.isEmpty(photoUrl)) {
            Picasso.with(getApplicationContext())
                    .load(photoUrl)
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into(driverPhotoView);
        }

        driverNameView.setText(driverName);
        driverContactView.setText(driverContact);
        busNumberView.setText(busNumber);

        // create dialog
        View dialogContentView = getLayoutInflater().inflate(R.layout.custom_dialog_driver_details, null);
        // The dialog is rebuilt on each route response. It exists only after a successful one,
        // which onClickDriverDetail requires.
        driverDialog = new AlertDialog.Builder(this).setView(dialogContentView).create();

        if(!TextUtils.isEmpty(photoUrl)) {
            Picasso.with(getApplicationContext())
                    .load(photoUrl)
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into((ImageView) dialogContentView.findViewById(R.id.ivDriver));
        }

        ((TextView) dialogContentView.findViewById(R.id.tvDriverName)).setText(driverName);
        ((TextView) dialogContentView.findViewById(R.id.tvDriverContact)).setText(driverContact);
        ((TextView) dialogContentView.findViewById(R.id.tvBusNumber)).setText(busNumber);
        ((TextView) dialogContentView.findViewById(R.id.tvRouteName)).setText(routeName);
        ((TextView) dialogContentView.findViewById(R.id.tvRouteDetails)).setText(routeDetail);

        dialogContentView.findViewById(R.id.btnCallDriver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Strips non-digits before dialling. For example, "+91 98765-43210" becomes
                // "919876543210". Leading zeros and long numbers are kept as they are.
                String digits = driverContact.replaceAll("\\D+", "");
                String phoneNumber = digits;

                // When the contact has no digits, the tap does nothing. ACTION_DIAL only opens the
                // dialer with the number filled in; it does not place the call. If no app can
                // handle it, the catch shows a toast instead.
                if (!phoneNumber.equals("")) {
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(callIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(RealtimeBusMapActivity.this, "Call not established", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen restores zoom 15 for the next followed update, even if the user
        // had zoomed before leaving.
        zoomToDefault = true;
        // The connection is restored only once the listener has been attached, so the screen does
        // not reconnect before tracking starts.
        if(rootRef != null && routeActive) {
            DatabaseReference.goOnline();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the location listener so no snapshots reach this activity after it is
        // destroyed.
        if(currentLocationRef != null && locationListener != null) {
            currentLocationRef.removeEventListener(locationListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // goOffline and goOnline are static and act on the whole Firebase client, so no updates
        // arrive while the screen is paused.
        if(rootRef != null) {
            DatabaseReference.goOffline();
        }
    }

    /**
     * The first fix creates the bus marker; later fixes animate it to the new point and recompute
     * the heading. googleMap is set here because updates start only after the route response,
     * which follows onMapReady.
     */
    private void updateBusMarker() {
        if(busLocation == null)
            return;

        LatLng latLng = new LatLng(busLocation.lat, busLocation.log);

        if (busMarker != null) {
            MarkerAnimator.animateMarker(busMarker, latLng, new MarkerAnimator.LatLngInterpolator.LinearLatLngInterpolator());
            LatLng prevPosition = busMarker.getPosition();
            bearing = SphericalUtil.computeHeading(prevPosition, latLng);
        } else {
            busMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("Bus Location")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_marker)));
        }
        if(followBus) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(zoomToDefault ? 15 : googleMap.getCameraPosition().zoom)
                    .bearing(googleMap.getCameraPosition().tilt == 0 ? googleMap.getCameraPosition().bearing : (float) bearing)
                    .tilt(googleMap.getCameraPosition().tilt)
                    .build()));
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures turn following off. The camera animations started in this class do
        // not.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            followBus = false;
            zoomToDefault = false;
        }
    }

    /**
     * One inflated view is reused for every stop marker's info window; getInfoContents refills its
     * text each time.
     */
    public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View infoWindowView;
        TextView titleView, pickupTimeView, dropTimeView;
        private RouteStop selectedPickup;

        MarkerInfoWindowAdapter() {

            infoWindowView = getLayoutInflater().inflate(R.layout.custom_map_marker_info_window, null);
            titleView = (TextView) infoWindowView.findViewById(R.id.tvPickupPointTitle);
            pickupTimeView = (TextView) infoWindowView.findViewById(R.id.tvPickupPointPickupTime);
            dropTimeView = (TextView) infoWindowView.findViewById(R.id.tvPickupPointDropTime);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and uses getInfoContents for the
            // inside.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Stop markers are tagged with their RouteStop in addPickupMarkers. Untagged markers
            // return null and keep their default contents.
            selectedPickup = (RouteStop) marker.getTag();
            if(selectedPickup == null) {
                return null;
            }
            // Populating the data from the Item
            titleView.setText(selectedPickup.pointName);
            pickupTimeView.setText(selectedPickup.pickupTime);
            dropTimeView.setText(selectedPickup.dropTime);
            return infoWindowView;
        }
    }

    /**
     * Decodes the encoded route string with AppUtils.decodePolyline. A decode error is logged and
     * nothing is drawn.
     */
    private void drawPolyline(String str) {

        if(TextUtils.isEmpty(str))
            return;

        List<LatLng> points = null;
        try {
            if (str.length() > 0) {
                points = AppUtils.decodePolyline(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (points == null || points.isEmpty()) {
            return;
        }

        routePolyline.addAll(points);
        routePolyline.width(10.0F);

        googleMap.addPolyline(routePolyline);
    }

    /**
     * Adds one marker per stop, tagged with its RouteStop for the info window, then moves the
     * camera to the first stop at zoom 12. When there are no stops, the camera is left alone.
     */
    private void addPickupMarkers() {

        if(googleMap == null)
            return;

        BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_marker);

        for (RouteStop pickup : pickupPoints) {
            googleMap.addMarker(new MarkerOptions().position(new LatLng(pickup.latitude, pickup.longitude)).icon(img)).setTag(pickup);
        }

        if(pickupPoints.size() > 0)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickupPoints.get(0).latitude, pickupPoints.get(0).longitude), 12));
    }

    /**
     * Needs driverDialog, which exists only after showDriverDetails has run from a successful
     * route response.
     */
    public void onClickDriverDetail(View view) {
        driverDialog.show();
    }

    /**
     * Asks the server again whether the route has started; if it has, tracking begins. A final
     * failure only hides the dialog and shows no message.
     */
    public void onClickRouteNotActiveText(View view) {
        if(!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

        ApiClient.getInstance().getApiService().getBusStatus(currentUser.token, routeId).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject responseObject = new JSONObject(response.body().string());

                    if(!responseObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(RealtimeBusMapActivity.this, responseObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Here "data" is a plain status string, not an object; "1" means the bus has
                    // started.
                    if(responseObject.getString("data").equalsIgnoreCase("1")) {
                        dismissPopupAd();
                    } else {
                        Toast.makeText(RealtimeBusMapActivity.this, "The bus has still not started!", Toast.LENGTH_SHORT).show();
                        routeNotActiveView.setVisibility(View.VISIBLE);
                        fabShowLocation.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    Toast.makeText(RealtimeBusMapActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if(isRetrying()){
                    return;
                }
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        });
    }
}
