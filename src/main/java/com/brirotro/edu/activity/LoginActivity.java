/*
 * Runs the sign-in screen: it restores remembered credentials, checks that the username and
 * password are not blank, and hands them to LoginTask when a network is available. It also links
 * out to password recovery, the contact page, registration and OTP login. A quiz trial path reads
 * two default-preference flags to choose between offering registration, replaying the quiz, or
 * collecting a name, contact and email. That collection step stores the inputs in activity fields
 * and shows progressDialog. DeviceIdRegistrationTask then fetches the advertising ID off the main
 * thread, posts everything to saveQuizUserData, and opens QuizPlayActivity when the status is
 * "ok". On creation the screen also cancels all FirebaseJobDispatcher jobs and disables SyncState.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.LoginTask;
import com.brirotro.edu.utils.PreferenceStore;
import com.brirotro.edu.utils.SyncState;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited progressDialog field, which the quiz trial flow shows before its request
 * and dismisses in the callbacks.
 */
public class LoginActivity extends BaseAppCompatActivity {
    private Context context;
    private EditText usernameEdit, passwordEdit;
    private CheckBox rememberMeCheckBox;
    private Button loginOtpButton;
    private TextView orText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // context must be set before the PreferenceStore below and the click handlers use it for
        // toasts, intents and network checks.
        context = this;
        usernameEdit = (EditText) findViewById(R.id.etUsername);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // An editor action whose id equals 123 starts the same login flow as the sign-in
                // button. Returning false does not consume the event, so default handling still
                // runs.
                if (i == 123) attemptLogin();
                return false;
            }
        });
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        rememberMeCheckBox = (CheckBox) findViewById(R.id.rememberMeCheckBox);
        loginOtpButton = (AppCompatButton) findViewById(R.id.login_otp_button);
        orText = (TextView) findViewById(R.id.or_tv);
        // Remembered credentials are read from a PreferenceStore named "RememberMePref" under the
        // keys "username" and "pass".
        PreferenceStore store = new PreferenceStore(context, "RememberMePref", "YOUR_SECURE_PREFS_KEY", true);
        // The checkbox reflects whether a username was saved earlier. The two fields are filled
        // from the store either way.
        if (!TextUtils.isEmpty(store.getString("username"))) {
            rememberMeCheckBox.setChecked(true);
        }
        usernameEdit.setText(store.getString("username"));
        passwordEdit.setText(store.getString("pass"));
        // Sync is switched off through the shared SyncState instance while the user is on the
        // login screen.
        SyncState.getInstance().setEnabled(false);
        if ("mainline".equals("maplegrove")) {
            findViewById(R.id.containerQuizTrial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showQuizTrialDialog();
                }
            });
            ViewAnimationUtils2.animateView(findViewById(R.id.containerQuizTrial));
        }
        if ("mainline".equals("cedarpoint")) {
            findViewById(R.id.change_instituteTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchPopupAd();
                }
            });
            fetchPopupAd();
        }
        // The OTP login button and its "or" separator are made visible unconditionally.
        loginOtpButton.setVisibility(View.VISIBLE);
        orText.setVisibility(View.VISIBLE);
        // Despite its name, this call cancels every job scheduled with FirebaseJobDispatcher (see
        // dismissPopupAd).
        dismissPopupAd();
    }

    private void fetchPopupAd() {
        // Inflates a two-option chooser whose containers each swap the logo on the login screen.
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_selection_creating_impact, null);
        LinearLayout training_container = (LinearLayout) dialogView.findViewById(R.id.training_container);
        LinearLayout banking_container = (LinearLayout) dialogView.findViewById(R.id.banking_container);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // user has to pick one of the two containers.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LoginActivity.this).setView(dialogView).setCancelable(false).create();
        training_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check avoids dismissing a dialog that is already gone.
                if (dialog.isShowing())
                    dialog.dismiss();
                ((ImageView) findViewById(R.id.ivAppLogo)).setImageResource(R.drawable.creatingimpact_training);
            }
        });
        banking_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
                ((ImageView) findViewById(R.id.ivAppLogo)).setImageResource(R.drawable.creatingimpact_banking);
            }
        });
        dialog.show();
    }

    // Runs the job dispatcher action on a dispatcher backed by a fresh driver
    private void dismissPopupAd() {
        try {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
            // cancelAll clears every job this app scheduled through the dispatcher, so no pending
            // background work survives a return to login.
            dispatcher.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity with finish() instead of using the default back handling.
        finish();
    }

    public void onClickForgotPassword(View view) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        // The username is passed untrimmed, exactly as typed, under the "username" extra.
        intent.putExtra("username", usernameEdit.getText().toString());
        startActivity(intent);
    }

    public void onClickContactUs(View v) {
        Intent contactSupportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school-portal.example/#contact"));
        // resolveActivity returns null when no installed app can handle ACTION_VIEW for the URL.
        // In that case a toast is shown rather than starting an activity that would fail.
        if (contactSupportIntent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(contactSupportIntent);
        } else {
            Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check for Username and Password Field and start API call
     */
    private void attemptLogin() {
        // The keyboard is hidden first, so the toasts and focus changes below are visible.
        hideKeyboard();
        //First check for empty fields
        if (usernameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(context, context.getResources().getString(R.string.error_login_username), Toast.LENGTH_SHORT);
            usernameEdit.requestFocus();
            return;
        } else if (passwordEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(context, context.getResources().getString(R.string.error_login_password), Toast.LENGTH_SHORT);
            passwordEdit.requestFocus();
            return;
        }
        // Without a network no task is created and a no-internet toast is shown.
        if (AppUtils.isNetworkAvailable(context)) {
            // Both values are trimmed again here. LoginTask receives them together with a false
            // flag and the remember-me state.
            new LoginTask(context, usernameEdit.getText().toString().trim(),
                    passwordEdit.getText().toString().trim(), false, rememberMeCheckBox.isChecked());
        } else {
            AppUtils.showNoInternetToast(context);
        }
    }

    public void onClickRegistration(View v) {
        Intent registrationIntent = new Intent(LoginActivity.this, MunimjiRegistrationActivity.class);
        startActivity(registrationIntent);
    }

    public void onClickLoginWithOtp(View v) {
        Intent intent = new Intent(LoginActivity.this, LoginWithOtpActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog is kept in a field so the registration callback can dismiss it. The three user
     * fields are written by the OK handler and read by DeviceIdRegistrationTask.
     */
    AlertDialog quizTrialDialog;
    String userName, userContact, userEmail;

    private void showQuizTrialDialog() {
        // Two default-preference flags steer the flow. Once the info is submitted, the completed
        // flag decides between the registration prompt and opening the quiz directly.
        boolean userInfoAlreadySubmitted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("quizTrialUserInfoSubmitted", false);
        if (userInfoAlreadySubmitted) {
            boolean quizAlreadyCompleted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("quizTrialCompleted", false);
            if (quizAlreadyCompleted) {
                new AlertDialog.Builder(this)
                        .setTitle("Congratulations")
                        .setMessage("You have already completed the Quiz Trial.\nYou can proceed for REGISTRATION to unlock the full App.")
                        .setPositiveButton("YES! REGISTER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onClickRegistration(null);
                            }
                        })
                        .setNegativeButton("NO! I WANT TO PLAY TRIAL AGAIN!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openQuizTrial();
                            }
                        })
                        .show();
            } else {
                openQuizTrial();
            }
        } else {
            // No info has been submitted yet, so an input dialog collects name, contact and email
            // before any quiz can start.
            final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_quiz_trial_user_info, null);
            quizTrialDialog = new AlertDialog.Builder(this)
                    .setView(dialogView).create();
            AppCompatButton btnOk = (AppCompatButton) dialogView.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Network is checked before the inputs are read, so nothing is stored while
                    // offline.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternetToast(getApplicationContext());
                        return;
                    }
                    userName = ((EditText) dialogView.findViewById(R.id.etUserName)).getText().toString().trim();
                    userContact = ((EditText) dialogView.findViewById(R.id.etUserContact)).getText().toString().trim();
                    userEmail = ((EditText) dialogView.findViewById(R.id.etUserEmail)).getText().toString().trim();
                    if (TextUtils.isEmpty(userName)) {
                        Toast.makeText(getApplicationContext(), "Please enter your name!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(userContact)) {
                        Toast.makeText(getApplicationContext(), "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Email is optional: it is validated only when non-empty, whereas name and
                    // contact are required.
                    if (!TextUtils.isEmpty(userEmail) && !AppUtils.isValidEmail(userEmail)) {
                        Toast.makeText(getApplicationContext(), "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The progress dialog shown here is dismissed in submitRegistration's
                    // callbacks or its JSON-building error path.
                    progressDialog.show();
                    new DeviceIdRegistrationTask(LoginActivity.this).execute();
                }
            });
            // When the info dialog closes by any route, the activity window is set to keep the
            // soft keyboard hidden. Failures are printed only.
            quizTrialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    try {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            quizTrialDialog.show();
        }
    }

    /**
     * A static nested class holding only a WeakReference does not keep the activity alive while
     * the background lookup runs.
     */
    private static class DeviceIdRegistrationTask extends AsyncTask<Void, Void, String> {
        private WeakReference<LoginActivity> activityRef;

        DeviceIdRegistrationTask(LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on the background thread from doInBackground. Each Play services or IO failure is
         * printed and leaves adInfo null. The getId call then throws NullPointerException, which
         * is caught, so the result is null.
         */
        protected String fetchAdvertisingId(Void... voids) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityRef.get());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String id = null;
            try {
                id = adInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return id;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchAdvertisingId(voids);
        }

        @Override
        protected void onPostExecute(final String deviceId) {
            // onPostExecute runs on the main thread, so the dialogs and toasts in
            // submitRegistration touch the UI safely.
            submitRegistration(deviceId);
        }

        protected void submitRegistration(String deviceId) {
            final LoginActivity activity = activityRef.get();
            // The task outlives the activity if the user leaves, so it stops when the activity has
            // been collected or is finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            ApiClient.getInstance().getApiService();
            JSONObject object = new JSONObject();
            RequestBody requestBody = null;
            try {
                object.put("name", activity.userName);
                object.put("email", activity.userEmail);
                object.put("phone_no", activity.userContact);
                object.put("device_type", "ANDROID");
                // With Android's org.json, putting a null value removes the key. A failed
                // advertising ID lookup therefore sends the request without "device_id".
                object.put("device_id", deviceId);
                // The JSON text is encoded as UTF-8 bytes and sent with the application/json media
                // type.
                requestBody = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                // If building the body fails, the progress dialog is closed and a generic toast is
                // shown before returning, so no request is sent.
                activity.progressDialog.dismiss();
                Toast.makeText(activity, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            Call<ResponseBody> call = ApiClient.getInstance().getApiService().saveQuizUserData(requestBody);
            // The ApiCallback receives the same progress dialog that the handlers below dismiss.
            call.enqueue(new ApiCallback<ResponseBody>(activityRef.get().progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Each callback checks isFinishing on the captured activity before touching
                    // its views.
                    if (activity.isFinishing()) return;
                    if (activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();
                    try {
                        ResponseBody apiResponse = response.body();
                        // A null body makes this line throw. The catch below turns that, and any
                        // parse error, into the generic toast.
                        String apiCallbackResponse = apiResponse.string();
                        JSONObject json = new JSONObject(apiCallbackResponse);
                        // The server's "messages" text is toasted whatever the status is.
                        Toast.makeText(activity.getApplicationContext(), json.getString("messages"), Toast.LENGTH_SHORT).show();
                        // Only a case-insensitive "ok" closes the info dialog, sets the submitted
                        // flag and opens the quiz. apply() writes the flag asynchronously, so
                        // later visits skip the info dialog.
                        if (json.getString("status").equalsIgnoreCase("ok")) {
                            if (activity.quizTrialDialog != null)
                                activity.quizTrialDialog.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("quizTrialUserInfoSubmitted", true).apply();
                            activity.openQuizTrial();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    if (activity.isFinishing()) return;
                    // super.onFailure runs first. If the callback reports a retry, the dialog is
                    // left showing and no toast appears until the retry resolves.
                    super.onFailure(call, throwable);
                    if (isRetrying()) return;
                    if (activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();
                    Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The quiz is opened with the "freeTrial" extra set to true. The same method serves the first
     * run, the replay choice and the success callback.
     */
    private void openQuizTrial() {
        Intent intent = new Intent(getApplicationContext(), QuizPlayActivity.class);
        intent.putExtra("freeTrial", true);
        startActivity(intent);
    }
}
