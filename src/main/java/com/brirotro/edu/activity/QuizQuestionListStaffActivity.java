/*
 * Lists the questions of one quiz at one difficulty level, loaded from the server page by page,
 * and lets staff whose profile grants it add or edit them. onCreate decodes the quiz JSON and the
 * selected difficulty index from the intent, sets up the list, the endless-scroll listener and the
 * add button, then loads page 1. loadQuestions posts a JSON body with the quiz id, difficulty id
 * and action "list" for the current page; each non-empty reply is appended and moves the page
 * counter forward. The questions list is the same one the adapter shows, so every change to it is
 * followed by an adapter notification. A RESULT_OK from the add/edit screen reloads from page 1.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.QuizQuestionAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.QuizQuestion;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuizQuestionListStaffActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private QuizQuestionAdapter adapter;
    private TextView emptyTextView;
    private ProgressBar paginationProgress;
    private Quiz quizCategory;
    /**
     * Index into quizCategory.difficulty, used to pick the difficulty id sent with each request.
     */
    private int selectedSubCategoryIndex;
    /**
     * One request code serves both the add and the edit launches, so either one returning OK
     * triggers a reload.
     */
    private final int requestCode = 465;
    /**
     * This list is handed to the adapter and changed in place, never replaced.
     */
    private List<QuizQuestion> questions;
    /**
     * Next page to request: starts at 1, is reset to 1 on refresh, and only moves forward after a
     * non-empty page arrives.
     */
    private int page;

    public QuizQuestionListStaffActivity() {
        questions = new ArrayList<>();
        page = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_question_list_staff);

        Bundle bundle = getIntent().getExtras();
        // A missing or empty quiz extra shows a toast and returns before the list is set up and
        // before any load.
        if (!getIntent().hasExtra("quizCategoryBean") || TextUtils.isEmpty(bundle.getString("quizCategoryBean"))) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        quizCategory = new Gson().fromJson(bundle.getString("quizCategoryBean"), Quiz.class);
        // getInt gives 0 when the extra is absent, which selects the first difficulty.
        selectedSubCategoryIndex = bundle.getInt("selectedSubCategoryIndex");
        setToolbarTitle(quizCategory.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(findViewById(R.id.adView), 84);

        emptyTextView = (TextView) findViewById(R.id.noRecordTextView);
        paginationProgress = (ProgressBar) findViewById(R.id.paginationLoading);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // current_page from the listener is ignored; the activity's own page counter decides what
        // is requested. When offline, the scroll silently does nothing.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    return;
                }
                loadQuestions(false);
            }
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
        adapter = new QuizQuestionAdapter(getApplicationContext(), questions, new QuizQuestionAdapter.OnQuestionClickListener() {

            @Override
            public void onQuestionClick(QuizQuestion questionObj, int position) {
                // Tapping a question opens the editor only when the profile has quiz.edit equal to
                // 1; otherwise the tap is ignored.
                if(getUserProfile() == null || getUserProfile().quiz.edit != 1) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), AddQuizQuestionsActivity.class);
                intent.putExtra("quizQuestionsBean", new Gson().toJson(questionObj));
                intent.putExtra("quizCategoryBean", new Gson().toJson(quizCategory));
                intent.putExtra("selectedSubCategoryIndex", selectedSubCategoryIndex);
                startActivityForResult(intent, requestCode);
            }
        });
        recyclerView.setAdapter(adapter);

        // The empty text shows until the first load replaces it or hides it.
        emptyTextView.setText(R.string.no_record);
        emptyTextView.setVisibility(View.VISIBLE);

        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        // Adding needs a user who is neither parent nor student and a profile with quiz.add equal
        // to 1; otherwise the button is hidden.
        if (!currentUser.isParent() && !currentUser.isStudent() && getUserProfile() != null && getUserProfile().quiz.add == 1) {
            AppUtils.attachScrollFabBehavior(recyclerView, fabAdd);
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), AddQuizQuestionsActivity.class);
                    intent.putExtra("quizCategoryBean", new Gson().toJson(quizCategory));
                    intent.putExtra("selectedSubCategoryIndex", selectedSubCategoryIndex);
                    startActivityForResult(intent, requestCode);
                }
            });
        } else {
            fabAdd.setVisibility(View.GONE);
        }

        loadQuestions(true);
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
     * Requests the current page, or page 1 when isRefreshData is true. Page 1 replaces the list,
     * later pages append to it.
     */
    private void loadQuestions(boolean isRefreshData) {
        if (isRefreshData) {
            page = 1;
        }

        // Offline, the message goes to the empty view or a toast, and any open progress dialog is
        // closed.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            showMessage(getString(R.string.internet_connection_message));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        RequestBody body;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("quiz_id", quizCategory.id);
            // A difficulty index out of range throws here and is caught below like any other
            // body-building error, showing the generic error toast.
            jsonObject.put("difficulty_id", quizCategory.difficulty.get(selectedSubCategoryIndex).id);
            jsonObject.put("action", "list");
            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // Later pages show only the small bottom spinner; page 1 shows the blocking dialog.
        if (page != 1) {
            paginationProgress.setVisibility(View.VISIBLE);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        ApiClient.getInstance().getApiService().getQuestions(currentUser.token, body, page).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                paginationProgress.setVisibility(View.GONE);
                try {
                    // The list is cleared before the status is checked, so a refresh that fails
                    // leaves it empty and showMessage writes the error into the empty view.
                    if (page == 1) {
                        questions.clear();
                    }
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(jsonObject.getString("messages"));
                        return;
                    }
                    List<QuizQuestion> questionList = new Gson().fromJson(jsonObject.getString("data"),
                            new TypeToken<List<QuizQuestion>>() {
                            }.getType());
                    // An empty page does not advance the counter, so further scrolls request the
                    // same page again.
                    if (!questionList.isEmpty()) {
                        if (page == 1) {
                            questions.addAll(questionList);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Only the new rows are announced; for example, with 20 questions and
                            // 10 arriving, items 20 to 29 are reported as inserted.
                            int initialPosition = questions.size();
                            questions.addAll(questionList);
                            int finalPosition = questions.size();
                            adapter.notifyItemRangeInserted(initialPosition, finalPosition - initialPosition);
                        }
                        page++;
                    }
                    updateEmptyState();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.toast_parsing_error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() reports true, the indicators are left as they are and no
                // error is shown.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                paginationProgress.setVisibility(View.GONE);
                showMessage(getString(R.string.server_error));
            }
        });
    }

    private void updateEmptyState() {
        if (questions.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the message in place of the list when there are no questions, or as a toast above
     * existing rows. It does nothing once the activity is finishing.
     */
    private void showMessage(String message) {
        if (isFinishing()) { return; }

        if (questions.isEmpty()) {
            emptyTextView.setText(message);
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from this activity's own add/edit request reloads the list from the
        // first page.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            loadQuestions(true);
        }
    }
}
