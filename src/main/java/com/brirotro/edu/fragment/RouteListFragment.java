/*
 * Fetches the bus routes for the session token and lists them in a RecyclerView with
 * pull-to-refresh. loadRoutes runs when the view is created and on each swipe. It parses a JSON
 * envelope with status, messages and data, and refills the shared routes list from data. An error,
 * an empty list or no network shows noRecordText in place of the list. Tapping a route replaces
 * fragment_container with PickupPointListFragment for that routeID and adds the change to the back
 * stack.
 */
package com.brirotro.edu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.RouteAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.BusRoute;
import com.brirotro.edu.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RouteListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    RecyclerView routeRecyclerView;
    TextView noRecordText;
    RouteAdapter routeAdapter;
    /**
     * Cleared and refilled in place on each successful load; each adapter built from the response
     * is given this same list.
     */
    List<BusRoute> routes = new ArrayList<>();
    RouteAdapter.RouteListener routeClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so this setup is done before loadRoutes issues its
        // first request.
        ApiClient.getInstance().createServiceWithInterceptor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_list, container, false);

        View adView = view.findViewById(R.id.adView);
        loadAd(adView, 65);
        noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        routeRecyclerView = (RecyclerView) view.findViewById(R.id.rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        routeRecyclerView.setLayoutManager(layoutManager);
        routeRecyclerView.addItemDecoration(new DividerItemDecoration(routeRecyclerView.getContext(),
                layoutManager.getOrientation()));

        // Created before loadRoutes so the adapter built in the response callback already has it.
        routeClickListener = new RouteAdapter.RouteListener() {
            @Override
            public void onRouteClick(BusRoute route, int position) {
                Fragment fragment = new PickupPointListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("routeID", route.routeId);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // With the back stack, Back returns to the route list; the four animations are, in
                // order, enter, exit, pop-enter and pop-exit.
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(
                        R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_left,
                        R.anim.anim_slide_in_right,
                        R.anim.anim_slide_out_right
                );
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state, at the cost of the transaction not being restored.
                transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
            }
        };

        loadRoutes();

        return view;
    }

    /**
     * Does nothing but show noRecordText when offline, and leaves any swipe spinner to its caller.
     */
    private void loadRoutes() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            noRecordText.setVisibility(View.VISIBLE);
            routeRecyclerView.setVisibility(View.GONE);
            return;
        }

        // During a pull-to-refresh the swipe spinner is already visible, so the progress dialog is
        // shown only for other loads.
        if (!swipeRefresh.isRefreshing()) {
            progressDialog.show();
        }

        ApiClient.getInstance().getApiService().getRouteList(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                // Both indicators are cleared, whichever one this load started.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                try {
                    JSONObject result = new JSONObject(response.body().string());

                    // For a status other than ok, the server's messages text replaces the list.
                    if (!result.getString("status").equalsIgnoreCase("ok")) {
                        noRecordText.setText(result.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        routeRecyclerView.setVisibility(View.GONE);
                        return;
                    }

                    routes.clear();
                    // data holds a JSON array as a string; the TypeToken carries the generic List
                    // type so Gson builds BusRoute objects.
                    List<BusRoute> newData = new Gson().fromJson(result.getString("data"), new TypeToken<List<BusRoute>>() {}.getType());
                    routes.addAll(newData);

                    // An empty array shows "No Data" rather than an empty list.
                    if (newData.size() == 0) {
                        noRecordText.setText("No Data");
                        noRecordText.setVisibility(View.VISIBLE);
                        routeRecyclerView.setVisibility(View.GONE);
                    } else {
                        routeAdapter = new RouteAdapter(routes, routeClickListener);
                        routeRecyclerView.setAdapter(routeAdapter);
                        routeRecyclerView.setVisibility(View.VISIBLE);
                        noRecordText.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // Any exception, such as a missing key or an unreadable body, only logs and
                    // shows a toast; the current list and its visibility stay as they were.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }

                // Checked after the retry test: with the fragment detached, getActivity is null
                // and all UI updates are skipped.
                if (getActivity() == null) {
                    return;
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();

                noRecordText.setText(R.string.server_error);
                noRecordText.setVisibility(View.VISIBLE);
                routeRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        // Set on each resume, so the title is restored when coming back from the pickup point
        // list.
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.route_list_title));
    }

    @Override
    public void onRefresh() {
        // Offline, loadRoutes would not stop the swipe spinner, so it is stopped here before
        // returning.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
            return;
        }

        loadRoutes();
    }
}
