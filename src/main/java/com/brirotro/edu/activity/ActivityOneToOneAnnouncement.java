/*
 * Lets the user write an announcement for one user and post it to the server. onCreate fills the
 * title, the detail and the audience radio group from intent extras, and builds one reusable
 * callback. onCreateOptionsMenu stores the send item, which the callback later uses for its
 * progress indicator. Pressing send checks the fields, copies them into the shared
 * AnnouncementRequest, turns it into JSON with Gson and queues the call. A reply whose status is
 * ok closes the screen.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiService;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Class for handling one-to-one announcement screen including announcement posting logic
 */
public class ActivityOneToOneAnnouncement extends BaseAppCompatActivity {

    private Context context;
    private InputMethodManager inputMethodManager;
    private EditText titleEditText, detailEditText;
    /**
     * Built once in onCreate and reused for every send, so ApiCallback's retry count carries over
     * from one send to the next.
     */
    private ApiCallback<ResponseBody> callback;
    private MenuItem sendMenuItem;
    /**
     * One request object lives for the whole screen: studentId is set once from the intent, while
     * title, detail and userType are overwritten on each send.
     */
    private AnnouncementRequest request;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_to_one_announcement);
        context = this;
        // Rebuilds the shared service with the APP header interceptor and replaces any service
        // ApiClient cached before, so later getApiService calls return this one.
        ApiClient.getInstance().createServiceWithInterceptor();
        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        loadAd(findViewById(R.id.adView), 33);

        titleEditText = (EditText) findViewById(R.id.announcement_title_edittext);
        detailEditText = (EditText) findViewById(R.id.announcement_detail_edittext);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        request = new AnnouncementRequest();

        Intent intent = getIntent();
        // Without a student_id extra, studentId stays null. Gson leaves null fields out by
        // default, so user_id is then not sent.
        if (intent.hasExtra("student_id")) {
            request.studentId = intent.getStringExtra("student_id");
        }

        if (intent.hasExtra("announcement_for")) {
            // The value is lowercased first, so "Parent" or "BOTH" also match. Any other value
            // leaves the radio group as the layout set it.
            String announcementFor = intent.getStringExtra("announcement_for").toLowerCase();
            switch (announcementFor) {
                case "student":
                    radioGroup.check(R.id.radioButtonStudent);
                    break;
                case "parent":
                    radioGroup.check(R.id.radioButtonParent);
                    break;
                case "both":
                    radioGroup.check(R.id.radioButtonBoth);
                    break;
            }
        }

        if (intent.hasExtra("announcement_title")) {
            titleEditText.setText(intent.getStringExtra("announcement_title"));
        }

        if (intent.hasExtra("announcement_detail")) {
            detailEditText.setText(intent.getStringExtra("announcement_detail"));
        }

        fetchPopupAd();

        // The callback gets the base class's progressDialog. ApiCallback uses it only to change
        // its message while it retries a timed-out call.
        callback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While ApiCallback is re-sending a timed-out call, the spinner stays and no error
                // shows. The toast appears only once retrying stops.
                if (isRetrying()) return;

                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), 1);
                AppUtils.hideMenuProgress(sendMenuItem);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Progress is hidden before the body is read and parsed, so neither a null
                    // body nor a JSON failure leaves it running.
                    AppUtils.hideMenuProgress(sendMenuItem);
                    String string = response.body().string();
                    JSONObject jsonObject;

                    jsonObject = new JSONObject(string);
                    // A reply such as {"status":"OK"} counts as success whatever its case. A
                    // missing status key throws, and the catch below turns that into the
                    // parsing-error toast.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, R.string.one_to_one_announcement_sent_successfully, Toast.LENGTH_SHORT).show();
                        ActivityOneToOneAnnouncement.this.finish();
                    } else {
                        // Any other status shows the server's messages field. If that key is
                        // absent, the same parsing-error toast appears.
                        AppUtils.showToast(ActivityOneToOneAnnouncement.this.context, jsonObject.getString("messages"), Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Show an error message
                    Toast.makeText(ActivityOneToOneAnnouncement.this.context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Sets up the toolbar title and the close button.
     */
    private void fetchPopupAd() {

        setToolbarTitle(getString(R.string.add_announcement_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both fields drop the keyboard before any menu action, the close button included.
        AppUtils.hideKeyboard(inputMethodManager, titleEditText);
        AppUtils.hideKeyboard(inputMethodManager, detailEditText);

        switch (item.getItemId()) {
            case R.id.send:
                hideKeyboard();

                // The checks use trimmed text, so a title made only of spaces is rejected. The
                // title is checked before the detail, so at most one error toast shows per press.
                if (titleEditText.getText().toString().trim().equalsIgnoreCase("")) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_todo_add_title), Toast.LENGTH_SHORT);
                } else if (detailEditText.getText().toString().trim().equalsIgnoreCase("")) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_add_detail), Toast.LENGTH_SHORT);
                } else if (AppUtils.isNetworkAvailable(context)) {

                    // The trimmed values are stored, the same text the checks above passed.
                    request.title = titleEditText.getText().toString().trim();
                    request.detail = detailEditText.getText().toString().trim();
                    // The audience comes from the checked button's visible label, lowercased, and
                    // it overrides the "student" default in AnnouncementRequest.
                    RadioButton selectedUserType = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                    request.userType = selectedUserType.getText().toString().toLowerCase();

                    try {

                        // The spinner starts before the request is built. It is hidden again in
                        // the callback's onResponse or in its final onFailure.
                        AppUtils.showMenuProgress(sendMenuItem);
                        String jsonString = new Gson().toJson(request);

                        // The JSON is sent as UTF-8 bytes. getBytes declares
                        // UnsupportedEncodingException, which the catch below only logs.
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonString.getBytes("UTF-8"));

                        ApiService apiService = ApiClient.getInstance().getApiService();
                        // The call carries the logged-in user's token from the base class and runs
                        // asynchronously with the shared callback.
                        Call<ResponseBody> apiResponseApiController = apiService.onGetAnnouncementSingle(currentUser.token, body);
                        apiResponseApiController.enqueue(callback);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    AppUtils.showNoInternetToast(context);
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);

        // Stored for the callback, which passes it to AppUtils.showMenuProgress and
        // hideMenuProgress.
        sendMenuItem = menu.findItem(R.id.send);

        return true;
    }

    /**
     * Body of the send request. Gson writes each field under its SerializedName, so title, for
     * example, becomes announcement_title.
     */
    public class AnnouncementRequest {
        @SerializedName("user_id")
        public String studentId;
        @SerializedName("announcement_title")
        public String title;
        @SerializedName("announcement_detail")
        public String detail;
        @SerializedName("user_type")
        public String userType = "student";
    }
}
