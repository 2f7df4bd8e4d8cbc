/*
 * Lists a student's fee installments, split into due and paid, and lets the user pay selected due
 * installments through the Paytm gateway. onCreate reads the user and student ids from the
 * launching intent, sets up the list and a contextual action-mode callback, then calls onRefresh,
 * which runs loadFees when a network is available. loadFees fetches all installments, splits them
 * by their paid flag and binds one of the two lists to a new FeesAdapter. Selecting installments
 * opens action mode with a running total; its pay item opens a confirmation dialog that asks the
 * server for an order and then starts the gateway, whose result goes to handlePaymentSuccess or
 * handlePaymentFailure to show a status dialog and report the transaction back. The dialog and
 * dialogView fields are shared by the confirmation and status dialogs, and showingDue is shared by
 * loading and the filter menu.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.FeesAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.FeesPayment;
import com.brirotro.edu.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows Due/Paid fees based on set filter<br>
 * It shows Due fees by default
 */

public class FeesListActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to the activity itself in onCreate; used for toasts, network checks and the status
     * dialog builder.
     */
    private Context context;

    /**
     * Read from the launching intent; loadFees sends it with the installment request.
     */
    private String userId;
    /**
     * Read from the launching intent; sent as student_id in the payable-amount request.
     */
    private String studentId;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noRecordTextView;
    private RecyclerView recyclerView;
    /**
     * Built once in onCreate and passed to every new FeesAdapter, so action mode behaves the same
     * across reloads.
     */
    private ActionMode.Callback actionModeCallback;
    private FeesAdapter adapter;

    /**
     * Holds the full server list after each successful load; its size decides whether an offline
     * refresh keeps the list with a toast or shows the empty state.
     */
    private List<FeesPayment> allFees = new ArrayList<>();
    /**
     * Rebuilt on each load: entries with isPaid 0 go to dueFees and 1 to paidFees; any other value
     * lands in neither list.
     */
    private List<FeesPayment> dueFees = new ArrayList<>();
    private List<FeesPayment> paidFees = new ArrayList<>();

    /**
     * Becomes true once the server accepts a payable-amount request, before any gateway result is
     * known; onBackPressed then returns RESULT_OK to the caller.
     */
    private boolean paymentDone = false;
    /**
     * Picks which list the adapter shows; the filter dialog sets it, and loadFees may flip it when
     * the chosen list is empty but the other one is not.
     */
    private boolean showingDue = true;

    /**
     * Reused by the confirmation and status dialogs; each show method overwrites both fields, so a
     * button handler dismisses whichever dialog was created last.
     */
    private AlertDialog dialog;
    private View dialogView;

    // Filter items
    private int selectedFilter = 0;
    /**
     * Index 0 means due and 1 means paid, matching showingDue = (i == 0) in the filter dialog.
     */
    private CharSequence[] filterOptions = {"Show Due installments", "Show Paid installments"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_list);

        // Set context
        context = this;

        // Initialize Api Client
        ApiClient.getInstance().createServiceWithInterceptor();

        // Load ad
        loadAd(findViewById(R.id.adView), 58);

        // Set toolbar title
        setToolbarTitle(getString(R.string.activity_title_fees_list));

        // Enable toolbar back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras there is no user or student to load, so the activity toasts and finishes;
        // with extras but a missing key, the matching id is simply null.
        if(getIntent().getExtras() != null) {
            userId = getIntent().getExtras().getString("userId");
            studentId = getIntent().getExtras().getString("studentId");

            noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.purple);
            swipeRefreshLayout.setOnRefreshListener(this);

            recyclerView = (RecyclerView) findViewById(R.id.rv_fees_list);

            // Set the LayoutManager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
            recyclerView.setHasFixedSize(true);

            // Action mode mirrors the selection held by the adapter; the fields below are
            // refreshed on each prepare call.
            actionModeCallback = new ActionMode.Callback() {
                int selectedCount = 0;
                float selectedTotal = 0;
                MenuItem makePaymentItem;

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate a menu resource providing context menu items
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.contextual_menu_fees, menu);
                    // The pay item starts hidden and is revealed by onPrepareActionMode once
                    // something is selected.
                    makePaymentItem = menu.findItem(R.id.item_make_payment);
                    makePaymentItem.setVisible(false);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Count and total come from the adapter's current selection; for two
                    // installments of 1500 and 750.5 the title shows the rupee symbol followed by
                    // 2250.5.
                    selectedCount = adapter.getSelectedCount();
                    selectedTotal = adapter.getSelectedTotal();
                    mode.setTitle("Total : " + getString(R.string.rupees_symbol) + " " + selectedTotal);

                    if (!"edulive".equals("skips")) {
                        // With zero selected the pay item is hidden, so the payment path is
                        // reachable only with at least one installment chosen.
                        if (selectedCount == 0) {
                            makePaymentItem.setVisible(false);
                        } else {
                            makePaymentItem.setVisible(true);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    float amount;
                    switch (item.getItemId()) {
                        case R.id.item_make_payment:
                            // Structure ids and the amount are collected from the selected
                            // installments; the amount here is only shown in the confirmation,
                            // while the server's amount decides the payment.
                            final List<FeesPayment> feesPayments = adapter.getSelectedFees();
                            final List<String> structureIds = new ArrayList<>();
                            amount = 0;

                            for (FeesPayment feesPayment : feesPayments) {
                                structureIds.add(feesPayment.feesStructureId);
                                // Example: totals "1500" and "750.5" give two structure ids and an
                                // amount of 2250.5; a non-numeric total throws
                                // NumberFormatException, which this method does not catch.
                                amount += Float.parseFloat(feesPayment.feesTotal);
                            }

                            // Returning true here skips mode.finish, so action mode and the
                            // selection stay open.
                            if (structureIds.size() == 0) {
                                Toast.makeText(FeesListActivity.this, "Sorry! Structure ID is not available!", Toast.LENGTH_SHORT).show();
                                return true;
                            } else {
                                if (AppUtils.isNetworkAvailable(FeesListActivity.this)) {
                                    showPaymentVerificationDialog(structureIds, amount);
                                } else {
                                    // Offline, true is returned before mode.finish, keeping the
                                    // selection so the user can try again.
                                    AppUtils.showNoInternetToast(getApplicationContext());
                                    return true;
                                }
                            }
                            // After the dialog opens, the break reaches mode.finish, which ends
                            // action mode; the dialog already holds the ids and amount it needs.
                            break;
                    }
                    // Action picked, so close the CAB
                    mode.finish();
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // No adapter exists until the first successful load, so the selection is
                    // cleared only when one is set.
                    if(adapter != null) {
                        adapter.clearSelection();
                    }
                }
            };
            // The spinner is turned on up front so the first load looks like a pull-to-refresh;
            // onRefresh then checks the network.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        } else {
            Toast.makeText(context, "Sorry! No student ID found!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows the amount and, on proceed, posts the structure ids, the amount and studentId to get
     * an order; the server's reply decides whether the gateway opens or the list just reloads.
     */
    private void showPaymentVerificationDialog(final List<String> structureIds, final float amount) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);

        dialog = new AlertDialog.Builder(FeesListActivity.this)
                .setView(dialogView)
                .create();

        ((TextView) dialogView.findViewById(R.id.tvAmount)).setText("Amount: " + amount + " " + getString(R.string.rupees_symbol));

        ((AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation closes before the request starts; progressDialog covers the
                // wait instead.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                RequestBody body;

                try {
                    JSONObject jsonObject = new JSONObject();

                    // Example: ids "12" and "15" with amount 2250.5 give a body with
                    // fees_structure_id as a JSON array of both ids, fees_amount 2250.5 and the
                    // student_id.
                    jsonObject.put("fees_structure_id", new JSONArray(structureIds));
                    jsonObject.put("fees_amount", amount);
                    jsonObject.put("student_id", studentId);

                    // getBytes with a charset name declares UnsupportedEncodingException, which is
                    // handled together with JSONException below.
                    body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(FeesListActivity.this, "Something went wrong while getting Order ID!", Toast.LENGTH_SHORT).show();
                    return;
                }

                progressDialog.show();
                // Authorised with the logged-in user's token; progressDialog is handed to the base
                // callback.
                ApiClient.getInstance().getApiService().onPostPayableAmountCall(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // For a non-successful HTTP response Retrofit's body() is null, so
                            // this throws and the catch shows the generic error toast.
                            JSONObject jsonObject = new JSONObject(response.body().string());

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Status is compared ignoring case; any other status shows the
                            // server's messages text.
                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                JSONObject data = jsonObject.getJSONObject("data");

                                // Set before the gateway result, so the caller is told of a change
                                // even if the payment later fails or is cancelled.
                                paymentDone = true;

                                // The server's amount is used, not the client total; zero or less,
                                // for example "0.00", means nothing to pay, so the list reloads
                                // instead of opening the gateway.
                                if (Float.parseFloat(data.getString("amount")) <= 0) {
                                    onRefresh();
                                } else {
                                    // Every gateway parameter comes from the server data; the test
                                    // flag is true only when PAYTM_ENVIRONMENT equals "test"
                                    // ignoring case, and a missing CALLBACK_URL or CHECKSUMHASH
                                    // falls back to a fixed callback address or an empty checksum.
                                    AppUtils.startPaytmPayment(
                                            FeesListActivity.this,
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
                                                // Apart from onTransactionResponse, these gateway
                                                // callbacks only show a toast; nothing is reported
                                                // to the server and the list is not reloaded.
                                                @Override
                                                public void someUIErrorOccurred(String inErrorMessage) {
                                                    // Some UI error occurred in the payment gateway
                                                    Toast.makeText(getApplicationContext(), "Some UI error occurred: " + inErrorMessage, Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onTransactionResponse(Bundle inResponse) {
                                                    AppUtils.consumeMessage(inResponse.toString());

                                                    // Only the exact STATUS value TXN_SUCCESS counts as
                                                    // success; an empty, missing or other status takes
                                                    // the failure path, which still reports the order.
                                                    if (!TextUtils.isEmpty(inResponse.getString("STATUS")) && inResponse.getString("STATUS").equals("TXN_SUCCESS")) {
                                                        handlePaymentSuccess(inResponse);
                                                    } else {
                                                        handlePaymentFailure(inResponse);
                                                    }
                                                }

                                                @Override
                                                public void networkNotAvailable() {
                                                    // Network error occurred
                                                    Toast.makeText(getApplicationContext(), "Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onErrorLoadingWebPage(int inErrorCode, String inErrorMessage, String inFailingUrl) {
                                                    // Error occurred while loading the web page

                                                    Toast.makeText(getApplicationContext(), "Error while loading page\n" + inErrorMessage + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onBackPressedCancelTransaction() {
                                                    // Transaction cancelled by the user
                                                    Toast.makeText(getApplicationContext(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onTransactionCancel(String s, Bundle bundle) {
                                                    Log.d("LOG", "Payment Transaction Failed " + s);
                                                    Toast.makeText(getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            } else {
                                // The server puts its error text under the messages key.
                                Toast.makeText(FeesListActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse failure or missing key in data ends here with a generic
                            // toast; paymentDone may already be true by then.
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // When the base callback reports a retry, this failure is not final, so
                        // the progress dialog and toast are left for the retried call.
                        if (isRetrying()) return;

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(FeesListActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        dialog.show();
    }

    @Override
    public void onRefresh() {
        if (!AppUtils.isNetworkAvailable(context)) {
            swipeRefreshLayout.setRefreshing(false);
            // With data already shown the list stays and only a toast appears; with nothing loaded
            // the list is hidden and the empty view shows a no-connection image.
            if(allFees.size() > 0) {
                Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            } else {
                recyclerView.setVisibility(View.GONE);
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0 , 0);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        } else {
            loadFees();
        }
    }

    /**
     * Loads fees of a student which is mapped against current user
     */
    private void loadFees() {
        // loadFees is also called directly after a zero amount or a reported payment, so it turns
        // on the spinner itself.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // Removes the no-connection image that onRefresh may have placed on the empty view.
        noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Passes null as the progress dialog because the swipe spinner already shows progress.
        ApiClient.getInstance().getApiService().getFeeStructureInstallment(currentUser.token, userId).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Stopped before parsing so the spinner ends even when the body cannot be
                    // parsed.
                    swipeRefreshLayout.setRefreshing(false);

                    JSONObject jsonObject = new JSONObject(response.body().string());

                    if(jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        // Clear all lists
                        allFees.clear();
                        // dueFees and paidFees are cleared and refilled in place, while allFees is
                        // replaced below by the Gson result.
                        dueFees.clear();
                        paidFees.clear();

                        // Convert string to object
                        allFees = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<FeesPayment>>(){}.getType());

                        // Split fees into due and paid lists
                        for (FeesPayment dueFee : allFees) {
                            // Example: three entries with isPaid 0, 1, 1 give one due and two paid
                            // installments.
                            switch (dueFee.isPaid) {
                                case 0:
                                    dueFees.add(dueFee);
                                    break;
                                case 1:
                                    paidFees.add(dueFee);
                                    break;
                            }
                        }

                        // The list is shown by default; the branches below switch to the empty
                        // message when both lists are empty.
                        noRecordTextView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // Example: with showingDue true, zero due and three paid, showingDue
                        // becomes false and the adapter gets the paid list; with zero of both the
                        // empty message appears instead.
                        if(showingDue) {
                            if (dueFees.size() == 0) {
                                // Check if there is atleast one paid fee
                                if (paidFees.size() != 0) {
                                    // Make filter value to show paid fees
                                    showingDue = false;
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                    noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!" : "Oops! There is no Paid installments!");
                                    noRecordTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Mirror of the due case: an empty paid list falls back to due
                            // installments when there are any.
                            if (paidFees.size() == 0) {
                                // Check if there is atleast one due fee
                                if (dueFees.size() != 0) {
                                    // Make filter value to show due fees
                                    showingDue = true;
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                    noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!" : "Oops! There is no Paid installments!");
                                    noRecordTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // The old adapter's action mode is ended before the adapter is replaced,
                        // so a selection from the previous data does not carry over.
                        if(adapter != null) {
                            // Finish action mode if it is active
                            adapter.finishActionMode();
                        }

                        // The adapter gets the chosen list and the shared action-mode callback;
                        // the last argument is true when the current user is a teacher or an
                        // admin.
                        adapter = new FeesAdapter(
                                FeesListActivity.this,
                                showingDue ? dueFees : paidFees,
                                actionModeCallback,
                                currentUser.isTeacher() || currentUser.isAdmin());

                        recyclerView.setAdapter(adapter);
                    } else {
                        // A non-ok status hides the list and shows the server's messages text in
                        // the empty view.
                        recyclerView.setVisibility(View.GONE);
                        noRecordTextView.setText(jsonObject.getString("messages"));
                        noRecordTextView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse or key errors, including a null body on an HTTP error, show the server
                    // error text.
                    recyclerView.setVisibility(View.GONE);
                    noRecordTextView.setText(getApplicationContext().getResources().getString(R.string.server_error));
                    noRecordTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When the base callback retries, the spinner and views are left for the retried
                // call to update.
                if (isRetrying()) return;

                swipeRefreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);
                noRecordTextView.setText(getApplicationContext().getResources().getString(R.string.server_error));
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the toolbar home button come here, so the caller gets RESULT_OK
        // after an accepted payment request; otherwise no result is set.
        if (paymentDone) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /* Toolbar items */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed so the result is set; the method then continues
                // to the filter check and super.
                onBackPressed();
                break;
        }

        // Executes when filter is clicked
        if (item.getItemId() == R.id.filter) {
            // The single-choice dialog opens on the last choice made here.
            AlertDialog filter = new AlertDialog.Builder(this)
                    .setTitle("Select filter")
                    .setSingleChoiceItems(filterOptions, selectedFilter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            selectedFilter = i;
                            // Index 0 shows due installments; the existing adapter is updated
                            // through setFees rather than rebuilt.
                            showingDue = (i == 0);
                            // Before the first successful load there is no adapter, so only the
                            // choice is stored and loadFees applies showingDue when it builds one.
                            if (adapter != null) {

                                if(showingDue) {
                                    // Unlike loadFees, this never flips to the other list; an
                                    // empty chosen list shows its message instead.
                                    if (dueFees.size() == 0) {
                                        recyclerView.setVisibility(View.GONE);
                                        noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!" : "Oops! There is no Paid installments!");
                                        noRecordTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        recyclerView.setVisibility(View.VISIBLE);
                                        noRecordTextView.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (paidFees.size() == 0) {
                                        recyclerView.setVisibility(View.GONE);
                                        noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!" : "Oops! There is no Paid installments!");
                                        noRecordTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        recyclerView.setVisibility(View.VISIBLE);
                                        noRecordTextView.setVisibility(View.GONE);
                                    }
                                }

                                adapter.setFees(showingDue ? dueFees : paidFees);
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            filter.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the filter item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_transaction_history, menu);
        return true;
    }

    /**
     * The status dialog is shown before the network check, so the user sees the result even
     * offline, when the transaction is then not reported.
     */
    private void handlePaymentSuccess(Bundle inResponse) {
        // Display dialog
        showPaymentStatusDialog(true, inResponse.getString("ORDERID"), inResponse.getString("TXNDATE"), inResponse.getString("TXNAMOUNT"));

        // Throw error toast if there is no internet connection available
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody body;

        try {
            JSONObject jsonObject = new JSONObject();

            // Fields are copied one-to-one from the gateway response; getString gives null for a
            // missing key, and JSONObject.put with null removes the key, so absent fields are left
            // out of the body.
            jsonObject.put("MID", inResponse.getString("MID"));
            jsonObject.put("ORDERID", inResponse.getString("ORDERID"));
            jsonObject.put("TXNAMOUNT", inResponse.getString("TXNAMOUNT"));
            jsonObject.put("CURRENCY", inResponse.getString("CURRENCY"));
            jsonObject.put("TXNID", inResponse.getString("TXNID"));
            jsonObject.put("BANKTXNID", inResponse.getString("BANKTXNID"));
            jsonObject.put("STATUS", inResponse.getString("STATUS"));
            jsonObject.put("RESPCODE", inResponse.getString("RESPCODE"));
            jsonObject.put("RESPMSG", inResponse.getString("RESPMSG"));
            jsonObject.put("TXNDATE", inResponse.getString("TXNDATE"));
            jsonObject.put("GATEWAYNAME", inResponse.getString("GATEWAYNAME"));
            jsonObject.put("BANKNAME", inResponse.getString("BANKNAME"));
            jsonObject.put("PAYMENTMODE", inResponse.getString("PAYMENTMODE"));
            jsonObject.put("CHECKSUMHASH", inResponse.getString("CHECKSUMHASH"));

            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Runs without a progress dialog; the status dialog is already on screen.
        ApiClient.getInstance().getApiService().postPaymentTransactionData(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    // A non-ok status is toasted, but the list reloads either way so it reflects
                    // the server's record.
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }

                    // Load fees
                    loadFees();
                } catch (Exception e) {
                    // A parse failure is only logged, and the list is not reloaded.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
            }
        });
    }

    /**
     * The status dialog shows RESPCODE in the date slot, which showPaymentStatusDialog labels as
     * the response code.
     */
    private void handlePaymentFailure(Bundle inResponse) {
        // Display dialog
        showPaymentStatusDialog(false, inResponse.getString("ORDERID"), inResponse.getString("RESPCODE"), inResponse.getString("TXNAMOUNT"));

        // Throw error toast if there is no internet connection available
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody body;

        try {
            JSONObject jsonObject = new JSONObject();

            // Only the response code and order id are reported for a transaction that did not end
            // in TXN_SUCCESS.
            jsonObject.put("respcode", inResponse.getString("RESPCODE"));
            jsonObject.put("orderid", inResponse.getString("ORDERID"));

            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        ApiClient.getInstance().getApiService().postPaymentTransactionForFailedTransaction(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    // Unlike the success path, no reload follows, so the list keeps its current
                    // state.
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
            }
        });
    }

    /**
     * One layout serves both outcomes; the flag picks the visible container and the label for the
     * second value, which is the date on success and the response code on failure.
     */
    private void showPaymentStatusDialog(boolean isSuccessResponse, String orderId, String paymentDate, String amount) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);

        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        // Exactly one of the two containers is visible for any flag value.
        dialogView.findViewById(R.id.containerSuccess).setVisibility(isSuccessResponse ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(!isSuccessResponse ? View.VISIBLE : View.GONE);

        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(isSuccessResponse ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(paymentDate);
        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(getString(R.string.rupees_symbol) + " " + amount);

        ((AppCompatButton) dialogView.findViewById(R.id.btOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the dialog field at click time, which this method set to the status dialog
                // just before showing it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }
}
