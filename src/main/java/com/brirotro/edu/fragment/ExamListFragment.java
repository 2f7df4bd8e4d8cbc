/*
 * Shows a paged list of exams fetched from the server, saving each received exam in the local
 * database and showing those saved rows when the device is offline. onCreate builds the row-click
 * listener and one shared Retrofit callback. onCreateView, the endless-scroll listener and
 * onRefresh each set page, showDialog and isLoadingMore, then call loadExams, which enqueues the
 * request for the current page. The shared callback reads those same fields to decide whether to
 * clear or append to exams and whether a blocking dialog has to be dismissed. Tapping a row opens
 * a details screen chosen by the user's role.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.ExamDetailsStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.ExamListAdapter;
import com.brirotro.edu.beans.DateStatus;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessListViewScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private Context context;
    private ListView listView;
    private TextView emptyView;
    private ExamListAdapter adapter;
    private SchoolDataAccess dbHelper;
    private ProgressBar progressBar;
    private ApiCallback<ResponseBody> examCallback;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True only until the first refresh or load-more sets it false; while true, loadExams shows
     * the blocking progress dialog and the callbacks dismiss it.
     */
    private boolean showDialog = true;
    /**
     * Tells the callback to append to exams instead of clearing it first; onLoadMore sets it true
     * only for pages after the first, and onRefresh sets it false.
     */
    private boolean isLoadingMore = false;
    /**
     * Page sent with the next loadExams call; load-more increments it and pull-to-refresh resets
     * it to 1.
     */
    private int page = 1;
    /**
     * Backing list of the adapter; the callback changes it in place and then calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private ArrayList<DateStatus> exams;
    private AdapterView.OnItemClickListener itemClickListener;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity();
        ApiClient.getInstance().createServiceWithInterceptor();
        dbHelper = new SchoolDataAccess(context);

        // The values passed on are read back from the tapped row's TextViews, not from exams, so
        // they carry the text the adapter put there, with surrounding spaces trimmed.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Parents and students get ExamDetailsActivity; every other role gets the staff
                // details screen.
                Intent intent = new Intent(context, userSession.isParent() || userSession.isStudent() ? ExamDetailsActivity.class : ExamDetailsStaffActivity.class);
                TextView textView = (TextView) view.findViewById(R.id.examination_id);
                intent.putExtra("Exam_id", textView.getText().toString().trim());
                textView = (TextView) view.findViewById(R.id.exam_name);
                intent.putExtra("Exam_name", textView.getText().toString().trim());
                textView = (TextView) view.findViewById(R.id.examination_details);
                intent.putExtra("Exam_details", textView.getText().toString().trim());
                startActivity(intent);
            }
        };

        // Built once per fragment instance and reused by every loadExams call; it touches
        // listView, progressBar, emptyView and swipeRefreshLayout, which are set only in
        // onCreateView.
        examCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String jsonResponse = response.body().string();

                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    // A status other than ok (case ignored) leaves exams unchanged; on a
                    // first-page load it shows the server's messages text as the empty view, and
                    // on a load-more it shows nothing.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 13));
                        JSONObject jsonObj;
                        // A first-page load or refresh replaces the list, while later pages are
                        // appended to it.
                        if (!isLoadingMore)
                            exams.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObj = jsonArray.getJSONObject(i);
                            // A saved row with the same exam_id is deleted before the insert, so
                            // the local database holds the copy just received from the server.
                            if (dbHelper.recordExists("exams", "exam_id", jsonObj.getString("exam_id")))
                                dbHelper.deleteExam(Integer.parseInt(jsonObj.getString("exam_id")));

                            // The class label is built as [standard-division], so standard 7 and
                            // division B give [7-B]; the same string goes to the database and to
                            // the list row.
                            dbHelper.insertExam(userSession.masterUid, Integer.parseInt(jsonObj.getString("exam_id")), jsonObj.getString("title"), "[" + jsonObj.getString("standard") + "-" + jsonObj.getString("division") + "]", jsonObj.getString("exam_details"));

                            exams.add(new DateStatus(jsonObj.getString("title"), "[" + jsonObj.getString("standard") + "-" + jsonObj.getString("division") + "]", Integer.parseInt(jsonObj.getString("exam_id")), jsonObj.getString("exam_details")));
                        }
                        adapter.notifyDataSetChanged();
                    } else if (!isLoadingMore) {
                        emptyView.setText(jsonObject.getString("messages"));
                        AppUtils.setListEmptyView(listView, emptyView);
                    }
                    // The dialog, the load-more bar and the refresh indicator are reset on both
                    // the ok and the non-ok path, so no spinner stays on after a reply.
                    if (showDialog && progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    if (showDialog && progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While the base callback reports a retry, the loading UI is left as it is for the
                // next attempt.
                if (isRetrying()) return;
                if (showDialog && progressDialog.isShowing())
                    progressDialog.dismiss();
                // On a network failure the list is replaced by the server-error view, and the
                // load-more spinner and refresh indicator are reset.
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                emptyView.setText(context.getResources().getString(R.string.server_error));
                AppUtils.setListEmptyView(listView, emptyView);
            }
        };
    }


    @Override
    public void onResume() {
        // The cast needs the host activity to be a SuperActivity, otherwise it throws on every
        // resume.
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.exam_title));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_exam_list, container, false);
        loadAd(view.findViewById(R.id.adView), 26);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loading);
        emptyView = (TextView) view.findViewById(R.id.noRecordTextView);
        listView = (ListView) view.findViewById(R.id.main_exams_list);

        // loadExams only enqueues, and Retrofit delivers the reply later on the main thread, so
        // the adapter and swipeRefreshLayout set below exist before the callback uses them.
        if (AppUtils.isNetworkAvailable(context)) {
            exams = new ArrayList<>();
            loadExams();
            adapter = new ExamListAdapter(context, exams);
            listView.setAdapter(adapter);
        } else {
            // When offline, only cached rows are shown, and paging does nothing because onLoadMore
            // checks the network first. Page 0 makes the first online load-more fetch page 1 and
            // replace the cached rows.
            exams = dbHelper.getExams(userSession.masterUid);
            page = 0;
            adapter = new ExamListAdapter(context, exams);
            listView.setAdapter(adapter);

            if (exams.isEmpty()) {
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                AppUtils.setListEmptyView(listView, emptyView);
            }
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The listener calls onLoadMore near the end of the list; its pageNumber argument is
        // ignored in favor of the page field, which onRefresh can reset.
        EndlessListViewScrollListener scrollListener = new EndlessListViewScrollListener(listView, swipeRefreshLayout) {
            @Override
            public void onLoadMore(int pageNumber, int totalItemsCount) {
                if (AppUtils.isNetworkAvailable(context)) {
                    showDialog = false;
                    // After the increment, page 2 or above means append and page 1 means replace;
                    // the bottom progress bar stays visible until the callback hides it.
                    page++;
                    isLoadingMore = page > 1;
                    progressBar.setVisibility(View.VISIBLE);
                    loadExams();
                }
            }
        };
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);

        return view;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts at page 1 and replaces the list; offline, it only stops
        // the indicator and shows the no-internet toast.
        if (AppUtils.isNetworkAvailable(context)) {
            showDialog = false;
            page = 1;
            isLoadingMore = false;
            loadExams();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            AppUtils.showNoInternetToast(context);
        }
    }


    @Override
    public void onDestroy() {
        // The progress dialog is closed if it is still open before the fragment is destroyed.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }


    /**
     * Requests the current page with the session token, and every reply or failure arrives in
     * examCallback.
     */
    private void loadExams() {
        if (showDialog)
            progressDialog.show();
        ApiClient.getInstance().getApiService().getAllExaminations(userSession.token, page).enqueue(examCallback);
    }

}
