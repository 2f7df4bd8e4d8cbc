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
import com.brirotro.edu.activity.AgreementActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a user name and password; the constructor starts it. The account in the reply
 * becomes the logged-in user in the local database (with a parent's children), the remember-me
 * credentials are kept or cleared, and the next screen opens: AgreementActivity while the account
 * has not accepted the agreement, LauncherActivity otherwise. isMultiLogin is true when an account
 * is added beside the signed-in ones (Dashboard); it is passed on to AgreementActivity as
 * "isMultilogin". A refused sign-in shows the server's message and stores nothing.
 */
public class LoginTask {

    private final Context context;
    private final String username;
    private final String password;
    private final boolean isMultiLogin;
    private final boolean rememberMe;
    private final ProgressDialog progressDialog;

    public LoginTask(Context context, String username, String password, boolean isMultiLogin, boolean rememberMe) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.isMultiLogin = isMultiLogin;
        this.rememberMe = rememberMe;
        this.progressDialog = AppUtils.createProgressDialog(context);
        login();
    }

    private void login() {
        RequestBody body;
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        // No session exists yet, so no AUTH header is sent.
        ApiClient.getInstance().getApiService().getLoggedIn(null, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    UserAccount account = toAccount(data);

                    PreferenceStore store = new PreferenceStore(context, "RememberMePref", "YOUR_SECURE_PREFS_KEY", true);
                    store.put("username", rememberMe ? username : "");
                    store.put("pass", rememberMe ? password : "");

                    onSignedIn(context, account, data, isMultiLogin);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The account a sign-in reply's "data" describes (the login and the OTP sign-in give the same
     * reply). The user name is the login name, which the dashboard's "add account" check joins with
     * the school code.
     */
    public static UserAccount toAccount(JSONObject data) throws JSONException {
        return new UserAccount(
                data.getString("token"),
                data.getString("user_id"),
                data.getString("user_name"),
                data.getString("user_type"),
                data.optString("attendance_type"),
                data.optString("school_id"),
                data.optString("school_code"),
                data.optString("school_name"),
                data.optString("logo_app"),
                "1".equals(data.optString("is_school_logo").trim()),
                data.optString("access_rights"),
                data.optInt("show_ad_remove_option", 0) == 1);
    }

    /**
     * Stores the signed-in account as the logged-in user, with its access rights, the remove-ads
     * option and, for a parent, the children the reply lists; then opens the next screen in a new
     * task, closing the calling screen. The school's settings and labels are fetched by
     * LauncherActivity.
     */
    public static void onSignedIn(Context context, UserAccount account, JSONObject data, boolean isMultiLogin) throws JSONException {
        SchoolDataAccess db = new SchoolDataAccess(context);
        db.saveUser(account);
        db.updateAccessRightsByMasterUid(account.masterUid, account.accessRights);
        db.updateRemoveAdsOption(account.token, account.showRemoveAds);

        if (account.isParent() && data.has("children")) {
            JSONArray children = data.getJSONArray("children");
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                // Children already stored are skipped, as LauncherActivity does.
                if (!db.recordExists("children", "children_userid", child.getString("user_id"))) {
                    db.insertChild(account.masterUid, child.getString("user_id"),
                            child.getString("first_name"), child.getString("user_name"));
                }
            }
        }

        Intent intent;
        if (data.optInt("is_agree", 0) != 1) {
            intent = new Intent(context, AgreementActivity.class);
            intent.putExtra("isMultilogin", isMultiLogin);
        } else {
            intent = new Intent(context, LauncherActivity.class);
        }
        // The screens of the previous sign-in (login, welcome, or the dashboard of the other
        // account) are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
