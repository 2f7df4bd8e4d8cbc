/*
 * Lists student leave requests in up to three tabs (pending, confirmed, rejected) and lets the
 * user confirm or reject them, fetch attachments, and, for admins, filter by class. A pull to
 * refresh, or a call from code, goes through onRefresh, which picks the listing request by role
 * and filter, and the shared leaveCallback splits the result by status into three
 * LeaveListFragment children held by LeaveTabsAdapter. Admins choose between mode 0, a single tab
 * filled from a listing requested with no standard or division, and mode 1, where standard and
 * division spinners loaded from the server must both be set first. The static filterMode is read
 * by the pager, the adapter and the child lists alike. The static refreshNeeded is set by a child
 * after a successful confirm or reject and consumed when the confirmed or rejected tab is
 * selected.
 */
package com.brirotro.edu.fragment;

import android.animation.ArgbEvaluator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.LeaveListAdapter;
import com.brirotro.edu.beans.StudentLeaveRecord;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.PagerClickTitleStrip;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as its own SwipeRefreshLayout listener, so the swipe gesture and every reload started in
 * code end up in onRefresh.
 */
public class LeaveAdminFacultyFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Last record list parsed from a listing response; each success assigns a new list rather than
     * filling this one. onRefresh uses its size to decide whether an offline state replaces the
     * tabs' content or only shows a toast.
     */
    private List<StudentLeaveRecord> leaves=new ArrayList<>();
    /**
     * One callback instance reused for every listing request. It is assigned at the end of
     * onCreateView, so onRefresh depends on that having run.
     */
    private ApiCallback<ResponseBody> leaveCallback;
    /**
     * Package-visible and static so the nested static LeaveListFragment can set it. onRefresh
     * clears it once the class-selection check passes.
     */
    static boolean refreshNeeded;

    /**
     * 0 means all pending and 1 means by class, matching the item indexes of the filter dialog. It
     * is static so the child fragments and the adapter read the same value.
     */
    private static int filterMode=0;
    /**
     * Index 0 always holds a placeholder label read from preferences, and real standards follow
     * it, so a size above 1 means the list has been loaded. divisions uses the same layout.
     */
    private ArrayList<String> standards =new ArrayList<>();
    private SpinnerListAdapter standardAdapter;
    private CustomSpinner standardSpinner;
    private ArrayList<String> divisions =new ArrayList<>();
    private SpinnerListAdapter divisionAdapter;
    private CustomSpinner divisionSpinner;
    /**
     * Holds the spinners. Its background follows the tab colour, and the filter dialog hides it
     * for mode 0 and shows it for mode 1.
     */
    private View statusContainer;
    private PagerClickTitleStrip titleStrip;
    private LeaveTabsAdapter pagerAdapter;
    /**
     * Built in onCreateView and then reassigned in instantiateItem to whatever instances the pager
     * actually attaches.
     */
    private LeaveListFragment pendingFragment,confirmedFragment,rejectedFragment;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the static mode here makes the next view start in mode 0 rather than
        // inheriting the last filter.
        filterMode=0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_tabs, container, false);

        setActionBarTitle(getString(R.string.fragment_leave_title));
        loadAd(view.findViewById(R.id.adView), 62);
        ApiClient.getInstance().createServiceWithInterceptor();

        statusContainer=view.findViewById(R.id.containerStdDiv);

        // These instances reach the pager through getItem. If the child fragment manager restores
        // earlier ones, instantiateItem overwrites these fields.
        pendingFragment=new LeaveListFragment();
        confirmedFragment=new LeaveListFragment();
        rejectedFragment=new LeaveListFragment();

        // The order matches the tab positions (0 pending, 1 confirmed, 2 rejected), so page
        // position p and p + 1 index the two colours to blend.
        final Integer[] statusColors=new Integer[]{
                getActivity().getResources().getColor(R.color.leave_status_pending),
                getActivity().getResources().getColor(R.color.leave_status_confirmed),
                getActivity().getResources().getColor(R.color.leave_status_rejected)
        };

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.purple);
        swipeLayout.setOnRefreshListener(this);

        ViewPager viewPager=(ViewPager)view.findViewById(R.id.pager);
        titleStrip=(PagerClickTitleStrip)view.findViewById(R.id.pagerTitleStrip);

        pagerAdapter=new LeaveTabsAdapter();
        viewPager.setAdapter(pagerAdapter);

        // A limit of 2 keeps the other two pages alive from any page, so all three child views
        // stay created and can receive showLeaves and showMessage while hidden.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blend the tab colours while swiping between status pages
                if(filterMode==1 || userSession.isFaculty()){
                    // Blending happens only between a page and a next page that exists. With 3
                    // tabs at position 0 and offset 0.5, the strip is halfway between pending and
                    // confirmed. At position 2 the else branch paints the rejected colour. In
                    // admin mode 0 the outer check skips colouring entirely.
                    if(position<pagerAdapter.getCount()-1 && position<statusColors.length-1){
                        titleStrip.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(positionOffset,statusColors[position],statusColors[position + 1]));
                        statusContainer.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(positionOffset, statusColors[position], statusColors[position + 1]));
                    }else {
                        titleStrip.setBackgroundColor(statusColors[statusColors.length-1]);
                        statusContainer.setBackgroundColor(statusColors[statusColors.length-1]);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Pages 1 and 2 are the confirmed and rejected tabs. A confirm or reject done on
                // another tab sets refreshNeeded, so the list is reloaded when either comes into view.
                if((position==1 || position==2) && refreshNeeded){
                    // The indicator is turned on here because onRefresh only ever turns it off, on
                    // an early exit or when a response arrives.
                    swipeLayout.setRefreshing(true);
                    onRefresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Spinners and the filter menu are wired only for admins. Elsewhere the spinners are read
        // only on paths that first check isAdmin.
        if(userSession.isAdmin()){
            setHasOptionsMenu(true);

            standardSpinner = (CustomSpinner)view.findViewById(R.id.standardSpinner);
            divisionSpinner = (CustomSpinner)view.findViewById(R.id.divisionSpinner);

            // Seed each list with its placeholder so position 0 means nothing chosen yet.
            standards.add(getPreference("standard"));
            divisions.add(getPreference("division"));

            standardAdapter=new SpinnerListAdapter(getActivity(),standards);
            standardSpinner.setAdapter(standardAdapter);

            divisionAdapter =new SpinnerListAdapter(getActivity(), divisions);
            divisionSpinner.setAdapter(divisionAdapter);

            // Until standards have loaded, the touch is consumed (true) so the dropdown does not
            // open, and the load is retried. Once real entries exist, returning false lets the
            // spinner behave normally.
            standardSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (standards.size()>1){
                        return false;
                    }
                    loadStandards();
                    return true;
                }
            });

            standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the standard placeholder shrinks divisions back to its own
                    // placeholder. Setting the adapter again makes the spinner redraw from the
                    // changed list.
                    if(position==0){
                        divisions.clear();
                        divisions.add(getPreference("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        return;
                    }
                    if(!AppUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressDialog.show();
                    // Fetches the divisions of the chosen standard, using the selected item's text
                    // as the value.
                    ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token,standardSpinner.getSelectedItem().toString())
                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    try {
                                        String responseStr=response.body().string();
                                        // This endpoint returns a bare JSON array of strings, not
                                        // the status/data object that the listing returns.
                                        List<String> divisionList= new Gson().fromJson(responseStr
                                                , new TypeToken<List<String>>(){}.getType());
                                        // Rebuilt with the placeholder first so index 0 keeps
                                        // meaning nothing chosen. An empty result leaves only the
                                        // placeholder and shows a toast.
                                        divisions.clear();
                                        divisions.add(getPreference("division"));
                                        divisions.addAll(divisionList);
                                        divisionSpinner.setAdapter(divisionAdapter);
                                        if(divisionList.size()==0){
                                            Toast.makeText(getActivity(), getPreference("division")+" not available for this "+ getPreference("standard"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                    // Reached on both success and parse failure, so the dialog is
                                    // dismissed either way.
                                    if(progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    super.onFailure(call, t);
                                    // While isRetrying() reports true, the dialog stays up and no
                                    // error is shown. Only the last failure reaches the toast.
                                    if (isRetrying()) {
                                        return;
                                    }
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the placeholder does nothing. A real division starts a listing load
                    // for the selected pair.
                    if(position==0){
                        return;
                    }
                    swipeLayout.setRefreshing(true);
                    onRefresh();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Starts the standards load as soon as the view is built. Prompts sent to children
            // whose views do not exist yet are dropped by showMessage's null guard.
            loadStandards();
        }

        // A null dialog is passed because the swipe indicator shows progress for listing requests
        // instead.
        leaveCallback=new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) {
                    return;
                }
                swipeLayout.setRefreshing(false);
                try {
                    JSONObject mainObj=new JSONObject(response.body().string());
                    // Any status other than "ok" (compared ignoring case) puts the server's
                    // "messages" text in all three tabs and leaves the lists unchanged.
                    if (!mainObj.getString("status").equalsIgnoreCase("ok")) {
                        pendingFragment.showMessage(mainObj.getString("messages"));
                        confirmedFragment.showMessage(mainObj.getString("messages"));
                        rejectedFragment.showMessage(mainObj.getString("messages"));
                        return;
                    }
                    leaves.clear();
                    // getString returns the JSON text of "data", which Gson then parses into a
                    // fresh list of records.
                    leaves= new Gson().fromJson(mainObj.getString("data")
                            , new TypeToken<List<StudentLeaveRecord>>() {}.getType());

                    // An empty result puts the same "no record" message in all three tabs.
                    if(leaves.size()==0){
                        pendingFragment.showMessage(getString(R.string.no_record));
                        confirmedFragment.showMessage(getString(R.string.no_record));
                        rejectedFragment.showMessage(getString(R.string.no_record));
                        return;
                    }

                    // Admin mode 0 has only one tab, so every returned record is copied into it
                    // whatever its status.
                    if(filterMode==0 && userSession.isAdmin()){
                        List<StudentLeaveRecord> pendingLeaves=new ArrayList<>();
                        pendingLeaves.addAll(leaves);
                        pendingFragment.showLeaves(pendingLeaves);
                        if(pendingLeaves.size()==0){
                            pendingFragment.showMessage(getString(R.string.no_pending_leaves_admin));
                        }
                    }else {
                        List<StudentLeaveRecord> pendingLeaves=new ArrayList<>();
                        List<StudentLeaveRecord> confirmedLeaves=new ArrayList<>();
                        List<StudentLeaveRecord> rejectedLeaves=new ArrayList<>();
                        // Status -1 goes to rejected, 0 to pending and 1 to confirmed, and any
                        // other value appears in no tab. Statuses [0, 1, -1, 0] give 2 pending, 1
                        // confirmed and 1 rejected.
                        for (StudentLeaveRecord item :leaves){
                            switch (item.status){
                                case -1:
                                    rejectedLeaves.add(item);
                                    break;
                                case 0:
                                    pendingLeaves.add(item);
                                    break;
                                case 1:
                                    confirmedLeaves.add(item);
                                    break;
                            }
                        }
                        pendingFragment.showLeaves(pendingLeaves);
                        confirmedFragment.showLeaves(confirmedLeaves);
                        rejectedFragment.showLeaves(rejectedLeaves);
                        // showLeaves runs first and showMessage after it, so an empty tab ends
                        // with its message visible and its list hidden.
                        if(pendingLeaves.isEmpty()){
                            pendingFragment.showMessage(getString(R.string.no_pending_leaves_admin));
                        }
                        if(confirmedLeaves.isEmpty()){
                            confirmedFragment.showMessage(getString(R.string.no_confirmed_leaves_admin));
                        }
                        if(rejectedLeaves.isEmpty()){
                            rejectedFragment.showMessage(getString(R.string.no_rejected_leaves_admin));
                        }
                    }
                } catch (Exception e) {
                    // A parse error, a missing key or a null body all end here, and every tab
                    // shows the generic error.
                    e.printStackTrace();
                    pendingFragment.showMessage(getString(R.string.toast_something_went_wrong));
                    confirmedFragment.showMessage(getString(R.string.toast_something_went_wrong));
                    rejectedFragment.showMessage(getString(R.string.toast_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                // While the callback reports a retry, the indicator keeps spinning and the tabs
                // are left alone.
                super.onFailure(call,t);
                if(isRetrying()){
                    return;
                }
                swipeLayout.setRefreshing(false);
                pendingFragment.showMessage(getString(R.string.server_error));
                confirmedFragment.showMessage(getString(R.string.server_error));
                rejectedFragment.showMessage(getString(R.string.server_error));
            }
        };
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both branches do the same thing, so every new view starts a listing load. In admin mode
        // 1 with no class chosen, onRefresh stops with a prompt.
        if(userSession.isAdmin() && filterMode==0){
            swipeLayout.setRefreshing(true);
            onRefresh();
        }else {
            swipeLayout.setRefreshing(true);
            onRefresh();
        }
    }

    /**
     * Fetches standards at most once per list, because the size check returns as soon as real
     * entries exist. It is called again from the spinner touch when loading has not succeeded.
     */
    private void loadStandards(){
        if(standards.size()>1){
            return;
        }
        // Offline, the tabs show the no-connection text and no request is sent, so the next touch
        // on the spinner tries again.
        if(!AppUtils.isNetworkAvailable(getActivity())){
            AppUtils.showNoInternetToast(getActivity());
            pendingFragment.showMessage(getString(R.string.no_record_tv_no_connection));
            confirmedFragment.showMessage(getString(R.string.no_record_tv_no_connection));
            rejectedFragment.showMessage(getString(R.string.no_record_tv_no_connection));
            return;
        }
        // The prompt is shown before the request. It is replaced only when the list comes back
        // empty or the request finally fails.
        pendingFragment.showMessage("Please select "+ getPreference("standard")+" and "+ getPreference("division"));
        confirmedFragment.showMessage("Please select "+ getPreference("standard")+" and "+ getPreference("division"));
        rejectedFragment.showMessage("Please select "+ getPreference("standard")+" and "+ getPreference("division"));

        ApiClient.getInstance().getApiService().getStandards(userSession.token)
                .enqueue(new ApiCallback<ResponseBody>(null) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            String responseStr= response.body().string();
                            List<String> standardList=new Gson().fromJson(responseStr
                                    , new TypeToken<List<String>>(){}.getType());
                            standards.clear();
                            standards.add(getPreference("standard"));
                            // Same placeholder-first layout as divisions.
                            standards.addAll(standardList);
                            standardSpinner.setAdapter(standardAdapter);
                            // An empty server list leaves only the placeholder, so the touch
                            // listener keeps calling loadStandards on each touch.
                            if(standardList.size()==0){
                                Toast.makeText(getActivity(), getPreference("standard")+"s not available", Toast.LENGTH_SHORT).show();
                                pendingFragment.showMessage(getPreference("standard")+"s not available");
                                confirmedFragment.showMessage(getPreference("standard")+"s not available");
                                rejectedFragment.showMessage(getPreference("standard")+"s not available");
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (getActivity() == null) {
                            return;
                        }
                        super.onFailure(call, t);
                        if (isRetrying()) {
                            return;
                        }
                        // standards still holds only the placeholder here, so a later touch on the
                        // spinner retries the load.
                        pendingFragment.showMessage(getActivity().getResources().getString(R.string.server_error));
                        confirmedFragment.showMessage(getActivity().getResources().getString(R.string.server_error));
                        rejectedFragment.showMessage(getActivity().getResources().getString(R.string.server_error));
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Admin mode 1 needs real entries in both spinners. With standard at position 2 and
        // division at 0, the check stops here with a toast, sends no request and leaves
        // refreshNeeded as it was.
        if(userSession.isAdmin() && filterMode==1 && (standardSpinner.getSelectedItemPosition()==0 || divisionSpinner.getSelectedItemPosition()==0)){
            swipeLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "Please select "+ getPreference("standard")+" and "+ getPreference("division"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared before the request, even when offline, so switching tabs afterwards does not
        // start a second reload.
        refreshNeeded=false;
        if(!AppUtils.isNetworkAvailable(getActivity())) {
            swipeLayout.setRefreshing(false);
            // With nothing loaded yet, the tabs show the no-connection text. If data is already
            // shown it stays, and only a toast appears.
            if(leaves.size()==0){
                pendingFragment.showMessage(getString(R.string.no_record_tv_no_connection));
                confirmedFragment.showMessage(getString(R.string.no_record_tv_no_connection));
                rejectedFragment.showMessage(getString(R.string.no_record_tv_no_connection));
            }else {
                AppUtils.showNoInternetToast(getActivity());
            }
            return;
        }
        // Admin mode 0 sends null standard and division, and mode 1 sends the selected texts.
        // Non-admins use getApplyLeave instead. Every path is handled by leaveCallback.
        if(userSession.isAdmin()){
            if(filterMode==0){
                ApiClient.getInstance().getApiService().getLeaveListing(userSession.token,null,null)
                        .enqueue(leaveCallback);
            }else {
                ApiClient.getInstance().getApiService().getLeaveListing(userSession.token,standardSpinner.getSelectedItem().toString()
                        ,divisionSpinner.getSelectedItem().toString())
                        .enqueue(leaveCallback);
            }
            return;
        }
        ApiClient.getInstance().getApiService().getApplyLeave(userSession.token)
                .enqueue(leaveCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only admins reach this, since only they call setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_faculty_student_leave, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.filter:
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                // Item indexes equal filterMode values, and the current mode is pre-checked.
                CharSequence items[]=new CharSequence[]{"Show ALL Pending","By Class"};
                builder.setTitle("Select Filter")
                        .setSingleChoiceItems(items, filterMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set first so that onRefresh, getCount and getPageTitle below all
                                // see the new mode.
                                filterMode=which;
                                switch (which){
                                    case 0:
                                        // Mode 0 has a single tab, so the colour is fixed to
                                        // pending and the class selectors are hidden.
                                        titleStrip.setBackgroundColor(getResources().getColor(R.color.leave_status_pending));
                                        statusContainer.setBackgroundColor(getResources().getColor(R.color.leave_status_pending));
                                        statusContainer.setVisibility(View.GONE);

                                        swipeLayout.setRefreshing(true);
                                        onRefresh();
                                        break;
                                    case 1:
                                        statusContainer.setVisibility(View.VISIBLE);
                                        // Both spinners go back to their placeholders, and the
                                        // tabs keep their content until a division is picked. If
                                        // the standard selection changes to 0, its listener also
                                        // shrinks divisions back to the placeholder.
                                        standardSpinner.setSelection(0);
                                        divisionSpinner.setSelection(0);
                                        break;
                                }
                                // Applies the switch between 1 and 3 tabs. getItemPosition
                                // returning POSITION_NONE makes the pager rebuild every page.
                                pagerAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }).create().show();
                break;
        }
        // Every item, the filter included, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private class LeaveTabsAdapter extends FragmentPagerAdapter {
        LeaveTabsAdapter() {
            // Uses the child fragment manager so the pages belong to this fragment rather than to
            // the activity.
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            // Admin in mode 0 gets 1 tab, and any other case gets 3.
            return filterMode==0 && userSession.isAdmin()?1: 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    // Tab 0 uses a different title when it holds the admin's all-pending listing.
                    return filterMode==0 && userSession.isAdmin()?getString(R.string.student_leave_status_all_pending): getString(R.string.student_leave_status_pending);
                case 1:
                    return getString(R.string.student_leave_status_confirmed);
                case 2:
                    return getString(R.string.student_leave_status_rejected);
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return pendingFragment;
                case 1:
                    return confirmedFragment;
                case 2:
                    return rejectedFragment;
            }
            // getCount never exceeds 3, so positions outside 0 to 2 are not requested.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keeps the fields pointing at the fragments actually attached, including ones the
            // child fragment manager restored instead of asking getItem.
            Fragment fragment=(Fragment)super.instantiateItem(container, position);
            switch (position){
                case 0:
                    pendingFragment=(LeaveListFragment)fragment;
                    break;
                case 1:
                    confirmedFragment=(LeaveListFragment)fragment;
                    break;
                case 2:
                    rejectedFragment=(LeaveListFragment)fragment;
                    break;
            }
            return fragment;
        }

        // Forces the pages to be rebuilt whenever the filter changes the tab count
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Static so the framework can recreate it without an outer instance. It reads the outer static
     * filterMode and sets refreshNeeded after a successful action. Each instance owns the list it
     * displays and the action listener passed to its adapters.
     */
    public static class LeaveListFragment extends BaseFragment{
        /**
         * Points at the list most recently given to showLeaves. Confirm and reject remove items
         * from this same list.
         */
        List<StudentLeaveRecord> leaves=new ArrayList<>();
        TextView emptyView;
        RecyclerView recyclerView;
        private LeaveListAdapter adapter;
        /**
         * Index chosen in the approval dialog (0 to 2), sent as the action value. Reject sends -1
         * instead.
         */
        private int selectedAction;
        private LeaveListAdapter.LeaveActionListener itemListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built in onCreate so it exists before onCreateView or showLeaves hand it to a new
            // adapter.
            itemListener=new LeaveListAdapter.LeaveActionListener() {
                @Override
                public void onConfirm(final StudentLeaveRecord leave, final int position) {
                    if(!AppUtils.isNetworkAvailable(getActivity())){
                        AppUtils.showNoInternetToast(getActivity());
                        return;
                    }
                    // Reset on each opening so an earlier choice does not carry over. This matches
                    // the pre-checked item 0.
                    selectedAction= 0;
                    CharSequence items[] = new CharSequence[]{"No Action", "Mark as Present", "Mark as Absent"};
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Approval Leave")
                            .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedAction=which;
                                }
                            })
                            .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    // The value sent is the index of the dialog item the user last
                                    // picked, taken when Done is pressed.
                                    ApiClient.getInstance().getApiService().approveLeave(userSession.token,leave.leaveId,selectedAction)
                                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                @Override
                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    if(progressDialog.isShowing()){
                                                        progressDialog.dismiss();
                                                    }
                                                    try{
                                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                                        Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                        // On "ok" the record leaves this tab's list, the
                                                        // adapter is told the row at the position it
                                                        // reported is gone, and refreshNeeded makes the
                                                        // confirmed and rejected tabs reload when selected.
                                                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                            leaves.remove(leave);
                                                            adapter.notifyItemRemoved(position);

                                                            refreshNeeded =true;
                                                        }
                                                        // Checked whatever the status, so an emptied tab
                                                        // shows the no-pending text.
                                                        if (leaves.size()==0){
                                                            showMessage(getActivity().getString(R.string.no_pending_leaves_admin));
                                                        }
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    super.onFailure(call,t);
                                                    // On the final failure only the dialog is dismissed,
                                                    // with no message shown.
                                                    if(isRetrying()){
                                                        return;
                                                    }
                                                    if(progressDialog.isShowing()){
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                            });
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();
                }

                @Override
                public void onReject(final StudentLeaveRecord leave, final int position) {
                    if(!AppUtils.isNetworkAvailable(getActivity())){
                        AppUtils.showNoInternetToast(getActivity());
                        return;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Reject Leave")
                            .setMessage("Are you sure you want to reject this leave request?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    // -1 is the same status value the listing split treats as
                                    // rejected.
                                    ApiClient.getInstance().getApiService().approveLeave(userSession.token,leave.leaveId,-1)
                                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                @Override
                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    if(progressDialog.isShowing()){
                                                        progressDialog.dismiss();
                                                    }
                                                    try{
                                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                                        Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                            leaves.remove(leave);
                                                            adapter.notifyItemRemoved(position);

                                                            refreshNeeded =true;
                                                        }
                                                        if (leaves.size()==0){
                                                            showMessage(getActivity().getString(R.string.no_pending_leaves_admin));
                                                        }
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    super.onFailure(call,t);
                                                    if(isRetrying()){
                                                        return;
                                                    }
                                                    if(progressDialog.isShowing()){
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                            });
                                }
                            })
                            .setNegativeButton("No", null)
                            .create().show();
                }

                @Override
                public void onAttachment(StudentLeaveRecord leave, int position) {
                    // A null or empty token stops the download before it starts.
                    if(TextUtils.isEmpty(userSession.token)){
                        Toast.makeText(getActivity(), "Invalid User!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppUtils.downloadAttachment(getActivity(),leave.attachmentId,leave.fileName,userSession.token);
                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view= inflater.inflate(R.layout.fragment_leave_tab, container, false);
            emptyView=(TextView)view.findViewById(R.id.noRecordTextView);
            recyclerView=(RecyclerView)view.findViewById(R.id.rvLeave);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));
            // The first adapter wraps the empty initial list. The last flag is computed from
            // filterMode and role when the adapter is built, so a mode change affects it only once
            // a new adapter is made.
            adapter=new LeaveListAdapter(getActivity(),leaves,itemListener
                    , getPreference("roll_no"),filterMode==0 || userSession.isFaculty());
            recyclerView.setAdapter(adapter);

            // Offline takes precedence. Otherwise an admin in mode 1 is prompted to choose a
            // class.
            if(!AppUtils.isNetworkAvailable(getActivity())) {
                showMessage(getString(R.string.no_record_tv_no_connection));
            }else if(userSession.isAdmin() && filterMode==1){
                showMessage("Please select "+ getPreference("standard")+" and "+ getPreference("division"));
            }
            return view;
        }

        void showLeaves(List<StudentLeaveRecord> list){
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The field is pointed at the new list so later removals edit what is displayed. A new
            // adapter is built each time instead of notifying the old one. Unlike showMessage,
            // this has no null guard and needs onCreateView to have run.
            leaves=list;
            adapter=new LeaveListAdapter(getActivity(),list,itemListener,
                    getPreference("roll_no"),filterMode==0 || userSession.isFaculty());
            recyclerView.setAdapter(adapter);
        }

        void showMessage(String message){
            // Lets the outer fragment call this before the page's view exists. The call is then
            // ignored.
            if(emptyView == null){
                return;
            }
            emptyView.setText(message);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
