/*
 * Registers a student prospect, takes the fee through the Paytm SDK, reports the payment outcome
 * to the server and then shows the login credentials the server issues. The proceed handler
 * validates the form and posts it, and the server reply supplies the amount and every payment
 * parameter. A confirmation dialog passes these parameters to the SDK. The SDK's transaction
 * callback shows a status dialog and posts the result, and an ok reply replaces the form with the
 * credentials panel, where the login link and, on KitKat or later, the print action appear. The
 * order ID, date and amount of a successful payment are kept in fields for the print action.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.LoginTask;
import com.brirotro.edu.utils.LoadingDialog;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the app's base activity, which supplies the progressDialog, setToolbarTitle and
 * hideKeyboard members used below.
 */
public class MunimjiRegistrationActivity extends BaseAppCompatActivity {

    private EditText firstNameEditText, middleNameEditText, lastNameEditText, emailEditText, phoneEditText;
    private RadioButton maleRadioButton, femaleRadioButton;
    /**
     * dialogView and dialog are shared by the pre-payment and payment-status dialogs; each show
     * method overwrites them, so a button listener dismisses whichever dialog was created last.
     */
    View dialogView, registrationContainer, credentialsContainer;
    AlertDialog dialog;
    /**
     * The username and password views are filled from the server reply and are read later by both
     * the login task and the print page.
     */
    TextView loginTextView, usernameTextView, passwordTextView;
    /**
     * Set only after a successful payment and read by onClickPrint; amount already carries the
     * rupee symbol prefix.
     */
    private String orderId, paymentDate, amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_munimji_registration);

        ApiClient.getInstance().createServiceWithInterceptor();

        setToolbarTitle(getString(R.string.title_munimji_registration));
        // The action bar's own title display is turned off, and the screen title is passed to
        // setToolbarTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        firstNameEditText = (EditText) findViewById(R.id.etFirstname);
        middleNameEditText = (EditText) findViewById(R.id.etMiddlename);
        lastNameEditText = (EditText) findViewById(R.id.etLastname);
        emailEditText = (EditText) findViewById(R.id.etStudentEmail);
        phoneEditText = (EditText) findViewById(R.id.etStudentPhone);
        maleRadioButton = (RadioButton) findViewById(R.id.rbMale);
        femaleRadioButton = (RadioButton) findViewById(R.id.rbFemale);
        registrationContainer = findViewById(R.id.containerRegistrationDetails);
        credentialsContainer = findViewById(R.id.containerCredentials);
        loginTextView = (TextView) findViewById(R.id.tvLogin);
        usernameTextView = (TextView) findViewById(R.id.tvStudentUsername);
        passwordTextView = (TextView) findViewById(R.id.tvStudentPassword);

        // Logs in with the username and password currently shown in the credentials panel,
        // trimmed, after checking for a network connection.
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    AppUtils.showNoInternetToast(getApplicationContext());
                    return;
                }
                new LoginTask(MunimjiRegistrationActivity.this, usernameTextView.getText().toString().trim(), passwordTextView.getText().toString().trim(), false, true);
            }
        });

    }

    /**
     * Click handler for the proceed button: checks the fields in on-screen order and stops at the
     * first problem, focusing that field and showing a toast, then checks gender and connectivity
     * before posting the prospect.
     */
    public void onClickProceedToPayment(View view) {
        if (firstNameEditText.getText().toString().trim().length() == 0) {
            firstNameEditText.requestFocus();
            Toast.makeText(this, "Please enter your First Name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (middleNameEditText.getText().toString().trim().length() == 0) {
            middleNameEditText.requestFocus();
            Toast.makeText(this, "Please enter your Middle Name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (lastNameEditText.getText().toString().trim().length() == 0) {
            lastNameEditText.requestFocus();
            Toast.makeText(this, "Please enter your Last Name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (emailEditText.getText().toString().trim().length() == 0) {
            emailEditText.requestFocus();
            Toast.makeText(this, "Please enter your E-mail address!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Validation uses the trimmed text, while the JSON below sends each field as typed.
        if (!TextUtils.isEmpty(emailEditText.getText().toString().trim()) && !AppUtils.isValidEmail(emailEditText.getText().toString().trim())) {
            emailEditText.requestFocus();
            Toast.makeText(this, "Please enter valid E-mail address!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneEditText.getText().toString().trim().length() == 0) {
            phoneEditText.requestFocus();
            Toast.makeText(this, "Please enter your Phone Number!", Toast.LENGTH_SHORT).show();
            return;
        }
        // All text fields are valid past this point, so the keyboard is hidden before the
        // remaining checks that do not involve typing.
        hideKeyboard();
        if (!maleRadioButton.isChecked() && !femaleRadioButton.isChecked()) {
            Toast.makeText(this, "Did you forgot to select Gender?", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(this);
            return;
        }
        RequestBody body;
        JSONObject jsonObject = new JSONObject();
        // A failure while building the JSON or encoding it as UTF-8 returns before the progress
        // dialog is shown, so nothing is left to dismiss.
        try {
            jsonObject.put("student_fname", firstNameEditText.getText().toString());
            jsonObject.put("student_mname", middleNameEditText.getText().toString());
            jsonObject.put("student_lname", lastNameEditText.getText().toString());
            jsonObject.put("student_email", emailEditText.getText().toString());
            jsonObject.put("student_phone", phoneEditText.getText().toString());
            // Gender is sent as male when the male button is checked and as female otherwise; the
            // check above guarantees that one of the two is checked.
            jsonObject.put("student_gender", maleRadioButton.isChecked() ? "male" : "female");
            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // The same progress dialog is passed to ApiCallback below, and each callback dismisses it
        // only if it is still showing.
        progressDialog.show();
        // true only when the base URL is the staging server
        final boolean URL_ROUTE = "https://api.campus.example".equals("https://staging.campus.example");
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().postStudentProspectsApi("edulive", URL_ROUTE, body);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed first so that it closes on every response, including non-ok statuses
                // and parse failures.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // The reply must be JSON with a status field, and any status other than ok, in
                    // any letter case, shows the server's messages text. A null body or a missing
                    // field throws and ends in the parse-error toast.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(MunimjiRegistrationActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = jsonObject.getJSONObject("data");
                    // data carries both the amount shown for confirmation and every Paytm
                    // parameter read when the user confirms.
                    showPrePaymentDialog(data.getString("amount"), data);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MunimjiRegistrationActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base callback runs first; while it reports a retry, the progress dialog
                // stays up and no error toast is shown.
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(MunimjiRegistrationActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the amount for confirmation; payment starts only when the user taps proceed, and every
     * parameter is then read again from data.
     */
    private void showPrePaymentDialog(String amount, final JSONObject data) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        ((TextView) dialogView.findViewById(R.id.tvAmount)).setText("Amount: " + Float.parseFloat(amount) + " " + getString(R.string.rupees_symbol));
        ((AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is closed before any parameter is read, so it closes
                // even when a key turns out to be missing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    // Arguments follow the order startPaytmPayment takes them, and
                    // PAYTM_ENVIRONMENT becomes true only for test, in any letter case.
                    // CALLBACK_URL and CHECKSUMHASH fall back to defaults; every other key must be
                    // present, or a JSONException shows the parse-error toast and payment never
                    // starts.
                    AppUtils.startPaytmPayment(MunimjiRegistrationActivity.this,
                            data.getString("amount"),
                            data.getString("order_id"),
                            data.getString("MID"),
                            data.getString("WEBSITE"),
                            data.getString("PAYTM_INDUSTRY_TYPE"),
                            data.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                            data.getString("CUST_ID"),
                            data.has("CALLBACK_URL") ? data.getString("CALLBACK_URL") : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                            data.has("CHECKSUMHASH") ? data.getString("CHECKSUMHASH") : "",
                            new PaytmPaymentTransactionCallback() {

                                // Only onTransactionResponse reports to the server; the other
                                // callbacks below just show a message, so cancellations and
                                // page-load errors never reach the server.
                                @Override
                                public void someUIErrorOccurred(String error) {
                                    Toast.makeText(getApplicationContext(), "Some UI error occurred: " + error, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionResponse(Bundle inResponse) {
                                    AppUtils.consumeMessage(inResponse.toString());
                                    // Only a STATUS of exactly TXN_SUCCESS counts as success; a
                                    // missing or empty status, or any other value, is treated as a
                                    // failure and is still reported.
                                    if (!TextUtils.isEmpty(inResponse.getString("STATUS")) && inResponse.getString("STATUS").equals("TXN_SUCCESS")) {
                                        onPaymentResult(inResponse, true);
                                    } else {
                                        onPaymentResult(inResponse, false);
                                    }
                                }

                                @Override
                                public void networkNotAvailable() {
                                    Toast.makeText(getApplicationContext(), "Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onErrorLoadingWebPage(int errorCode, String inErrorMessage, String inFailingUrl) {
                                    Toast.makeText(getApplicationContext(), "Error while loading page\n" + inErrorMessage + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onBackPressedCancelTransaction() {
                                    Toast.makeText(getApplicationContext(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionCancel(String controllerActivity, Bundle bundle) {
                                    Log.d("LOG", "Payment Transaction Failed " + controllerActivity);
                                    Toast.makeText(getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                }

                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MunimjiRegistrationActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the status dialog first and then, if a network is available, reports the outcome to
     * the server, whose ok reply carries the new account's credentials.
     */
    private void onPaymentResult(Bundle inResponse, boolean status) {
        if (status) {      // success
            // On success, the date shown is the part of TXNDATE before its first space, converted
            // from yyyy-MM-dd to dd-MM-yyyy. This relies on TXNDATE containing a space after the
            // date part.
            showPaymentStatusDialog(true, inResponse.getString("ORDERID"), AppUtils.reformatDate(inResponse.getString("TXNDATE").substring(0, inResponse.getString("TXNDATE").indexOf(" ")), "yyyy-MM-dd", "dd-MM-yyyy"), inResponse.getString("TXNAMOUNT"));
        } else {  // failure
            // On failure, the date slot carries RESPCODE instead, and the status dialog labels it
            // as the response code.
            showPaymentStatusDialog(false, inResponse.getString("ORDERID"), inResponse.getString("RESPCODE"), inResponse.getString("TXNAMOUNT"));
        }

        // The status dialog is already up at this point, so being offline only skips the server
        // report.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody body;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", inResponse.getString("ORDERID"));
            // The outcome is sent as the number 1 or 0, not as a JSON boolean.
            jsonObject.put("payment_success", status ? 1 : 0);
            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        Call<ResponseBody> call = ApiClient.getInstance().getApiService().updateStudentPaymentStatus("edulive", body);
        // No progress dialog is passed, so this report runs in the background while the status
        // dialog is showing.
        call.enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A non-ok status leaves the registration form in place and shows the server's
                    // messages text; on ok, the credentials from data replace the form.
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = jsonObject.getJSONObject("data");
                    showCredentials(data.getString("student_username"), data.getString("student_pass"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MunimjiRegistrationActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {         // Don't do anything if request is retrying
                    return;
                }
                Toast.makeText(MunimjiRegistrationActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses one layout for both outcomes by toggling the success and failure containers; the date
     * argument holds a date on success and a response code on failure.
     */
    private void showPaymentStatusDialog(boolean status, String orderId, String date, String amount) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        // Only a successful payment updates the fields that onClickPrint reads, so a later failure
        // keeps the values from an earlier success.
        if (status) {
            this.orderId = orderId;
            this.paymentDate = date;
            this.amount = getString(R.string.rupees_symbol) + " " + amount;
        }

        (dialogView.findViewById(R.id.containerSuccess)).setVisibility(status ? View.VISIBLE : View.GONE);
        (dialogView.findViewById(R.id.containerFailure)).setVisibility(!status ? View.VISIBLE : View.GONE);
        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(status ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(date);
        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(getString(R.string.rupees_symbol) + " " + amount);
        ((AppCompatButton) dialogView.findViewById(R.id.btOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Replaces the form with the credentials panel and reveals the login link; the print container
     * is shown only on KitKat or later.
     */
    private void showCredentials(String username, String password) {
        registrationContainer.setVisibility(View.GONE);
        credentialsContainer.setVisibility(View.VISIBLE);
        loginTextView.setVisibility(View.VISIBLE);
        usernameTextView.setText(username);
        passwordTextView.setText(password);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.containerPrint).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an HTML page from the displayed credentials and the stored payment fields. If no
     * payment succeeded, those fields are null, and string concatenation prints them as the text
     * null.
     */
    public void onClickPrint(View view) {
        new LoadingDialog().print(this, "<html><body>\n" +
                "<h1>Munimji Login Credentials</h1>\n" +
                "<b>Username: </b>" + usernameTextView.getText().toString() + "\n</br>" +
                "<b>Password: </b>" + passwordTextView.getText().toString() + "" +

                "<h1>PayTm Transaction Details</h1>\n" +
                "<b>Order ID: </b>" + orderId + "\n</br>" +
                "<b>Date: </b>" + paymentDate + "</br>" +
                "<b>Amount: </b>" + amount + "</body></html>");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_munimji_registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the three-dot item opens the popup, which is anchored to that item's view; all
        // selections still reach the base class afterwards.
        if (item.getItemId() == R.id.menuThreeDot) {
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.menuThreeDot));
            popup.getMenuInflater().inflate(R.menu.popup_menu_munimji_registration, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // Each entry opens SimpleWebViewActivity with the page address and title as
                // extras; returning false reports the popup click as not consumed.
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent;
                    switch (item.getItemId()) {
                        case R.id.menuPaymentPolicy:
                            intent = new Intent(getApplicationContext(), SimpleWebViewActivity.class);
                            intent.putExtra("loadUrl", "https://web.campus.example/munimji_payment_policy.html");
                            intent.putExtra("activityTitle", "Payment Policy");
                            startActivity(intent);
                            break;

                        case R.id.menuPaymentFlow:
                            intent = new Intent(getApplicationContext(), SimpleWebViewActivity.class);
                            intent.putExtra("loadUrl", "https://web.campus.example/munimji_payment_flow.html");
                            intent.putExtra("activityTitle", "Payment Flow");
                            startActivity(intent);
                            break;

                        case R.id.menuTnC:
                            intent = new Intent(getApplicationContext(), SimpleWebViewActivity.class);
                            intent.putExtra("loadUrl", "https://web.campus.example/munimji_t_c.html");
                            intent.putExtra("activityTitle", "T&C");
                            startActivity(intent);
                            break;
                    }
                    return false;
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }
}
