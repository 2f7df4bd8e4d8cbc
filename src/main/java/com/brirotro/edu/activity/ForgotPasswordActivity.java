/*
 * Takes a username and posts it to the server as a password-reset request. The username may arrive
 * pre-filled from the launching intent. The toolbar's send item checks that the field is not empty
 * and that the network is up, then calls fetchPopupAd, which posts the username as JSON. The
 * resetCallback built in onCreate shows a notice and clears the field when the status is "ok", and
 * shows an error toast otherwise.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseAppCompatActivity {
    private Context context;
    private TextView noticeView;
    private EditText usernameEdit;
    /**
     * Built once in onCreate and reused for every send, so repeated sends share the same handler
     * and progressDialog.
     */
    private ApiCallback<ResponseBody> resetCallback;
    private InputMethodManager inputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_forgot_password);
        ApiClient.getInstance().createServiceWithInterceptor();

        inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        usernameEdit = (EditText) findViewById(R.id.username_edittext);
        // Pre-fills the field only when the extra exists and is non-empty.
        if (getIntent().hasExtra("username") && !TextUtils.isEmpty(getIntent().getStringExtra("username"))) {
            usernameEdit.setText(getIntent().getStringExtra("username"));
        }
        usernameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the "required" error as soon as any character is typed.
                if (usernameEdit.getText().length() > 0)
                    usernameEdit.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });



        resetCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    String status = jsonObject.getString("status");
                    // On "ok" the notice is shown and the field cleared. Any other status keeps
                    // the entry so the user can correct it.
                    if (status.equalsIgnoreCase("ok")) {
                        noticeView = (TextView) findViewById(R.id.forget_notice);
                        noticeView.setVisibility(View.VISIBLE);
                        usernameEdit.setText("");
                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_forgot_password), Toast.LENGTH_SHORT);
                    }
                    // Dismissed for both ok and error statuses once the body has been parsed.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() reports true the callback returns early, leaving the dialog up
                // and showing no error yet.
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);

            }
        };

        setToolbarTitle(getString(R.string.forgot_password_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button shows a close icon. Pressing it finishes without the keyboard step that
        // onBackPressed takes.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            case R.id.send:
                AppUtils.hideKeyboard(inputManager, usernameEdit);
                boolean isValid = true;
                // Only an empty field is rejected. Text made only of spaces passes and is sent as
                // it is.
                if (usernameEdit.getText().toString().length() == 0) {
                    isValid = false;
                    usernameEdit.setError("User name is required.");
                }
                if (isValid) {
                    if (AppUtils.isNetworkAvailable(context))
                        fetchPopupAd();
                    else
                        AppUtils.showNoInternetToast(context);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        AppUtils.hideKeyboard(inputManager, usernameEdit);
        finish();
    }

    /**
     * Shows the progress dialog, then posts {"username": ...} as UTF-8 JSON. The result arrives on
     * resetCallback, which dismisses the dialog.
     */
    private void fetchPopupAd() {
        try {
            progressDialog.show();
            JSONObject jObj = new JSONObject();


            jObj.put("username", usernameEdit.getText().toString());
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"),
                    jObj.toString().getBytes("UTF-8"));
            Call<ResponseBody> call = ApiClient.getInstance().getApiService().forgotpassword("", body);
            call.enqueue(resetCallback);

        } catch (Exception e) {
            // Any exception while building or sending the request is only logged.
            e.printStackTrace();
        }
    }
}
