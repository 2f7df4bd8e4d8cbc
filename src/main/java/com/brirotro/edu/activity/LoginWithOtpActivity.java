/*
 * Implements OTP login: the user enters a school code and mobile number and picks Parent, Student
 * or Staff from a spinner. The inputs are validated, then posted as JSON with an app code to
 * getSmsLoginCode. On an "ok" status the returned token is passed to VerifyOtpActivity; otherwise
 * the server message or a server error toast is shown. progressDialog2 is shown before the request
 * and dismissed in both callbacks.
 */
package com.brirotro.edu.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.utils.AppConfig;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithOtpActivity extends BaseAppCompatActivity {
    private EditText schoolCodeEdit, mobileEdit;
    private Button sendOtpButton;
    /**
     * A progress dialog owned by this screen, created in onCreate and reused for every send.
     */
    private ProgressDialog progressDialog2;
    private CustomSpinner userSpinner;
    private String token;
    private SpinnerListAdapter userTypeAdapter;
    private String selectedUserType;
    /**
     * The list order defines spinner positions, so position 0 is "Parent".
     */
    private ArrayList<String> userTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_otp);
        AppConfig appConfig = new AppConfig(this);
        appConfig.getLoginCode();
        // Logs the configured login code under the "logincode" tag.
        Log.d("logincode", "onCreate() returned: " + appConfig.getLoginCode());
        schoolCodeEdit = (EditText) findViewById(R.id.school_code_ed);
        mobileEdit = (EditText) findViewById(R.id.mobile_number_ed);
        sendOtpButton = (Button) findViewById(R.id.send_otp);

        userSpinner = (CustomSpinner) findViewById(R.id.user_spinner);
        progressDialog2 = AppUtils.createProgressDialog(this);
        ApiClient.getInstance().getApiService();

        userTypes.add("Parent");
        userTypes.add("Student");
        userTypes.add("Staff");

        userTypeAdapter = new SpinnerListAdapter(this, userTypes);
        userSpinner.setAdapter(userTypeAdapter);
        userSpinner.setSelection(0);
        // Presetting "Parent" to match position 0 gives selectedUserType a value before the
        // spinner's listener first fires.
        selectedUserType = "Parent";

        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's string is taken directly from the adapter, so it is one of
                // the three labels.
                selectedUserType = userSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent and no dialog is shown unless every check in validateInput
                // passes.
                if (validateInput()) {
                    progressDialog2.show();
                    try {
                        JSONObject object = new JSONObject();
                        // The school code is sent trimmed, as validated.
                        object.put("school_code", schoolCodeEdit.getText().toString().trim());
                        // The app code sent depends on the build flavor
                        if ("mainline".equals("riverside")) {
                            object.put("appcode", "YOUR_RIVERSIDE_APPCODE");
                        }  else if ("mainline".equals("mainline")) {
                            object.put("appcode", "YOUR_MAINLINE_APPCODE");
                        } else if ("mainline".equals("preview")) {
                            object.put("appcode", "YOUR_PREVIEW_APPCODE");
                        } else if ("mainline".equals("hilltop")) {
                           object.put("appcode", "YOUR_HILLTOP_APPCODE");
                        } else if ("mainline".equals("lakeview")){
                            object.put("appcode", "YOUR_LAKEVIEW_APPCODE");
                        } else if ("mainline".equals("meadowbrook")){
                            object.put("appcode", "YOUR_MEADOWBROOK_APPCODE");
                        } else if ("mainline".equals("oakridge")){
                            object.put("appcode", "YOUR_OAKRIDGE_APPCODE");
                        } else if ("mainline".equals("maplegrove")){
                            object.put("appcode", "YOUR_MAPLEGROVE_APPCODE");
                        } else if ("mainline".equals("pinecrest")){
                            object.put("appcode", "YOUR_PINECREST_APPCODE");
                        }else if ("mainline".equals("stonebridge")){
                            object.put("appcode", "YOUR_STONEBRIDGE_APPCODE");
                        }else if ("mainline".equals("willowdale")){
                            object.put("appcode", "YOUR_WILLOWDALE_APPCODE");
                        }

                        object.put("mobile_no", mobileEdit.getText().toString().trim());
                        // The user type is sent as its label, for example "Student".
                        object.put("user", selectedUserType);
                         // Field text is sent trimmed, matching the values that validation
                         // checked.
                         RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
                        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getSmsLoginCode(requestBody);
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Both callbacks close the dialog first, so it never stays up
                                // after a response or failure arrives.
                                if (progressDialog2 != null && progressDialog2.isShowing()) {
                                    progressDialog2.dismiss();
                                }
                                try {
                                    ResponseBody apiResponse = response.body();
                                    // Retrofit gives a null body for unsuccessful HTTP responses.
                                    // Those end here with the server error toast.
                                    if (apiResponse == null) {
                                        AppUtils.showToast(LoginWithOtpActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                        return;
                                    }
                                    String apiCallbackResponse = apiResponse.string();
                                    JSONObject json = new JSONObject(apiCallbackResponse);
                                    // A non-"ok" status shows the server message. A parse or read
                                    // failure is printed and shows the server error toast.
                                    if (json.getString("status").equalsIgnoreCase("ok")) {
                                        // The token is read from the nested "data" object and
                                        // stored in the field. It is then forwarded to
                                        // VerifyOtpActivity under the "token" extra.
                                        JSONObject data = json.getJSONObject("data");
                                        token= data.getString("token");
                                        Intent intent = new Intent(LoginWithOtpActivity.this, VerifyOtpActivity.class);
                                        intent.putExtra("token",token);
                                        startActivity(intent);
                                    }
                                    else {
                                        Toast.makeText(LoginWithOtpActivity.this, json.getString("messages"), Toast.LENGTH_SHORT).show();

                                    }

                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                    AppUtils.showToast(LoginWithOtpActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG);

                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (progressDialog2 != null && progressDialog2.isShowing()) {
                                    progressDialog2.dismiss();
                                }
                                // A network or conversion failure shows the long server error
                                // toast.
                                AppUtils.showToast(LoginWithOtpActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG);

                            }
                        });

                    } catch (UnsupportedEncodingException | JSONException e) {
                        // Encoding or JSON-building errors are only printed.
                        e.printStackTrace();
                    }


                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, such as the toolbar's up arrow, behaves like back. Returning true
        // marks it as handled.
        onBackPressed();
        return true;
    }

    /**
     * Returns false at the first failing check and shows a toast explaining it. The checks cover
     * school code, mobile presence, mobile format and user type, in that order.
     */
    private boolean validateInput() {

        if (TextUtils.isEmpty(schoolCodeEdit.getText().toString().trim())) {
            Toast.makeText(LoginWithOtpActivity.this, "Please enter school code", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(mobileEdit.getText().toString().trim())) {
            Toast.makeText(LoginWithOtpActivity.this, "Please enter mobile number", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The mobile number must be exactly ten digits starting with 6 to 9. For example,
        // "9876543210" passes, "5876543210" fails on its first digit, and "987654321" fails
        // because it has only nine digits.
        if (!TextUtils.isEmpty(mobileEdit.getText().toString().trim()) && !mobileEdit.getText().toString().trim().matches("^[6-9][0-9]{9}$")) {
            Toast.makeText(LoginWithOtpActivity.this, "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
            return false;
        }
        // This guards against an empty selectedUserType, although onCreate presets it to "Parent".
        if (TextUtils.isEmpty(selectedUserType)) {
            Toast.makeText(LoginWithOtpActivity.this, "Please select the user", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
