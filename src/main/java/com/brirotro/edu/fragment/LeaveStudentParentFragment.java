/*
 * Shows the user's leave requests in three tabs (pending, confirmed and rejected) inside a
 * ViewPager. Its title strip blends between a colour per status as the user swipes. onViewCreated
 * starts a refresh, and onRefresh either reports lost connectivity or enqueues a fetch. That
 * fetch's callback parses the JSON, splits the records by numeric status and hands each list to
 * its tab's LeaveListFragment. The floating button opens the apply screen with request code 14,
 * and an OK result from it runs onRefresh again. Each tab lets the user cancel a leave or download
 * its attachment, and the static singleStudent flag set here controls how every tab's adapter is
 * built.
 */
package com.brirotro.edu.fragment;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.ApplyStudentLeaveActivity;
import com.brirotro.edu.adapter.LeaveRequestAdapter;
import com.brirotro.edu.beans.LeaveRequest;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.PagerClickTitleStrip;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the swipe-down gesture calls onRefresh; the same method is also
 * called directly after the view is created and after a leave is applied.
 */
public class LeaveStudentParentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout swipeLayout;
    private ViewPager pager;
    /**
     * The three tab fragments are created in onCreateView, but instantiateItem may swap in
     * restored instances, so all updates must go through these fields rather than through saved
     * references.
     */
    private LeaveListFragment pendingFragment, confirmedFragment, rejectedFragment;
    private ApiCallback<ResponseBody> leaveCallback;
    List<LeaveRequest> leaves = new ArrayList<>();
    /**
     * Holds the last successfully parsed response and is replaced, not merged, on every OK fetch;
     * onRefresh checks its size to choose between an in-tab message and a toast when offline.
     */
    private List<LeaveRequest> leaveList = new ArrayList<>();

    private static boolean singleStudent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflator.inflate(R.layout.fragment_leave_tabs, container, false);

        setActionBarTitle(getString(R.string.fragment_leave_title));

        loadAd(view.findViewById(R.id.adView), 61);

        ApiClient.getInstance().createServiceWithInterceptor();

        pendingFragment = new LeaveListFragment();
        confirmedFragment = new LeaveListFragment();
        rejectedFragment = new LeaveListFragment();

        // Indexed by tab position, in the same order that LeavePagerAdapter returns its pages: 0
        // pending, 1 confirmed, 2 rejected.
        final Integer[] statusColors = new Integer[]
                {
                    getActivity().getResources().getColor(R.color.leave_status_pending),
                        getActivity().getResources().getColor(R.color.leave_status_confirmed),
                        getActivity().getResources().getColor(R.color.leave_status_rejected)
                };

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.purple);
        swipeLayout.setOnRefreshListener(this);

        // The button is made visible here, so this screen is what enables applying for a leave.
        view.findViewById(R.id.fabApplyLeave).setVisibility(View.VISIBLE);
        view.findViewById(R.id.fabApplyLeave).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), ApplyStudentLeaveActivity.class);
                // Request code 14 must match the check in onActivityResult, or the list is not
                // reloaded after a leave is applied.
                startActivityForResult(intent, 14);
            }
        });

        pager = (ViewPager) view.findViewById(R.id.pager);
        PagerClickTitleStrip titleStrip = (PagerClickTitleStrip) view.findViewById(R.id.pagerTitleStrip);
        final LeavePagerAdapter pagerAdapter = new LeavePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // With three pages, a limit of two keeps every tab instantiated, so the callback can fill
        // all three tabs at once even when only one is on screen.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Blends the current tab's colour towards the next one by the scroll offset. For
                // example, position 0 with offset 0.5 gives the colour halfway between pending and
                // confirmed. Position 2 fails both checks and falls to the else branch.
                if (position < (pagerAdapter.getCount() - 1) && position < (statusColors.length - 1))
                {
                    titleStrip.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(
                            positionOffset, statusColors[position], statusColors[position + 1]));
                }
                else
                {
                    // The last tab has no following colour to blend into, so it keeps the rejected
                    // colour solid.
                    titleStrip.setBackgroundColor(statusColors[statusColors.length - 1]);
                }
            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // No progress dialog is passed here; the swipe spinner is the only indicator, and it is
        // cleared in both callbacks.
        leaveCallback = new ApiCallback<ResponseBody>(null)
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // A reply can arrive after the fragment has detached; returning early avoids
                // getString and getActivity calls with no host.
                if (getActivity() == null)
                    return;

                swipeLayout.setRefreshing(false);

                try
                {
                    // A null body, a missing key or malformed data all throw into the catch below,
                    // which puts the generic error text on every tab.
                    JSONObject json = new JSONObject(response.body().string());

                    if (json.getString("status").equalsIgnoreCase("ok"))
                    {
                        // Sent only on an OK status, to local receivers registered for
                        // on_app_foreground, with the dashboard_item extra attached.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground")
                                .putExtra("dashboard_item", 28));

                        leaveList.clear();
                        // Gson parses the "data" field, which holds a JSON array string, into a
                        // new list that replaces the field entirely.
                        leaveList = new Gson().fromJson(
                                json.getString("data"), new TypeToken<List<LeaveRequest>>()
                                {}.getType());

                        // With no records, every tab shows the same text; showMessage hides each
                        // tab's list, so any old rows stay in the adapter but out of view.
                        if (leaveList.size() == 0)
                        {
                            pendingFragment.showMessage(getString(R.string.no_record));
                            confirmedFragment.showMessage(getString(R.string.no_record));
                            rejectedFragment.showMessage(getString(R.string.no_record));
                        }
                        else
                        {
                            List<LeaveRequest> pendingLeaves = new ArrayList<>();
                            List<LeaveRequest> confirmedLeaves = new ArrayList<>();
                            List<LeaveRequest> rejectedLeaves = new ArrayList<>();

                            // Status 0 maps to pending, 1 to confirmed and -1 to rejected. A
                            // record with any other value, say 2, is placed in no tab at all.
                            for (LeaveRequest leave : leaveList)
                            {
                                switch (leave.status)
                                {
                                    case 0:
                                        pendingLeaves.add(leave);
                                        break;
                                    case 1:
                                        confirmedLeaves.add(leave);
                                        break;
                                    case -1:
                                        rejectedLeaves.add(leave);
                                        break;
                                }
                            }

                            // showLeaves makes each list visible first, and the size checks that
                            // follow then switch an empty tab back to its own text. Reversing this
                            // order would leave blank lists instead of messages.
                            pendingFragment.showLeaves(pendingLeaves);
                            confirmedFragment.showLeaves(confirmedLeaves);
                            rejectedFragment.showLeaves(rejectedLeaves);

                            if (pendingLeaves.size() == 0)
                                pendingFragment.showMessage(getString(R.string.no_pending_leaves_parent));
                            if (confirmedLeaves.size() == 0)
                                confirmedFragment.showMessage(getString(R.string.no_confirmed_leaves_parent));
                            if (rejectedLeaves.size() == 0)
                                rejectedFragment.showMessage(getString(R.string.no_rejected_leaves_parent));
                        }
                    }
                    else
                    {
                        // A status other than ok puts the server's "messages" text on all three
                        // tabs.
                        pendingFragment.showMessage(json.getString("messages"));
                        confirmedFragment.showMessage(json.getString("messages"));
                        rejectedFragment.showMessage(json.getString("messages"));
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    pendingFragment.showMessage(getString(R.string.toast_something_went_wrong));
                    confirmedFragment.showMessage(getString(R.string.toast_something_went_wrong));
                    rejectedFragment.showMessage(getString(R.string.toast_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e)
            {
                if (getActivity() == null)
                    return;

                // When the base callback reports that it is retrying, the spinner and the tab
                // contents are left as they are until that attempt finishes.
                super.onFailure(call, e);
                if (isRetrying())
                    return;
                swipeLayout.setRefreshing(false);
                pendingFragment.showMessage(getString(R.string.server_error));
                confirmedFragment.showMessage(getString(R.string.server_error));
                rejectedFragment.showMessage(getString(R.string.server_error));
            }
        };

        // singleStudent is static and is recomputed here each time, and it applies to every
        // LeaveListFragment built afterwards. It is read when each tab creates its adapter.
        singleStudent = userSession.isParent() &&
                new SchoolDataAccess(getActivity()).getChildren(userSession.masterUid).size() == 1;

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            // A caller can pass show_confirmed_tab to open directly on index 1, the confirmed tab.
            // The pager null check and the try block keep a bad argument from stopping the first
            // load below.
            if (getArguments() != null && getArguments().getBoolean("show_confirmed_tab", false) && pager != null)
                pager.setCurrentItem(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Calling onRefresh directly does not start the spinner animation, so the spinner is
        // turned on by hand first; the callbacks turn it off again.
        swipeLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh()
    {
        // When offline, a first load with nothing fetched puts the no-connection text in the tabs.
        // Once data exists, only a toast appears, so the old lists stay visible.
        if (!com.brirotro.edu.utils.AppUtils.isNetworkAvailable(getActivity()))
        {
            swipeLayout.setRefreshing(false);
            if (leaveList.size() == 0)
            {
                pendingFragment.showMessage(getString(R.string.no_record_tv_no_connection));
                confirmedFragment.showMessage(getString(R.string.no_record_tv_no_connection));
                rejectedFragment.showMessage(getString(R.string.no_record_tv_no_connection));
            }
            else
            {
                com.brirotro.edu.utils.AppUtils.showNoInternetToast(getActivity());
            }
        }
        else
        {
            // The request is authenticated with the session token, and its reply goes to
            // leaveCallback built in onCreateView.
            ApiClient.getInstance().getApiService().getApplyLeave(userSession.token)
                    .enqueue(leaveCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or otherwise non-OK return from the apply screen leaves the current lists
        // untouched.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 14)
        {
            // re-fetch the list
            swipeLayout.setRefreshing(true);
            onRefresh();
        }
    }

    /**
     * Uses the child fragment manager so the tab fragments are nested in this fragment and
     * restored with it.
     */
    private class LeavePagerAdapter extends FragmentPagerAdapter
    {
        final int pageCount = 3;

        LeavePagerAdapter()
        {
            super(getChildFragmentManager());
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.student_leave_status_pending);
                case 1:
                    return getString(R.string.student_leave_status_confirmed);
                case 2:
                    return getString(R.string.student_leave_status_rejected);
                default:
                    // Unreachable through getCount, which limits the pager to three positions, but
                    // it keeps the method total.
                    return "";
            }
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter only asks for a new item when no fragment for that position is
            // already in the manager; otherwise instantiateItem returns the existing one.
            switch (position)
            {
                case 0:
                    return pendingFragment;
                case 1:
                    return confirmedFragment;
                case 2:
                    return rejectedFragment;
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The pager may hand back a tab restored by the child fragment manager, so the
            // fields are pointed at whichever fragment is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Positions must match getItem and getPageTitle: 0 pending, 1 confirmed, 2 rejected.
            switch (position)
            {
                case 0:
                    pendingFragment = (LeaveListFragment) fragment;
                    break;
                case 1:
                    confirmedFragment = (LeaveListFragment) fragment;
                    break;
                case 2:
                    rejectedFragment = (LeaveListFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Reporting POSITION_NONE makes the pager treat every page as changed whenever the
            // adapter's notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    }

    /**
     * One instance backs each status tab. It keeps its own list and adapter, and the host fills it
     * through showLeaves and showMessage.
     */
    public static class LeaveListFragment extends BaseFragment
    {
        /**
         * Replaced wholesale by showLeaves; a successful cancel removes the entry from whichever
         * list is current.
         */
        List<LeaveRequest> leaves = new ArrayList<>();

        TextView noRecordText;
        RecyclerView recyclerView;

        private LeaveRequestAdapter adapter;
        /**
         * Created in onCreate so it already exists when onCreateView and showLeaves pass it to a
         * new adapter.
         */
        LeaveRequestAdapter.LeaveListener itemListener;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            itemListener = new LeaveRequestAdapter.LeaveListener()
            {
                @Override
                public void onCancelClick(final LeaveRequest leave, final int position)
                {
                    // A cancel is refused outright while offline, before any dialog appears.
                    if (!com.brirotro.edu.utils.AppUtils.isNetworkAvailable(getActivity()))
                    {
                        com.brirotro.edu.utils.AppUtils.showNoInternetToast(getActivity());
                        return;
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Confirm Cancel Leave")
                            .setMessage("Are you sure you cancel this leave request?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    // The progressDialog is also handed to ApiCallback, and each
                                    // outcome below dismisses it only if it is still showing.
                                    progressDialog.show();
                                    // cancel leave
                                    ApiClient.getInstance().getApiService()
                                            .cancelLeave(userSession.token, leave.leaveId)
                                            .enqueue(new ApiCallback<ResponseBody>(progressDialog)
                                            {
                                                @Override
                                                public void onResponse(
                                                        Call<ResponseBody> call,
                                                        Response<ResponseBody> response)
                                                {
                                                    if (getActivity() == null)
                                                        return;

                                                    if (progressDialog.isShowing())
                                                        progressDialog.dismiss();

                                                    try
                                                    {
                                                        JSONObject json = new JSONObject(response.body().string());
                                                        // The server's message is toasted whatever the
                                                        // status, so the user sees the reason for a refusal
                                                        // as well as a confirmation.
                                                        Toast.makeText(
                                                                getActivity(), json.getString("messages"), Toast.LENGTH_SHORT)
                                                                .show();

                                                        if (json.getString("status").equalsIgnoreCase("ok"))
                                                        {
                                                            // Removes the object itself, then tells the adapter
                                                            // which row went. For example, cancelling row 1 of
                                                            // three leaves two rows, and the row below moves up.
                                                            leaves.remove(leave);
                                                            adapter.notifyItemRemoved(position);
                                                        }

                                                        // Runs even when the status was not ok. Once the
                                                        // list is empty, the tab shows the no-pending text
                                                        // in place of the list.
                                                        if (leaves.size() == 0)
                                                            showMessage(getActivity().getString(R.string.no_pending_leaves_parent));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<ResponseBody> call, Throwable e)
                                                {
                                                    if (getActivity() == null)
                                                        return;

                                                    // If the base callback starts a retry, the dialog
                                                    // stays up for that attempt.
                                                    super.onFailure(call, e);
                                                    if (isRetrying())
                                                        return;

                                                    if (progressDialog.isShowing())
                                                        progressDialog.dismiss();
                                                }
                                            });
                                }
                            })
                            .setNegativeButton("No", null)
                            .create()
                            .show();
                }

                @Override
                public void onAttachmentClick(LeaveRequest leave, int position)
                {
                    // Without a session token no download is attempted; the token is what
                    // authenticates downloadAttachment.
                    if (TextUtils.isEmpty(userSession.token))
                    {
                        Toast.makeText(getActivity(), "Invalid User!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    com.brirotro.edu.utils.AppUtils.downloadAttachment(
                            getActivity(), leave.attachmentId, leave.fileName, userSession.token);
                }
            };
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
            View view = inflator.inflate(R.layout.fragment_leave_tab, container, false);

            noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);

            recyclerView = (RecyclerView) view.findViewById(R.id.rvLeave);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(
                    new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

            // Builds an adapter on the initially empty list. The flag is true for a parent with
            // zero or several children, for example two, and false for a parent with exactly one
            // child or for any other user.
            adapter = new LeaveRequestAdapter(getActivity(), leaves, userSession.isParent() && !singleStudent, itemListener);
            recyclerView.setAdapter(adapter);

            // A starting message is shown only when offline or for an admin, who is asked to pick
            // a standard and division from saved preferences; otherwise the empty list stays
            // visible until results arrive.
            if (!com.brirotro.edu.utils.AppUtils.isNetworkAvailable(getActivity()))
                showMessage(getString(R.string.no_record_tv_no_connection));
            else if (userSession.isAdmin())
                showMessage("Please select " + getPreference("standard") + " and " + getPreference("division"));

            return view;
        }

        /**
         * Must run after onCreateView, since it uses noRecordText and recyclerView directly. It
         * swaps in a new adapter rather than notifying the old one, so the old list object is
         * dropped.
         */
        void showLeaves(List<LeaveRequest> leaves)
        {
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            this.leaves = leaves;
            adapter = new LeaveRequestAdapter(getActivity(), leaves, userSession.isParent() && !singleStudent, itemListener);
            recyclerView.setAdapter(adapter);
        }

        void showMessage(String message)
        {
            // Calls made before this tab's view exists are ignored rather than failing, so the
            // host can call this on a tab that has not been laid out yet.
            if (noRecordText == null)
                return;

            noRecordText.setText(message);

            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
