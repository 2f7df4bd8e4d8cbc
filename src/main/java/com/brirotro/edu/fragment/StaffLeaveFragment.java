/*
 * Shows staff leave records in a pull-to-refresh list with two tabs: tab 0 holds other staff's
 * leaves and tab 1 holds the signed-in user's own. onCreateView wires the views and calls
 * loadLeaves. loadLeaves posts an all_leave request and, when the status is ok, parses the data
 * array into allLeaves. It then splits that list by userId into othersLeaves and ownLeaves, and
 * showTab builds a fresh adapter for the chosen list. The filter menu narrows the current tab's
 * list into filteredLeaves by status counts. When the apply or detail screen returns RESULT_OK,
 * loadLeaves runs again and rebuilds every list from the server.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.ApplyLeaveStaffActivity;
import com.brirotro.edu.activity.IndividualStaffLeaveListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.StaffLeaveAdapter;
import com.brirotro.edu.beans.leave.LeaveRecord;
import com.brirotro.edu.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffLeaveFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
	private RecyclerView recyclerView;
	StaffLeaveAdapter leaveAdapter;
	View errorContainer;
	TextView errorText;
	private FloatingActionButton applyLeaveFab;
	/**
	 * Request codes passed to startActivityForResult and checked in onActivityResult to decide
	 * whether the lists must be reloaded.
	 */
	private final int applyLeaveRequestCode = 8;
	private final int detailRequestCode = 7;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Last parsed server result. Whether it is empty decides how failures appear: in the error
	 * container when nothing has loaded yet, or as a toast over data already on screen.
	 */
	List<LeaveRecord> allLeaves = new ArrayList<>();
	/**
	 * Reused buffer that the filter dialog fills and hands to the adapter; it is cleared before
	 * each filter pass.
	 */
	List<LeaveRecord> filteredLeaves = new ArrayList<>();
	List<LeaveRecord> othersLeaves = new ArrayList<>();
	List<LeaveRecord> ownLeaves = new ArrayList<>();
	/**
	 * 0 selects othersLeaves and 1 selects ownLeaves; it is remembered so a reload reopens the
	 * same tab.
	 */
	private int selectedTab = 0;
	/**
	 * -1 shows all, 0 pending, 1 rejected, 2 confirmed, 3 cancelled, following the radio button
	 * mapping; it is reset to -1 on every reload and tab change.
	 */
	private int statusFilter = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_staff_leave_tabs, container,
								  false);
		TabLayout tabLayout = v.findViewById(R.id.tabLayout);
		ApiClient.getInstance().createServiceWithInterceptor();
		loadAd(v.findViewById(R.id.adView), 69);
		setHasOptionsMenu(true);

		// Users whose staffLeave.all flag is not 1 get no tabs and are fixed on tab 1, their own
		// leaves; the same flag is sent to the server as permission_all.
		if (getUserDetails().staffLeave.all == 1) {
			tabLayout.setVisibility(View.VISIBLE);
		}
		else {
			tabLayout.setVisibility(View.GONE);
			selectedTab = 1;
		}

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv);
		errorContainer = v.findViewById(R.id.errorContainer);
		errorText = (TextView) v.findViewById(R.id.tvError);
		v.findViewById(R.id.exam_ivRefresh).setVisibility(View.GONE);
		swipeRefresh.setColorSchemeResources(R.color.purple);
		swipeRefresh.setOnRefreshListener(this);
		LinearLayoutManager mLayoutManager;
		mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));
		applyLeaveFab = (FloatingActionButton) v.findViewById(R.id.fabApplyLeave);
		applyLeaveFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The apply screen is opened only when a network is available; otherwise a toast
				// is shown and nothing starts.
				if (!AppUtils.isNetworkAvailable(getActivity())) {
					AppUtils.showNoInternetToast(getActivity());
					return;
				}
				Intent intent = new Intent(getActivity(), ApplyLeaveStaffActivity.class);
				startActivityForResult(intent, applyLeaveRequestCode);
			}
		});

		// Only a change of tab re-renders; reselecting the current tab does nothing.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				showTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) { }

			@Override
			public void onTabReselected(TabLayout.Tab tab) { }
		});

		// Runs after all views are found because the request callbacks touch swipeRefresh,
		// errorContainer and recyclerView.
		loadLeaves();
		AppUtils.attachScrollFabBehavior(recyclerView, applyLeaveFab);
		return v;
	}

	private void loadLeaves()
	{
		// Offline path: both spinners are stopped, and the no-connection text replaces the list
		// only if nothing has loaded yet.
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			if (swipeRefresh.isRefreshing())
				swipeRefresh.setRefreshing(false);

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (allLeaves.isEmpty())
				showError(getString(R.string.no_record_tv_no_connection));
			else
				AppUtils.showNoInternetToast(getActivity());
			return;
		}

		JSONObject jsonObject = new JSONObject();
		RequestBody body;
		try {
			jsonObject.put("action_type", "all_leave");
			// The permission flag is normalised to 1 or 0 before sending.
			jsonObject.put("permission_all", getUserDetails().staffLeave.all == 1 ? 1 : 0);

			body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
		}
		catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.
					LENGTH_SHORT).show();
			return;
		}

		// A swipe refresh already shows its own spinner, so the progress dialog is used only for
		// the other entry points.
		if (!swipeRefresh.isRefreshing())
			progressDialog.show();
		ApiClient.getInstance().getApiService().postStaffLeave(userSession.token, body)
				 .enqueue(new ApiCallback<ResponseBody>(progressDialog)
				 {
					 @Override
					 public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
					 {
						 if (progressDialog.isShowing())
							 progressDialog.dismiss();

						 if (swipeRefresh.isRefreshing())
							 swipeRefresh.setRefreshing(false);

						 try {
							 JSONObject rootObject = new JSONObject(response.body().string());
							 // A non-ok status shows the server's messages text, in the error
							 // container or as a toast, and leaves the current lists untouched.
							 if (!rootObject.getString("status").equalsIgnoreCase("ok")) {
								 if (allLeaves.isEmpty())
									 showError(rootObject.getString("messages"));
								 else {
									 Toast.makeText(getActivity(), rootObject.getString("messages"), Toast.
											 LENGTH_SHORT).show();
								 }
								 return;
							 }
							 // Sends a local on_app_foreground broadcast with a dashboard_item
							 // extra once the server reports ok, before the data is parsed.
							 LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 30));
							 // The split lists must be cleared before they are refilled, or a
							 // reload would duplicate every record; allLeaves is replaced by the
							 // parsed list in any case.
							 allLeaves.clear();
							 othersLeaves.clear();
							 ownLeaves.clear();
							 Type listType = new TypeToken<List<LeaveRecord>>()
									 {
									 }.getType();
							 allLeaves = new Gson().fromJson(rootObject.getString("data"),
													 listType);

							 statusFilter = -1;
							 // An empty result shows the no-record text and keeps whatever adapter
							 // was set before.
							 if (allLeaves.isEmpty()) {
								 showError(getString(R.string.no_record));
								 return;
							 }

							 // Records whose userId equals the session's masterUid go to
							 // ownLeaves; every other record goes to othersLeaves.
							 for (LeaveRecord record : allLeaves) {
								 if (record.userId.equals(userSession.masterUid))
									 ownLeaves.add(record);
								 else
									 othersLeaves.add(record);
							 }

							 // Re-renders the remembered tab, so after a reload the user stays on
							 // the same list, with the status filter cleared.
							 showTab(selectedTab);
						 }
						 catch (Exception e) {
							 // A callback that arrives after the fragment has detached is dropped
							 // silently.
							 if (getActivity() == null)
								 return;
							 e.printStackTrace();
							 if (allLeaves.isEmpty())
								 showError(getString(R.string.toast_parsing_error));
							 else {
								 Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.
										 LENGTH_SHORT).show();
							 }
						 }
					 }

					 @Override
					 public void onFailure(Call<ResponseBody> call, Throwable t)
					 {
						 super.onFailure(call, t);
						 // When ApiCallback reports that a retry is under way, the UI is left as
						 // it is for the retried call.
						 if (isRetrying())
							 return;
						 if (swipeRefresh.isRefreshing())
							 swipeRefresh.setRefreshing(false);
						 // The fragment may have been detached while the request was running.
						 if (getActivity() == null)
							 return;

						 if (allLeaves.isEmpty())
							 showError(getString(R.string.server_error));
						 else {
							 Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).
									 show();
						 }
					 }
				 });
	}

	/**
	 * Only reveals the message; the list stays behind the error container and the adapter is not
	 * changed.
	 */
	private void showError(String error)
	{
		errorContainer.setVisibility(View.VISIBLE);
		errorText.setText(error);
	}

	/**
	 * Records the tab, then shows either an error for an empty list or a new adapter over the live
	 * othersLeaves or ownLeaves list. The error text depends on connectivity at the time of the
	 * call.
	 */
	private void showTab(int pos)
	{
		selectedTab = pos;
		if (pos == 0 && othersLeaves.isEmpty()) {
			String error = AppUtils.isNetworkAvailable(getActivity()) ? "No record found." :
					getString(R.string.no_record_tv_no_connection);
			showError(error);
			return;
		}

		if (pos == 1 && ownLeaves.isEmpty()) {
			String error = AppUtils.isNetworkAvailable(getActivity()) ? "No record found." :
					getString(R.string.no_record_tv_no_connection);
			showError(error);
			return;
		}

		errorContainer.setVisibility(View.GONE);
		statusFilter = -1;
		// The adapter receives the split list itself rather than a copy, so a later clear of that
		// list by loadLeaves also empties what the adapter holds.
		leaveAdapter = new StaffLeaveAdapter(getActivity(), pos == 0 ? othersLeaves :
				ownLeaves, new StaffLeaveAdapter.OnLeaveClickListener()
		{
			@Override
			public void onLeaveClick(LeaveRecord leave, int position)
			{
				Intent intent = new Intent(getActivity(), IndividualStaffLeaveListActivity.class);
				intent.putExtra("title", leave.staffName);
				// selectedTab is read when the row is tapped, so it reflects the tab that is
				// visible at that moment.
				intent.putExtra("isShowingOwnLeaves", selectedTab == 1);
				intent.putExtra("mainLeaveID", leave.leaveId);
				startActivityForResult(intent, detailRequestCode);
			}
		});

		recyclerView.setAdapter(leaveAdapter);
	}

	@Override
	public void onRefresh()
	{
		loadLeaves();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.
				fragment_staff_leave_title));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child screens change nothing; only RESULT_OK triggers a reload.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == applyLeaveRequestCode || requestCode == detailRequestCode) {
			loadLeaves();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_staff_leave, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.filter) {
			View filterView = getActivity().getLayoutInflater().inflate(R.layout.
					custom_dialog_staffleavae_filter, null);

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setView(filterView)
					.create();

			RadioGroup radioGroup = (RadioGroup) filterView.findViewById(R.id.radioGroup);
			// Pre-checks the radio button that matches the current filter, so reopening the dialog
			// shows the active choice.
			switch(statusFilter) {
			case -1:
				RadioButton radioButton = (RadioButton) filterView.findViewById(R.id.
						radioButtonShowAll);
				radioButton.setChecked(true);
				break;
			case 0:
				radioButton = (RadioButton) filterView.findViewById(R.id.radioButtonShowPending);
				radioButton.setChecked(true);
				break;
			case 1:
				radioButton = (RadioButton) filterView.findViewById(R.id.radioButtonShowRejected);
				radioButton.setChecked(true);
				break;
			case 2:
				radioButton = (RadioButton) filterView.findViewById(R.id.radioButtonShowConfirmed);
				radioButton.setChecked(true);
				break;
			case 3:
				radioButton = (RadioButton) filterView.findViewById(R.id.radioButtonShowCancelled);
				radioButton.setChecked(true);
				break;
			}

			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int i)
				{
					switch(i) {
					case R.id.radioButtonShowAll:
						statusFilter = -1;
						break;
					case R.id.radioButtonShowConfirmed:
						statusFilter = 2;
						break;
					case R.id.radioButtonShowCancelled:
						statusFilter = 3;
						break;
					case R.id.radioButtonShowRejected:
						statusFilter = 1;
						break;
					case R.id.radioButtonShowPending:
						statusFilter = 0;
						break;
					}

					// The dialog is dismissed and the filter applied 200 ms after the tap, so the
					// checked state is briefly visible first.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (dialog != null)
								dialog.dismiss();

							// No adapter exists until showTab has displayed a non-empty list, for
							// example after a first load that came back empty; in that case the
							// dialog just closes.
							if (leaveAdapter == null)
								return;

							filteredLeaves.clear();
							// Filtering checks counts on each record: a record with approve=1 and
							// pending=0 appears under Confirmed but not under Pending, and a
							// record with several positive counts appears under each of those
							// filters.
							if (statusFilter == -1) {
								filteredLeaves.addAll(selectedTab == 1 ? ownLeaves : othersLeaves);
							}
							else {
								for (LeaveRecord record : (selectedTab == 1 ? ownLeaves : othersLeaves))
									switch(statusFilter) {
									case 2:
										if (record.approve > 0)
											filteredLeaves.add(record);
										break;
									case 1:
										if (record.reject > 0)
											filteredLeaves.add(record);
										break;
									case 3:
										if (record.cancel > 0)
											filteredLeaves.add(record);
										break;
									case 0:
										if (record.pending > 0)
											filteredLeaves.add(record);
										break;
									}
							}

							// When nothing matches, the error text covers the list, but the
							// adapter keeps its previous contents.
							if (filteredLeaves.isEmpty()) {
								showError("No record found.");
							}
							else {
								errorContainer.setVisibility(View.GONE);
								leaveAdapter.setLeaves(filteredLeaves);
							}

						}
					}, 200);


				}
			});

			dialog.show();
		}
		// The filter item also falls through to the superclass result after the dialog is shown.
		return super.onOptionsItemSelected(item);
	}
}
