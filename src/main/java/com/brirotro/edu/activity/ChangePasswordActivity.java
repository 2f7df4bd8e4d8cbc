/*
 * Lets a signed-in user change their password: three masked fields are checked locally when the
 * send menu item is tapped, and a request goes out only if every check passes and the network is
 * available. onCreate must run first, since it compiles passwordPattern, binds the fields and
 * builds changePasswordCallback, which the later steps rely on. onCreateOptionsMenu supplies
 * sendMenuItem, whose progress indicator is shown while a request is pending and hidden by the
 * callback. fetchPopupAd builds a JSON body from the trimmed field text and enqueues a PUT; the
 * callback closes the screen on an "ok" status and otherwise shows the server's message.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseAppCompatActivity {

    /**
     * Built once in onCreate and reused for every send, so each request reports back through the
     * same response and failure handling.
     */
    private ApiCallback<ResponseBody> changePasswordCallback;
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private Context appContext;
    private InputMethodManager inputMethodManager;
    /**
     * Stays null until onCreateOptionsMenu runs; the send flow uses it to show and hide the
     * progress indicator in the toolbar.
     */
    private MenuItem sendMenuItem;
    /**
     * Compiled in onCreate, so isPasswordValid must not be called earlier.
     */
    private Pattern passwordPattern;


    /**
     * Validate password with regular expression
     *
     * @param password password for validation
     * @return true valid password, false invalid password
     */
    public boolean isPasswordValid(String password) {
        // matches() tests the whole string: "Abcdef1@" passes (8 chars with a digit, lower and
        // upper case and @), while "abcdef1@" fails for lack of an uppercase letter and a 129-char
        // string fails the {8,128} bound.
        Matcher matcher = passwordPattern.matcher(password);
        return matcher.matches();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);


        // Initialize reference to application Context
        appContext = this;

        // Sets the toolbar title text, hides the default action bar title and turns the home
        // button into a close icon.
        dismissPopupAd();

        // Load ad for showing in activity
        View adView = findViewById(R.id.adView);
        loadAd(adView,50);

        // Keyboard visibility control in activity
        inputMethodManager = (InputMethodManager) appContext.getSystemService(appContext.INPUT_METHOD_SERVICE);

        ApiClient.getInstance().createServiceWithInterceptor();

        // Password Pattern
        String passwordRegex = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{8,128})";
        passwordPattern = Pattern.compile(passwordRegex);


        // Resource references from XML
        oldPasswordEditText = (EditText) findViewById(R.id.old_password_editText);
        newPasswordEditText = (EditText) findViewById(R.id.new_password_edittext);
        confirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edittext);

        // Setting event to EditText if has text, remove error
        oldPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(oldPasswordEditText.getText().length()>0){
                    oldPasswordEditText.setError(null);
                }
            }
        });

        // Setting event to EditText if has text, remove error
        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(newPasswordEditText.getText().length()>0){
                    newPasswordEditText.setError(null);
                }
            }
        });

        // Setting event to EditText if has text, remove error
        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(confirmPasswordEditText.getText().length()>0){
                    confirmPasswordEditText.setError(null);
                }
            }
        });

        changePasswordCallback = new ApiCallback<ResponseBody>(progressDialog){
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit returns a null body for non-2xx responses, so that case and
                    // malformed JSON both end in the catch and its parsing-error toast.
                    String jsonData = response.body().string();
                    JSONObject jObject = new JSONObject(jsonData);
                    View view;
                    // Only a case-insensitive "ok" status counts as success; any other status
                    // shows the server's "messages" string and leaves the screen open for another
                    // try.
                    if(jObject.getString("status").equalsIgnoreCase("ok")) {
                        view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // The keyboard is hidden before finish() so it does not stay up over the
                        // previous screen.
                        finish();
                        Toast.makeText(appContext, R.string.successful_password_change, Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText(appContext, jObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                    // If parsing throws, the catch below hides the progress instead.
                    AppUtils.hideMenuProgress(sendMenuItem);

                } catch(Exception e) {
                    e.printStackTrace();
                    AppUtils.hideMenuProgress(sendMenuItem);

                    Toast.makeText(appContext, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() reports true the progress indicator stays up and no error is
                // shown; only a final failure hides it and shows the server-error toast.
                if (isRetrying())
                    return;

                AppUtils.hideMenuProgress(sendMenuItem);
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // Every field gets the default typeface, and masking is applied in code with a separate
        // PasswordTransformationMethod instance per field.
        oldPasswordEditText.setTypeface(Typeface.DEFAULT);
        confirmPasswordEditText.setTypeface(Typeface.DEFAULT);
        newPasswordEditText.setTypeface(Typeface.DEFAULT);

        oldPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void dismissPopupAd() {

        setToolbarTitle(getResources().getString(R.string.change_password_title));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, without the explicit keyboard hiding that the toolbar
        // close button does.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // Kept so the send flow can swap this item's icon for a progress indicator while the
        // request is pending.
        sendMenuItem = menu.findItem(R.id.send);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The keyboard is hidden for each of the three fields, because any one of them may
            // hold focus when the close icon is tapped.
            AppUtils.hideKeyboard(inputMethodManager, oldPasswordEditText);
            AppUtils.hideKeyboard(inputMethodManager, newPasswordEditText);
            AppUtils.hideKeyboard(inputMethodManager, confirmPasswordEditText);
            finish();
            return true;
        }else if (id == R.id.send){
            // Checks run in a fixed order and only the first failing one shows a toast: empty old,
            // empty new, empty confirmation, new equal to old, then new differing from the
            // confirmation; these comparisons use the untrimmed text.
            if(oldPasswordEditText.getText().toString().length() ==0){
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_required_old_password), Toast.LENGTH_LONG);
            }else if(newPasswordEditText.getText().toString().length() ==0){
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_required_new_password), Toast.LENGTH_LONG);
            }else if(confirmPasswordEditText.getText().toString().length() ==0){
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_required_confirm_password), Toast.LENGTH_LONG);
            }else if(oldPasswordEditText.getText().toString().equals(newPasswordEditText.getText().toString())){
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_different_password), Toast.LENGTH_LONG);
            }else if(!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())){
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_same_password), Toast.LENGTH_LONG);
            }else if(newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())){
                // Length and format are judged on trimmed text, so " Abc1@xy " trims to 7 chars
                // and gets the size error even though the raw text is 9 chars.
                if(newPasswordEditText.getText().toString().trim().length() < 8) {
                    AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_size_of_password), Toast.LENGTH_LONG);
                }else if (!isPasswordValid(newPasswordEditText.getText().toString().trim())) {
                    AppUtils.showToast(appContext, appContext.getResources().getString(R.string.error_format_password), Toast.LENGTH_LONG);
                }else if( AppUtils.isNetworkAvailable(appContext)  ) {
                    /*NETWORK CONNECTIVITY CHECK*/
                    fetchPopupAd();
                }else
                    AppUtils.showNoInternetToast(appContext);
            }
            // The send item is always reported as handled, whether a check failed or the request
            // was sent.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void fetchPopupAd() {
        try {
            // Progress is shown before the body is built; the callback is what hides it again.
            AppUtils.showMenuProgress(sendMenuItem);
            JSONObject jsonObject = new JSONObject();
            // Values are trimmed before sending, as sign-in trims the password; the new password's
            // length and format were checked on the trimmed text.
            jsonObject.put("oldpassword", oldPasswordEditText.getText().toString().trim());
            jsonObject.put("password", newPasswordEditText.getText().toString().trim());
            jsonObject.put("retypepassword", confirmPasswordEditText.getText().toString().trim());
            // isFromApp is sent as the string "true", not a JSON boolean.
            jsonObject.put("isFromApp", "true");
            // The JSON is encoded as UTF-8 bytes; the media type carries no charset parameter.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
            // The call runs asynchronously through enqueue, sending the current user's token and
            // masterUid with the body, and its result arrives in changePasswordCallback.
            ApiClient.getInstance().getApiService().putChangePass(currentUser.token, currentUser.masterUid, body).enqueue(changePasswordCallback);
        }catch(Exception e){
            // A JSON or encoding exception here is only printed, so no request is sent and no
            // toast is shown.
            e.printStackTrace();
        }
    }

}
