/*
 * Lets a user whose subscription is ending or has ended either continue to the launcher or renew
 * through a Paytm payment. Renewing first fetches payment details from the server, shows the
 * amount in a confirmation dialog, and then hands those details to AppUtils.startPaytmPayment. The
 * SDK callback stores the result bundle in paymentResult, shows a status dialog and reports the
 * outcome back to the server. The paymentInProgress flag is shared by the report call, the status
 * dialog's OK button and its dismiss listener, so that the outcome is reported once per attempt. A
 * report that succeeds finishes by reusing onClickSkip to open the launcher.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.SelectionState;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MunimjiAppExpiredActivity extends BaseAppCompatActivity {
    /**
     * Holds whichever dialog is current: first the pre-payment confirmation, then it is replaced
     * by the payment status dialog.
     */
    AlertDialog dialog;
    /**
     * The Paytm result bundle, set in onTransactionResponse before handlePaymentResult and
     * reportPaymentStatus read ORDERID, TXNDATE, TXNAMOUNT and RESPCODE from it.
     */
    private Bundle paymentResult;
    /**
     * True from the moment a status report is sent until the server rejects it or the call fails,
     * so that the OK button and the dismiss listener don't send a second report while one is
     * pending or has already succeeded.
     */
    private boolean paymentInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_munimji_app_expired);

        // Sets up the API service with its interceptor before any request in this screen goes
        // through getApiService().
        ApiClient.getInstance().createServiceWithInterceptor();

        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        // getLastIndex() is treated here as the number of days left; 3, for example, shows "within
        // 3 day(s)" and keeps Skip visible. At zero or below, Skip is hidden, so renewing is the
        // only way forward.
        if (SelectionState.getInstance().getLastIndex() > 0) {
            tvDescription.setText(
                    "It seems like your subscription for the app is going to expire within "
                            + SelectionState.getInstance().getLastIndex()
                            + " day(s).\n"
                            + "However, you can continue using the app for remaining days or you can proceed to renew you subscription."
            );
        } else {
            findViewById(R.id.btnSkip).setVisibility(View.GONE);
            tvDescription.setText(
                    "It seems like your subscription for the app is expired. \n"
                            + "You need to renew your subscription to continue using the application."
            );
        }
    }

    /**
     * Also called with a null view after the server accepts a successful payment report, so it
     * must not read its argument.
     */
    public void onClickSkip (View view) {
        Intent intent = new Intent (getApplicationContext(), LauncherActivity.class);
        // Tells the launcher not to route back to this expiry screen for this launch.
        intent.putExtra("skipSubscriptionRenewal", true);
        startActivity(intent);
        finish();
    }

    public void onClickRenewSubscription (View view) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(this);
            return;
        }

        // progressDialog is also handed to ApiCallback below; both callbacks dismiss it only if it
        // is still showing.
        progressDialog.show();
        // last argument: whether the build talks to the staging server
        ApiClient.getInstance().getApiService().postDetailsToDownload(currentUser.token, "edulive", "https://api.schoolapp.example".equals("https://staging.schoolapp.example")).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (MunimjiAppExpiredActivity.this.progressDialog.isShowing()) {
                    MunimjiAppExpiredActivity.this.progressDialog.dismiss();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String status = jsonObject.getString("status");
                    // Any status other than "ok" (compared case-insensitively) stops the flow and
                    // shows the server's "messages" text.
                    if (!status.equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final JSONObject paymentDetails = jsonObject.getJSONObject("data");
                    // The whole "data" object is passed on, because the payment call later reads
                    // more fields from it than just the amount.
                    showPrePaymentDialog(paymentDetails.getString("amount"), paymentDetails);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While the base callback reports it is retrying, nothing is dismissed or shown,
                // so the user sees only the final outcome.
                if (isRetrying()) return;

                if (MunimjiAppExpiredActivity.this.progressDialog.isShowing()) {
                    MunimjiAppExpiredActivity.this.progressDialog.dismiss();
                }

                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPrePaymentDialog(String paymentAmount, final JSONObject paymentDetails) {
        // Reuses the inherited popupAdView field; showPaymentStatusDialog overwrites it later with
        // its own layout.
        popupAdView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(this)
                .setView(popupAdView)
                .create();

        TextView tvAmount = (TextView) popupAdView.findViewById(R.id.tvAmount);
        // The amount text is parsed as a float, so "500" is shown as "500.0" followed by the rupee
        // symbol; a non-numeric amount would throw NumberFormatException.
        tvAmount.setText("Amount: " + Float.parseFloat(paymentAmount) + " " + getString(R.string.rupees_symbol));

        AppCompatButton btProceedToPayment = (AppCompatButton) popupAdView.findViewById(R.id.btProceedToPayment);
        btProceedToPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is closed before the Paytm flow starts, so it is not
                // left behind the payment screen.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                try {
                    AppUtils.startPaytmPayment(
                            MunimjiAppExpiredActivity.this,
                            paymentDetails.getString("amount"),
                            paymentDetails.getString("order_id"),
                            paymentDetails.getString("MID"),
                            paymentDetails.getString("WEBSITE"),
                            paymentDetails.getString("PAYTM_INDUSTRY_TYPE"),
                            paymentDetails.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                            paymentDetails.getString("CUST_ID"),
                            paymentDetails.has("CALLBACK_URL") ? paymentDetails.getString("CALLBACK_URL") : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                            paymentDetails.has("CHECKSUMHASH") ? paymentDetails.getString("CHECKSUMHASH") : "",
                            new PaytmPaymentTransactionCallback() {
                                @Override
                                public void someUIErrorOccurred(String message) {
                                    Toast.makeText(getApplicationContext(), "Some UI error occurred: " + message, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionResponse(Bundle bundle) {
                                    AppUtils.consumeMessage(bundle.toString());

                                    paymentResult = bundle;
                                    // Only a non-empty STATUS exactly equal to "TXN_SUCCESS"
                                    // counts as success; a missing STATUS or any other value takes
                                    // the failure path.
                                    if (!TextUtils.isEmpty(bundle.getString("STATUS")) && bundle.getString("STATUS").equals("TXN_SUCCESS")) {
                                        handlePaymentResult(true);
                                    } else {
                                        handlePaymentResult(false);
                                    }
                                }

                                @Override
                                public void networkNotAvailable() {
                                    Toast.makeText(getApplicationContext(), "Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onErrorLoadingWebPage(int errorCode, String errorMessage, String failingUrl) {
                                    Toast.makeText(getApplicationContext(), "Error while loading page\n" + errorMessage + "\nURL: " + failingUrl, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onBackPressedCancelTransaction() {
                                    Toast.makeText(getApplicationContext(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionCancel(String message, Bundle bundle) {
                                    Log.d("LOG","Payment Transaction Failed " + message);
                                    Toast.makeText(getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    private void handlePaymentResult(boolean isPaymentSuccessful) {
        if (isPaymentSuccessful) {
            // For success, TXNDATE is cut at its first space to keep the date part, which is then
            // reformatted from yyyy-MM-dd to dd-MM-yyyy.
            showPaymentStatusDialog(
                    true,
                    paymentResult.getString("ORDERID"),
                    AppUtils.reformatDate(
                            paymentResult.getString("TXNDATE").substring(0, paymentResult.getString("TXNDATE").indexOf(" ")),
                            "yyyy-MM-dd",
                            "dd-MM-yyyy"
                    ),
                    paymentResult.getString("TXNAMOUNT")
            );
        } else {
            // For failure, RESPCODE goes into the date slot; showPaymentStatusDialog switches that
            // row's label to "Response Code: ".
            showPaymentStatusDialog(
                    false,
                    paymentResult.getString("ORDERID"),
                    paymentResult.getString("RESPCODE"),
                    paymentResult.getString("TXNAMOUNT")
            );
        }

        // Runs after the status dialog is shown, so paymentInProgress is normally already true
        // when the user presses OK or dismisses it. That makes those two paths report again only
        // if this first attempt failed.
        reportPaymentStatus(isPaymentSuccessful);
    }

    private void reportPaymentStatus(final boolean isPaymentSuccessful) {
        // Returns before setting paymentInProgress, so the OK button or dismissing the dialog will
        // try the report again once the network is back.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody requestBody;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", paymentResult.getString("ORDERID"));
            // The server receives the order id and the outcome as 1 for success or 0 for failure.
            jsonObject.put("payment_success", isPaymentSuccessful ? 1 : 0);
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException|UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set only once the request body has been built, right before the call is queued.
        paymentInProgress = true;
        // Passes no progress dialog to ApiCallback, so the report runs in the background over the
        // status dialog.
        ApiClient.getInstance().getApiService().updateStatusAts(currentUser.token, "edulive", requestBody).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String message = jsonObject.getString("messages");
                    // The server's message is shown whatever the status is.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    String status = jsonObject.getString("status");
                    if (!status.equalsIgnoreCase("ok")) {
                        paymentInProgress = false;
                        return;
                    }

                    // Only an "ok" report leaves paymentInProgress true and moves on to the
                    // launcher through onClickSkip, finishing this activity.
                    onClickSkip(null);
                } catch (Exception e) {
                    paymentInProgress = false;
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;

                // Clearing the flag lets the status dialog's OK button or its dismiss listener
                // retry the report.
                paymentInProgress = false;
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPaymentStatusDialog(final boolean isPaymentSuccessful, String orderId, String paymentDate, String totalAmount) {
        popupAdView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        dialog = new AlertDialog.Builder(this)
                .setView(popupAdView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!paymentInProgress) {
                            reportPaymentStatus(isPaymentSuccessful);
                        }
                    }
                })
                .create();

        popupAdView.findViewById(R.id.containerSuccess).setVisibility(isPaymentSuccessful ? View.VISIBLE : View.GONE);
        popupAdView.findViewById(R.id.containerFailure).setVisibility(!isPaymentSuccessful ? View.VISIBLE : View.GONE);

        TextView tvOrderId = (TextView) popupAdView.findViewById(R.id.tvOrderId);
        TextView tvPaymentDateText = (TextView) popupAdView.findViewById(R.id.tvPaymentDateText);
        TextView tvPaymentDate = (TextView) popupAdView.findViewById(R.id.tvPaymentDate);
        TextView tvTotalPayment = (TextView) popupAdView.findViewById(R.id.tvTotalPayment);

        tvOrderId.setText(orderId);
        tvPaymentDateText.setText(isPaymentSuccessful ? "Payment Date: " : "Response Code: ");
        tvPaymentDate.setText(paymentDate);
        tvTotalPayment.setText(getString(R.string.rupees_symbol) + " " + totalAmount);

        AppCompatButton btOk = (AppCompatButton) popupAdView.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting before dismissing means the flag is usually true by the time onDismiss
                // runs, so the report is not sent twice.
                if (!paymentInProgress) {
                    reportPaymentStatus(isPaymentSuccessful);
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }
}
