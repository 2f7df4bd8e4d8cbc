/*
 * Decides at app start which screen the signed-in account goes to, refreshing that account's
 * school settings on the way. onCreate takes the logged-in account from SchoolDataAccess, falling
 * back to the last stored one. It then does one of three things: fetches school info from the
 * server, recounts the stored app lifetime when offline, or routes at once. Every path that
 * continues ends in routeToNextScreen, which opens the welcome, update or home screen, and for a
 * parent with no local child record first downloads the children list. The fields copied from the
 * account in onCreate are shared by both API callbacks and the routing methods, and prefStore keys
 * "1", "2" and "5" carry lifetime state from the online write to the offline and update checks.
 */
package com.brirotro.edu.activity;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Child;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.gcm.PushGcmRegistrationService;
import com.brirotro.edu.service.ToDoReminderJobSchedulerService;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.PreferenceStore;
import com.brirotro.edu.utils.SelectionState;
import com.brirotro.edu.utils.SyncState;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {

  /**
   * Receives attachment limits, the rating interval, opt-out screens and label texts from the
   * school info response, and is cleared entirely when authentication fails and no other account
   * remains.
   */
  private SharedPreferences loginPrefs;
  /**
   * userId, token and appId are all read from the account's token field, so the API calls and
   * database updates below key on the token. role comes from the account type and drives the
   * switch in routeToNextScreen.
   */
  private String userId, profileId, token, role, appId;
  /**
   * Read by both network callbacks and by routeToNextScreen; null means no stored account, which
   * always ends on the welcome screen.
   */
  private UserAccount currentUser;
  private Context context;
  private Intent welcomeIntent;
  /**
   * Keys used here: "1" holds a millisecond timestamp, "2" holds the lifetime or remaining days as
   * text, with "-1" and "0" handled specially, and "5" holds an expiry date as dd/MM/yyyy or "0".
   */
  private PreferenceStore prefStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        context = this;
        // Must run before any getApiService() call below, since both requests in this class go
        // through the service it sets up.
        ApiClient.getInstance().createServiceWithInterceptor();
        if (!"edulive".equalsIgnoreCase("munimji"))
        ((ProgressBar)findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.splash_screen_progress_dialog), PorterDuff.Mode.MULTIPLY);

        prefStore = new PreferenceStore(context, "MyAppPref", "AnyRandomKey", true);

        SchoolDataAccess db = new SchoolDataAccess(getApplicationContext());
        currentUser = db.getLoggedInUser();
        loginPrefs = getApplicationContext().getSharedPreferences("LoginPref", MODE_PRIVATE);

        // if current user not available but other user account available then activate other account
        if (currentUser == null && db.getAllUsers().size() > 0) {

            // When no account is marked logged in but accounts exist, the last one is activated
            // and read again. This is also how the relaunch after an authentication failure lands
            // on a remaining account.
            db.loginLastUser();

            currentUser = db.getLoggedInUser();
        }

        if (currentUser != null) {

            userId = currentUser.token;
            profileId = currentUser.masterUid;
            token = currentUser.token;
            role = currentUser.type;
            appId = currentUser.token;

            // Online with a usable userId: routing waits for the school info response. With a
            // blank userId and network available routeToNextScreen() shows the welcome screen.
            if (userId != null && userId.trim().length() != 0 && AppUtils.isNetworkAvailable(context)) {

                // fetch the school settings before moving on to the next screen
                ApiClient.getInstance().getApiService().getOnSchoolInfo(userId, String.valueOf(190)).enqueue(new ApiCallback<ResponseBody>(null) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {

                            // Retrofit gives a null body for non-2xx responses. The resulting
                            // exception, like any missing required JSON key, falls into the catch,
                            // which shows a parsing error and closes the screen.
                            JSONObject responseJson = new JSONObject(response.body().string());

                            if (responseJson.getString("status").equalsIgnoreCase("ok")) {

                                JSONObject data = responseJson.getJSONObject("data");

                                SchoolDataAccess db = new SchoolDataAccess(context);

                                // is_school_logo is stored as 1 only for the text "1" (ignoring
                                // spaces and case); any other value becomes 0.
                                db.updateSchoolInfo(userId, data.getString("school_name").trim(), data.getString("logo_app"), data.getString("is_school_logo").trim().equalsIgnoreCase("1") ? 1 : 0, data.getString("attendance_type"));

                                if (data.has("interstitial_idle_duration")) {
                                    int timeout = data.getInt("interstitial_idle_duration");
                                    // The server sends seconds; for example 30 becomes 30000 ms.
                                    timeout = timeout * 1000; //converting in milli second
                                    SyncState.getInstance().setTimeout(timeout);
                                }

                                if (data.has("show_ad_remove_option")) {
                                    new SchoolDataAccess(context).updateRemoveAdsOption(userId, data.getInt("show_ad_remove_option") == 1);
                                }

                                SharedPreferences.Editor editor = loginPrefs.edit();
                                // Unlike the has()-guarded keys, getInt and getLong throw when
                                // these keys are missing. A response without them ends in the
                                // catch before apply(), so none of these edits are saved, although
                                // the database updates above already are.
                                editor.putInt("max_attachment_limit", data.getInt("max_attachment_limit"));
                                editor.putLong("max_attachment_size", data.getLong("max_attachment_size"));

                                if (data.has("max_video_size")) {
                                    editor.putLong("max_attachment_video_size", data.getLong("max_video_size"));
                                }

                                editor.putLong("app_rate_remind_days", data.getLong("rating_interval"));
                                editor.putString("optout_screens", data.getString("optout_screens").trim());

                                JSONObject jlabel = data.getJSONObject("label");
                                editor.putString("standard", jlabel.getString("standard"));
                                editor.putString("division", jlabel.getString("division"));
                                editor.putString("homework", jlabel.getString("homework"));
                                editor.putString("period", jlabel.getString("period"));
                                editor.putString("roll_no", jlabel.getString("roll_no"));
                                editor.putString("gr_no", jlabel.getString("gr_no"));
                                // Applied before the access-rights and lifetime steps, so a later
                                // exception there leaves these values saved.
                                editor.apply();

                                // update access rights
                                if ((currentUser.isStaff() || currentUser.isFaculty()) && data.has("disable_modules")) {
                                    // Only staff and faculty accounts get module restrictions from
                                    // the server; other roles keep whatever is stored.
                                    db.updateAccessRightsByToken(userId, data.getString("disable_modules").trim());
                                }
                                if (data.has("app_lifetime")){
                                    // Sent as text and parsed, so a non-numeric value throws into
                                    // the catch after the preferences above have been applied.
                                    int appLifetime =Integer.parseInt(data.getString("app_lifetime"));
                                    // Key "2" keeps the raw lifetime, which the offline recount
                                    // and isUpdateRequired read on later launches.
                                    prefStore.put("2", String.valueOf(appLifetime));

                                    // 0 stores a current timestamp in "1" and today's date as
                                    // expiry; -1 stores "0" meaning no expiry; a positive n stores
                                    // today plus n days; any other negative value also stores "0".
                                    if (appLifetime == 0){
                                        prefStore.put("1", String.valueOf(new Date().getTime()));
                                        prefStore.put("5", new SimpleDateFormat("dd/MM/yyyy").format(new Date(AppUtils.getTodayDate().getTime())));
                                    }else if(appLifetime == -1){
                                        prefStore.put("5", "0");
                                    }else if(appLifetime > 0){
                                        // 24L keeps the product in long arithmetic: 30 days is
                                        // 2,592,000,000 ms, beyond the int maximum of
                                        // 2,147,483,647, so int arithmetic would wrap.
                                        prefStore.put("5", new SimpleDateFormat("dd/MM/yyyy").format(new Date(AppUtils.getTodayDate().getTime() + (appLifetime * 24L * 60 * 60 * 1000))));
                                    }else
                                        prefStore.put("5", "0");
                                }
                                // Read with getInt and no has() check, so the response must carry
                                // this key or the whole response ends in the catch.
                                SelectionState.getInstance().setIndex(data.getInt("sms_announcement"));

                                if ("edulive".equals("munimji")){
                                    if(data.has("munimji_app_validity")){
                                        SelectionState.getInstance().setLastIndex(data.getInt("munimji_app_validity"));
                                    }

                                }
                                // Routing waits until every setting above is stored, so the next
                                // screen reads the fresh values.
                                routeToNextScreen();

                            } else if (responseJson.has("messages") && responseJson.getString("messages").equals("Invalid auth header")) {

                                // The server rejected the auth header. The stored account is
                                // removed and the user moves to another stored account or to the
                                // welcome screen.
                                Toast.makeText(context, R.string.toast_authentication_problem, Toast.LENGTH_SHORT).show();
                                SchoolDataAccess db = new SchoolDataAccess(context);

                                if (token.length() != 0) {

                                    db.deleteUserByToken(userId);
                                }
                                // if other active user found then switch to that user by relaunching the activity
                                if (db.getAllUsers().size() > 0) {
                                    Toast.makeText(context, R.string.toast_switching_other_user, Toast.LENGTH_SHORT).show();
                                    // Relaunching with NEW_TASK | CLEAR_TASK drops this task and
                                    // starts a fresh launcher, whose onCreate activates the last
                                    // remaining account through loginLastUser. The return stops
                                    // this instance from routing as well.
                                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mStartActivity);
                                    return;

                                } else {
                                    Toast.makeText(context, "Please try to Login again.", Toast.LENGTH_SHORT).show();

                                    loginPrefs.edit().clear().apply();

                                    // A blank userId makes the first check in routeToNextScreen
                                    // true, so it opens the welcome screen.
                                    userId = "";
                                    // since there is no other profile available, setting user id as empty
                                    // so it will show welcome screen
                                    routeToNextScreen();
                                }


                            } else {
                                // Any other status shows the server message and closes without
                                // routing; if "messages" is absent, getString throws and the catch
                                // handles it.
                                Toast.makeText(context, responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                                finish();
                            }


                        } catch (Exception exc) {
                            exc.printStackTrace();
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        // While ApiCallback reports that it is retrying the call, the screen stays
                        // and waits for that attempt; only a final failure shows the server error
                        // and closes.
                        if (isRetrying()) {
                            return;
                        }
                        AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                        finish();
                    }
                });

            } else if (!AppUtils.isNetworkAvailable(context)) {

                // Reached whenever the network is unavailable, with or without a userId. Remaining
                // days are recounted from the stored expiry so that isUpdateRequired can act
                // without the server.
                String expiredAt = prefStore.getString("5");
                String remainingDays = prefStore.getString("2");

                // Missing values default to expiry "0" and days "-1", which skip the recount below
                // and which isUpdateRequired treats as no limit.
                if(TextUtils.isEmpty(expiredAt)){
                    expiredAt = "0";
                    prefStore.put("5", "0");
                }
                if (TextUtils.isEmpty(remainingDays)){
                    remainingDays = "-1";
                    prefStore.put("2", "-1");
                }

                // The recount runs only when an expiry date is stored and the days value is
                // neither no limit ("-1") nor already expired ("0").
                if (!expiredAt.equals("0") && !remainingDays.equals("-1") && !remainingDays.equals("0")) {

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                    // An expiry three days ahead gives 3. One that has passed gives a negative
                    // count, clamped to 0, which makes isUpdateRequired open the update screen.
                    int daysLeft = (int) AppUtils.daysBetween(sdf, sdf.format(AppUtils.getTodayDate()), expiredAt);

                    if (daysLeft < 0) {
                        daysLeft = 0;
                    }
                    prefStore.put("2", String.valueOf(daysLeft));
                }

                // Only staff and faculty may continue offline on stored data; parents and students
                // get the no-internet message and the screen closes.
                if (currentUser.isStaff() || currentUser.isFaculty()) {

                    routeToNextScreen();

                } else {
                    AppUtils.showNoInternetToast(context);
                    finish();
                }
            } else {
                // The network is available but userId is blank, so routeToNextScreen opens the
                // welcome screen.
                routeToNextScreen();
            }

        } else {
            // No stored account at all, so routeToNextScreen opens the welcome screen.
            routeToNextScreen();
        }
    }

    /**
     * Order matters: missing account data goes to welcome, then the update check, then services
     * and the reminder job, then the role switch. Roles other than the five listed start nothing
     * and leave this screen open.
     */
    private void routeToNextScreen() {

        if (currentUser == null || userId == null || userId.trim().length() == 0 || role == null) {

            welcomeIntent = new Intent(context, WelcomeActivity.class);
            startActivity(welcomeIntent);
            finish();

        } else {

            // Checked before initServices, so an app that must update starts no analytics, crash
            // reporting or push registration.
            if (isUpdateRequired()) {

                startActivity(new Intent(LauncherActivity.this, ApplicationUpdateActivity.class));
                finish();

            } else {
                // initialize crashlytics, analytics and GCM services //
                initServices();

                if (currentUser.isParent() || currentUser.isStudent()) {
                    // Only parent and student accounts get the reminder job, and it is scheduled
                    // before the role switch whichever screen follows.
                    scheduleReminderJob();
                }

                if ("edulive".equals("munimji") && !getIntent().getBooleanExtra("skipSubscriptionRenewal", false) && SelectionState.getInstance().getLastIndex() >= 0){
                    startActivity(new Intent(context, MunimjiAppExpiredActivity.class));
                    finish();
                }else {

                    // toLowerCase makes the match case-insensitive; for example "Parent" reaches
                    // the parent case.
                    switch (role.toLowerCase()) {

                        case "parent":

                            SchoolDataAccess db = new SchoolDataAccess(context);
                            // profileId is the account's masterUid. When a child is stored under
                            // it, the home screen opens without a network request.
                            Child profile = db.getChild(profileId);

                            if (profile != null) {

                                // launch home screen
                                openHomeScreen();

                            } else {

                                if (AppUtils.isNetworkAvailable(context)) {

                                    // fetch all children of this parent and save in the local database
                                    ApiClient.getInstance().getApiService().getStudentList(userId, profileId).enqueue(new ApiCallback<ResponseBody>(null) {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                            try {

                                                String respString = response.body().string();

                                                JSONObject resp = new JSONObject(respString);
                                                if (resp.getString("status").equalsIgnoreCase("ok")) {

                                                    // if children, then process all of them, otherwise
                                                    // close this screen
                                                    JSONArray children = resp.getJSONArray("data");
                                                    // An empty list or a status other than "ok" shows
                                                    // a message and closes this screen.
                                                    if (children.length() != 0) {
                                                        SchoolDataAccess db = new SchoolDataAccess(context);
                                                        for (int i = 0; i < children.length(); i++) {

                                                            JSONObject child = children.getJSONObject(i);
                                                            // Children already stored with the same user_id are
                                                            // skipped, so fetching the list again adds no
                                                            // duplicate rows.
                                                            if (!db.recordExists(
                                                                    "children",
                                                                    "children_userid",
                                                                    child.getString("user_id"))) {

                                                                // Each new child is stored under the parent's
                                                                // profileId together with its id, first name and
                                                                // user name.
                                                                db.insertChild(
                                                                        profileId,
                                                                        child.getString("user_id"),
                                                                        child.getString("first_name"),
                                                                        child.getString("user_name"));
                                                            }
                                                        }

                                                        // The home screen opens only after the whole list is
                                                        // processed. An exception partway leaves the earlier
                                                        // children stored and ends in the catch.
                                                        openHomeScreen();

                                                    } else {
                                                        // optString falls back to the server_error text when
                                                        // the response carries no message.
                                                        Toast.makeText(context, resp.optString("messages", getString(R.string.server_error)), Toast.LENGTH_SHORT).show();
                                                        finish();
                                                    }
                                                } else {
                                                    Toast.makeText(context, resp.optString("messages", getString(R.string.server_error)), Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }

                                            } catch (Exception exc) {
                                                exc.printStackTrace();
                                                Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                finish();
                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            super.onFailure(call, t);

                                            // Same retry handling as the school info call: the
                                            // screen waits while ApiCallback retries.
                                            if (isRetrying()) {
                                                return;
                                            }

                                            AppUtils.showToast(context, getString(R.string.server_error), Toast.LENGTH_SHORT);
                                            finish();
                                        }
                                    });

                                } else {

                                    AppUtils.showNoInternetToast(context);
                                    finish();
                                }
                            }

                            break;

                        case "student":

                            openHomeScreen();
                            break;

                        case "staff":

                            openHomeScreen();
                            break;

                        case "faculty":
                        case "admin":

                            openHomeScreen();
                            break;
                    }
                }
            }
        }
    }

    private void scheduleReminderJob() {

        GooglePlayDriver driver = new GooglePlayDriver(getApplicationContext());
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("some_key", "some_value");

        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(ToDoReminderJobSchedulerService.class)
                .setTag("my-todo-reminder-job")
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.executionWindow(0, 60))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2, 8)
                .setExtras(myExtrasBundle)
                .build());
    }

    /**
     * For Dashboard, the launching intent's action, type and extras are copied so that a share or
     * push intent that started the app reaches the home screen. Both branches start the chosen
     * screen and finish this one.
     */
    private void openHomeScreen() {
        Intent i;
        if ("edulive".equals("anandniketan")){
            i = new Intent(LauncherActivity.this, SuperActivity.class);
            i.putExtra("menu_name", 11);
        }else {
            i = new Intent(LauncherActivity.this, Dashboard.class);

            i.setAction(getIntent().getAction());
            i.setType(getIntent().getType());
            i.putExtras(getIntent());
            // Reads EXTRA_STREAM from i after putExtras has copied it there, then stores it again
            // under new keys. Both the single and the list form are copied, so Dashboard can read
            // whichever the sender used.
            i.putExtra("ParcelableExtra", (Parcelable) i.getParcelableExtra(Intent.EXTRA_STREAM));
            i.putExtra("ParcelableArrayListExtra", i.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

            if (getIntent().hasExtra("fromPush")){
                i.putExtra("fromPush", getIntent().getBooleanExtra("fromPush", false));
            }
        }
        startActivity(i);
        finish();
    }

    /**
     * Returns true when the remaining days are "0". Otherwise, a missing "1" timestamp is set to
     * today's value and false is returned. A timestamp equal to today's value also returns false.
     * Any other timestamp returns true for any stored days value except "-1", and a missing days
     * value is set to "-1" with false returned. For example, an earlier timestamp with "2" = "30"
     * returns true, while "2" = "-1" returns false.
     */
    private boolean isUpdateRequired() {
        String openedAt = prefStore.getString("1");
        String remainingDays = prefStore.getString("2");

        if (!TextUtils.isEmpty(remainingDays) && remainingDays.equals("0")) {
            return true;
        }
        // Compared as a millisecond string, so a match needs exactly the value
        // AppUtils.getTodayDate() produces.
        String todayMillis = String.valueOf(AppUtils.getTodayDate().getTime());

        if (TextUtils.isEmpty(openedAt)) {
            prefStore.put("1", todayMillis);
            return false;
        } else {
            if (openedAt.equals(todayMillis)) {
                return false;
            } else {
                if (!TextUtils.isEmpty(remainingDays)) {
                    return !remainingDays.equals("-1");
                } else {
                    prefStore.put("2", "-1");
                    return false;
                }
            }
        }
    }

    /**
     * Sends analytics user data first, then sets up Crashlytics through Fabric before
     * logCrashlyticsUser attaches the account identifiers, then starts push registration.
     */
    private void initServices() {

        if (currentUser != null) {

            AppUtils.sendAnalyticsUserData(getApplication(), this.getClass().getName(),
                    currentUser.name, currentUser.masterUid, currentUser
                            .type);
        }

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(this, crashlyticsKit);

        AppUtils.logCrashlyticsUser(profileId, token, userId, role, appId);

        // launch GCM registration service if GooglePlay Services available //
        if (AppUtils.isGooglePlayServicesAvailable(getApplicationContext())) {

            // Without Google Play Services the registration service is not started, and routing
            // carries on regardless.
            Intent i = new Intent(this, PushGcmRegistrationService.class);
            startService(i);
        }
    }
}
