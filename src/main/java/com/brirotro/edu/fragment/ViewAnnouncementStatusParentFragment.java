/*
 * Shows, page by page, the parent report for one announcement and lists each parent's name, phone
 * number and a text line per student. onCreateView resets the paging state, reads the announcement
 * id from the arguments, wires an endless-scroll listener and requests page 1. Scrolling near the
 * end raises `page` and calls loadStatus again. One shared callback appends each page's parents to
 * the list the adapter holds. The first page shows the blocking progressDialog; later pages show
 * only the inline progress bar, as tracked by isInitialLoad and isLoadingMore.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.ViewStatusParentListAdapter;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.beans.ParentBean;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessListViewScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewAnnouncementStatusParentFragment extends BaseFragment {
    private Context context;
    private ListView listView;
    private TextView noRecordTextView;
    private ProgressBar progressBar;
    /**
     * Shared with the adapter and only ever appended to, so the pages accumulate in order.
     */
    private ArrayList<ParentBean> parents;
    private ViewStatusParentListAdapter adapter;

    /**
     * True only until the first load-more. It decides whether progressDialog is shown and
     * dismissed.
     */
    boolean isInitialLoad = true;
    int page = 1;
    private boolean isLoadingMore = false;

    ApiCallback<ResponseBody> callback;
    private String announcementId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createServiceWithInterceptor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_view, container, false);

        // These fields are reset here, so a recreated view starts again from page 1 with an empty
        // list.
        parents = new ArrayList<>();
        page = 1;
        isInitialLoad = true;
        isLoadingMore = false;
        // Requires an "announcement_id" argument. If the fragment has no arguments bundle,
        // getArguments() returns null and this throws.
        announcementId = getArguments().getString("announcement_id");
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loading);
        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        listView = (ListView) view.findViewById(R.id.mListView);

        EndlessListViewScrollListener endlessScrollListener = new EndlessListViewScrollListener(listView, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (AppUtils.isNetworkAvailable(context)) {
                    isInitialLoad = false;

                    // Qualified because the parameter named page shadows the field. Example: after
                    // page 1 has loaded, the first scroll to the end requests page 2.
                    ViewAnnouncementStatusParentFragment.this.page += 1;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);

                    loadStatus();
                }
            }
        };

        callback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String body = response.body().string();
                    JSONObject jsonObj = new JSONObject(body);

                    String status = jsonObj.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            List<String> students = new ArrayList<>();
                            JSONObject eachParent = jsonArray.getJSONObject(j);
                            // A parent without a "student" key still gets a row, with an empty
                            // student list.
                            if (eachParent.has("student")) {
                                JSONArray studentsJsonArray = eachParent.getJSONArray("student");
                                for (int k = 0; k < studentsJsonArray.length(); k++) {
                                    JSONObject eachStudent = studentsJsonArray.getJSONObject(k);
                                    // Example: student Ann Lee, roll 12, with classes 5-A and 6-B
                                    // gives "Ann Lee [12][5-A] [6-B] ".
                                    List<ClassSection> users = AppUtils.parseClassList(eachStudent.getJSONArray("classes").toString());
                                    String classes = "";
                                    for (ClassSection user : users) {
                                        classes += "[" + user.standard + "-" + user.division + "] ";
                                    }
                                    String studentInfo = eachStudent.getString("first_name") + " " + eachStudent.getString("last_name")
                                            + " [" + eachStudent.getString("rollNumber") + "]" + classes;
                                    students.add(studentInfo);
                                }
                            }

                            parents.add(new ParentBean(eachParent.getString("first_name") + " " + eachParent.getString("last_name"),
                                    eachParent.getString("phone_no"), students));
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        // Once any load-more has started, a non-ok response is dropped silently
                        // and the rows already loaded stay. Before that, the server's message
                        // becomes the empty view.
                        if (!isLoadingMore) {
                            String message = jsonObj.getString("messages");
                            noRecordTextView.setText(message);
                            AppUtils.setListEmptyView(listView, noRecordTextView);
                        }
                    }

                    // The dialog is dismissed only for the initial load. The inline bar is hidden
                    // for every response.
                    if (isInitialLoad && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressBar.setVisibility(View.GONE);

                } catch (Exception e) {
                    if (isInitialLoad && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (isRetrying()) {
                    return;
                }

                // The inline progress bar is also hidden on failure, so a failed load-more does not
                // leave it visible.
                if (isInitialLoad && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressBar.setVisibility(View.GONE);

                // A failure on any page, including a later one, sets the server-error text as the
                // list's empty view.
                noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                AppUtils.setListEmptyView(listView, noRecordTextView);
            }
        };

        adapter = new ViewStatusParentListAdapter(context, parents);
        listView.setOnScrollListener(endlessScrollListener);
        listView.setAdapter(adapter);
        loadStatus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests the page currently held in `page`. Only the initial load shows the blocking dialog.
     */
    void loadStatus() {
        if (isInitialLoad) {
            progressDialog.show();
        }
        // Sends the token, the announcement id, the fixed report type "parent" and the page number
        // as a string.
        ApiClient.getInstance().getApiService().onGetAnnouncementReport(userSession.token,
                announcementId,
                "parent",
                String.valueOf(page)).enqueue(callback);
    }
}
