package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.service.DataDeleteService;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Logs one account out while other accounts stay signed in on the device; the constructor starts
 * it. The server ends the account's session and drops this device's push token, then the account
 * and its locally kept data are removed and the next saved account becomes the logged-in one
 * (SchoolDataAccess.deleteUserByMasterUid). isFromPush: a push said the account's password changed
 * or it was deactivated; there is no screen to show a dialog on or to move away from, the account
 * that was active stays active when it is another one, and the account is removed even when the
 * server can't be reached. Otherwise open screens are closed and LauncherActivity opens the next
 * account. isFromAgreement: the account is the one just added, which declined the agreement; a
 * toast says so.
 */
public class MultiAccountLogoutTask {

    private final Context context;
    private final String token;
    private final String masterUid;
    private final String userType;
    private final boolean isFromPush;
    private final boolean isFromAgreement;
    private ProgressDialog progressDialog;

    public MultiAccountLogoutTask(Context context, String token, String masterUid, String userType,
                                  boolean isFromPush, boolean isFromAgreement) {
        this.context = context;
        this.token = token;
        this.masterUid = masterUid;
        this.userType = userType;
        this.isFromPush = isFromPush;
        this.isFromAgreement = isFromAgreement;
        if (!isFromPush && context instanceof Activity) {
            progressDialog = AppUtils.createProgressDialog(context);
        }
        logout();
    }

    private void logout() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        tellServer(context, token, masterUid, new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Whatever the reply (a session the server already ended gives "Invalid auth
                // header"), the server holds no session for this account any more.
                dismissDialog();
                removeAccount();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                dismissDialog();
                if (isFromPush) {
                    removeAccount();
                } else {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void removeAccount() {
        SchoolDataAccess db = new SchoolDataAccess(context);
        UserAccount active = db.getLoggedInUser();

        db.deleteUserByMasterUid(masterUid);
        clearUserData(context, masterUid, userType);

        if (isFromPush) {
            // The push may concern an account that is not the one in use: that one stays.
            if (active != null && !masterUid.equals(active.masterUid)) {
                db.loginByMasterUid(active.masterUid);
            }
            return;
        }

        if (isFromAgreement) {
            Toast.makeText(context, R.string.dash_logged_out_agreement_declined, Toast.LENGTH_LONG).show();
        }
        openLauncher(context);
    }

    /**
     * Ends the session on the server (POST logout with the account's AUTH token) and drops this
     * device's push token, kept under "registration_id", from the account.
     */
    static void tellServer(Context context, String token, String masterUid, ApiCallback<ResponseBody> callback) {
        RequestBody body;
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", masterUid);
            json.put("registration_id", AppUtils.getPreferences(context).getString("registration_id", ""));
            body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            body = RequestBody.create(MediaType.parse("application/json"), "{}");
        }
        ApiClient.getInstance().getApiService().postLogOutUser(token, body).enqueue(callback);
    }

    /**
     * Removes the notifications, announcements, exams, results and children kept for the account
     * (DataDeleteService).
     */
    static void clearUserData(Context context, String masterUid, String userType) {
        Intent intent = new Intent(context, DataDeleteService.class);
        intent.putExtra("USER_ID", masterUid);
        intent.putExtra("TYPE", userType == null ? "" : userType);
        context.startService(intent);
    }

    /**
     * Closes the app's open screens and starts LauncherActivity in a fresh task, which opens the
     * logged-in account, or the welcome screen when none is left.
     */
    static void openLauncher(Context context) {
        context.sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
