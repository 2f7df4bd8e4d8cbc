/*
 * Shows a terms agreement page in a WebView and lets the user accept or decline it. The page
 * depends on the user type, and a progress dialog is shown while pages load. Accepting through the
 * send item posts the acceptance and may send a push registration. For parents it also fetches
 * their children into the local database, and then it opens LauncherActivity. The close item, once
 * a network is available, hands off to MultiAccountLogoutTask when isMultilogin was passed in, or
 * to AgreementDialog otherwise.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.AgreementDialog;
import com.brirotro.edu.utils.MultiAccountLogoutTask;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementActivity extends BaseAppCompatActivity {

    private Context context;
    private WebView webView;
    /**
     * Set from the isMultilogin extra; it makes accept send the push registration regardless of a
     * stored id, and it chooses the logout path on close.
     */
    private boolean isMultilogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        ApiClient.getInstance().createServiceWithInterceptor();

        setToolbarTitle(getString(R.string.agreement_title));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        context = this;
        isMultilogin = getIntent().getBooleanExtra("isMultilogin", false);
        webView = (WebView) findViewById(R.id.agreement_list_webview);

        loadAd(findViewById(R.id.adView), 5);

        // JavaScript is enabled for every page this WebView loads.
        webView.getSettings().setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Ignore page events once the activity is finishing
                if (((AppCompatActivity)context).isFinishing()) {
                    return;
                }
                // The WebView is made visible when a page starts, and the dialog is shown only
                // when not already up, so each page start in a redirect chain does not call show
                // again.
                webView.setVisibility(View.VISIBLE);
                if (progressDialog.isShowing() != true) {
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Same finishing guard as in onPageStarted, so nothing touches the dialog while
                // the activity is closing.
                if (((AppCompatActivity)context).isFinishing()) {
                    return;
                }

                if (progressDialog.isShowing() == true) {
                    progressDialog.dismiss();
                }
            }
        };
        webView.setWebViewClient(webViewClient);

        // Parents and students get the non-admin agreement page; every other user type gets the
        // admin page.
        if (currentUser.isParent() || currentUser.isStudent()) {
            if ("mainflavor".equals("partnerone"))
                webView.loadUrl("https://api.schoolportal.example/partnerone_parent_or_student_agreement.html");
            else if ("mainflavor".equals("partnertwo"))
                webView.loadUrl("https://api.schoolportal.example/partnertwo_parent_or_student_agreement.html");
            else
                webView.loadUrl("https://api.schoolportal.example/parent_or_student_agreement.html");
        } else
            webView.loadUrl("https://api.schoolportal.example/admin_agreement.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send :
                // This only starts the acceptance request; the code below runs at once, without
                // waiting for its reply.
                fetchPopupAd();
                // An empty string stands for no stored id; registration is sent when an id is
                // stored, and in multi-login mode it is sent regardless.
                String savedRegistrationId = AppUtils.getPreferences(context).getString("registration_id", "");
                if(isMultilogin || !savedRegistrationId.isEmpty())
                    AppUtils.sendPushRegistration(context, savedRegistrationId, currentUser.masterUid.trim(), currentUser.token.trim());
                // **** ALL HAS BEEN DONE, GO TO HOMEPAGE
                if(currentUser.isStudent()) {
                    Intent intent = new Intent(context, LauncherActivity.class);
                    context.startActivity(intent);
                    finish();
                } else {
                    if(currentUser.isParent()) {
                        // Only parents fetch their children list, before the launcher is opened
                        // below.
                        ApiCallback<ResponseBody> childCallback = new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String output = response.body().string();
                                    JSONArray jsonArray;
                                    JSONObject json = new JSONObject(output);
                                    String status = json.getString("status");

                                    if (status.equalsIgnoreCase("ok")) {
                                        jsonArray = json.getJSONArray("data");
                                        SchoolDataAccess childDao = new SchoolDataAccess(context);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonChild = jsonArray.getJSONObject(i);
                                            // Children already stored under the same
                                            // children_userid are skipped, so accepting again does
                                            // not insert them twice; each new row links the child
                                            // to the current user's id.
                                            if(!childDao.recordExists("children",
                                                    "children_userid", jsonChild.getString("user_id"))) {
                                                childDao.insertChild(currentUser.masterUid, jsonChild.getString("user_id"),
                                                        jsonChild.getString("first_name"), jsonChild.getString("user_name"));

                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                super.onFailure(call, t);
                                // Once no retry is pending, nothing more happens, and the local
                                // children list stays as it was.
                                if (isRetrying())
                                    return;
                            }
                        };
                        // The children request is started and the launcher opens right after,
                        // without waiting for this reply.
                        ApiClient.getInstance().getApiService().getStudentList(currentUser.token, currentUser.masterUid).enqueue(childCallback);
                    }

                    Intent intent = new Intent(context, LauncherActivity.class);
                    context.startActivity(intent);
                    finish();
                }
                return true;
            case android.R.id.home :
                // Without a network, close only shows a toast, so the user stays on this screen.
                if(!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                }
                else if(isMultilogin)
                    new MultiAccountLogoutTask(context, currentUser.token, currentUser.masterUid, currentUser.type, false, true);
                else
                    new AgreementDialog(context, currentUser.token, currentUser.masterUid, currentUser.type, "Agreement");
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the acceptance for the current user; the reply is ignored apart from the base class's
     * retry handling.
     */
    private void fetchPopupAd() {
        try {
            JSONObject json = new JSONObject();
            // Only the user id goes in the body; the access token is passed as a separate
            // argument.
            json.put("id", currentUser.masterUid);

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
            ApiClient.getInstance().getApiService().getIsAgree(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Nothing to do on success
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    super.onFailure(call, t);
                    if (isRetrying())
                        return;
                }
            });
        } catch (Exception e) {
            // A failure while building the body is only logged, and the caller still goes on to
            // the launcher.
            e.printStackTrace();
        }
    }
}
