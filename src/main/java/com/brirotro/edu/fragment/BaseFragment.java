/*
 * Gives the app's fragments shared setup and helpers. onCreate forces the English locale, creates
 * the progress dialog, loads the logged-in user and the "LoginPref" preferences, reports the user
 * to analytics and starts Crashlytics. Subclasses must call super.onCreate first, because
 * userSession, progressDialog and loginPreferences are only set there. loadAd reads the
 * preferences and the session to decide whether an ad slot is shown, and wires the ad's inquiry
 * callback to a dialog that posts the form to the server. The lifecycle methods pair analytics
 * start and stop, and close the progress dialog when the view is destroyed.
 */
package com.brirotro.edu.fragment;

import io.fabric.sdk.android.Fabric;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirotro.edu.BuildConfig;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AdView;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {
    /**
     * Spinner shared with subclasses and with the callbacks in this class; it is created in
     * onCreate and closed in onDestroyView if still showing.
     */
    ProgressDialog progressDialog;
    /**
     * "LoginPref" store, opened in onCreate; it holds the ad opt-out list and the values read by
     * getPreference.
     */
    SharedPreferences loginPreferences;
    /**
     * Gson needs a TypeToken to keep the List<Integer> element type, which erasure would otherwise
     * drop when loadAd parses the opt-out list.
     */
    private final Type optOutScreensType = new TypeToken<List<Integer>>() {
    }.getType();
    /**
     * Stays null when the local database has no logged-in user; the code here and in subclasses
     * reads its token, masterUid and role from it.
     */
    UserAccount userSession = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default locale to English for every fragment that extends this
        // one.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        // These three must be ready before subclass code runs, since subclasses read userSession
        // and progressDialog right after calling super.onCreate.
        progressDialog = AppUtils.createProgressDialog(getActivity());
        userSession = new SchoolDataAccess(getActivity()).getLoggedInUser();
        loginPreferences = getActivity().getSharedPreferences("LoginPref", Context.MODE_PRIVATE);

        // Analytics user data is sent only with a session, tagged with the concrete subclass name
        // from getClass().
        if (userSession != null) {
            AppUtils.sendAnalyticsUserData(getActivity().getApplication(), getClass().getName(), userSession.name, userSession.masterUid, userSession.type);
        }

        // Set up Crashlytics core
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();

        // Initialize Fabric with Crashlytics.
        Fabric.with(getActivity(), new Crashlytics.Builder().core(crashlyticsCore).build());
    }

    /**
     * Gets Preferences
     *
     * @param key String
     * @return String
     */
    public String getPreference(String key) {
        // On a missing key, returns the key with its first letter upper-cased and the rest
        // lower-cased, so "CLASS_NAME" yields "Class_name". A null or empty key throws inside
        // substring; that is caught, and "" is returned.
        try {
            return loginPreferences.getString(key, key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sets ActionBar title
     *
     * @param title String
     */
    public void setActionBarTitle(String title) {
        // Assumes the host activity is a SuperActivity; the title is left unchanged when that
        // activity has no support action bar.
        if (((SuperActivity) getActivity()).getSupportActionBar() != null) {
            ((SuperActivity) getActivity()).setToolbarTitle(title);
        }
    }

    /**
     * Loads ad into the AdView
     *
     * @param view     AdView
     * @param adSlotID int
     */
    public void loadAd(View view, int adSlotID) {

        // check for optout screens.
        Gson gson = new Gson();
        // Screens whose ads are turned off are stored as a JSON int array; when the key is
        // missing, "[]" parses to an empty list and every slot loads.
        List<Integer> optOutList = gson.fromJson(loginPreferences.getString("optout_screens", "[]"), optOutScreensType);
        // Linear scan; a match on adSlotID returns before the AdView is touched, so that screen
        // shows no ad.
        for (int optOutScreenID : optOutList) {
            if (adSlotID == optOutScreenID) {
                return;
            }
        }

        ((AdView) view).loadAd(userSession.token, userSession.masterUid, adSlotID, ApiClient.host("https://api.school-platform.example") + "/V2.16.1/getAdImage", ApiClient.host("https://api.school-platform.example") + "/V2.16.1/clickAd", new AdView.InquiryListener() {
            // Called by the AdView when the user asks about an ad; it opens a form dialog
            // prefilled with the name, contact and email the AdView passes in.
            @Override
            public void onInquirySubmitted(final String adId, final String name, final String contact, final String email) {
                // Inflated with a null parent, because the AlertDialog gives the layout its
                // container.
                LayoutInflater inquiryInflater = getActivity().getLayoutInflater();
                final View view = inquiryInflater.inflate(R.layout.custom_dialog_ad_inquiry, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(view);
                final AlertDialog inquiryDialog = builder.create();

                final AppCompatButton sendButton = (AppCompatButton) view.findViewById(R.id.btnSend);
                final AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.btnCancel);

                // set already saved texts, so user doesn't have to enter again.
                EditText etUserName = (EditText) view.findViewById(R.id.etUserName);
                // Prefilled values can still be edited; the send handler reads the fields again
                // rather than using these arguments.
                etUserName.setText(name);
                EditText eTUserContact = (EditText) view.findViewById(R.id.etUserContact);
                eTUserContact.setText(contact);
                EditText etUserEmail = (EditText) view.findViewById(R.id.etUserEmail);
                etUserEmail.setText(email);

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The keyboard is hidden first, so the toasts below stay visible; without
                        // a network the form stays open and nothing is sent.
                        hideKeyboard();
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showNoInternetToast(getActivity());
                            return;
                        }

                        // validate input values
                        String userName = ((EditText) view.findViewById(R.id.etUserName)).getText().toString().trim();
                        String userContact = ((EditText) view.findViewById(R.id.etUserContact)).getText().toString().trim();
                        String userEmail = ((EditText) view.findViewById(R.id.etUserEmail)).getText().toString().trim();

                        // Name and contact are required, and both are checked after trimming, so "
                        // " counts as empty.
                        if (TextUtils.isEmpty(userName)) {
                            Toast.makeText(getActivity(), "Please enter your name!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.isEmpty(userContact)) {
                            Toast.makeText(getActivity(), "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Email is optional: an empty field passes, and only a non-empty value
                        // must pass AppUtils.isValidEmail.
                        if (!TextUtils.isEmpty(userEmail) && !AppUtils.isValidEmail(userEmail)) {
                            Toast.makeText(getActivity(), "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The shared client and service are built anew before sending.
                        ApiClient.getInstance().createServiceWithInterceptor();

                        // The body is JSON with the session token, ad id and the trimmed form
                        // values, encoded as UTF-8 bytes; on an encoding error the user sees a
                        // toast and the dialog stays open.
                        JSONObject jsonObject = new JSONObject();
                        RequestBody body = null;
                        try {
                            jsonObject.put("token", userSession.token);
                            jsonObject.put("ad_id", adId);
                            jsonObject.put("name", userName);
                            jsonObject.put("phone", userContact);
                            jsonObject.put("email", userEmail);
                            body = RequestBody.create(MediaType.parse("application/json"),
                                    jsonObject.toString().getBytes("UTF-8"));
                        } catch (JSONException | UnsupportedEncodingException e) {
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            return;
                        }
                        // Shown before enqueueing; both callback paths below dismiss it unless a
                        // retry is in progress.
                        progressDialog.show();

                        ApiClient.getInstance().getApiService().saveInfo(body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                    // The server's "messages" text is always toasted, but the form
                                    // closes only when status is "ok", so the user keeps the input
                                    // to correct it otherwise.
                                    if (jsonObject.getString("status").equalsIgnoreCase("ok") && inquiryDialog != null) {
                                        inquiryDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    // A null body, non-JSON text or missing keys all end here with
                                    // a generic toast, and the dialog stays open.
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // ApiCallback.onFailure may schedule a retry; while isRetrying()
                                // is true, the spinner stays up and no error toast is shown,
                                // leaving that to the final attempt.
                                super.onFailure(call, t);
                                if (isRetrying()) {
                                    return;
                                }

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });

                // Cancel only closes the dialog; nothing is sent.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (inquiryDialog != null) {
                            inquiryDialog.dismiss();
                        }
                    }
                });

                // Whichever button closes the form, the host window's soft-input mode is set to
                // always hidden so the keyboard does not reappear; errors here, for example a
                // detached activity, are only logged.
                inquiryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                inquiryDialog.show();
            }
        });

    }

    /**
     * Activity start is reported to Google Analytics only in release builds; onStop mirrors this
     * with the same check, so starts and stops stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // report activity start to analytics
        if (BuildConfig.BUILD_TYPE.equals("release")) {
            GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop tracking
        if (BuildConfig.BUILD_TYPE.equals("release")) {
            GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns parsed user account details
     *
     * @return - returns the ModulePermissions object
     */
    protected ModulePermissions getUserDetails() {

        // Only teachers and admins get permissions: their accessRights JSON is parsed into
        // ModulePermissions. No session, another role, or null or empty rights returns null, so
        // callers must handle null.
        if (userSession != null && (userSession.isTeacher() || userSession.isAdmin())) {
            if (userSession.accessRights != null && userSession.accessRights.length() != 0) {
                return new Gson().fromJson(userSession.accessRights, ModulePermissions.class);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Closes a spinner still showing when the view is torn down, so it does not outlive the
     * fragment's UI; any error while dismissing is only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // dismiss progress dialog
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses the currently focused view's window token to hide the keyboard; when nothing has focus
     * it does nothing.
     */
    protected void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

}
