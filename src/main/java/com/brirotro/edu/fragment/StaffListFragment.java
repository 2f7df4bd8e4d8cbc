/*
 * Lists all staff members, loaded once from the server, and filters them through the adapter as
 * the user types in a search box in the options menu. onCreateView builds the adapter over
 * staffList and then either calls loadStaff or, when offline, shows a no-connection message.
 * loadStaff appends the parsed data array to staffList and notifies the adapter. Tapping a member
 * opens the profile screen with that member serialized to JSON. showMessage and updateEmptyState
 * switch between the list and noRecordText depending on whether staffList holds anything.
 */
package com.brirotro.edu.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.StaffProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.StaffListAdapter;
import com.brirotro.edu.beans.StaffMember;
import com.brirotro.edu.utils.AppUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StaffListFragment extends BaseFragment implements SearchView.OnQueryTextListener
{
    private RecyclerView recyclerView;
    private SearchView searchView;
    private TextView noRecordText;
    private StaffListAdapter staffAdapter;
    private StaffListAdapter.OnStaffClickListener staffClickListener;
    /**
     * Shared by reference with staffAdapter; loadStaff mutates it in place so that
     * notifyDataSetChanged sees the new rows.
     */
    private List<StaffMember> staffList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The search item exists only because the options menu is enabled here, before the view is
        // created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_staff_list, container,
                                  false);
        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(v.findViewById(R.id.adView), 77);
        noRecordText = (TextView) v.findViewById(R.id.noRecordTextView);
        recyclerView = v.findViewById(R.id.rv);
        LinearLayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));

        // A fresh list is created before the adapter so that the fragment and the adapter share
        // the same instance, and so that rows from an earlier view are not appended to again.
        staffList = new ArrayList<>();
        staffClickListener = new StaffListAdapter.OnStaffClickListener()
        {
            @Override
            public void onStaffClick(StaffMember staffMember, int position)
            {
                Intent intent = new Intent(getActivity(), StaffProfileActivity.class);
                // The whole member is passed to the profile screen as a Gson JSON string under
                // staffBean.
                intent.putExtra("staffBean", new Gson().toJson(staffMember));
                startActivity(intent);
            }
        };

        staffAdapter = new StaffListAdapter(getActivity(), staffList, staffClickListener);
        recyclerView.setAdapter(staffAdapter);

        // Offline at creation: noRecordText gets the no-connection image and message, and no
        // request is made.
        if (AppUtils.isNetworkAvailable(getActivity()))
            loadStaff();
        else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0,
                                                                 R.drawable.ic_no_connection_image, 0, 0);
            showMessage(getString(R.string.internet_connection_message));
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_staff_list, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.
                                                                                             SEARCH_SERVICE);
        // Submitting is disabled, and this fragment receives every text change, which drives the
        // adapter's filter.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * With an empty list the message takes the list's place; otherwise the list stays visible and
     * the message appears as a toast. A detached fragment shows nothing.
     */
    private void showMessage(String message)
    {
        if (getActivity() == null)
            return;

        if (staffList.isEmpty()) {
            noRecordText.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles visibility only; the current text of noRecordText is kept.
     */
    private void updateEmptyState()
    {
        if (staffList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        }
    }

    private void loadStaff()
    {
        // Without a network only a toast is shown; the list and message views are left as they
        // are.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        // This screen has no pull-to-refresh, so the progress dialog covers each load.
        progressDialog.show();
        ApiClient.getInstance().getApiService().getAllStaff(userSession.token)
             .enqueue(new ApiCallback<ResponseBody>(progressDialog)
             {
                 @Override
                 public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                 {
                     if (progressDialog.isShowing())
                         progressDialog.dismiss();

                     if (getActivity() == null)
                         return;

                     try {
                         JSONObject rootObject = new JSONObject(response.body().string());
                         // A non-ok status shows the server's messages as a toast, with no change
                         // to the views.
                         if (!rootObject.getString("status").equalsIgnoreCase("ok")) {
                             Toast.makeText(getActivity(), rootObject.getString("messages"), Toast.LENGTH_SHORT).
                                     show();
                             return;
                         }
                         Type listType = new TypeToken<List<StaffMember>>()
                         {
                         }.getType();
                         // An empty array sets the no-staff text, which updateEmptyState then
                         // reveals. Otherwise the rows are appended to staffList, which starts
                         // empty on each onCreateView.
                         List<StaffMember> list = new Gson().fromJson(rootObject.getString("data"),
                                                              listType);
                         if (list.isEmpty()) {
                             noRecordText.setText("No Staff found!");
                         }
                         else {
                             staffList.addAll(list);
                             staffAdapter.notifyDataSetChanged();
                         }
                         updateEmptyState();
                     }
                     catch (Exception e) {

                         // Any parsing failure, including a missing data field, ends in a generic
                         // toast with the views unchanged.
                         e.printStackTrace();

                         Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.
                                        LENGTH_SHORT).show();
                     }
                 }

                 @Override
                 public void onFailure(Call<ResponseBody> call, Throwable t)
                 {
                     super.onFailure(call, t);

                     if (getActivity() == null)
                         return;

                     // When ApiCallback is retrying, the dialog stays up for the retried call; the
                     // toast and dismissal run only once the request has finally failed.
                     if (isRetrying())
                         return;

                     Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).
                             show();

                     if (progressDialog.isShowing())
                         progressDialog.dismiss();
                 }
             });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.staff_list_title));
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submission to SearchView's default handling; the list is filtered
        // per keystroke in onQueryTextChange instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Each text change, including an empty one, is run through the adapter's Filter; the null
        // check covers a menu built before the view has created the adapter.
        if (staffAdapter != null)
            staffAdapter.getFilter().filter(newText);
        return false;
    }
}
