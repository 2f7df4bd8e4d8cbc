/*
 * Shows a paged list of student scores for one quiz, which arrives as a JSON extra in the
 * launching Intent. onCreate parses the quiz, sets up the RecyclerView with an endless-scroll
 * listener, then calls loadQuizScores(true) for page 1. Later pages are requested as the user
 * scrolls. Each response is parsed with org.json and Gson and added to quizScores, the same list
 * the adapter reads; currentPage moves forward only when a page returned rows. fetchPopupAd and
 * showError then choose between the list and the message view, depending on whether quizScores is
 * empty.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.QuizScoreAdapter;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.StudentScore;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuizScoreListStaffActivity extends BaseAppCompatActivity {

    private Quiz quizCategory;
    /**
     * The adapter holds this same list, so it is changed in place and never reassigned; the notify
     * calls in loadQuizScores depend on that.
     */
    private List<StudentScore> quizScores = new ArrayList<>();
    private QuizScoreAdapter adapter;
    private RecyclerView recyclerView;

    private TextView noRecordView;
    /**
     * The next 1-based page to request. It is reset to 1 on refresh and raised only after a
     * non-empty page, so after pages 1 and 2 both return rows it is 3.
     */
    private int currentPage = 1;
    private ProgressBar paginationLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_score_list_staff);

        Bundle b = getIntent().getExtras();
        // Without a non-empty quiz JSON extra, a toast is shown and onCreate returns before the
        // list, adapter or first request are set up.
        if (getIntent().hasExtra("quizCategoryBean") && !TextUtils.isEmpty(b.getString("quizCategoryBean"))) {
            quizCategory = new Gson().fromJson(b.getString("quizCategoryBean"), Quiz.class);
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        setToolbarTitle(quizCategory.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Runs before loadQuizScores, which uses getApiService() for every page request.
        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 85);

        noRecordView = (TextView) findViewById(R.id.noRecordTextView);
        paginationLoading = (ProgressBar) findViewById(R.id.paginationLoading);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(lm);
        recyclerView.addOnScrollListener(new EndlessScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(QuizScoreListStaffActivity.this))
                    return;
                loadQuizScores(false);
            }
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), lm.getOrientation()));
        adapter = new QuizScoreAdapter(getApplicationContext(), quizScores, new QuizScoreAdapter.OnScoreClickListener() {
            @Override
            public void onScoreClick(StudentScore quizScore, int position) {
                // Score clicks have no action on this screen
            }
        });
        recyclerView.setAdapter(adapter);

        // Until the first response arrives, the no-record text is shown; fetchPopupAd or showError
        // switch views once a result is known.
        noRecordView.setText(R.string.no_record);
        noRecordView.setVisibility(View.VISIBLE);

        loadQuizScores(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page 1 uses the modal progressDialog and later pages use the inline paginationLoading bar.
     * Offline, it shows the connection message in place of the data and hides any open dialog.
     */
    private void loadQuizScores(boolean isRefresh) {

        if(isRefresh) {
            currentPage = 1;
        }

        if(!AppUtils.isNetworkAvailable(QuizScoreListStaffActivity.this)) {
            showError(getString(R.string.internet_connection_message));
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            return;
        }

        if(currentPage != 1) {
            paginationLoading.setVisibility(View.VISIBLE);
        } else {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        // The request carries whatever page currentPage holds when it is enqueued.
        Call<ResponseBody> apiResponseCall = ApiClient.getInstance().getApiService().getQuizScore(currentUser.token, quizCategory.id, currentPage);

        apiResponseCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                paginationLoading.setVisibility(View.GONE);

                try {

                    // Clearing here, inside the response, makes a refresh replace the rows instead
                    // of appending. It runs before the status check, so a non-ok reply to page 1
                    // leaves the list empty and showError puts the message in noRecordView.
                    if(currentPage == 1) {
                        quizScores.clear();
                    }

                    // A missing body or malformed JSON throws here and is reported by the catch as
                    // a parsing error.
                    JSONObject responseObject = new JSONObject(response.body().string());

                    if(!responseObject.getString("status").equalsIgnoreCase("ok")) {
                        showError(responseObject.getString("messages"));
                        return;
                    }

                    JSONObject dataObject = responseObject.getJSONObject("data");

                    // The "details" value is itself a JSON array string, decoded by Gson into
                    // StudentScore objects.
                    List<StudentScore> scores = new Gson().fromJson(dataObject.getString("details"), new TypeToken<List<StudentScore>>(){}.getType());

                    // An empty page leaves currentPage unchanged, so the next scroll asks for the
                    // same page again.
                    if(!scores.isEmpty()) {
                        if (currentPage == 1) {
                            quizScores.addAll(scores);
                            adapter.notifyDataSetChanged();
                        } else {
                            // With 20 rows present and 10 new ones, positionStart is 20 and
                            // positionEnd is 30, so 10 rows are inserted at 20 without redrawing
                            // the rest.
                            int positionStart = quizScores.size();
                            quizScores.addAll(scores);
                            int positionEnd = quizScores.size();

                            adapter.notifyItemRangeInserted(positionStart, positionEnd - positionStart);
                        }

                        currentPage++;
                    }

                    // Runs for empty and non-empty pages alike, so the empty-state view always
                    // matches quizScores.
                    fetchPopupAd();

                } catch (Exception e) {
                    e.printStackTrace();
                    showError(getString(R.string.toast_parsing_error));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base callback may retry the call; while it does, the spinners stay up and no
                // error is shown.
                super.onFailure(call, t);
                if(isRetrying()){
                    return;
                }
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                paginationLoading.setVisibility(View.GONE);
                showError(getString(R.string.server_error));
            }
        });
    }

    private void fetchPopupAd() {
        if(quizScores.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
        }
    }

    /**
     * When the list is empty, the message takes the place of the no-record text. When rows are
     * already shown, they stay visible and the message appears only as a toast.
     */
    private void showError(String errorMsg) {
        if(isFinishing())
            return;
        if(quizScores.isEmpty()) {
            noRecordView.setText(errorMsg);
            recyclerView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

}
