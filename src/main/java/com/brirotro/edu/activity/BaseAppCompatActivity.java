/*
 * Base activity that app screens extend. On creation it forces the English locale, restores or
 * re-logs-in the stored user, starts crash reporting and analytics, and registers a logout
 * receiver and a local foreground receiver; onDestroy unregisters both. Banner ads go through
 * loadAd, which skips opted-out ad ids and opens an inquiry form that posts JSON to saveInfo. When
 * the foreground broadcast reaches a resumed activity, maybeShowPopupAd checks the timing kept in
 * SyncState and fetchPopupAd shows an interstitial in a WebView dialog with an optional skip
 * countdown and auto-hide. Closing that dialog records the time, so the next fetch waits for the
 * server-given idle duration.
 */
package com.brirotro.edu.activity;

import io.fabric.sdk.android.Fabric;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AdView;
import com.brirotro.edu.utils.AdWebViewClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ArcProgressBar;
import com.brirotro.edu.utils.SyncState;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses that call setToolbarTitle need a tvToolbarTitle view in their layout, and they need
 * an action bar from either the theme or a toolbar view.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Shared progress dialog used by the banner inquiry submission; onDestroy dismisses it if it
     * is still showing.
     */
    ProgressDialog progressDialog;
    /**
     * The "LoginPref" preferences; getPrefString reads them, and loadAd reads the "optout_screens"
     * JSON list from them.
     */
    SharedPreferences loginPrefs;
    /**
     * Its token and master uid go into each ad request. It stays null only when the data layer
     * returns no user even after loginLastUser, and in that case fetchPopupAd returns early.
     */
    UserAccount currentUser = null;

    /**
     * Gson type for decoding the opt-out list into List<Integer>; the anonymous TypeToken subclass
     * keeps the generic argument available at runtime.
     */
    private final Type intListType = new TypeToken<List<Integer>>() {
    }.getType();
    /**
     * popupAdView and popupAdDialog are rebuilt on each successful interstitial fetch;
     * maybeShowPopupAd uses the dialog's showing state to avoid stacking a second popup.
     */
    View popupAdView;
    AlertDialog popupAdDialog;
    /**
     * Created on the thread that builds the activity, so hidePopupAdTask runs on that thread when
     * it is posted with a delay.
     */
    Handler handler = new Handler();
    /**
     * Posted with the auto_hide_duration delay once the ad page finishes loading. The popup's
     * dismiss listener removes it, so a manual close does not leave it pending.
     */
    Runnable hidePopupAdTask = new Runnable() {
        @Override
        public void run() {
            dismissPopupAd();
        }
    };
    /**
     * Id of the interstitial now shown; fetchPopupAd sets it and showInquiryDialog sends it as
     * ad_id.
     */
    int inquiryAdId;
    /**
     * A new loading dialog is made for each fetch and handed to AdWebViewClient; every error path
     * dismisses it if it is showing.
     */
    ProgressDialog adLoadingDialog;

    /**
     * Set to true just before the ad loads, so the first URL stays inside the WebView; after that,
     * every link opens in an external app.
     */
    private boolean ignoreNextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        // Pins the app resources to English whatever the device language is, so resource strings
        // always come out in English.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);

        progressDialog = AppUtils.createProgressDialog(this);

        // Marks a launch from a notification. maybeShowPopupAd uses this flag once, to skip the
        // popup on the first foreground event.
        if (getIntent().hasExtra("fromPush")) {
            fromPush = getIntent().getBooleanExtra("fromPush", false);
        }

        SchoolDataAccess dataAccess = new SchoolDataAccess(getApplicationContext());
        currentUser = dataAccess.getLoggedInUser();
        loginPrefs = getApplicationContext().getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        // If no user is flagged as logged in but stored accounts exist, the last one is logged
        // back in and the user is read again.
        if (currentUser == null && dataAccess.getAllUsers().size() > 0) {
            dataAccess.loginLastUser();
            currentUser = dataAccess.getLoggedInUser();
        }

        // startCount is 1 for a fresh creation and 2 when the activity is recreated from saved
        // state. onStart uses it to choose the transition animation.
        startCount = 1;

        if (currentUser != null) {
            // Sent only when a user is known, because the call needs the user's name, uid and
            // type.
            AppUtils.sendAnalyticsUserData(getApplication(), getClass().getName(), currentUser.name, currentUser.masterUid, currentUser.type);
        }
        // Builds the crash reporting kit with reporting explicitly enabled, then starts it through
        // Fabric for this activity.
        CrashlyticsCore crashlyticsKit = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsKit).build());
        // Example: a fresh start keeps startCount at 1, and the first onStart raises it to 2 with
        // no reverse slide. A recreated activity starts at 2, so even its first onStart plays the
        // right slide.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            startCount = 2;
        }

        logoutFilter = new IntentFilter();
        logoutFilter.addAction("com.package.ACTION_LOGOUT");
        // A global broadcast with this action finishes every live subclass instance.
        registerReceiver(logoutReceiver, logoutFilter);

        // An app-internal broadcast; foregroundReceiver acts on it only while this activity is
        // resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(foregroundReceiver, new IntentFilter("on_app_foreground"));

        // Rebuilds the API service with its interceptor before any call this activity makes.
        ApiClient.getInstance().createServiceWithInterceptor();
    }

    /**
     * Method to get SharedPref string
     *
     * @param key SharedPref Key
     * @return SharedPref Value
     */
    public String getPrefString(String key) {
        // If the key is missing, the default is the key with its first letter upper case and the
        // rest lower case, so "name" gives "Name". An empty or null key, or a stored value that is
        // not a String, throws, and the method returns "".
        try {
            return loginPrefs.getString(key, key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void loadAd(View view, int adId) {
        // Reads a JSON array of ad ids the user has opted out of, for example "[3,7]"; with no
        // stored list it falls back to an empty array.
        String optOutListStr = loginPrefs.getString("optout_screens", "[]");
        List<Integer> optOutList = new Gson().fromJson(optOutListStr, intListType);
        for (Integer id : optOutList) {
            // Unboxes each Integer for comparison. With the list [3,7] and adId 7 the method
            // returns here, and nothing is loaded into the view.
            if (adId == id) {
                return;
            }
        }
        ((AdView) view).loadAd(currentUser.token, currentUser.masterUid, adId,
                ApiClient.host("https://api.portal.example") + "/V2.16.1/getAdImage", ApiClient.host("https://api.portal.example") + "/V2.16.1/clickAd", (adId1, name, phone, email) -> {
                    View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_ad_inquiry, null);
                    AlertDialog inquiryDialog = new AlertDialog.Builder(BaseAppCompatActivity.this)
                            .setView(dialogView).create();

                    AppCompatButton btnSend = (AppCompatButton) dialogView.findViewById(R.id.btnSend);
                    AppCompatButton btnCancel = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
                    ((EditText) dialogView.findViewById(R.id.etUserName)).setText(name);
                    ((EditText) dialogView.findViewById(R.id.etUserContact)).setText(phone);
                    ((EditText) dialogView.findViewById(R.id.etUserEmail)).setText(email);

                    // Validation runs in order: name is required, then phone is required, then
                    // email is optional but must be valid if given. Only the first failing check
                    // shows a toast.
                    btnSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyboard();
                            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                AppUtils.showNoInternetToast(getApplicationContext());
                                return;
                            }

                            String name = ((EditText) dialogView.findViewById(R.id.etUserName)).getText().toString().trim();
                            String phone = ((EditText) dialogView.findViewById(R.id.etUserContact)).getText().toString().trim();
                            String email = ((EditText) dialogView.findViewById(R.id.etUserEmail)).getText().toString().trim();
                            if (TextUtils.isEmpty(name)) {
                                Toast.makeText(BaseAppCompatActivity.this, "Please enter your name!", Toast.LENGTH_SHORT).show();

                            } else if (TextUtils.isEmpty(phone)) {
                                Toast.makeText(BaseAppCompatActivity.this, "Please enter Contact number!", Toast.LENGTH_SHORT).show();

                            } else if (!TextUtils.isEmpty(email) && !AppUtils.isValidEmail(email)) {
                                Toast.makeText(BaseAppCompatActivity.this, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();

                            } else {
                                // The service is rebuilt before each submission, the same way
                                // onCreate does it.
                                ApiClient.getInstance().createServiceWithInterceptor();
                                RequestBody reqBody;
                                // The JSON body carries the user's token, the ad id as the
                                // callback received it, and the trimmed form fields.
                                JSONObject jsonObject = new JSONObject();

                                try {
                                    jsonObject.put("token", currentUser.token);
                                    jsonObject.put("ad_id", adId1);
                                    jsonObject.put("name", name);
                                    jsonObject.put("phone", phone);
                                    jsonObject.put("email", email);

                                    MediaType contentType = MediaType.parse("application/json");
                                    // Encoding the body as UTF-8 can throw a checked exception;
                                    // that case and JSON errors both abort with a toast before
                                    // anything is sent.
                                    byte[] data = jsonObject.toString().getBytes("UTF-8");
                                    reqBody = RequestBody.create(contentType, data);
                                } catch (JSONException | UnsupportedEncodingException e) {
                                    Toast.makeText(BaseAppCompatActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                    return;
                                }
                                // The shared progressDialog is shown here and also handed to
                                // ApiCallback, so that class can reach it too.
                                progressDialog.show();
                                ApiClient.getInstance().getApiService().saveInfo(reqBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        try {
                                            // The server's "messages" text is always toasted, but
                                            // the form closes only when "status" is "ok", so the
                                            // user can correct the fields and send again.
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            Toast.makeText(BaseAppCompatActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                            if (jsonObject.getString("status").equalsIgnoreCase("ok") && inquiryDialog != null) {
                                                inquiryDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(BaseAppCompatActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        super.onFailure(call, t);
                                        // If the superclass reports a retry in progress, the
                                        // progress dialog stays up and no error toast is shown.
                                        if (isRetrying()) {
                                            return;
                                        }
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(BaseAppCompatActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (inquiryDialog != null) {
                                inquiryDialog.dismiss();
                            }
                        }
                    });
                    // Once the form closes, the activity window's soft input is set to hidden, so
                    // the keyboard does not reappear.
                    inquiryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    inquiryDialog.show();
                });
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with reportActivityStart in onStart so analytics can track how long the screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // A start after the first one means the user came back from another screen, so the reverse
        // slide plays.
        if (startCount > 1) {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        } else if (startCount == 1) {
            startCount++;
        }
    }

    /**
     * If the layout has a toolbar view, it becomes the action bar. The built-in title is turned
     * off, and the custom TextView shows the text; a null or empty title shows as "".
     */
    void setToolbarTitle(String title) {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(
                TextUtils.isEmpty(title) ? "" : title);
    }

    /**
     * Resolves the string resource and passes it to the String overload.
     */
    void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    /**
     * Needs the focused view's window token; when nothing in the activity has focus, it does
     * nothing.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns parsed module permissions only for a teacher or admin whose access rights string is
     * not empty; in every other case it returns null, so callers must handle null.
     */
    protected ModulePermissions getUserProfile() {
        if (currentUser != null && (currentUser.isTeacher() || currentUser.isAdmin()) &&
                currentUser.accessRights != null && currentUser.accessRights.length() != 0) {
            return new Gson().fromJson(currentUser.accessRights, ModulePermissions.class);
        }
        return null;
    }

    /**
     * 0 until onCreate sets it; see onCreate and onStart for how it moves between 1 and 2.
     */
    private int startCount = 0;

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered and open dialogs are dismissed before super, so no
        // window or receiver is left tied to the destroyed activity.
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (adLoadingDialog != null && adLoadingDialog.isShowing()) {
            adLoadingDialog.dismiss();
        }
        if (popupAdDialog != null && popupAdDialog.isShowing()) {
            popupAdDialog.dismiss();
        }
        if (foregroundReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(foregroundReceiver);
        }
        super.onDestroy();
    }

    /**
     * Finishing on logout closes every screen that registered this receiver.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private IntentFilter logoutFilter;

    @Override
    protected void onResume() {
        super.onResume();
        // resumed lets foregroundReceiver act only for the activity the user is looking at; paused
        // activities in the back stack ignore the broadcast.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Starts as true so that a broadcast arriving before the first onResume is still handled.
     */
    private boolean resumed = true;
    private boolean fromPush = false;
    /**
     * Every live subclass instance registers this receiver, but only the resumed one goes on to
     * maybeShowPopupAd.
     */
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "on_app_foreground":
                    if (!resumed) {
                        return;
                    }
                    maybeShowPopupAd();
            }
        }
    };

    public void maybeShowPopupAd() {
        // The push flag is cleared as it is used, so only the first foreground event after a
        // notification launch is skipped. The method also returns while a popup is already
        // showing.
        if (fromPush || (popupAdDialog != null && popupAdDialog.isShowing())) {
            fromPush = false;
            return;
        }
        // A timeout of -1 disables popup ads, -2 forces a fetch regardless of the last shown time
        long timeout = SyncState.getInstance().getTimeout();
        if (timeout == -1) {
            return;
        }
        long timestamp = SyncState.getInstance().getTimestamp();
        // A timestamp of -1 means no popup has been recorded yet. Otherwise the fetch waits for
        // the timeout: with timestamp 1,000,000 and timeout 600,000, a fetch happens at or after
        // 1,600,000 ms.
        if (timestamp == -1 || timeout == -2 || ((timestamp + timeout) <= System.currentTimeMillis())) {
            fetchPopupAd();
        }
    }

    private void fetchPopupAd() {
        // Returns without a network connection or a user, and leaves the timing state unchanged,
        // so the next foreground event tries again.
        if (!AppUtils.isNetworkAvailable(getApplicationContext()) || currentUser == null) {
            return;
        }

        adLoadingDialog = AppUtils.createProgressDialog(this);
        ApiClient.getInstance().getApiService().getInterstitialAd(currentUser.token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    // A status other than "ok" sets a back-off: the timeout becomes 10 × 60 × 1000
                    // = 600,000 ms from now, so the next fetch waits ten minutes.
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        if (adLoadingDialog.isShowing()) {
                            adLoadingDialog.dismiss();
                        }
                        SyncState.getInstance().setTimeout(10 * 60 * 1000);
                        SyncState.getInstance().setTimestamp(System.currentTimeMillis());
                        return;
                    }
                    final JSONObject jsonObj = jsonObject.getJSONObject("data");
                    // Each getInt or getString throws if its key is missing. The catch below then
                    // handles it, and no dialog is shown.
                    inquiryAdId = jsonObj.getInt("id");
                    final int redirectType = jsonObj.getInt("redirect_type");
                    final String redirectData = jsonObj.getString("redirect_data");
                    final String inquiryName = jsonObj.getString("inquiry_name");
                    final String inquiryPhone = jsonObj.getString("inquiry_phone");
                    final String inquiryEmail = jsonObj.getString("inquiry_email");
                    String adUrl = jsonObj.getString("load_url");

                    final int canSkipAfter = jsonObj.getInt("can_skip_after_duration");
                    final int autoHideDuration = jsonObj.getInt("auto_hide_duration");
                    // The idle duration comes in seconds and is stored in milliseconds, so 300
                    // becomes 300,000. This timeout counts from the timestamp the dismiss listener
                    // writes.
                    SyncState.getInstance().setTimeout(jsonObj.getInt("interstitial_idle_duration") * 1000);
                    popupAdView = getLayoutInflater().inflate(R.layout.custom_dialog_popup_ad, null);
                    // Full-screen and not cancelable, so Back does not close it. It closes through
                    // ivClose, the auto-hide task, or a successful inquiry.
                    popupAdDialog = new AlertDialog.Builder(BaseAppCompatActivity.this, android.R.style.Theme_Black_NoTitleBar)
                            .setView(popupAdView).setCancelable(false)
                            .create();

                    final WebView webView = (WebView) popupAdView.findViewById(R.id.adWebView);

                    final ArcProgressBar arcProgressBar = (ArcProgressBar) popupAdView.findViewById(R.id.exam_arcCountDownProgressBar);
                    final TextView tvCountDown = (TextView) popupAdView.findViewById(R.id.exam_tvCountDown);

                    ignoreNextUrl = true;
                    final WebSettings settings = webView.getSettings();
                    webView.setWebViewClient(new AdWebViewClient(adLoadingDialog, BaseAppCompatActivity.this) {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // The close button is shown first. When a skip delay is set, it is
                            // hidden and disabled again until the countdown ends.
                            popupAdView.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                            if (canSkipAfter != -1) {
                                popupAdView.findViewById(R.id.ivClose).setVisibility(View.GONE);
                                popupAdView.findViewById(R.id.ivClose).setEnabled(false);
                                // Max and progress of 10000 give the animator fine steps. It runs
                                // the arc from 10000 down to 0 over canSkipAfter seconds; for
                                // example, 5 gives 5000 ms.
                                arcProgressBar.setMax(10000);
                                arcProgressBar.setProgress(10000);
                                arcProgressBar.setVisibility(View.VISIBLE);

                                final ObjectAnimator anim = ObjectAnimator.ofInt(arcProgressBar, "progress", 0).setDuration((canSkipAfter) * 1000);
                                anim.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // When the arc reaches zero, the close button becomes
                                        // usable again.
                                        popupAdView.findViewById(R.id.ivClose).setEnabled(true);
                                        popupAdView.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                                    }
                                });
                                anim.start();

                                tvCountDown.setVisibility(View.VISIBLE);
                                // Ticks once a second with the whole seconds left; at 4,300 ms
                                // remaining it shows "4".
                                new CountDownTimer(canSkipAfter * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        tvCountDown.setText(String.format(Locale.ENGLISH, "%d", millisUntilFinished / 1000));
                                    }

                                    @Override
                                    public void onFinish() {
                                        tvCountDown.setVisibility(View.GONE);
                                    }
                                }.start();
                            }

                            if (autoHideDuration != -1) {
                                // Schedules the automatic close; for example, 15 seconds posts
                                // hidePopupAdTask for 15,000 ms.
                                handler.postDelayed(hidePopupAdTask, autoHideDuration * 1000);
                            }
                            // The dialog appears only after the ad page has loaded, and only if
                            // the activity is not finishing, since a dialog cannot be added to a
                            // window that is going away.
                            if (!isFinishing()) {
                                popupAdDialog.show();
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // The first navigation after the load returns false, so the WebView
                            // handles it. Later ones start an ACTION_VIEW intent and return true,
                            // which keeps the WebView where it is.
                            if (ignoreNextUrl) {
                                ignoreNextUrl = false;
                                return false;
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }
                        }
                    });
                    // JavaScript must be on for the page to call the "Android" interface
                    // registered below.
                    settings.setJavaScriptEnabled(true);
                    /*
                     * Setting JavaScript Interface
                     * Functions can be called from JavaScript using "'Android.Function_name'"
                     * i.e. "Android.showToast('your_message_here');"
                     */
                    webView.addJavascriptInterface(new Object() {
                        // Despite its name, showToast ignores its message and acts on
                        // redirectType: 1 opens redirectData in a browser, 2 opens the inquiry
                        // form, 3 dials redirectData, and any other value does nothing.
                        @SuppressWarnings("unused")
                        @JavascriptInterface
                        public void showToast(String message) {
                            switch (redirectType) {
                                case 1:
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectData));
                                    // Checks for a handling app first, because starting an intent
                                    // that nothing can resolve would throw.
                                    if (browserIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                        startActivity(browserIntent);

                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case 2:
                                    // The page calls this on the web view's own thread; the dialog
                                    // needs the main one.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showInquiryDialog(inquiryName, inquiryPhone, inquiryEmail);
                                        }
                                    });
                                    break;

                                case 3:
                                    AppUtils.dialPhone(BaseAppCompatActivity.this, redirectData);
                                    break;
                            }
                        }
                    }, "Android");

                    // A manual close goes through dismissPopupAd, so the dismiss listener below
                    // still runs.
                    popupAdView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissPopupAd();
                        }
                    });

                    // Every way of closing removes any pending auto-hide and records the close
                    // time; maybeShowPopupAd measures the idle timeout from that time.
                    popupAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            handler.removeCallbacks(hidePopupAdTask);
                            SyncState.getInstance().setTimestamp(System.currentTimeMillis());
                        }
                    });
                    // Loading starts here; the dialog is shown later, in onPageFinished.
                    webView.loadUrl(adUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parsing failures end here. The timestamp is not updated, so the next
                    // foreground event can try again if the timeout allows.
                    if (adLoadingDialog.isShowing()) {
                        adLoadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the timing state is left as it is, so the next foreground
                // event can fetch again.
                if (adLoadingDialog.isShowing()) {
                    adLoadingDialog.dismiss();
                }
            }
        });
    }

    private void dismissPopupAd() {
        // Checks the showing state first so an already closed dialog is not dismissed twice;
        // dismissing it runs the dismiss listener.
        if (popupAdDialog.isShowing()) {
            popupAdDialog.dismiss();
        }
    }

    /**
     * Inquiry form for the interstitial, prefilled from the ad's inquiry fields; a successful send
     * also closes the popup.
     */
    private void showInquiryDialog(String inquiryName, String inquiryPhone, String inquiryEmail) {
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_ad_inquiry, null);
        final AlertDialog inquiryDialog = new AlertDialog.Builder(BaseAppCompatActivity.this)
                .setView(dialogView).create();

        AppCompatButton btnSend = (AppCompatButton) dialogView.findViewById(R.id.btnSend);
        AppCompatButton btnCancel = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the focused view from the dialog, because the form's fields sit in the
                // dialog's window, not the activity's.
                View view = inquiryDialog.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (inquiryDialog != null) {
                    inquiryDialog.dismiss();
                }
            }
        });
        ((EditText) dialogView.findViewById(R.id.etUserName)).setText(inquiryName);
        ((EditText) dialogView.findViewById(R.id.etUserContact)).setText(inquiryPhone);
        ((EditText) dialogView.findViewById(R.id.etUserEmail)).setText(inquiryEmail);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    AppUtils.showNoInternetToast(getApplicationContext());
                    return;
                }

                String name = ((EditText) dialogView.findViewById(R.id.etUserName)).getText().toString().trim();
                String phone = ((EditText) dialogView.findViewById(R.id.etUserContact)).getText().toString().trim();
                String email = ((EditText) dialogView.findViewById(R.id.etUserEmail)).getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getApplicationContext(), "Please enter your name!", Toast.LENGTH_SHORT).show();

                } else if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(getApplicationContext(), "Please enter Contact number!", Toast.LENGTH_SHORT).show();

                } else if (!TextUtils.isEmpty(email) && !AppUtils.isValidEmail(email)) {
                    Toast.makeText(getApplicationContext(), "Please enter valid Email address!", Toast.LENGTH_SHORT).show();

                } else {
                    ApiClient.getInstance().createServiceWithInterceptor();
                    RequestBody reqBody;
                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("token", currentUser.token);
                        // Here ad_id comes from inquiryAdId and is sent as a string.
                        jsonObject.put("ad_id", String.valueOf(inquiryAdId));
                        jsonObject.put("name", name);
                        jsonObject.put("phone", phone);
                        jsonObject.put("email", email);

                        MediaType contentType = MediaType.parse("application/json");
                        byte[] data = jsonObject.toString().getBytes("UTF-8");
                        reqBody = RequestBody.create(contentType, data);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        return;
                    }
                    // Uses its own progress dialog, separate from the shared progressDialog, and
                    // hands that one to ApiCallback.
                    ProgressDialog adInquiryProgressDialog = AppUtils.createProgressDialog(BaseAppCompatActivity.this);
                    adInquiryProgressDialog.show();
                    ApiClient.getInstance().getApiService().saveInfo(reqBody).enqueue(new ApiCallback<ResponseBody>(adInquiryProgressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (adInquiryProgressDialog.isShowing()) {
                                adInquiryProgressDialog.dismiss();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

                                // On "ok" the form closes, then the popup closes too, which
                                // records the close time through the popup's dismiss listener.
                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                    if (inquiryDialog != null) {
                                        inquiryDialog.dismiss();
                                    }
                                    dismissPopupAd();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            // If the superclass reports a retry in progress, this dialog's
                            // progress stays up and no error toast is shown.
                            if (isRetrying()) {
                                return;
                            }
                            if (adInquiryProgressDialog.isShowing()) {
                                adInquiryProgressDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        inquiryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Hides the keyboard left open by the form; any exception is caught and
                    // printed, so closing the form cannot crash the activity.
                    hideKeyboard();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        inquiryDialog.show();
    }

}
