/*
 * Runs the paid remove-ads flow. onCreateView wires the views and calls loadPaymentPage, which
 * builds the order JSON into orderJson and amount and loads a page into the WebView. The Proceed
 * button opens a confirmation dialog, and confirming passes the order fields to
 * AppUtils.startPaytmPayment. Its callback treats only a STATUS of TXN_SUCCESS as success and
 * hands the response to handlePaymentResult. That method shows a status dialog, posts the order id
 * and a success flag to the server, and on a successful payment acknowledged as ok updates the
 * local remove-ads option. The fields dialog and dialogView are reused by both dialogs, and the
 * pre-payment dialog reads orderJson and amount, which loadPaymentPage must have set first.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AdWebViewClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ViewAnimationUtils2;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAdsFragment extends BaseFragment {

    /**
     * Reassigned by every dialog this fragment builds, so the button handlers that read the field
     * dismiss whichever dialog was created last.
     */
    private View dialogView;
    private AlertDialog dialog;
    /**
     * Null until loadPaymentPage gets past its network check; read again key by key when the
     * payment starts.
     */
    private JSONObject orderJson;
    /**
     * Filled only by showPaymentStatus on a successful payment; totalPayment holds the rupee
     * symbol, a space and the amount.
     */
    private String orderId,paymentDate,totalPayment;
    /**
     * String form of the order's amount, parsed as a float for the pre-payment dialog text.
     */
    private String amount;
    private SchoolDataAccess database;
    View mainContainer,errorContainer;
    private WebView webView;
    View refreshIcon;
    TextView errorText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume rather than onCreate so the title comes back each time the fragment
        // returns to the foreground.
        setActionBarTitle(getString(R.string.remove_ads_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remove_ads, container, false);

        database = new SchoolDataAccess(getActivity());
        webView = (WebView) view.findViewById(R.id.webView);
        mainContainer = view.findViewById(R.id.exam_mainContainer);
        errorContainer = view.findViewById(R.id.errorContainer);
        refreshIcon = view.findViewById(R.id.exam_ivRefresh);
        errorText=(TextView)view.findViewById(R.id.tvError);

        view.findViewById(R.id.tvProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrePaymentDialog();
            }
        });

        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimationUtils2.animateView(v);
                // A refresh tap reruns the whole load, including the network check and rebuilding
                // the order.
                loadPaymentPage();
            }
        });


        loadPaymentPage();

        return view;
    }

    private void loadPaymentPage() {
        // Offline: show the error message and refresh icon, then return before the progress dialog
        // is shown or the order is built.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            errorContainer.setVisibility(View.VISIBLE);
            errorText.setText(R.string.internet_connection_message);
            refreshIcon.setVisibility(View.VISIBLE);
            return;
        }

        errorContainer.setVisibility(View.GONE);
        // The progress dialog comes from BaseFragment and is handed to AdWebViewClient below;
        // nothing else in this method dismisses it.
        progressDialog.show();

        mainContainer.setVisibility(View.VISIBLE);

        try {
            // Fixed test order for the payment gateway's test environment
            orderJson = new JSONObject("{\n" +
                    "\"order_id\": \"FP1570040775\",\n" +
                    "\"amount\": 1,\n" +
                    "\"MID\": \"YOUR_MERCHANT_ID\",\n" +
                    "\"WEBSITE\": \"APP_STAGING\",\n" +
                    "\"PAYTM_MERCHANT_KEY\": \"YOUR_MERCHANT_KEY\",\n" +
                    "\"PAYTM_INDUSTRY_TYPE\": \"Retail\",\n" +
                    "\"PAYTM_ENVIRONMENT\": \"TEST\",\n" +
                    "\"CSGENERATION\": \"https://staging.campus-app.example/payment/csgeneration\",\n" +
                    "\"CSVALIDATION\": \"https://staging.campus-app.example/payment/csvalidation\",\n" +
                    "\"CUST_ID\": \"CUSTOMER01\",\n" +
                    "\"THEME\": \"merchant\",\n" +
                    "\"CALLBACK_URL\": \"https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp\",\n" +
                    "\"CHECKSUMHASH\": \"YOUR_CHECKSUM_HASH\"}");
            // getString on the numeric amount 1 gives "1"; the pre-payment dialog then parses it
            // to 1.0 and shows "Amount: 1.0" followed by the rupee symbol.
            amount = orderJson.getString("amount");

            // The client is set before loadUrl so that it sees this page load.
            webView.setWebViewClient(new AdWebViewClient(progressDialog, getActivity()));

            webView.loadUrl("https://www.google.com");

        } catch (Exception e) {
            // Any failure here is only logged; the error container stays hidden and the order
            // fields keep their previous values.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new confirmation dialog on each tap, showing the amount and starting the payment
     * when the user proceeds.
     */
    private void showPrePaymentDialog() {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();

        ((TextView) dialogView.findViewById(R.id.tvAmount)).setText("Amount: " + Float.parseFloat(amount) + " " + getString(R.string.rupees_symbol));

        ((AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is closed before the gateway UI starts, so it does not
                // remain behind it.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                try {
                    // The environment flag is true when PAYTM_ENVIRONMENT equals "test" in any
                    // case, so "TEST" gives true. CALLBACK_URL and CHECKSUMHASH fall back to
                    // defaults when the key is absent. Every other key is required, and a missing
                    // one throws the JSONException handled below.
                    AppUtils.startPaytmPayment(getActivity(),
                            orderJson.getString("amount"),
                            orderJson.getString("order_id"),
                            orderJson.getString("MID"),
                            orderJson.getString("WEBSITE"),
                            orderJson.getString("PAYTM_INDUSTRY_TYPE"),
                            orderJson.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                            orderJson.getString("CUST_ID"),

                            orderJson.has("CALLBACK_URL") ? orderJson.getString("CALLBACK_URL") :
                                    "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",

                            orderJson.has("CHECKSUMHASH") ? orderJson.getString("CHECKSUMHASH") : "",

                            new PaytmPaymentTransactionCallback() {
                                @Override
                                public void someUIErrorOccurred(String inErrorMessage) {
                                    Toast.makeText(getActivity(), "Some UI error occurred: " + inErrorMessage, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionResponse(Bundle inResponse) {
                                    // The whole response bundle, as a string, is passed on before
                                    // its status is checked.
                                    AppUtils.consumeMessage(inResponse.toString());
                                    // Only the exact value TXN_SUCCESS counts as success; a
                                    // missing, empty or any other STATUS takes the failure path,
                                    // which still reports to the server.
                                    if (!TextUtils.isEmpty(inResponse.getString("STATUS")) && inResponse.getString("STATUS").equals("TXN_SUCCESS")) {
                                        handlePaymentResult(inResponse, true);
                                    } else {
                                        handlePaymentResult(inResponse, false);
                                    }
                                }

                                @Override
                                public void networkNotAvailable() {
                                    Toast.makeText(getActivity(), "Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onErrorLoadingWebPage(int inWebViewErroCode, String inErrorDesc, String inFailingUrl) {
                                    Toast.makeText(getActivity(), "Error while loading page\n" + inErrorDesc + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onBackPressedCancelTransaction() {
                                    // Back-press cancellation and onTransactionCancel only show a
                                    // toast; handlePaymentResult is not called, so the server gets
                                    // no report for them.
                                    Toast.makeText(getActivity(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                    Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                                    Toast.makeText(getActivity(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when a required order key is missing; the confirmation dialog is
                    // already dismissed at this point.
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows the outcome dialog first, whether or not the network is up, then reports the order id
     * and outcome to the server.
     */
    private void handlePaymentResult(Bundle inResponse, boolean success) {
        if (success) {
            // The date passed on is the TXNDATE text before its first space, read as yyyy-MM-dd
            // and rewritten as dd-MM-yyyy.
            showPaymentStatus(true, inResponse.getString("ORDERID"),
                    AppUtils.reformatDate(inResponse.getString("TXNDATE").substring(0, inResponse.getString("TXNDATE").indexOf(" ")), "yyyy-MM-dd", "dd-MM-yyyy"),
                    inResponse.getString("TXNAMOUNT"));
        } else {
            // On failure, RESPCODE goes in the date slot; showPaymentStatus relabels that row
            // "Response Code: ".
            showPaymentStatus(false, inResponse.getString("ORDERID"), inResponse.getString("RESPCODE"), inResponse.getString("TXNAMOUNT"));
        }

        // Offline at this point: the status dialog stays up, but the server report and the local
        // update are skipped.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        JSONObject postData = new JSONObject();
        RequestBody body;

        try {
            postData.put("order_id", inResponse.getString("ORDERID"));
            // The outcome is sent as 1 for success and 0 otherwise.
            postData.put("payment_success", success ? 1 : 0);
            // getBytes with a named charset declares UnsupportedEncodingException, which is why it
            // is caught together with JSONException.
            body = RequestBody.create(MediaType.parse("application/json"), postData.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        // ApiCallback receives the progress dialog so its failure handling can use the same
        // indicator shown just above.
        ApiClient.getInstance().getApiService().postAddRemoveTransaction("edulive", userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    JSONObject result = new JSONObject(response.body().string());

                    // A status other than ok shows the server's messages both as a toast and in
                    // the error container, with the refresh icon that reruns loadPaymentPage.
                    if (!result.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getActivity(), result.getString("messages"), Toast.LENGTH_SHORT).show();
                        errorContainer.setVisibility(View.VISIBLE);
                        errorText.setText(result.getString("messages"));
                        refreshIcon.setVisibility(View.VISIBLE);
                        return;
                    }

                    // The local option is changed only when the payment succeeded and the server
                    // answered ok; it passes the session token and false.
                    if (success) {
                        database.updateRemoveAdsOption(userSession.token, false);
                    }

                } catch (Exception e) {
                    // Any exception, such as a missing status key or unparseable body, ends in the
                    // parsing-error toast, and the local option stays unchanged.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // super.onFailure runs first so ApiCallback can decide on a retry; while it is
                // retrying, the progress dialog stays up and no error is shown.
                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Relaunches the app's launcher activity; NEW_TASK together with CLEAR_TASK clears the
     * existing task, so the app starts fresh on top of it.
     */
    private void restartApp() {
        Intent mStartActivity = getActivity().getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());

        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mStartActivity);
    }

    /**
     * A single layout serves both outcomes, with the success and failure containers toggled; the
     * third parameter is a payment date on success and a response code on failure.
     */
    private void showPaymentStatus(final boolean isSuccess, String orderId, String paymentDate, String totalAmount) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);

        // Not cancelable, so only the OK button closes it; on success, the dismiss listener then
        // offers the restart alert.
        dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (isSuccess) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Success!")
                                    .setMessage("Ads will be removed after next launch of the application.")
                                    .setNeutralButton("RESTART APP", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            restartApp();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .create();

        // The order details are kept in fields only for a successful payment.
        if (isSuccess) {
            this.orderId = orderId;
            this.paymentDate = paymentDate;
            this.totalPayment = getString(R.string.rupees_symbol) + " " + totalAmount;
        }

        dialogView.findViewById(R.id.containerSuccess).setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(isSuccess ? View.GONE : View.VISIBLE);

        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(isSuccess ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(paymentDate);
        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(getString(R.string.rupees_symbol) + " " + totalAmount);

        ((AppCompatButton) dialogView.findViewById(R.id.btOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here fires the dismiss listener set above, which leads to the restart
                // prompt after a success.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });

        dialog.show();
    }
}
