/*
 * Lists holidays from the server in a vertical list with dividers, reloaded on pull-to-refresh and
 * whenever AddHolidayActivity returns RESULT_OK. Users who are neither parent nor student, and
 * whose user details grant the holidays add right, get a button to create one. With the edit
 * right, tapping a row opens the same activity with that holiday as JSON. Both launches share one
 * request code, so a saved add or edit leads to the same loadHolidays call. The empty-state
 * helpers choose between the list and the placeholder text by whether holidays is empty.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddHolidayActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.HolidayListAdapter;
import com.brirotro.edu.beans.Holiday;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class HolidayFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private HolidayListAdapter holidayAdapter;
    /**
     * holidays is the adapter's list and is refilled in place; fetchedHolidays only holds the
     * latest parsed reply.
     */
    private List<Holiday> holidays = new ArrayList<>(), fetchedHolidays = new ArrayList<>();
    /**
     * Shared by the add and edit launches and checked in onActivityResult.
     */
    private final int requestCode = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holiday, container, false);
        // Prepares the ApiClient service on each view creation, before loadHolidays issues its
        // request.
        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(view.findViewById(R.id.adView), 43);
        emptyText = (TextView) view.findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation()));
        // holidayClickListener is a field initialised when the fragment is constructed, so it is
        // already set here.
        holidayAdapter = new HolidayListAdapter(getActivity(), holidays, holidayClickListener);
        recyclerView.setAdapter(holidayAdapter);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.add_work);
        boolean allowToAdd;
        // Adding needs a session that is neither parent nor student, non-null user details, and a
        // holidays add flag of exactly 1; otherwise the button is hidden.
        allowToAdd = !userSession.isParent() && !userSession.isStudent() &&
                getUserDetails() != null && getUserDetails().holidays.add == 1;
        if (allowToAdd) {
            AppUtils.attachScrollFabBehavior(recyclerView, fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddHolidayActivity.class);
                    startActivityForResult(intent, requestCode);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
        // Runs on every view creation, including when the view is rebuilt.
        loadHolidays();
        return view;
    }

    private void loadHolidays() {
        // The network check sits here and not in onRefresh, so a pull without network also lands
        // here and must stop the spinner.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.internet_connection_message));
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            swipeRefresh.setRefreshing(false);
            return;
        }
        // The blocking dialog is used only when the swipe spinner is not already showing.
        if (!swipeRefresh.isRefreshing()) {
            progressDialog.show();
        }
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getHolidays(userSession.token);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                swipeRefresh.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent
                                ("on_app_foreground").putExtra("dashboard_item", 20));
                        fetchedHolidays = new Gson().fromJson(jsonObject.getString("data"), new
                                TypeToken<List<Holiday>>() {
                                }.getType());
                        // The list is replaced only after the data parses, so a bad data field
                        // leaves the previous holidays in place.
                        holidays.clear();
                        holidays.addAll(fetchedHolidays);
                        // An empty reply sends no_record through showMessage, which puts it in the
                        // placeholder because holidays is now empty; the adapter is notified only
                        // when there are rows.
                        if (holidays.isEmpty()) {
                            showMessage(getString(R.string.no_record));
                        } else {
                            updateEmptyState();
                            holidayAdapter.notifyDataSetChanged();
                        }
                    } else
                        showMessage(jsonObject.getString("messages"));
                } catch (Exception e) {
                    // A detached fragment gets no toast.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) return;
                // Returns before touching any view once the fragment has lost its activity.
                if (getActivity() == null) return;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                swipeRefresh.setRefreshing(false);
                showMessage(getString(R.string.server_error));
            }
        });
    }

    // Opens a holiday for editing when the user may edit holidays
    private HolidayListAdapter.HolidayClickListener holidayClickListener = new HolidayListAdapter.HolidayClickListener() {
        @Override
        public void onHolidayClick(Holiday holiday, int pos) {
            // Parents, students, missing user details or an edit flag other than 1 all return here
            // without opening anything.
            if (userSession.isParent() || userSession.isStudent() || getUserDetails() == null ||
                    getUserDetails().holidays.edit != 1) {
                return;
            }
            Intent intent = new Intent(getActivity(), AddHolidayActivity.class);
            // The holiday travels as a Gson JSON string under the holidayBean extra.
            intent.putExtra("holidayBean", new Gson().toJson(holiday));
            startActivityForResult(intent, requestCode);
        }
    };

    /**
     * Sets the toolbar title on each resume; the host activity must be a SuperActivity or the cast
     * fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.holiday_title));
    }

    @Override
    public void onRefresh() {
        // Delegates entirely to loadHolidays, which also handles a pull made without network.
        loadHolidays();
    }

    private void updateEmptyState() {
        if (holidays.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the message in the placeholder when the list is empty; otherwise it keeps the list and
     * shows a toast. A detached fragment returns at once.
     */
    private void showMessage(String message) {
        if (getActivity() == null) return;
        if (holidays.isEmpty()) {
            emptyText.setText(message);
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Compares with this.requestCode because the parameter of the same name shadows the field.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            loadHolidays();
        }
    }
}
