/*
 * Shows the questions of one feedback form and lets the user answer and submit them. onCreate sets
 * up the list and adapter and reads the form from a JSON intent extra. It then calls fetchPopupAd,
 * which posts a question_list request keyed by the form id, or by the int "id" extra when no form
 * was passed. The response refills the questions list the adapter draws, and can also supply the
 * form. The form then sets the toolbar title, whether answers can be edited, and whether the send
 * item shows. Choosing send checks objective and text answers, marks the unanswered ones, asks for
 * confirmation, posts an add request and, on an ok status, finishes with RESULT_OK.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.FeedbackFormDetailAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Assignment;
import com.brirotro.edu.beans.QuestionAnswer;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFormDetailActivity extends BaseAppCompatActivity {

    /**
     * Handed to the adapter when it is built, then only cleared and refilled in place, never
     * reassigned; the adapter is notified after each refill.
     */
    List<QuestionAnswer> questions = new ArrayList<>();
    RecyclerView recyclerView;
    TextView noRecordTextView;
    FeedbackFormDetailAdapter adapter;
    /**
     * Null until it is read from the intent extra or from the question_list response; the title,
     * the send item, editability and the submitted form_id all come from it.
     */
    Assignment feedbackForm;
    /**
     * Set when the options menu is built, which can happen before or after the questions arrive.
     * updateSendMenuItem is called from both places, so whichever happens last applies the
     * visibility.
     */
    private MenuItem sendMenuItem;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_form_detail);

        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 91);

        setToolbarTitle(R.string.digital_feedback_form_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noRecordTextView = findViewById(R.id.noRecordTextView);
        recyclerView = findViewById(R.id.rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // The adapter starts over the still empty list, and question clicks are ignored.
        adapter = new FeedbackFormDetailAdapter(this, questions, new FeedbackFormDetailAdapter.OnQuestionClickListener() {
            @Override public void onQuestionClick(QuestionAnswer question, int position) {

            }
        });
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        // The extra holds the form as Gson JSON. If it is absent, fromJson of a null string
        // returns null, feedbackForm stays null, and the form is taken from the server response
        // instead.
        feedbackForm = new Gson().fromJson(getIntent().getStringExtra("feedbackFormBean"), Assignment.class);
        if(feedbackForm!=null){
            setToolbarTitle(feedbackForm.title);
        }
        fetchPopupAd();

    }

    /**
     * Loads the form's questions. With no network it shows a toast and closes the screen at once.
     * If building the JSON body fails, it shows a toast and returns, leaving the empty list on
     * screen.
     */
    private void fetchPopupAd() {

        if (!AppUtils.isNetworkAvailable(this)) {

            AppUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }

        RequestBody requestBody = null;
        JSONObject data = new JSONObject();
        try {
            data.put("action", "question_list");
            // Prefers the passed form's id. Otherwise the int extra is sent as a string: an extra
            // of 42 sends "42", and a missing extra sends "0".
            data.put("id", (feedbackForm != null) ? feedbackForm.id : (""+getIntent().getIntExtra("id", 0)));
            requestBody = RequestBody.create(MediaType.parse("application/json"), data.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();

            return;
        }

        // The same dialog is passed to ApiCallback, and each callback below dismisses it itself.
        progressDialog.show();

        Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().postStudentFeedback(currentUser.token, requestBody);
        apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    String res = response.body().string();
                    JSONObject jsonRootObject = new JSONObject(res);
                    String status = jsonRootObject.getString("status");
                    // A non-ok status shows the server's "messages" text: in the no-record view
                    // when no questions are loaded yet, otherwise as a toast.
                    if (!status.equalsIgnoreCase("ok")) {
                        showMessage(jsonRootObject.getString("messages"));
                        return;
                    }
                    JSONObject data = jsonRootObject.getJSONObject("data");
                    // The form is read from the response only when none came with the intent. The
                    // title and send item are refreshed here because onCreate had no form to
                    // apply.
                    if (feedbackForm == null) {
                        feedbackForm = new Gson().fromJson(data.getString("feedback_form"), Assignment.class);
                        setToolbarTitle(feedbackForm.title);
                        updateSendMenuItem();
                    }
                    // Reached only after the status and data checks pass, so a non-ok status
                    // leaves earlier questions in place.
                    questions.clear();

                    List<QuestionAnswer> list = new Gson().fromJson(data.getString("questions"),
                            new TypeToken<List<QuestionAnswer>>() {
                            }.getType());
                    questions.addAll(list);

                    if (!questions.isEmpty()) {
                        // A form with isSubmitted true shows its answers read-only.
                        adapter.setEditable(!feedbackForm.isSubmitted);
                        adapter.notifyDataSetChanged();
                    }
                    // Shows either the list or the no-record view, depending on whether any
                    // questions arrived.
                    dismissPopupAd();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    showMessage(getString(R.string.toast_parsing_error));
                    hideKeyboard();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying reports true, the callback returns early and leaves the dialog
                // showing.
                if( isRetrying() ) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Puts a message where the user will see it: in the no-record view in place of the list when
     * there are no questions, otherwise as a toast over the visible list. It returns at once when
     * the activity is finishing, because the network callback can arrive after finish.
     */
    private void showMessage(String message){
        if(isFinishing()) return;
        if (questions.isEmpty()) {
            noRecordTextView.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only toggles visibility between the list and the no-record view; it does not set the
     * no-record text, so an empty result shows whatever text that view already holds.
     */
    private void dismissPopupAd() {
        if (questions.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_form_detail, menu);
        sendMenuItem = menu.findItem(R.id.menuSend);
        // Covers the case where the form was already known when the menu was built.
        updateSendMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    private void updateSendMenuItem(){
        if(sendMenuItem==null||feedbackForm==null) {
            return;
        }
        // Send is offered only for a form that is active and not yet submitted.
        sendMenuItem.setVisible(feedbackForm.isActive&&!feedbackForm.isSubmitted);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.menuSend:

                // An objective question passes if selectedOption is not -1, and a text question
                // passes if textAnswer is non-empty. Each failing question gets marked set to
                // true, and questions of any other type are not checked. This loop only sets
                // marked; it never clears it.
                boolean allValid = true;

                for (QuestionAnswer question : questions) {

                    switch (question.type){
                        case "objective":
                            if (question.selectedOption == -1) {
                                question.marked = true;
                                allValid = false;
                            }
                            break;
                        case "text":
                            if (TextUtils.isEmpty(question.textAnswer)) {
                                question.marked = true;
                                allValid = false;
                            }
                            break;
                    }
                }

                // The refresh makes the new marked flags visible before the dialog appears.
                if (!allValid) {
                    adapter.notifyDataSetChanged();
                    new AlertDialog.Builder(FeedFormDetailActivity.this)
                            .setTitle("Oops!!")
                            .setMessage("Seems like you have not given answer for every questions!\nPlease answer all questions and try again.")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    // Nothing is sent until the user taps Yes; No only closes the dialog.
                    new AlertDialog.Builder(FeedFormDetailActivity.this)
                            .setTitle("Confirm")
                            .setMessage("Do you want to submit the form?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Network is checked again at confirm time, since it may have
                                    // dropped since the screen loaded.
                                    if (!AppUtils.isNetworkAvailable(FeedFormDetailActivity.this)) {
                                        AppUtils.showNoInternetToast(getApplicationContext());
                                        return;
                                    }

                                    RequestBody requestBody = null;
                                    JSONObject data = new JSONObject();
                                    try {
                                        // The body holds action "add", form_id, and answers as an
                                        // array of objects with id and answer.
                                        data.put("action", "add");
                                        data.put("form_id", feedbackForm.id);
                                        JSONArray answers = new JSONArray();
                                        for (QuestionAnswer question : questions) {
                                            JSONObject answer = new JSONObject();

                                            answer.put("id", question.id);

                                            // A question of any other type is sent with its id
                                            // only and no answer key.
                                            switch (question.type){
                                                case "objective":
                                                    // The option text is sent, not its index. For
                                                    // example, options ["Yes","No"] with selectedOption
                                                    // 1 sends answer "No".
                                                    answer.put("answer", question.options.get(question.selectedOption));
                                                    break;
                                                case "text":
                                                    answer.put("answer", question.textAnswer);
                                                    break;
                                            }
                                            answers.put(answer);
                                        }
                                        data.put("answers", answers);

                                        requestBody = RequestBody.create(MediaType.parse("application/json"), data.toString().getBytes("UTF-8"));
                                    } catch (JSONException | UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();

                                        return;
                                    }
                                    // The keyboard is hidden before the progress dialog shows so
                                    // it does not stay over the dialog.
                                    hideKeyboard();

                                    progressDialog.show();

                                    Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().sendFeedback(currentUser.token, requestBody);
                                    apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                        @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (progressDialog.isShowing()) progressDialog.dismiss();

                                            try {
                                                String res = response.body().string();

                                                JSONObject jsonRootObject = new JSONObject(res);
                                                // The server's "messages" text is shown whether or
                                                // not the status is ok.
                                                Toast.makeText(getApplicationContext(), jsonRootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                String status = jsonRootObject.getString("status");
                                                if (!status.equalsIgnoreCase("ok")) {
                                                    return;
                                                }
                                                // Only an ok status closes the screen, and RESULT_OK
                                                // tells the caller the form was submitted.
                                                setResult(RESULT_OK);
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            super.onFailure(call, t);
                                            // While isRetrying reports true, the dialog stays up;
                                            // once the call has finally failed, the dialog is
                                            // dismissed and no error toast is shown.
                                            if( isRetrying() ) return;
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                        }
                                    });
                                }
                            }).setNegativeButton("No", null).show();

                }

                break;
        }
        // The superclass is still called for every item, including home and send.
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the screen was opened with the fromPush extra, back starts SuperActivity with fixed
     * menu_name and showDashboard extras and closes this screen instead of doing the normal back
     * step. The up arrow also calls onBackPressed, so it follows the same rule.
     */
    @Override public void onBackPressed() {
        if (getIntent() != null && getIntent().hasExtra("fromPush")) {
            Intent i = new Intent(getApplicationContext(), SuperActivity.class);
            i.putExtra("menu_name", 36);
            i.putExtra("showDashboard", true);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
