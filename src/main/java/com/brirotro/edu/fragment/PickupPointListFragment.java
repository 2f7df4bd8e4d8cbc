/*
 * Shows the stops of a school bus route together with the driver's details, and lets parents and
 * students pick the stop they want bus-arrival notices for. onCreateView builds the views, the
 * shared response callback and the row listener, then calls loadPickupPoints; pull-to-refresh
 * calls loadPickupPoints again. Teachers and admins load by route id and need a network. Parents
 * and students load by user id when online, and otherwise read a cache that each successful
 * response writes. selectedPointId and routeId come from the latest load and drive both the
 * adapter's marked row and subscribeToPickupPoint.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.RealtimeBusMapActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.PickupPointAdapter;
import com.brirotro.edu.beans.RouteStop;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PickupPointListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * This single list is cleared and refilled in place on every load instead of being replaced,
     * so each adapter built below wraps this same instance.
     */
    List<RouteStop> pickupPoints = new ArrayList<>();
    RecyclerView pickupRecyclerView;
    TextView noRecordView;
    PickupPointAdapter pickupAdapter;
    PickupPointAdapter.PickupPointListener pickupListener;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The stop the user is subscribed for, or "-1" before any load. It is handed to each new
     * adapter, and the row listener compares it to skip clicks on the stop already chosen.
     */
    private String selectedPointId = "-1";
    /**
     * Set only from a successful server response; the cache path never restores it.
     * subscribeToPickupPoint refuses to send while it is still "-1", so subscribing needs an
     * online load first.
     */
    private String routeId = "-1";
    FloatingActionButton busFab;
    /**
     * Both role-specific requests in loadPickupPoints enqueue this one callback, so both endpoints
     * must return the same shape: status, messages and a data object with route_id and
     * pickup_details.
     */
    ApiCallback<ResponseBody> pickupCallback;
    View driverDetailsContainer;
    TextView driverNameView, driverContactView, busNumberView;
    ImageView driverPhotoView;
    /**
     * Created fresh by each bindDriverDetails call and shown when the driver card is tapped.
     */
    AlertDialog driverDialog;

    public PickupPointListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView in the fragment lifecycle, so the service is set up
        // before the first request in loadPickupPoints.
        ApiClient.getInstance().createServiceWithInterceptor();
        // The host activity must be a SuperActivity, or this cast throws.
        if (((SuperActivity) getActivity()).getSupportActionBar() != null) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.text_dashboard_label_pickup_point_list));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pickup_point_list, container, false);

        loadAd(view.findViewById(R.id.adView), 64);
        noRecordView = (TextView) view.findViewById(R.id.noRecordTextView);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        // This fragment is its own refresh listener, so a pull gesture runs onRefresh.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.purple);

        pickupRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        pickupRecyclerView.setLayoutManager(llm);
        pickupRecyclerView.addItemDecoration(new DividerItemDecoration(pickupRecyclerView.getContext(), llm.getOrientation()));
        driverDetailsContainer = view.findViewById(R.id.containerDriverDetails);
        // The card is made visible in bindDriverDetails, the same method that creates
        // driverDialog.
        driverDetailsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverDialog.show();
            }
        });
        busFab = (FloatingActionButton) view.findViewById(R.id.fabBus);
        busFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Teachers and admins open the live map by route id; parents and students choose the
                // pickup or the drop trip first, by user id; any other role gets no action.
                if(userSession.isTeacher() || userSession.isAdmin()) {
                    // A teacher or admin needs a "routeID" argument; without it the tap ends with
                    // a toast.
                    if(!getArguments().containsKey("routeID")) {
                        Toast.makeText(getActivity(), "Invalid Route ID!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent mapIntent = new Intent(getActivity(), RealtimeBusMapActivity.class);
                    mapIntent.putExtra("routeID", getArguments().getString("routeID"));
                    startActivity(mapIntent);
                } else if(userSession.isParent() || userSession.isStudent()) {
                    if(!getArguments().containsKey("userID")) {
                        Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The choice screen gets isPickup set to -1 along with the userID argument.
                    Fragment choice = new RouteChoiceSelectionFragment();
                    Bundle args = new Bundle();
                    args.putInt("isPickup", -1);
                    args.putString("userID", getArguments().getString("userID"));
                    choice.setArguments(args);
                    // The choice screen replaces this one on the back stack, so Back returns here.
                    // commitAllowingStateLoss lets the transaction run even after the activity's
                    // state was saved.
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                            .replace(R.id.fragment_container, choice).commitAllowingStateLoss();
                }
            }
        });
        driverPhotoView = (ImageView) view.findViewById(R.id.ivDriver);
        driverNameView = (TextView) view.findViewById(R.id.tvDriverName);
        driverContactView = (TextView) view.findViewById(R.id.tvDriverContact);
        busNumberView = (TextView) view.findViewById(R.id.tvBusNumber);

        // On success the callback parses the body, binds the driver card, sets the title, fills
        // the list, caches the data for offline use, and may show a hint. On any error it shows a
        // toast. Both the progress dialog and the refresh spinner are stopped on every path.
        pickupCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for non-2xx responses; the resulting exception
                    // lands in the catch below as a parsing-error toast.
                    JSONObject responseObj = new JSONObject(response.body().string());
                    // Any status other than "ok", compared without case, shows the server's
                    // messages text instead of the list. The spinners are stopped here because the
                    // return skips the shared cleanup at the end.
                    if(!responseObj.getString("status").equalsIgnoreCase("ok")) {
                        noRecordView.setText(responseObj.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                        pickupRecyclerView.setVisibility(View.GONE);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        return;
                    }
                    JSONObject object = responseObj.getJSONObject("data");
                    // The bus button is shown only after a successful response.
                    busFab.setVisibility(View.VISIBLE);
                    routeId = object.getString("route_id");
                    // Gson maps the whole data object, the one that also holds pickup_details and
                    // route_id, onto RouteSubscription for the route and driver fields.
                    RouteStop.RouteSubscription routeSubscription = new Gson().fromJson(object.toString(), RouteStop.RouteSubscription.class);
                    bindDriverDetails(routeSubscription);
                    // This must be assigned before the adapter is built a few lines down, so the
                    // subscribed stop is marked.
                    selectedPointId = routeSubscription.subscribedFor;
                    if("edulive".equals("munimji")) {
                        ((SuperActivity) getActivity()).setToolbarTitle("Munimji | " + routeSubscription.routeName + " - Pickup points");
                    } else {
                        ((SuperActivity) getActivity()).setToolbarTitle(routeSubscription.routeName + " - Pickup points");
                    }
                    pickupPoints.clear();
                    List<RouteStop> pickupPointList = new Gson().fromJson(object.getString("pickup_details"), new TypeToken<List<RouteStop>>() {}.getType());
                    pickupPoints.addAll(pickupPointList);
                    // A new adapter is made per response. It receives pickupListener, which is
                    // null for roles other than parent and student.
                    pickupAdapter = new PickupPointAdapter(pickupPoints, pickupListener, selectedPointId);
                    pickupRecyclerView.setAdapter(pickupAdapter);
                    pickupRecyclerView.setVisibility(View.VISIBLE);
                    noRecordView.setVisibility(View.GONE);

                    // These caches are exactly what loadLocalPickupPoints reads offline: parents
                    // in SchoolDataAccess keyed by userID, students under "pickupPointList" and
                    // "driverAndRouteInfo" in TransportationPref. The keys must stay in step with
                    // that method.
                    if(userSession.isParent()) {
                        SchoolDataAccess dataAccess = new SchoolDataAccess(getActivity());
                        dataAccess.updateChildTransport(getArguments().getString("userID"), new Gson().toJson(pickupPointList), new Gson().toJson(routeSubscription));
                    } else if(userSession.isStudent()) {
                        SharedPreferences transpoPref = getActivity().getSharedPreferences("TransportationPref", Context.MODE_PRIVATE);
                        transpoPref.edit().putString("pickupPointList", new Gson().toJson(pickupPointList))
                                .putString("driverAndRouteInfo", new Gson().toJson(routeSubscription))
                                .apply();
                    }
                    // No stop counts as chosen when subscribedFor is empty, "-1" or "0". A parent
                    // whose subscribedFor is "0" therefore gets the hint dialog.
                    if((userSession.isParent() || userSession.isStudent())
                            && (TextUtils.isEmpty(selectedPointId) || selectedPointId.equals("-1") || selectedPointId.equals("0"))) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Did you know?")
                                .setMessage("You can select the location for which you want to get notified when Bus will arrive.\nHave a try and select the nearest pickup location you want.")
                                .show();
                    }
                } catch (Exception e) {
                    // JSON errors, a null body and Gson failures all end here. If the fragment is
                    // no longer attached, it returns before the spinner cleanup below.
                    e.printStackTrace();
                    if(getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
                // This cleanup is shared by the success path and caught errors that still have an
                // activity.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While the call is being retried (isRetrying), this callback leaves the spinners
                // and the error text alone.
                if (isRetrying()) return;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                // A failure replaces any list shown earlier with the server-error text.
                noRecordView.setText(R.string.server_error);
                noRecordView.setVisibility(View.VISIBLE);
                pickupRecyclerView.setVisibility(View.GONE);
            }
        };
        // Only parents and students get a row listener; other roles get null.
        pickupListener = !userSession.isParent() && !userSession.isStudent() ? null : new PickupPointAdapter.PickupPointListener() {
            @Override
            public void onPointClick(final RouteStop point, int position) {
                // gpsRouteId is the id sent to the server as pickup_id. Tapping the stop that is
                // already selected does nothing.
                if(point.gpsRouteId.equals(selectedPointId)) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle("Subscribe?")
                        .setMessage("Do you want to get notified for this location?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The network is checked at the moment of confirming, and checked
                                // again inside subscribeToPickupPoint.
                                if(!AppUtils.isNetworkAvailable(getActivity())) {
                                    AppUtils.showNoInternetToast(getActivity());
                                    return;
                                }
                                subscribeToPickupPoint(point.gpsRouteId);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        };
        loadPickupPoints();
        return view;
    }

    /**
     * Posts user_id, route_id and pickup_id as a JSON body through performRouteAction. On an "ok"
     * reply it moves the selection to pickupId, both in this fragment and in the adapter.
     */
    private void subscribeToPickupPoint(final String pickupId) {
        if(!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }
        // routeId is still "-1" when no online load has succeeded, for example after loading only
        // from the offline cache.
        if(routeId.equals("-1")) {
            Toast.makeText(getActivity(), "Invalid Route ID!", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        RequestBody body;
        try {
            jsonObject.put("user_id", getArguments().getString("userID"));
            jsonObject.put("route_id", routeId);
            jsonObject.put("pickup_id", pickupId);
            // The JSON text is sent as UTF-8 bytes. getBytes declares the checked
            // UnsupportedEncodingException, which is why it is caught here.
            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().performRouteAction(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is closed first, so it goes away whatever the body holds.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject responseObj = new JSONObject(response.body().string());
                    // The server's messages text is shown for both outcomes; only an "ok" status
                    // changes the selection.
                    Toast.makeText(getActivity(), responseObj.getString("messages"), Toast.LENGTH_SHORT).show();
                    if(responseObj.getString("status").equalsIgnoreCase("ok")) {
                        // Both copies of the selection are updated, so the adapter marks the new
                        // row and a further tap on it is ignored.
                        selectedPointId = pickupId;
                        pickupAdapter.setSelectedId(pickupId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Teachers and admins load by the routeID argument, online only. Parents and students load by
     * userID online, and from the cache when offline. Any other role loads nothing.
     */
    private void loadPickupPoints() {
        if(userSession.isTeacher() || userSession.isAdmin()) {
            // These roles have no cache, so going offline just shows the empty view with whatever
            // text it already holds.
            if(!AppUtils.isNetworkAvailable(getActivity())) {
                noRecordView.setVisibility(View.VISIBLE);
                pickupRecyclerView.setVisibility(View.GONE);
                return;
            }
            if(!getArguments().containsKey("routeID")) {
                noRecordView.setText("Invalid Route ID!");
                noRecordView.setVisibility(View.VISIBLE);
                pickupRecyclerView.setVisibility(View.GONE);
                return;
            }
            // When the pull-to-refresh spinner is already running, the progress dialog is skipped
            // so two indicators don't show at once.
            if(!swipeRefresh.isRefreshing()) {
                progressDialog.show();
            }
            ApiClient.getInstance().getApiService().getRouteDetails(userSession.token, getArguments().getString("routeID"))
                    .enqueue(pickupCallback);
        } else if(userSession.isParent() || userSession.isStudent()) {
            // The network check comes before the userID check, so the offline path reads the cache
            // without checking that userID exists.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                loadLocalPickupPoints();
                return;
            }
            if(!getArguments().containsKey("userID")) {
                noRecordView.setText("Invalid User ID!");
                noRecordView.setVisibility(View.VISIBLE);
                pickupRecyclerView.setVisibility(View.GONE);
                return;
            }
            if(!swipeRefresh.isRefreshing()) {
                progressDialog.show();
            }
            ApiClient.getInstance().getApiService().getRouteDetailStudent(userSession.token, getArguments().getString("userID"))
                    .enqueue(pickupCallback);
        }
    }

    /**
     * Fills the inline driver card, then inflates a separate dialog view and fills it with the
     * same data plus route name and description. Each call builds a new dialog and replaces the
     * previous one in driverDialog.
     */
    private void bindDriverDetails(RouteStop.RouteSubscription data) {
        // With an empty photo URL Picasso is not called, and the image view keeps whatever it
        // showed before.
        if (!TextUtils.isEmpty(data.driverPhoto)) {
            Picasso.with(getActivity())
                    .load(data.driverPhoto)
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into(driverPhotoView);
        }
        // Java string concatenation turns a null part into "null"; a null last name with first
        // name "A" shows as "A null".
        driverNameView.setText(data.driverFirstName + " " + data.driverLastName);
        driverContactView.setText(data.driverPhoneNo);
        busNumberView.setText(data.routeBusNo);
        // Copied into a final local so the anonymous click listener below can capture it.
        final String driverPhone = data.driverPhoneNo;
        driverDetailsContainer.setVisibility(View.VISIBLE);

        View driverView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_driver_details, null);
        driverDialog = new AlertDialog.Builder(getActivity())
                .setView(driverView)
                .create();
        if (!TextUtils.isEmpty(data.driverPhoto)) {
            Picasso.with(getActivity())
                    .load(data.driverPhoto)
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into((ImageView) driverView.findViewById(R.id.ivDriver));
        }
        ((TextView) driverView.findViewById(R.id.tvDriverName)).setText(data.driverFirstName + " " + data.driverLastName);
        ((TextView) driverView.findViewById(R.id.tvDriverContact)).setText(data.driverPhoneNo);
        ((TextView) driverView.findViewById(R.id.tvBusNumber)).setText(data.routeBusNo);
        ((TextView) driverView.findViewById(R.id.tvRouteName)).setText(data.routeName);
        ((TextView) driverView.findViewById(R.id.tvRouteDetails)).setText(data.routeDesc);

        driverView.findViewById(R.id.btnCallDriver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only digits are dialled; a number without any digit is skipped
                String phoneDigits = driverPhone.replaceAll("\\D+", "");
                if(!phoneDigits.equals("")) {
                    // The digits are dialled as they are, keeping leading zeros, so
                    // "0 98-76" becomes "09876".
                    String phoneNumber=phoneDigits;
                    try{
                        Intent intent=new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:"+phoneNumber));
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call. If no app handles it, startActivity throws and the catch shows
                        // a toast.
                        startActivity(intent);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Call not established", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the screen from the data a successful online load cached: the database for parents,
     * SharedPreferences for students. Parse errors are logged, and the screen falls through to the
     * empty view or a list built from whatever was parsed.
     */
    private void loadLocalPickupPoints() {
        List<RouteStop> routes = new ArrayList<>();
        if(userSession.isParent()) {
            SchoolDataAccess dataAccess = new SchoolDataAccess(getActivity());
            String driverData = dataAccess.getDriverDetail(getArguments().getString("userID"));
            // With nothing cached it returns before showing the progress dialog, so no cleanup is
            // needed.
            if(TextUtils.isEmpty(driverData)) {
                pickupRecyclerView.setVisibility(View.GONE);
                noRecordView.setVisibility(View.VISIBLE);
                return;
            }
            if(!swipeRefresh.isRefreshing()) {
                progressDialog.show();
            }
            try {
                RouteStop.RouteSubscription routeSubscription = new Gson().fromJson(driverData, RouteStop.RouteSubscription.class);
                selectedPointId = routeSubscription.subscribedFor;
                bindDriverDetails(routeSubscription);
                if("edulive".equals("munimji")) {
                    ((SuperActivity) getActivity()).setToolbarTitle("Munimji | " + routeSubscription.routeName + " - Pickup points");
                } else {
                    ((SuperActivity) getActivity()).setToolbarTitle(routeSubscription.routeName + " - Pickup points");
                }
                pickupPoints.clear();
                String pickupPoint = dataAccess.getPickupPoints(getArguments().getString("userID"));
                routes = new Gson().fromJson(pickupPoint, new TypeToken<List<RouteStop>>() {}.getType());
                pickupPoints.addAll(routes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(userSession.isStudent()) {
            SharedPreferences transpoPref = getActivity().getSharedPreferences("TransportationPref", Context.MODE_PRIVATE);
            String driverData = transpoPref.getString("driverAndRouteInfo", null);
            if(TextUtils.isEmpty(driverData)) {
                pickupRecyclerView.setVisibility(View.GONE);
                noRecordView.setVisibility(View.VISIBLE);
                return;
            }
            if(!swipeRefresh.isRefreshing()) {
                progressDialog.show();
            }
            try {
                RouteStop.RouteSubscription routeSubscription = new Gson().fromJson(transpoPref.getString("driverAndRouteInfo", null), RouteStop.RouteSubscription.class);
                selectedPointId = routeSubscription.subscribedFor;
                bindDriverDetails(routeSubscription);
                if("edulive".equals("munimji")) {
                    ((SuperActivity) getActivity()).setToolbarTitle("Munimji | " + routeSubscription.routeName + " - Pickup points");
                } else {
                    ((SuperActivity) getActivity()).setToolbarTitle(routeSubscription.routeName + " - Pickup points");
                }
                pickupPoints.clear();
                // A missing key yields "[]", so a student with route info but no stored stops gets
                // an empty list.
                routes = new Gson().fromJson(transpoPref.getString("pickupPointList", "[]"), new TypeToken<List<RouteStop>>() {}.getType());
                pickupPoints.addAll(routes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The outcome depends on the stops parsed in this call. A cache holding "[]" gives size 0
        // and the empty view, even though the driver card was bound above.
        if(routes.size() == 0) {
            pickupRecyclerView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        } else {
            pickupAdapter = new PickupPointAdapter(pickupPoints, pickupListener, selectedPointId);
            pickupRecyclerView.setAdapter(pickupAdapter);
            pickupRecyclerView.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Offline, a refresh only stops the spinner. It does not fall back to the cache, so the list
     * already on screen stays.
     */
    @Override
    public void onRefresh() {
        if(!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
            return;
        }
        loadPickupPoints();
    }

}
