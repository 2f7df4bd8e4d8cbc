package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.database.SchoolDataAccess;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Logs out the only account signed in on the device; the constructor starts it, with a progress
 * dialog while the server is told. The server ends the session and drops this device's push token,
 * then the account (SchoolDataAccess.deleteUserByToken), its locally kept data and the school
 * settings kept in "LoginPref" are removed, open screens close and LauncherActivity opens, which
 * finds no account and shows the welcome screen. source names the caller: "MainActivity" (logout
 * on the dashboard), "Agreement" (the agreement was declined; a toast says so) or "GCM_SERVICE" (a
 * push said the password changed or the account was deactivated: no dialog and no screen, and the
 * account is removed even when the server can't be reached).
 */
public class AgreementDialog {

    private final Context context;
    private final String token;
    private final String masterUid;
    private final String userType;
    private final String source;
    private ProgressDialog progressDialog;

    public AgreementDialog(Context context, String token, String masterUid, String userType, String source) {
        this.context = context;
        this.token = token;
        this.masterUid = masterUid;
        this.userType = userType;
        this.source = source;
        if (!isFromPush() && context instanceof Activity) {
            progressDialog = AppUtils.createProgressDialog(context);
        }
        logout();
    }

    private boolean isFromPush() {
        return "GCM_SERVICE".equals(source);
    }

    private void logout() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        MultiAccountLogoutTask.tellServer(context, token, masterUid, new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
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
                if (isFromPush()) {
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
        new SchoolDataAccess(context).deleteUserByToken(token);
        MultiAccountLogoutTask.clearUserData(context, masterUid, userType);
        // No account is left, so the school's settings go too, as LauncherActivity does when the
        // last account's session is refused.
        context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).edit().clear().apply();

        if (isFromPush()) {
            return;
        }
        if ("Agreement".equals(source)) {
            Toast.makeText(context, R.string.dash_logged_out_agreement_declined, Toast.LENGTH_LONG).show();
        }
        MultiAccountLogoutTask.openLauncher(context);
    }
}
