/*
 * Shows one student's profile, picked by the "userID" extra, by fetching a record from the server
 * and filling in the name, classes, contact details, dates, status and parent details. onCreate
 * checks the extra, binds every view and wires the call, announcement and edit buttons, then
 * starts the fetch. The main layout stays hidden until a response reports an ok status. The fetch
 * callback stores phone numbers as tags on the call buttons and builds editProfileIntent, which
 * the edit button needs before it does anything. When the edit screen returns RESULT_OK, the
 * profile is fetched again so the screen shows the saved values.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses progressDialog, currentUser, getUserProfile and loadAd from BaseAppCompatActivity. The
 * fields below are assigned in onCreate or in the fetch callback.
 */
public class StudentProfileActivity extends BaseAppCompatActivity {

    /**
     * The three call buttons each read their phone number from their own view tag, and the fetch
     * callback sets that tag only when the matching field is non-empty.
     */
    ImageView backButton, callButton, editButton, announcementButton, parentCallButton, parentEmergencyCallButton;
    ImageView profileImage;
    private View mainLayout;
    TextView nameText, classesText, rollNoText, grNoText, phoneText, emailText, addressText, genderText, birthDateText,
            admissionDateText, jobTypeText, statusText, noRecordText;
    TextView parentNameText, parentEmailText, parentAddressText, parentPhoneText, parentEmergencyPhoneText;

    /**
     * Each container wraps a label and its value, so a whole row can be hidden when the server
     * sends an empty value for it.
     */
    View classesContainer, rollNoContainer, grNoContainer, phoneContainer, emailContainer, addressContainer, birthDateContainer,
            admissionDateContainer, jobTypeContainer, statusContainer;
    View parentNameContainer, parentEmailContainer, parentAddressContainer, parentPhoneContainer, parentEmergencyPhoneContainer;
    /**
     * Stays null until a fetch reports an ok status, and the edit click handler ignores taps while
     * it is null, so editing is impossible before the first such load completes.
     */
    private Intent editProfileIntent;


    /**
     * Comes from the "userID" extra and is reused for the server request, the announcement screen
     * (under "student_id") and the edit screen (under "userID").
     */
    private String studentId;
    /**
     * The same field is used to launch the edit screen and to recognise its result in
     * onActivityResult, so both sides stay in step if the value changes.
     */
    private final int editRequestCode = 45;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);

        // TextUtils.isEmpty treats a missing extra (null) and an empty string alike. The return
        // stops the rest of onCreate, so no views are bound and no request is sent for an activity
        // that is finishing.
        if (TextUtils.isEmpty(getIntent().getStringExtra("userID"))) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        studentId = getIntent().getStringExtra("userID");

        // Runs before the fetch at the end of onCreate obtains the service through getApiService.
        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(findViewById(R.id.adView), 32);

        mainLayout = findViewById(R.id.mainLayout);
        // Hidden until a response reports an ok status. On every other outcome noRecordText is
        // shown in its place.
        mainLayout.setVisibility(View.GONE);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        announcementButton = (ImageView) findViewById(R.id.ivAnnouncement);
        announcementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityOneToOneAnnouncement.class);
                // The announcement screen receives the same id under a different key than the one
                // this screen reads.
                intent.putExtra("student_id", studentId);
                startActivity(intent);
            }
        });

        editButton = (ImageView) findViewById(R.id.ivEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first successful load, or after a first load that failed, do
                // nothing.
                if (editProfileIntent == null) {
                    return;
                }
                startActivityForResult(editProfileIntent, editRequestCode);
            }
        });
        // Hidden when no stored profile exists or when its student.edit flag is 0; any other value
        // shows the button. This is checked once at creation and is not re-evaluated after a
        // reload.
        editButton.setVisibility(getUserProfile() == null || getUserProfile().student.edit == 0 ? View.GONE : View.VISIBLE);

        profileImage = (ImageView) findViewById(R.id.ivProfileImage);

        callButton = (ImageView) findViewById(R.id.ivCall);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the phone number stored by the fetch callback; the phone row is
                // hidden when that number is empty.
                AppUtils.dialPhone(StudentProfileActivity.this, view.getTag().toString());
            }
        });

        parentCallButton = (ImageView) findViewById(R.id.ivParentPhone);
        parentCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dialPhone(StudentProfileActivity.this, view.getTag().toString());
            }
        });

        parentEmergencyCallButton = (ImageView) findViewById(R.id.ivParentPhoneEmergency);
        parentEmergencyCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dialPhone(StudentProfileActivity.this, view.getTag().toString());
            }
        });


        nameText = (TextView) findViewById(R.id.tvName);
        classesText = (TextView) findViewById(R.id.tvClasses);
        rollNoText = (TextView) findViewById(R.id.tvRollNo);
        grNoText = (TextView) findViewById(R.id.tvGRNo);
        phoneText = (TextView) findViewById(R.id.tvPhone);
        emailText = (TextView) findViewById(R.id.tvEmail);
        addressText = (TextView) findViewById(R.id.tvAddress);
        genderText = (TextView) findViewById(R.id.tvGender);

        birthDateText = (TextView) findViewById(R.id.tvBirthDate);
        admissionDateText = (TextView) findViewById(R.id.tvAdmissionDate);
        jobTypeText = (TextView) findViewById(R.id.tvJobType);
        statusText = (TextView) findViewById(R.id.tvStatus);

        parentNameText = (TextView) findViewById(R.id.tvParentName);
        parentEmailText = (TextView) findViewById(R.id.tvParentEmail);
        parentAddressText = (TextView) findViewById(R.id.tvParentAddress);
        parentPhoneText = (TextView) findViewById(R.id.tvParentPhone);
        parentEmergencyPhoneText = (TextView) findViewById(R.id.tvParentPhoneEmergency);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);

        classesContainer = findViewById(R.id.containerClasses);
        rollNoContainer = findViewById(R.id.containerRollNo);
        grNoContainer = findViewById(R.id.containerGRNo);
        phoneContainer = findViewById(R.id.containerPhone);
        emailContainer = findViewById(R.id.containerEmail);
        addressContainer = findViewById(R.id.containerAddress);
        birthDateContainer = findViewById(R.id.containerBirthDate);
        admissionDateContainer = findViewById(R.id.containerAdmissionDate);
        jobTypeContainer = findViewById(R.id.containerJobType);
        statusContainer = findViewById(R.id.containerStatus);

        parentNameContainer = findViewById(R.id.containerParentName);
        parentEmailContainer = findViewById(R.id.containerParentEmail);
        parentAddressContainer = findViewById(R.id.containerParentAddress);
        parentPhoneContainer = findViewById(R.id.containerParentPhone);
        parentEmergencyPhoneContainer = findViewById(R.id.containerParentPhoneEmergency);

        // Called last because its callback writes to every view bound above.
        fetchPopupAd();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the edit screen triggers a reload; a cancel or any other
        // request code leaves the shown data unchanged.
        if (requestCode == editRequestCode && resultCode == RESULT_OK) {
            fetchPopupAd();
        }
    }

    // Loads the student's profile from the server and fills in the screen
    private void fetchPopupAd() {
        // When offline, no request is made and the no-record text is shown with whatever text it
        // already holds.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            mainLayout.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            progressDialog.show();
            // Authenticates with the inherited currentUser token and asks for the record of
            // studentId; ApiCallback is handed the dialog so it can manage it too.
            ApiClient.getInstance().getApiService().getStudentSearchByUserId(currentUser.token, studentId).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The isShowing check avoids dismissing a dialog that ApiCallback may already
                    // have closed.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        // Retrofit's body() is null for non-success HTTP codes, so that case, like
                        // any JSON error, lands in the catch block and shows the parsing error
                        // text.
                        JSONObject object = new JSONObject(response.body().string());
                        // Compared ignoring case, so "OK" and "ok" both pass. Any other status
                        // shows the server's "messages" text instead of the profile.
                        if (!object.getString("status").equalsIgnoreCase("ok")) {
                            mainLayout.setVisibility(View.GONE);
                            noRecordText.setText(object.getString("messages"));
                            noRecordText.setVisibility(View.VISIBLE);
                            return;
                        }
                        mainLayout.setVisibility(View.VISIBLE);
                        // Only the first element of data is used; an empty array throws and ends
                        // in the parsing error branch.
                        JSONObject mainObj = object.getJSONArray("data").getJSONObject(0);

                        // NO_CACHE and NO_STORE skip Picasso's memory cache, so after a reload a
                        // photo changed on the edit screen is fetched again rather than shown from
                        // memory.
                        Picasso.with(getApplicationContext()).load(AppUtils.getProfileImageUrl(mainObj.getString("user_name")))
                                .placeholder(R.drawable.ic_default_user_photo)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .error(R.drawable.ic_default_user_photo)
                                .transform(new CircleTransform())
                                .into(profileImage);
                        // Any is_active value other than "0" counts as active. The status text
                        // further down uses the same rule.
                        profileImage.setBackgroundResource(!mainObj.getString("is_active").equalsIgnoreCase("0") ?
                                R.drawable.circle_staff_active_stroke : R.drawable.circle_staff_inactive_stroke);

                        nameText.setText(mainObj.getString("first_name") + " " + mainObj
                                .getString("last_name"));

                        // For classes {standard "5", division "A"} and {standard "6", division
                        // "B"}, the loop builds "[5 - A] [6 - B] " with a trailing space. An empty
                        // array leaves the string empty and hides the row.
                        JSONArray classesArray = mainObj.getJSONArray("classes");
                        String classesStr = "";
                        for (int i = 0; i < classesArray.length(); i++) {
                            classesStr += "[" + classesArray.getJSONObject(i).getString("standard") + " - " +
                                    classesArray.getJSONObject(i).getString("division") + "] ";
                        }
                        if (!TextUtils.isEmpty(classesStr)) {
                            classesText.setText(classesStr);
                            classesContainer.setVisibility(View.VISIBLE);
                        } else {
                            classesContainer.setVisibility(View.GONE);
                        }

                        // getString throws when a key is absent, so each key read here must be
                        // present in the response even when its value is empty, or the whole
                        // screen falls back to the parsing error.
                        if (!TextUtils.isEmpty(mainObj.getString("rollNumber"))) {
                            rollNoText.setText(mainObj.getString("rollNumber"));
                            rollNoContainer.setVisibility(View.VISIBLE);
                        } else {
                            rollNoContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("gr_number"))) {
                            grNoText.setText(mainObj.getString("gr_number"));
                            grNoContainer.setVisibility(View.VISIBLE);
                        } else {
                            grNoContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("phone_no"))) {
                            // The tag is set together with the visible row, so the dial action
                            // uses the same number the user sees.
                            callButton.setTag(mainObj.getString("phone_no"));
                            phoneText.setText(mainObj.getString("phone_no"));
                            phoneContainer.setVisibility(View.VISIBLE);
                        } else {
                            phoneContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("email"))) {
                            emailText.setText(mainObj.getString("email"));
                            emailContainer.setVisibility(View.VISIBLE);
                        } else {
                            emailContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("address_line_1"))) {
                            addressText.setText(mainObj.getString("address_line_1"));
                            addressContainer.setVisibility(View.VISIBLE);
                        } else {
                            addressContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("birth_date"))) {
                            birthDateText.setText(mainObj.getString("birth_date"));
                            birthDateContainer.setVisibility(View.VISIBLE);
                        } else {
                            birthDateContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("admission_date"))) {
                            admissionDateText.setText(mainObj.getString("admission_date"));
                            admissionDateContainer.setVisibility(View.VISIBLE);
                        } else {
                            admissionDateContainer.setVisibility(View.GONE);
                        }

                        // Unlike the other fields, no container is toggled here; an empty gender
                        // leaves the text view as it was.
                        if (!TextUtils.isEmpty(mainObj.getString("gender"))) {
                            genderText.setText(mainObj.getString("gender"));
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("parent_name"))) {
                            parentNameText.setText(mainObj.getString("parent_name"));
                            parentNameContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentNameContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("parent_email"))) {
                            parentEmailText.setText(mainObj.getString("parent_email"));
                            parentEmailContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentEmailContainer.setVisibility(View.GONE);
                        }

                        // The parent address row is filled from permanent_address1, not from the
                        // student's address_line_1 shown above.
                        if (!TextUtils.isEmpty(mainObj.getString("permanent_address1"))) {
                            parentAddressText.setText(mainObj.getString("permanent_address1"));
                            parentAddressContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentAddressContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("parent_phone_no"))) {
                            parentCallButton.setTag(mainObj.getString("parent_phone_no"));
                            parentPhoneText.setText(mainObj.getString("parent_phone_no"));
                            parentPhoneContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentPhoneContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(mainObj.getString("parent_emergency_phone_no"))) {
                            parentEmergencyCallButton.setTag(mainObj.getString("parent_emergency_phone_no"));
                            parentEmergencyPhoneText.setText(mainObj.getString("parent_emergency_phone_no"));
                            parentEmergencyPhoneContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentEmergencyPhoneContainer.setVisibility(View.GONE);
                        }

                        // Status is always shown, unlike the other rows, because it is derived
                        // from is_active rather than taken as text.
                        statusText.setText(!mainObj.getString("is_active").equalsIgnoreCase("0") ?
                                "ACTIVE" : "INACTIVE");
                        statusContainer.setVisibility(View.VISIBLE);

                        // Pass the student's information on to the edit screen

                        editProfileIntent = new Intent(getApplicationContext(), EditProfileActivity.class);
                        // Each ternary stores "" rather than leaving an extra absent, so the edit
                        // screen always finds every key. The values mirror what this screen
                        // displays.
                        editProfileIntent.putExtra("email", !TextUtils.isEmpty(mainObj.getString("email")) ?
                                mainObj.getString("email") : "");
                        editProfileIntent.putExtra("phone", !TextUtils.isEmpty(mainObj.getString("phone_no")) ?
                                mainObj.getString("phone_no") : "");
                        editProfileIntent.putExtra("address", !TextUtils.isEmpty(mainObj.getString("address_line_1")) ?
                                mainObj.getString("address_line_1") : "");
                        editProfileIntent.putExtra("userName", !TextUtils.isEmpty(mainObj.getString("user_name")) ?
                                mainObj.getString("user_name") : "");
                        editProfileIntent.putExtra("imageUrl", !TextUtils.isEmpty(mainObj.getString("user_name")) ?
                                AppUtils.getProfileImageUrl(mainObj.getString("user_name")) : "");
                        // The value is studentId from this screen's own extra, not a field from
                        // the response.
                        editProfileIntent.putExtra("userID", !TextUtils.isEmpty(studentId) ?
                                studentId : "");
                        editProfileIntent.putExtra("fromStaff", true);
                        editProfileIntent.putExtra("gender", !TextUtils.isEmpty(mainObj.getString("gender")) ?
                                mainObj.getString("gender") : "");
                        // Read back from nameText set above, so it holds "first last" exactly as
                        // displayed, including the single space.
                        editProfileIntent.putExtra("student_name", !TextUtils.isEmpty(nameText.getText().toString()) ?
                                nameText.getText().toString() : "");


                    } catch (Exception e) {
                        // Views filled before the exception keep their new values but stay hidden
                        // with the layout. editProfileIntent keeps whatever it held before this
                        // response.
                        e.printStackTrace();
                        mainLayout.setVisibility(View.GONE);
                        noRecordText.setText(getString(R.string.toast_parsing_error));
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    super.onFailure(call, t);
                    // While the callback reports it is retrying, this returns early and leaves the
                    // dialog and layout as they are for the next attempt.
                    if (isRetrying())
                        return;
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    // Shown for failures without a response, after the dialog is closed.
                    mainLayout.setVisibility(View.GONE);
                    noRecordText.setText(getString(R.string.server_error));
                    noRecordText.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
