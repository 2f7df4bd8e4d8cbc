/*
 * Collects a code from the text field or from an SMS broadcast and sends it, together with the
 * session token, as a JSON body to the SMS sign-in endpoint. The receiver is registered in
 * onCreate and unregistered in onDestroy. Both entry points converge on verifyOtp, which checks
 * the format and connectivity before any request. A successful reply's "data" object goes to
 * LoginTask.
 */
package com.brirotro.edu.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.reciever.MySMSBroadcastReceiver;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.LoginTask;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Second step of the OTP sign-in: takes the six-digit code sent by SMS (typed, or filled in from
 * an SMS Retriever broadcast) and posts it with the OTP session "token" that LoginWithOtpActivity
 * passes in. The sign-in reply is stored and routed as LoginTask does for a password sign-in.
 */
public class VerifyOtpActivity extends BaseAppCompatActivity {

    private EditText otpEdit;
    /**
     * Read once from the intent and sent unchanged with every attempt; if it is absent, the JSON
     * simply has no "token" key.
     */
    private String token;
    private MySMSBroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);

        token = getIntent().getStringExtra("token");
        otpEdit = (EditText) findViewById(R.id.otp_ed);
        Button verifyButton = (Button) findViewById(R.id.verify_otp);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOtp();
            }
        });

        smsReceiver = new MySMSBroadcastReceiver();
        // A received code is written into the field first, because verifyOtp reads and checks the
        // field rather than the code passed in.
        smsReceiver.setListener(new MySMSBroadcastReceiver.SmsCodeListener() {
            @Override
            public String onCodeReceived(String code) {
                otpEdit.setText(code);
                verifyOtp();
                return code;
            }

            @Override
            public void onTimeout() {
                Toast.makeText(VerifyOtpActivity.this, R.string.otp_sms_timeout, Toast.LENGTH_SHORT).show();
            }
        });
        registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Override
    protected void onDestroy() {
        if (smsReceiver != null) {
            // Matches the registration in onCreate, so the receiver does not outlive the activity.
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }

    private void verifyOtp() {
        hideKeyboard();
        String otp = otpEdit.getText().toString().trim();
        // After the trim, exactly six ASCII digits must remain: " 123456 " passes, while "12345"
        // or "12 3456" is rejected without a request.
        if (!otp.matches("^[0-9]{6}$")) {
            Toast.makeText(this, R.string.error_otp, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(this);
            return;
        }
        RequestBody body;
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("otp", otp);
            // Any failure while building the body shows a generic toast and stops before the
            // dialog is shown.
            body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        ApiClient.getInstance().getApiService().getSmsSignIn(body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // A reply that is not "ok" shows the server's "messages" text and leaves the
                    // user on this screen to try again.
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(VerifyOtpActivity.this, json.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // The same "data" object is passed twice: once converted into an account, and
                    // once raw.
                    LoginTask.onSignedIn(VerifyOtpActivity.this, LoginTask.toAccount(data), data, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(VerifyOtpActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // No toast while the base callback retries, so the user sees one error only after
                // retries end.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(VerifyOtpActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
