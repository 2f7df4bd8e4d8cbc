/*
 * Shows one student's fee summary, fee structure and, for parents and students, the next payable
 * fee, and runs a Paytm payment for that fee. onCreate checks the intent, wires the views and
 * starts onRefresh, which calls loadFeesDetails to fetch everything in one request and hand each
 * JSON section to a bind method. bindStudent and bindPendingTransactions fill the shared fields
 * responseStudentId, feeStructureIds and feesTotal, which the pay flow later reads. That flow goes
 * pay button, confirmation dialog, server order request, Paytm SDK, then onPaymentSuccess or
 * onPaymentFailure, which report the result to the server.
 */
package com.brirotro.edu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.StdDivTokenView;
import com.brirotro.edu.utils.AppUtils;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the swipe refresh listener so a pull gesture calls onRefresh, which is also the entry
 * point for the first load and for reloads after payment.
 */
public class FeesDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    //for assigning no internet relative layout
    private View noRecordContainer;
    /**
     * Shown with its container when there is no network or a load fails; its text is replaced with
     * the server message or a generic server error.
     */
    private TextView noRecordTextView;

    //container
    private View mainContainer;

    //student details
    private View studentContainer;
    private TextView studentName;
    /**
     * Holds a single standard-division token such as "5-A" added by bindStudent.
     */
    private StdDivTokenView tokenView;
    private TextView rollNoTextView;

    //fees details
    private TextView payableFeesTextView;
    private TextView discountFeesTextView;
    private TextView paidTextView;
    private TextView remainingTextView;
    private View discountContainer;

    //pending transaction details
    private View pendingTransactionContainer;
    private CardView feeRowCard;
    private TextView titleTextView;
    private TextView dueDateTextView;
    private TextView amountTextView;
    private AppCompatButton payButton;
    private TextView noPendingTransactionTextView;
    /**
     * Amount string of the first payable fee, set in bindPendingTransactions; the confirmation
     * dialog and the order request read it.
     */
    private String feesTotal;

    //fee structure details
    private View feeStructureContainer;

    private String currencySymbol;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * studentId comes from the intent and keys the fee fetch; responseStudentId comes from the
     * fetched data and is sent with payment requests.
     */
    private String studentId, responseStudentId;

    /**
     * Shared by the confirmation and status dialogs; each new dialog replaces these, and the OK
     * listeners dismiss whichever dialog the field holds at click time.
     */
    private AlertDialog dialog;
    private View dialogView;
    /**
     * Holds at most one id, cleared and refilled by bindPendingTransactions; the pay button
     * refuses to start while it is empty.
     */
    private List<String> feeStructureIds = new ArrayList<>();
    private Context context;

    /**
     * Request code for FeesListActivity; onActivityResult reloads only when the result carries
     * this code.
     */
    private int req_code=17;

    /**
     * Builds the screen, validates the Student_id extra, and starts the first load when a network
     * is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fees_detail);

        mainContainer = findViewById(R.id.exam_mainContainer);
        // Kept hidden until loadFeesDetails has bound every section, so partly filled data never
        // shows.
        mainContainer.setVisibility(View.INVISIBLE);

        context = this;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted with this id when the screen opens.
        nMgr.cancel(12345);


        studentName = (TextView) findViewById(R.id.tvStudentName);
        tokenView = (StdDivTokenView) findViewById(R.id.tokenViewStdDiv);
        // With duplicates off, a later refresh that adds the same standard-division string does
        // not show a second token.
        tokenView.allowDuplicates(false);
        tokenView.allowCollapse(false);
        // Threshold 0 and no click style make the token view display-only.
        tokenView.setThreshold(0);
        tokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);
        rollNoTextView = (TextView) findViewById(R.id.tvStudentRollNo);
        payableFeesTextView = (TextView) findViewById(R.id.tvPayable);
        discountFeesTextView = (TextView) findViewById(R.id.tvDiscount);
        paidTextView = (TextView) findViewById(R.id.tvPaid);
        remainingTextView = (TextView) findViewById(R.id.tvRemaining);
        studentContainer = findViewById(R.id.containerParentStudent);
        noRecordContainer = findViewById(R.id.noRecordTextViewContainer);
        discountContainer = findViewById(R.id.feeDetailsDiscountContainer);
        pendingTransactionContainer = findViewById(R.id.pendingTransactionContainer);
        noPendingTransactionTextView = (TextView) findViewById(R.id.tvNoPendingTransaction);
        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        feeStructureContainer = findViewById(R.id.containerFeeStructure);

        // The service is made again so that fee amounts are fetched afresh.
        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 57);

        currencySymbol = getString(R.string.rupees_symbol);

        setToolbarTitle(getString(R.string.activity_title_fees_details));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        // The pending fee card and pay button exist only for parents and students; other users
        // lose the student block, and loadFeesDetails skips binding payable fees for them, because
        // those view fields stay null.
        if(currentUser.isParent() || currentUser.isStudent()){//if parent or student

            feeRowCard = (CardView) findViewById(R.id.cardViewFeesRow);
            // Default colour; bindPendingTransactions switches it to orange once the due date is
            // reached.
            feeRowCard.setCardBackgroundColor(getResources().getColor(R.color.fees_status_pending));

            titleTextView = (TextView) findViewById(R.id.tvTitle);
            dueDateTextView = (TextView) findViewById(R.id.tvDueDate);
            amountTextView = (TextView) findViewById(R.id.tvAmount);

            payButton = (AppCompatButton) findViewById(R.id.btnPay);
            // The two literals never match, so the pay button is always visible.
            payButton.setVisibility("edulive".equals("skips") ? View.GONE : View.VISIBLE);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // feeStructureIds is empty until a payable fee has been bound, so this stops a
                    // tap before any data has loaded or when nothing is due.
                    if (feeStructureIds.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Sorry! Fee Structure ID is not available!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                        AppUtils.showNoInternetToast(getApplicationContext());
                        return;
                    }

                    // Opens the confirmation dialog that shows the amount and starts the order
                    // request.
                    dismissPopupAd();
                }
            });
        }else {
            // Non-parent, non-student users see no student details section.
            studentContainer.setVisibility(View.GONE);
        }

        Intent thisIntent = getIntent();
        // Without the Student_id extra there is no key for the fetch, so the screen closes, and
        // the return stops the rest of setup.
        if (thisIntent.getExtras() == null || !thisIntent.hasExtra("Student_id")) {
            //Something went wrong. We don't have proper data
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        studentId = thisIntent.getExtras().getString("Student_id");
        if(AppUtils.isNetworkAvailable(getApplicationContext()))
        {
            // The spinner is set here because onRefresh calls loadFeesDetails, which turns it on
            // only when it is not already spinning.
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }
        else{
            // Offline at start, no request is made and the no-record view stays up until the user
            // pulls to refresh.
            noRecordContainer.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Inflates a confirmation dialog that shows feesTotal and, on confirm, asks the server for an
     * order, then launches Paytm with the returned order data.
     */
    private void dismissPopupAd() {


        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        TextView amount = (TextView) dialogView.findViewById(R.id.tvAmount);
        // feesTotal is parsed to float for display, so "1500" shows as "1500.0".
        amount.setText("Amount: " + Float.parseFloat(feesTotal) + " " + currencySymbol);
        AppCompatButton okButton = (AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is closed before the request so it cannot be confirmed
                // twice while the order call runs.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }


               RequestBody body;
               try {
                    JSONObject params = new JSONObject();
                    // Ids go as a JSON array even though the list holds a single id, for example
                    // {"fees_structure_id":["12"],...}.
                    params.put("fees_structure_id", new JSONArray(feeStructureIds));
                    params.put("fees_amount", feesTotal);
                    // responseStudentId is the id from the fetched student data, not the
                    // Student_id intent extra.
                    params.put("student_id", responseStudentId);
                    // The body is encoded as UTF-8 JSON bytes; an encoding or JSON error ends the
                    // flow with a toast before any request.
                    body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Something went wrong while getting Order ID!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // This dialog is passed to the callback and dismissed by both response branches
                // and by onFailure.
                progressDialog.show();
                ApiClient.getInstance().getApiService().onPostPayableAmountCall(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {
                            // The progress dialog is dismissed only after the body has been
                            // parsed. If parsing throws, the catch below dismisses it and shows a
                            // toast.
                            JSONObject jsonResponse = new JSONObject(response.body().string());
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            // A status other than "ok" (case ignored) shows the server's messages
                            // text and starts no payment.
                            if (!jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getApplicationContext(), jsonResponse.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                JSONObject data = jsonResponse.getJSONObject("data");

                                // A zero or negative amount means nothing is left to pay, so the
                                // screen reloads instead of opening Paytm.
                                float payableAmount = Float.parseFloat(data.getString("amount"));
                                if (payableAmount <= 0) {
                                    //Nothing to pay, just reload the details
                                    onRefresh();
                                } else {
                                   // Passes the order fields from the data object;
                                   // PAYTM_ENVIRONMENT equal to "test" (case ignored) selects the
                                   // test environment, and a missing CALLBACK_URL or CHECKSUMHASH
                                   // falls back to a default URL or an empty hash.
                                   AppUtils.startPaytmPayment(FeesDetailActivity.this, data.getString("amount"),
                                           data.getString("order_id"),
                                           data.getString("MID"),
                                           data.getString("WEBSITE"),
                                           data.getString("PAYTM_INDUSTRY_TYPE"),
                                           data.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                                           data.getString("CUST_ID"),
                                           data.has("CALLBACK_URL") ? data.getString("CALLBACK_URL") : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                                           data.has("CHECKSUMHASH") ? data.getString("CHECKSUMHASH"):"",
                                           new PaytmPaymentTransactionCallback() {
                                                @Override
                                               public void someUIErrorOccurred(String inErrorMessage) {
                                                   Toast.makeText(getApplicationContext(),"Some UI error occurred: " + inErrorMessage, Toast.LENGTH_LONG).show();
                                                }

                                                // The full response bundle goes to
                                                // AppUtils.consumeMessage before the status check.
                                                @Override
                                               public void onTransactionResponse(Bundle inResponse) {
                                                   AppUtils.consumeMessage(inResponse.toString());
                                                    // Only an exact "TXN_SUCCESS" counts as success; a
                                                    // missing, empty or other STATUS takes the failure
                                                    // path.
                                                    if(!TextUtils.isEmpty(inResponse.getString("STATUS")) && inResponse.getString("STATUS").equals("TXN_SUCCESS")){
                                                        onPaymentSuccess(inResponse);
                                                    }else{
                                                        onPaymentFailure(inResponse);
                                                    }
                                                }

                                                @Override
                                                public void networkNotAvailable() {
                                                   Toast.makeText(getApplicationContext(),"Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                               public void onErrorLoadingWebPage(int inWebPage, String inErrorMessage, String inFailingUrl) {
                                                   Toast.makeText(getApplicationContext(),"Error while loading page\n" + inErrorMessage + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onBackPressedCancelTransaction() {
                                                    //Transaction Canceled
                                                    Toast.makeText(getApplicationContext(),"Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                                    Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                                                    Toast.makeText(getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }

                        } catch (Exception ex) {
                            // Any parse error, missing key or bad number in the response lands
                            // here, after which the progress dialog is closed and a generic toast
                            // shown.
                            ex.printStackTrace();
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // While the callback reports it is retrying, the dialog and toast are held
                        // back for the next outcome.
                        if (isRetrying())
                            return;

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });


            }
        });
        dialog.show();
    }


    /**
     * On failure the date slot shows the response code with a matching label, so one layout serves
     * both outcomes.
     */
    private void showPaymentStatus(boolean isSuccess, String orderId, String date, String amount) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        // Exactly one of the success and failure containers is visible.
        dialogView.findViewById(R.id.containerSuccess).setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(!isSuccess ? View.VISIBLE : View.GONE);

        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(isSuccess ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(date);
        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(currencySymbol + " " + amount);

        // The OK button closes the dialog through the shared field, which this method has just set
        // to this dialog.
        AppCompatButton bt = (AppCompatButton) dialogView.findViewById(R.id.btOk);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Fetches the student's fees and routes each section of the response to its bind method;
     * shared by onRefresh, the post-payment reload and the return from FeesListActivity.
     */
    private void loadFeesDetails() {
        // Shows the spinner for calls that do not come from a pull gesture, such as the reload
        // after a payment.
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        // The spinner is stopped here because no callback will run to stop it.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            swipeRefresh.setRefreshing(false);
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        // No progress dialog is passed; the swipe spinner alone shows progress.
        ApiClient.getInstance().getApiService().getFeeStructureList(currentUser.token, studentId).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    // The no-record text and its container are hidden on every response and shown
                    // again only on the failure paths below.
                    noRecordTextView.setVisibility(View.GONE);
                    noRecordContainer.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    // The spinner is already stopped and the no-record view hidden above, so a
                    // parse failure only has to show the error text.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    // Server rejection shows its messages text and leaves the main content as it
                    // was.
                    if (!jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                        noRecordTextView.setText(jsonResponse.getString("messages"));
                        noRecordContainer.setVisibility(View.VISIBLE);
                        noRecordTextView.setVisibility(View.VISIBLE);
                    } else {


                        // Broadcast on each successful load, before any section is bound.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 21));

                        JSONObject data = jsonResponse.getJSONObject("data");
                        // Sections bind in order; a missing key throws and the catch shows a
                        // server error, leaving later sections unbound and mainContainer
                        // unchanged.
                        bindStudent(data);

                        data = jsonResponse.getJSONObject("fees_details");
                        bindFeesDetails(data);

                        data = jsonResponse.getJSONObject("fees_structure");
                        bindFeeStructure(data);

                        // payable_fees is read only for users whose pending fee views were set up
                        // in onCreate.
                        if (currentUser.isParent() || currentUser.isStudent()) {
                            JSONArray feesData = jsonResponse.getJSONArray("payable_fees");
                            bindPendingTransactions(feesData);
                        }

                        // Reached only after every bind succeeded.
                        mainContainer.setVisibility(View.VISIBLE);

                    }
                }
                catch (Exception ex){
                    // A parse failure keeps whatever main content was last shown and adds the
                    // server error message.
                    ex.printStackTrace();
                    noRecordTextView.setText(getApplicationContext().getResources().getString(R.string.server_error));
                    noRecordContainer.setVisibility(View.VISIBLE);
                    noRecordTextView.setVisibility(View.VISIBLE);
                }// end catch
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When the callback is retrying, the spinner keeps running and no error is shown
                // yet.
                if (isRetrying())
                    return;

                swipeRefresh.setRefreshing(false);
                noRecordTextView.setText(getApplicationContext().getResources().getString(R.string.server_error));
                noRecordContainer.setVisibility(View.VISIBLE);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the full fee list with both ids: the intent id as userId and the id from the fetched
     * data as studentId, so it needs a finished load to pass a non-null studentId.
     */
    public void onSeeMoreClick(View view) {
        Intent intent = new Intent(getApplicationContext(), FeesListActivity.class);
        intent.putExtra("userId", studentId);
        intent.putExtra("studentId", responseStudentId);
        startActivityForResult(intent,req_code);

    }

    /**
     * The toolbar up arrow goes through onBackPressed so the showDashboard rule also applies to
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When opened with showDashboard, back starts LauncherActivity and closes this screen
        // instead of returning to the previous one.
        if (getIntent().hasExtra("showDashboard")) {
            //Show dashboard
            Intent intent = new Intent(context, LauncherActivity.class);
            context.startActivity(intent);

            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the server-side student id used by the payment and fee list calls, and fills name,
     * roll number and class token.
     */
    public void bindStudent(JSONObject data) throws JSONException {
        // Set before the other fields, so it is stored even if a later key is missing and the
        // method throws.
        responseStudentId = data.getString("student_id");
        studentName.setText(data.getString("first_name") + " " + data.getString("last_name"));
        // The roll number label text comes from a stored preference, not from this response.
        rollNoTextView.setText(getPrefString("roll_no") + ": " + data.getString("rollNumber"));
        tokenView.addObject(data.getString("standard") + "-" + data.getString("division"));
    }

    public void bindFeesDetails(JSONObject data) throws JSONException {
        payableFeesTextView.setText(currencySymbol + " " + data.getString("fees_payable"));
        // The discount row is hidden when the key is missing or its value parses to zero, for
        // example "0" or "0.00".
        if (!data.has("fees_discount") || (Float.parseFloat(data.getString("fees_discount")) == 0.0f)) {
            discountContainer.setVisibility(View.GONE);

        } else {
            discountContainer.setVisibility(View.VISIBLE);
            discountFeesTextView.setText(currencySymbol + " " + data.getString("fees_discount"));
        }

        paidTextView.setText(currencySymbol + " " + data.getString("fees_paid"));

        //A missing discount counts as zero
        float discount = data.has("fees_discount") ? Float.parseFloat(data.getString("fees_discount")) : 0.0f;
        // Remaining is payable minus discount minus paid; with payable 5000, discount 500 and paid
        // 2000 it is 2500.
        float remaining = Float.parseFloat(data.getString("fees_payable")) - discount - Float.parseFloat(data.getString("fees_paid"));
        // Locale.ENGLISH keeps a dot as the decimal mark, so 2500 shows as "2500.00" on every
        // device.
        remainingTextView.setText(currencySymbol + " " + String.format(Locale.ENGLISH, "%.2f", remaining));
    }

    /**
     * Fills the payable and discount lists from the fees_structure object, or hides the whole
     * block when both lists are missing or empty.
     */
    public void bindFeeStructure(JSONObject data) throws JSONException {
        //Check if we have valid data
        if ((!data.has("payable") || data.getJSONArray("payable").length() == 0) && (
                !data.has("discount") || data.getJSONArray("discount").length() == 0
        )) {
            //Hide the whole fee structure details container
            feeStructureContainer.setVisibility(View.GONE);
            return;
        }

        // These views are looked up on each call, since they are needed only here.
        LinearLayout payableLinearLayout = (LinearLayout) findViewById(R.id.llFeeStructurePayable);
        TextView discountTitleTextView = (TextView) findViewById(R.id.tvFeeStructureDiscount);
        LinearLayout discountLinearLayout = (LinearLayout) findViewById(R.id.llFeeStructureDiscount);
        //Set data
        JSONArray feeArray = data.getJSONArray("payable");
        JSONObject feeRow;
        // Old rows are cleared first so repeated refreshes do not stack duplicate rows.
        payableLinearLayout.removeAllViews();
        for (int i = 0; i < feeArray.length(); i++) {
            feeRow = feeArray.getJSONObject(i);
            addFeeRow(payableLinearLayout, feeRow.getString("fees_type_name"), currencySymbol + " " + feeRow.getString("fees_total"));
        }

        // Only the discount title is hidden here. Its list container is emptied but left visible.
        if (!data.has("discount") || data.getJSONArray("discount").length() == 0) {
            discountTitleTextView.setVisibility(View.GONE);
            discountLinearLayout.removeAllViews();
            return;
        }

        discountTitleTextView.setVisibility(View.VISIBLE);
        discountLinearLayout.removeAllViews();
        feeArray = data.getJSONArray("discount");
        for (int i = 0; i < feeArray.length(); i++) {
            feeRow = feeArray.getJSONObject(i);
            addFeeRow(discountLinearLayout, feeRow.getString("fees_type_name"), currencySymbol + " " + feeRow.getString("fees_total"));
        }
    }

    /**
     * Inflates one key-value row such as "Tuition" and "₹ 1200" and appends it to the given list.
     */
    private void addFeeRow(LinearLayout container, String feeType, String feeTotal) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_fee_structure, null);
        ((TextView) view.findViewById(R.id.tvFeeKey)).setText(feeType);
        ((TextView) view.findViewById(R.id.tvFeeValue)).setText(feeTotal);

        container.addView(view);
    }

    /**
     * Shows only the first payable fee and stores its structure id and amount for the pay flow; an
     * empty array hides the card and shows the no-pending text.
     */
    public void bindPendingTransactions(JSONArray transactions) throws JSONException {
        //See if there is data
        if (transactions.length() == 0) {
            //Show no record text view
            noPendingTransactionTextView.setVisibility(View.VISIBLE);
            pendingTransactionContainer.setVisibility(View.GONE);
            return;
        }

        pendingTransactionContainer.setVisibility(View.VISIBLE);
        noPendingTransactionTextView.setVisibility(View.GONE);


        // Only element 0 is used; later entries are not shown or paid here.
        JSONObject transaction = transactions.getJSONObject(0);

        // The list is cleared before the add, so it holds exactly one id after a non-empty bind.
        feeStructureIds.clear();
        feeStructureIds.add(transaction.getString("fees_structure_id"));

        titleTextView.setText(transaction.getString("fees_type_name"));
        dueDateTextView.setText("Due: " + transaction.getString("due_date"));

        // Due dates are expected as dd-MM-yyyy, for example "15-08-2024"; other formats raise
        // ParseException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        try {
            // The card stays the pending colour while today is before the due date and turns
            // orange from the due date on; an unparsable date leaves the colour as it was.
            feeRowCard.setCardBackgroundColor(getResources().getColor(AppUtils.getTodayDate().before(simpleDateFormat.parse(transaction.getString("due_date"))) ? R.color.fees_status_pending : R.color.orange));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Stored as the raw string and sent unchanged as fees_amount; only the display uses the
        // parsed float.
        this.feesTotal = transaction.getString("fees_total");
        amountTextView.setText(currencySymbol + " " + Float.parseFloat(this.feesTotal));
    }

    /**
     * Shows the success dialog at once, then posts the full Paytm response to the server and
     * reloads the fees once the server answers.
     */
    private void onPaymentSuccess(Bundle data) {
        String transactionDate = data.getString("TXNDATE");
        // Keeps the part of TXNDATE before the first space, so "yyyy-MM-dd HH:mm:ss" becomes
        // "yyyy-MM-dd", which is then reformatted to dd-MM-yyyy.
        transactionDate = transactionDate.substring(0, transactionDate.indexOf(" "));

        // The status dialog comes before the network check, so the user sees the result even when
        // the report cannot be sent.
        showPaymentStatus(true, data.getString("ORDERID"), AppUtils.reformatDate(transactionDate, "yyyy-MM-dd", "dd-MM-yyyy"), data.getString("TXNAMOUNT"));

        // Offline, the server is not told of the payment and the screen is not reloaded.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody body;
        try {
            // Each Paytm response field is copied under its own key; a missing field throws
            // JSONException, which cancels the report with a toast.
            JSONObject params = new JSONObject();
            params.put("MID",data.getString("MID"));
            params.put("ORDERID",data.getString("ORDERID"));
            params.put("TXNAMOUNT",data.getString("TXNAMOUNT"));
            params.put("CURRENCY",data.getString("CURRENCY"));
            params.put("TXNID",data.getString("TXNID"));
            params.put("BANKTXNID",data.getString("BANKTXNID"));
            params.put("STATUS",data.getString("STATUS"));
            params.put("RESPCODE",data.getString("RESPCODE"));
            params.put("RESPMSG",data.getString("RESPMSG"));
            params.put("TXNDATE",data.getString("TXNDATE"));
            params.put("GATEWAYNAME",data.getString("GATEWAYNAME"));
            params.put("BANKNAME",data.getString("BANKNAME"));
            params.put("PAYMENTMODE",data.getString("PAYMENTMODE"));
            params.put("CHECKSUMHASH",data.getString("CHECKSUMHASH"));
            body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // This report has no progress dialog, and its onFailure shows nothing to the user.
        ApiClient.getInstance().getApiService().postPaymentTransactionData(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    if (!jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), jsonResponse.getString("messages"), Toast.LENGTH_SHORT).show();
                    }

                    // Reload runs whatever the status, so paid amounts and the next pending fee
                    // refresh; only a parse error skips it.
                    loadFeesDetails();
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
            }
        });
    }

    /**
     * Shows the failure dialog with the response code, then reports only the response code and
     * order id to the server; no reload follows.
     */
    private void onPaymentFailure(Bundle data) {
        String responseCode = data.getString("RESPCODE");
        // The response code goes in the date slot, which showPaymentStatus relabels for failures.
        showPaymentStatus(false, data.getString("ORDERID"), responseCode, data.getString("TXNAMOUNT"));

        // Offline, the failed payment is shown locally but not reported.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody body;
        try {
            JSONObject params = new JSONObject();
            // This endpoint takes lowercase keys, unlike the uppercase keys of the success report.
            params.put("respcode",data.getString("RESPCODE"));
            params.put("orderid",data.getString("ORDERID"));
            body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a non-ok status gives feedback; transport failures are silent once retrying ends.
        ApiClient.getInstance().getApiService().postPaymentTransactionForFailedTransaction(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    if (!jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), jsonResponse.getString("messages"), Toast.LENGTH_SHORT).show();
                       }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
            }
        });
    }

    /**
     * Reloads the fees when FeesListActivity returns with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results skip the reload whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        if(requestCode == req_code){
            loadFeesDetails();
        }
        
    }

    /**
     * Runs for pull-to-refresh and for the first load; offline it hides the main content and shows
     * the no-record view instead of fetching.
     */
    @Override
    public void onRefresh(){
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getApplicationContext(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            // Content is hidden rather than kept so old data is not shown as current while
            // offline.
            mainContainer.setVisibility(View.INVISIBLE);
            noRecordContainer.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.VISIBLE);
            return;
        }
        // loadFeesDetails checks the network again, so it is safe to call directly from the other
        // reload paths.
        loadFeesDetails();
    }

}
