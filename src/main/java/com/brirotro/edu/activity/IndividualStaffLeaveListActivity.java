/*
 * Shows the detail entries of one leave request, identified by the mainLeaveID extra, in a
 * three-column grid. The user can change an entry's status, or apply one status to every pending
 * entry, and the changed entries are posted back to the server with a comment. onCreate checks the
 * extras and calls fetchPopupAd, which loads the entries into the shared leaves list and builds
 * StaffLeaveDayAdapter on it. The adapter's callback marks an edited entry selected and enables
 * Update, and the hasChanges flag makes back navigation ask before edits are dropped. Update goes
 * through dismissPopupAd and the bulk buttons go through showBulkCommentDialog and
 * applyStatusToAll; both end in submitComments, which sends only selected entries and finishes
 * with RESULT_OK when the reply status is "ok".
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.StaffLeaveDayAdapter;
import com.brirotro.edu.beans.leave.LeaveDetails;
import com.brirotro.edu.utils.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualStaffLeaveListActivity extends BaseAppCompatActivity {

    /**
     * Built only after a successful load with a non-empty list; applyStatusToAll calls
     * notifyDataSetChanged on it.
     */
    private StaffLeaveDayAdapter adapter;
    private RecyclerView recyclerView;
    TextView errorText;
    View errorContainer;
    AppCompatButton updateButton,confirmAllButton,rejectAllButton,cancelAllButton;

    /**
     * Set from the "mainLeaveID" extra only after onCreate has rejected a missing or -1 value. It
     * is sent as a string by submitComments but as an int by fetchPopupAd.
     */
    private int leaveId;
    /**
     * When true, Cancel All is shown in place of Confirm All and Reject All; the flag is also
     * passed to the adapter.
     */
    private boolean isShowingOwnLeaves;

    /**
     * Reassigned by each successful load, and the new list is handed to the new adapter. Edits to
     * its LeaveDetails objects (leaveStatus, selected, comment) are what submitComments reads.
     * Whether the list is empty decides whether errors go to errorContainer or to a toast.
     */
    List<LeaveDetails> leaves = new ArrayList<>();

    //Keep track of changes user has made during this session
    private boolean hasChanges = false;
    /**
     * Both extras are checked before any view is touched, because every request needs leaveId; a
     * missing bundle or an unusable id ends the activity with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_staff_leave);

        Intent intent = getIntent();
        if (intent.getExtras() == null) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // -1 is also the default given to getIntExtra, so this one test catches both an absent key
        // and an explicit -1.
        if (intent.getIntExtra("mainLeaveID", -1) == -1) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        leaveId = intent.getIntExtra("mainLeaveID", -1);
        isShowingOwnLeaves = intent.getBooleanExtra("isShowingOwnLeaves", false);

        ApiClient.getInstance().createServiceWithInterceptor();
        setToolbarTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAd(findViewById(R.id.adView), 70);

        errorContainer = findViewById(R.id.errorContainer);
        errorText = (TextView) findViewById(R.id.tvError);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Three entries per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        updateButton = (AppCompatButton) findViewById(R.id.btnUpdate);
        confirmAllButton = (AppCompatButton) findViewById(R.id.btnConfirmAll);
        rejectAllButton = (AppCompatButton) findViewById(R.id.btnRejectAll);
        cancelAllButton = (AppCompatButton) findViewById(R.id.btnCancelAll);

        // Update starts dimmed and disabled; only the adapter's onStatusChange enables it, once an
        // entry's status actually changes.
        updateButton.setEnabled(false);
        updateButton.setAlpha(.5f);

        // Starts the first load; it must come after the views above are bound, since it writes to
        // errorContainer and errorText.
        fetchPopupAd();
    }

    /*Submits the status of every changed leave together with the comment*/

    private void submitComments(String comment) {
        // The body holds comment, leave_details and leave_id, and leave_details lists only entries
        // whose selected flag is set. For example, with entries 12 and 13 selected at status 2 it
        // carries [{"id":"12","status":2},{"id":"13","status":2}] and leave_id "5". If nothing is
        // selected the array is empty and the request is still sent.
        RequestBody requestBody;
        try {
            JSONObject parent = new JSONObject();
            JSONArray array = new JSONArray();
            for (LeaveDetails c : leaves) {
                if (!c.selected) continue;
                JSONObject each = new JSONObject();
                // Concatenating with "" sends the id as a string, while status stays an int.
                each.put("id", "" + c.leaveDetailsId);
                each.put("status", c.leaveStatus);
                array.put(each);
            }
            parent.put("comment", comment);
            parent.put("leave_details", array);
            parent.put("leave_id", String.valueOf(leaveId));

            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    parent.toString().getBytes("UTF-8"));
        } catch (JSONException|UnsupportedEncodingException e) {
            // A JSON or encoding failure returns before progressDialog.show, so no dialog is left
            // open.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // The same progressDialog is given to ApiCallback; both handlers below dismiss it only if
        // it is still showing.
        progressDialog.show();
        ApiClient.getInstance().getApiService().getLeaveDetails(currentUser.token, requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (IndividualStaffLeaveListActivity.this.progressDialog.isShowing())
                    IndividualStaffLeaveListActivity.this.progressDialog.dismiss();

                try {
                    // The server's "messages" text is toasted whatever the status. Only "ok",
                    // compared ignoring case, sets RESULT_OK and closes; any other status leaves
                    // the user here with their selections intact.
                    JSONObject obj = new JSONObject(response.body().string());
                    Toast.makeText(getApplicationContext(), obj.getString("messages"), Toast.LENGTH_SHORT).show();

                    if (!obj.getString("status").equalsIgnoreCase("ok")) {
                        return;
                    }
                    setResult(Activity.RESULT_OK);
                    finish();

                } catch (Exception e) {
                    // A missing "messages" or "status" key, or a body that is not JSON, also ends
                    // up here.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While the base callback is retrying, the dialog stays up for the next attempt.
                if (isRetrying()) return;

                if (IndividualStaffLeaveListActivity.this.progressDialog.isShowing())
                    IndividualStaffLeaveListActivity.this.progressDialog.dismiss();
            }
        });
    }


    /*Loads the leave details from server*/
    private void fetchPopupAd() {

        // Offline: the error panel is shown only when nothing is loaded yet; otherwise the current
        // list stays and a toast is shown.
        if (!AppUtils.isNetworkAvailable(this)) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (leaves.isEmpty()) {
                errorContainer.setVisibility(View.VISIBLE);
                errorText.setText(R.string.no_record_tv_no_connection);
            } else {
                AppUtils.showNoInternetToast(getApplicationContext());
            }
            return;
        }
        // Clears an earlier error before a new attempt, such as one started by Refresh.
        errorContainer.setVisibility(View.GONE);
        RequestBody requestBody;
        JSONObject parent = new JSONObject();
        try {
            // The request is {"action_type":"leave_details","leave_id":<int>}.
            parent.put("action_type", "leave_details");
            parent.put("leave_id", leaveId);

            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    parent.toString().getBytes("UTF-8"));
        } catch (JSONException|UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getLeaveDetails(currentUser.token, requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (IndividualStaffLeaveListActivity.this.progressDialog.isShowing())
                    IndividualStaffLeaveListActivity.this.progressDialog.dismiss();

                try {
                    JSONObject obj = new JSONObject(response.body().string());

                    // A non-ok status keeps whatever list is already shown.
                    if (!obj.getString("status").equalsIgnoreCase("ok")) {
                        if (leaves.isEmpty()) {
                            errorContainer.setVisibility(View.VISIBLE);
                            errorText.setText(obj.getString("messages"));
                        } else
                            Toast.makeText(getApplicationContext(), obj.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Empties the current list first, so a failure on the next line reaches the
                    // catch with leaves empty and shows the panel rather than a toast.
                    leaves.clear();

                    leaves = new Gson().fromJson(obj.getString("data"), new TypeToken<List<LeaveDetails>>() {
                    }.getType());

                    // An empty result shows no_record and builds no adapter, so the bulk buttons
                    // keep their previous state.
                    if (leaves.isEmpty()) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.no_record);
                        return;
                    }
                    // Own leaves get only Cancel All; other staff's leaves get Confirm All and
                    // Reject All.
                    confirmAllButton.setVisibility(isShowingOwnLeaves?View.GONE:View.VISIBLE);
                    rejectAllButton.setVisibility(isShowingOwnLeaves?View.GONE:View.VISIBLE);
                    cancelAllButton.setVisibility(isShowingOwnLeaves?View.VISIBLE:View.GONE);

                    // A single entry hides all three bulk buttons, whatever isShowingOwnLeaves is.
                    if(leaves.size()==1){
                        confirmAllButton.setVisibility(View.GONE);
                        rejectAllButton.setVisibility(View.GONE);
                        cancelAllButton.setVisibility(View.GONE);
                    }
                    // With no entry at status 0, Confirm All and Reject All are dimmed and
                    // disabled; nothing in this class enables them again.
                    if(!hasPendingLeaves()){
                        confirmAllButton.setEnabled(false);
                        confirmAllButton.setAlpha(.5f);

                        rejectAllButton.setEnabled(false);
                        rejectAllButton.setAlpha(.5f);
                    }
                    // canCancelAll is true when no entry is both cancellable and not yet at status
                    // 3. For example, [status 3] or [status 0, not cancellable] both give true,
                    // and then Cancel All and Update are disabled. Update can still be enabled
                    // later by onStatusChange.
                    if(canCancelAll()) {
                        cancelAllButton.setEnabled(false);
                        cancelAllButton.setAlpha(.5f);

                        updateButton.setEnabled(false);
                        updateButton.setAlpha(.5f);
                    }

                   adapter = new StaffLeaveDayAdapter(getApplicationContext(), leaves, new StaffLeaveDayAdapter.LeaveActionListener() {
                        @Override
                        public void onLeaveAction(LeaveDetails leaveDetails, int position,int status) {
                            switch (status){
                                case 1:
                                    if (leaveDetails.leaveStatus == 1) return;
                                    leaveDetails.leaveStatus = 1;
                                    break;
                                case 2:
                                    if (leaveDetails.leaveStatus == 2) return;
                                    leaveDetails.leaveStatus = 2;
                                    break;
                                case 3:
                                    if (leaveDetails.leaveStatus == 3) return;
                                    leaveDetails.leaveStatus = 3;
                                    break;
                            }

                            // Nothing in this class clears selected, so an entry changed and then
                            // changed back is still sent by submitComments.
                            leaveDetails.selected = true;
                            adapter.notifyItemChanged(position);
                            // hasChanges and Update are set together on the first change while
                            // Update is disabled; later changes skip this block.
                            if (!updateButton.isEnabled()) {
                                hasChanges = true;
                                updateButton.setEnabled(true);
                                updateButton.setAlpha(1f);
                            }
                        }

                        @Override
                        public void onLeaveLongClick(LeaveDetails leaveDetails, int position) {
                            // Read-only view of the entry's comment, with "No comments!" when it
                            // is null or empty.
                            new AlertDialog.Builder(IndividualStaffLeaveListActivity.this)
                                    .setTitle("Comments")
                                    .setMessage(TextUtils.isEmpty(leaveDetails.comment) ? "No comments!" : leaveDetails.comment)
                                    .show();
                        }
                    },isShowingOwnLeaves);

                    recyclerView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors go to the panel only when nothing is loaded; otherwise the
                    // current list stays and a toast is shown.
                    if (leaves.isEmpty()) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.toast_parsing_error);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // No dialog handling here; outside a retry, the server error goes to the panel or
                // to a toast depending on whether entries are loaded.
                if (isRetrying()) return;

                if (leaves.isEmpty()) {
                    errorContainer.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.server_error);
                } else
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the comment dialog used by Update. Add passes the trimmed text to submitComments,
     * which sends every selected entry under that single comment, and the dialog closes as soon as
     * the request starts, not when it answers.
     */
    private void dismissPopupAd() {
        final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_staff_leave_comment, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        AppCompatButton btnAdd = (AppCompatButton) dialogView.findViewById(R.id.btAdd);

        AppCompatButton btnCancel = (AppCompatButton) dialogView.findViewById(R.id.btCancel);

        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty comment is still submitted.
                String comment = ((EditText) dialogView.findViewById(R.id.et)).getText().toString().trim();
                submitComments(comment);
if(dialog!=null)
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
if(dialog!=null)
                dialog.dismiss();
            }
        });

        // Whichever button closes the dialog, the soft keyboard is hidden; a failure here is only
        // logged.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_individual_staff_leave, menu);
        return true;
    }

    /**
     * With unsaved changes it asks first; Yes clears hasChanges and calls onBackPressed again,
     * which then takes the plain super path.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            new AlertDialog.Builder(this).setTitle("Are you sure?").setMessage("You have changed the status of some of the leaves. Do you still want to ignore " +
                    "them and go back?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasChanges = false;
                    onBackPressed();
                }
            }).setNegativeButton("No, I'll stay", null).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                hideKeyboard();
                // Up uses the same path as Back, so it gets the same unsaved-changes prompt.
                onBackPressed();
                break;
            case R.id.legend:
                if (leaves.isEmpty()) {
                    Toast.makeText(IndividualStaffLeaveListActivity.this, R.string.no_record, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Scrolls to the top, then after 100 ms reads the first visible row's screen
                // position and size and passes them to MyHelpActivity. The delay lets the scroll
                // settle before getChildAt(0) is read.
                recyclerView.scrollToPosition(0);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(getApplicationContext(), MyHelpActivity.class);
                        View firstVisibleRow = recyclerView.getChildAt(0);
                        int[] location = new int[2];
                        firstVisibleRow.getLocationOnScreen(location);
                        i.putExtra("x", location[0]);
                        // y is moved up by 50 and the height halved before they are sent.
                        i.putExtra("y", (location[1] - 50));
                        i.putExtra("width", firstVisibleRow.getWidth());
                        i.putExtra("height", (firstVisibleRow.getHeight() / 2));
                        i.putExtra("screen", 1);
                        startActivity(i);
                    }
                }, 100);
                break;
        }

        // Every item, handled or not, still goes on to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update needs a connection before the comment dialog opens, because submitComments does no
     * check of its own.
     */
    public void onClickUpdate(View v) {
        if (!AppUtils.isNetworkAvailable(IndividualStaffLeaveListActivity.this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        dismissPopupAd();
    }

    /**
     * Reloads from the server; on success the list is replaced by server data, but hasChanges is
     * left as it was.
     */
    public void onClickRefresh(View v) {
        fetchPopupAd();
    }

    /**
     * After confirmation this passes status 2 to showBulkCommentDialog; Reject All passes 1 and
     * Cancel All passes 3.
     */
    public void onClickConfirmAll(View v) {
        if (!AppUtils.isNetworkAvailable(IndividualStaffLeaveListActivity.this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        new AlertDialog.Builder(IndividualStaffLeaveListActivity.this).setTitle("Are you Sure?").setMessage("Do you want to CONFIRM all pending leaves?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Pending entries are checked again at confirmation time, since statuses may have
                // changed since the button was pressed.
                if(!hasPendingLeaves()) {
                    Toast.makeText(getApplicationContext(), "There are no pending leaves!", Toast.LENGTH_SHORT).show();
                    return;
                }
                showBulkCommentDialog(2);

            }
        }).setNegativeButton("No", null).show();
    }

    public void onClickRejectAll(View v) {
        if (!AppUtils.isNetworkAvailable(IndividualStaffLeaveListActivity.this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        new AlertDialog.Builder(IndividualStaffLeaveListActivity.this).setTitle("Are you Sure?").setMessage("Do you want to REJECT all pending leaves?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(!hasPendingLeaves()) {
                    Toast.makeText(getApplicationContext(), "There are no pending leaves!", Toast.LENGTH_SHORT).show();
                    return;
                }

                showBulkCommentDialog(1);

            }
        }).setNegativeButton("No", null).show();
    }

    public void onClickCancelAll(View v) {
        if (!AppUtils.isNetworkAvailable(IndividualStaffLeaveListActivity.this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        new AlertDialog.Builder(IndividualStaffLeaveListActivity.this).setTitle("Are you Sure?").setMessage("Do you want to CANCEL all pending leaves?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel All also needs an entry at status 0, and like the other bulk actions it
                // changes only status-0 entries, whatever their cancellable flag.
                if(!hasPendingLeaves()) {
                    Toast.makeText(getApplicationContext(), "There are no pending leaves!", Toast.LENGTH_SHORT).show();
                    return;
                }

                showBulkCommentDialog(3);

            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * True as soon as one entry has status 0; an empty list gives false.
     */
    private boolean hasPendingLeaves() {
        boolean hasPending = false;
        for(LeaveDetails leaveDetails:leaves){
            if(leaveDetails.leaveStatus==0){
               hasPending = true;
                break;
            }
        }

        return hasPending;
    }

    /**
     * Starts true and becomes false at the first entry that is cancellable and not at status 3; an
     * empty list gives true.
     */
    private boolean canCancelAll(){
        boolean isAllCancelled = true;
        for(LeaveDetails leaveDetails:leaves){
            if(leaveDetails.leaveStatus!=3 && leaveDetails.cancellable) {
                isAllCancelled = false;
                break;
            }
        }
        return isAllCancelled;
    }

    /**
     * Uses the same layout as dismissPopupAd's dialog, but Add is relabelled and sends the chosen
     * status to applyStatusToAll.
     */
    private void showBulkCommentDialog(final int status) {
        final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_staff_leave_comment, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        AppCompatButton btnAdd = (AppCompatButton) dialogView.findViewById(R.id.btAdd);

        AppCompatButton btnCancel = (AppCompatButton) dialogView.findViewById(R.id.btCancel);

        btnAdd.setText("Add For All");
        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = ((EditText) dialogView.findViewById(R.id.et)).getText().toString().trim();
                applyStatusToAll(status,comment);
                if(dialog!=null)
                    dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog!=null)
                    dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Only status-0 entries change, each taking the status, the comment and selected. Entries
     * already selected by single edits keep their own status but are sent under the same comment.
     * For example, statuses [0, 1 selected, 0] with status 2 become [2, 1, 2], and all three are
     * sent.
     */
    private void applyStatusToAll(int status,String comment){
        //Set this status and comment on all the pending leaves
        for(LeaveDetails leaveDetails:leaves){
            if(leaveDetails.leaveStatus==0) {
                leaveDetails.leaveStatus = status;
                leaveDetails.comment = comment;
                leaveDetails.selected = true;
            }
        }
        // Redraws before the request goes out, so the new statuses show even if the submission
        // fails.
        adapter.notifyDataSetChanged();
        hasChanges = true;
        updateButton.setEnabled(true);
        updateButton.setAlpha(1f);
        /*Submit the changes*/
        submitComments(comment);
    }

}
