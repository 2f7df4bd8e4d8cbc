/*
 * Lists the staff members who saw an announcement, page by page. loadStatus requests the current
 * page of the announcement report for "staff". callback appends each row as a TeacherBean to the
 * list the adapter shows. The scroll listener raises the page number and calls loadStatus again
 * when it asks for more. The progress dialog covers only the first request, and later pages show
 * the small progress bar.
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
import com.brirotro.edu.adapter.ViewStatusTeacherListAdapter;
import com.brirotro.edu.beans.TeacherBean;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessListViewScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows which teachers have seen an announcement (the "announcement_id" argument), one page of the
 * seen-by report at a time, the next page loading as the list scrolls.
 */
public class ViewAnnouncementStatusStaffFragment extends BaseFragment {
    private Context context;
    private ListView listView;
    private TextView noRecordTextView;
    private ProgressBar progressBar;
    private ArrayList<TeacherBean> teachers = new ArrayList<>();
    private ViewStatusTeacherListAdapter adapter;
    /**
     * The 1-based page last requested; loadStatus sends it as a string.
     */
    private int page = 1;
    private ApiCallback<ResponseBody> callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Runs once per fragment instance, before onCreateView makes any request.
        ApiClient.getInstance().createServiceWithInterceptor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_view, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loading);
        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        listView = (ListView) view.findViewById(R.id.mListView);

        callback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray rows = json.getJSONArray("data");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            // A row needs first_name, last_name and phone_no; a missing key
                            // throws, and rows already added from that page stay in the list.
                            teachers.add(new TeacherBean(row.getString("first_name") + " " + row.getString("last_name"),
                                    row.getString("phone_no")));
                        }
                        // Rows are appended to those of earlier pages, so the list grows by one
                        // page for each ok reply.
                        adapter.notifyDataSetChanged();
                    } else if (page == 1) {
                        // a later page that is not ok is the end of the report
                        noRecordTextView.setText(json.getString("messages"));
                        AppUtils.setListEmptyView(listView, noRecordTextView);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // During a retry by ApiCallback, the loading views stay up.
                if (isRetrying()) {
                    return;
                }
                AppUtils.dismissDialog(progressDialog);
                progressBar.setVisibility(View.GONE);
                noRecordTextView.setText(R.string.server_error);
                // Unlike a non-ok reply, a failure updates the empty-view text whatever the page
                // number.
                AppUtils.setListEmptyView(listView, noRecordTextView);
            }
        };

        // The view can be rebuilt for the same instance, for example on return from the back
        // stack, so the list and page counter restart from the first page.
        teachers.clear();
        page = 1;
        adapter = new ViewStatusTeacherListAdapter(context, teachers);
        listView.setOnScrollListener(new EndlessListViewScrollListener(listView, null) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                if (AppUtils.isNetworkAvailable(context)) {
                    page += 1;
                    progressBar.setVisibility(View.VISIBLE);
                    loadStatus();
                }
            }
        });
        listView.setAdapter(adapter);
        progressDialog.show();
        loadStatus();
        return view;
    }

    private void loadStatus() {
        // getArguments() must carry "announcement_id"; the page number is sent as a string, for
        // example "2".
        ApiClient.getInstance().getApiService().onGetAnnouncementReport(userSession.token,
                getArguments().getString("announcement_id"), "staff", String.valueOf(page)).enqueue(callback);
    }
}
