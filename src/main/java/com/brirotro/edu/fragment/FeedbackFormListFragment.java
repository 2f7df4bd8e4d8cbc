/*
 * Shows a paged list of feedback forms fetched from the server and opens the detail screen for a
 * tapped form. loadFeedbackForms posts a form_list request with the current page number. Its
 * callback adds the parsed forms to the list shared with the adapter and moves page forward, while
 * the endless scroll listener calls it again for each further page. A page 1 load shows the
 * progress dialog and replaces the list; later pages show the inline progress bar and are
 * appended. A successful return from the detail screen starts a fresh page 1 load.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.FeedFormDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.FeedbackFormListAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Assignment;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedbackFormListFragment extends BaseFragment {

    private TextView noRecordView;
    /**
     * Request code that ties the detail screen's result back to onActivityResult.
     */
    private final int requestCode = 61;
    private RecyclerView recyclerView;
    private FeedbackFormListAdapter adapter;
    /**
     * Backing list handed to the adapter. After onCreateView it is only changed in place (clear,
     * addAll), so the adapter keeps seeing the same instance.
     */
    private List<Assignment> feedbackForms = new ArrayList<>();
    /**
     * Next page to request, starting at 1. It only moves forward once a non-empty page arrives.
     */
    private int page = 1;
    private ProgressBar paginationProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_form_list, container, false);

        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(view.findViewById(R.id.adView), 90);

        paginationProgress = (ProgressBar) view.findViewById(R.id.paginationLoading);
        noRecordView = (TextView) view.findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvStudentList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        // The listener's own page count is ignored; the fragment's page field decides what is
        // fetched.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(getActivity()))
                    return;

                loadFeedbackForms(false);
            }
        });

        // Each view creation gets a fresh list, so a recreated view starts empty before the
        // adapter receives it.
        feedbackForms = new ArrayList<>();
        adapter = new FeedbackFormListAdapter(getActivity(), feedbackForms, new FeedbackFormListAdapter.OnFormClickListener() {
            @Override
            public void onItemClick(Assignment assignment, int position, View view) {
                // Tapping a form serializes it to JSON under feedbackFormBean and waits for a
                // result, so that a completed form can refresh the list.
                Intent intent = new Intent(getActivity(), FeedFormDetailActivity.class);
                // The selected form is handed to the detail screen as JSON
                Gson gson = new Gson();
                intent.putExtra("feedbackFormBean", gson.toJson(assignment));
                startActivityForResult(intent, requestCode);
            }
        });
        recyclerView.setAdapter(adapter);

        // When online, the placeholder is given the no-record text before the first page is
        // requested, so it reads correctly if nothing comes back. When offline, the placeholder
        // gets the no-connection image and no request is made.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            showEmptyMessage(getString(R.string.no_record));
            loadFeedbackForms(true);
        } else {
            noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a server message in the placeholder when there is nothing to list, or otherwise as a
     * toast over the list, which stays visible. It returns early once the fragment is detached,
     * because getActivity() is then null.
     */
    private void showEmptyMessage(String message) {
        if (getActivity() == null)
            return;

        if (feedbackForms.isEmpty()) {
            noRecordView.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches between the list and the placeholder depending on whether any form is held, and
     * leaves the placeholder text as it is.
     */
    private void updateEmptyState() {
        if (feedbackForms.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
        }
    }

    /**
     * Passing true restarts at page 1, which also makes the callback clear the list before adding
     * results.
     */
    private void loadFeedbackForms(boolean firstPage) {
        if (firstPage)
            page = 1;

        // When offline, any open dialog is closed and nothing is sent.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            return;
        }

        RequestBody body;

        try {
            JSONObject root = new JSONObject();
            root.put("action", "form_list");

            // The body carries only the action; the page number goes to the service call as a
            // separate argument.
            body = RequestBody.create(MediaType.parse("application/json"), root.toString().getBytes("UTF-8"));
        } catch (Exception exception) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
            return;
        }

        // A page 1 load blocks the screen with the dialog, while later pages only show the small
        // bar below the list.
        if (page != 1)
            paginationProgress.setVisibility(View.VISIBLE);
        else if (!progressDialog.isShowing())
            progressDialog.show();

        // Keeps the page this request is for, so it can be compared with page when the response
        // arrives.
        final int requestedPage = page;
        ApiClient.getInstance().getApiService().gettingFeedbackDetails(userSession.token, body, page).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A response for a page other than the one now expected belongs to an older load.
                if (requestedPage != page)
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                paginationProgress.setVisibility(View.GONE);

                try {
                    // The list is cleared before parsing. A failed page 1 parse therefore leaves
                    // it empty, and the catch block then shows that.
                    if (page == 1)
                        feedbackForms.clear();

                    JSONObject jsonObject = new JSONObject(response.body().string());

                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 36));

                        // Parse the "data" array into the list of forms
                        Gson gson = new Gson();
                        // This local list shadows the field, so the field is reached through
                        // FeedbackFormListFragment.this.
                        List<Assignment> feedbackForms = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<Assignment>>() {
                        }.getType());
                        // Page 1 redraws everything, while later pages notify only the appended
                        // range. For example, with 10 forms held and 5 new ones, positions 10 to
                        // 14 are notified.
                        if (page == 1) {
                            FeedbackFormListFragment.this.feedbackForms.addAll(feedbackForms);
                            adapter.notifyDataSetChanged();
                        } else {
                            int oldSize = FeedbackFormListFragment.this.feedbackForms.size();
                            FeedbackFormListFragment.this.feedbackForms.addAll(feedbackForms);
                            int newSize = FeedbackFormListFragment.this.feedbackForms.size();
                            adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                        }

                        // With 10 forms on page 1, page becomes 2. An empty page leaves page
                        // unchanged, so the next scroll asks for the same page again.
                        if (!feedbackForms.isEmpty())
                            page++;

                        updateEmptyState();
                    } else {
                        // A non-ok status shows the server's messages text and keeps any forms
                        // already listed.
                        showEmptyMessage(jsonObject.getString("messages"));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // This branch is also reached on a null body or a missing key. The adapter is
                    // redrawn because the list may already have been cleared.
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While the base callback is retrying, the progress indicators stay up.
                if (isRetrying())
                    return;

                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                paginationProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result goes on.
        if (resultCode == Activity.RESULT_CANCELED || resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == this.requestCode) {
            // After a completed detail screen, the list reloads from page 1 if the network is
            // available.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadFeedbackForms(true);
            }
        }
    }

    /**
     * The toolbar title is set on every resume, so it comes back when the user returns from
     * another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.digital_feedback_form_list_title));
    }

    @Override
    public void onDestroy() {
        // Dismisses the inherited dialog so it does not outlive the fragment.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }
}
