/*
 * Shows one staff member's profile from a StaffMember that Gson builds out of the "staffBean"
 * extra. onCreate stops early with a toast when the intent has no extras. Otherwise it loads the
 * photo, sets name and designation, and reveals each optional detail row only when its value is
 * non-empty. The status row is always shown, and the call button dials the stored phone number.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.StaffMember;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

public class StaffProfileActivity extends BaseAppCompatActivity {

    private StaffMember staff;

    ImageView backButton, profileImage, callButton;
    TextView nameText, designationText, classesText, subjectsText, phoneText, emailText, addressText, joiningDateText, jobTypeText, statusText;
    View classesContainer, subjectsContainer, phoneContainer, emailContainer, containerAddress, containerJoiningDate, containerJobType, containerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_profile);

        Bundle args = getIntent().getExtras();
        // The return matters: without it the code below would keep running on a finishing activity
        // with no extras to read.
        if (args == null) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        loadAd(findViewById(R.id.adView), 78);

        // Every view below reads from this object, so it must be set before any listener or text
        // is wired.
        staff = new Gson().fromJson(args.getString("staffBean"), StaffMember.class);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        profileImage = (ImageView) findViewById(R.id.ivProfileImage);
        callButton = (ImageView) findViewById(R.id.ivCall);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads staff.phoneNo when the button is tapped, not when the listener is set.
                AppUtils.dialPhone(StaffProfileActivity.this, staff.phoneNo);
            }
        });

        nameText = (TextView) findViewById(R.id.tvName);
        designationText = (TextView) findViewById(R.id.tvDesignation);
        classesText = (TextView) findViewById(R.id.tvClasses);
        subjectsText = (TextView) findViewById(R.id.tvSubjects);
        phoneText = (TextView) findViewById(R.id.tvPhone);
        emailText = (TextView) findViewById(R.id.tvEmail);
        addressText = (TextView) findViewById(R.id.tvAddress);
        joiningDateText = (TextView) findViewById(R.id.tvJoiningDate);
        jobTypeText = (TextView) findViewById(R.id.tvJobType);
        statusText = (TextView) findViewById(R.id.tvStatus);

        classesContainer = findViewById(R.id.containerClasses);
        subjectsContainer = findViewById(R.id.containerSubjects);
        phoneContainer = findViewById(R.id.containerPhone);
        emailContainer = findViewById(R.id.containerEmail);
        containerAddress = findViewById(R.id.containerAddress);
        containerJoiningDate = findViewById(R.id.containerJoiningDate);
        containerJobType = findViewById(R.id.containerJobType);
        containerStatus = findViewById(R.id.containerStatus);

        // The URL is derived from userName; the default photo is shown while loading and on error,
        // and CircleTransform crops the result to a circle.
        Picasso.with(getApplicationContext()).load(AppUtils.getProfileImageUrl(staff.userName)).placeholder(R.drawable.ic_default_user_photo).error(R.drawable.ic_default_user_photo).transform(new CircleTransform()).into(profileImage);
        // The ring around the photo comes from the status flag: active and inactive use different
        // stroke drawables.
        profileImage.setBackgroundResource(staff.status ? R.drawable.circle_staff_active_stroke : R.drawable.circle_staff_inactive_stroke);

        nameText.setText(staff.firstName + " " + staff.lastName);

        designationText.setText(staff.degree);
        // The designation line shows the degree field and is hidden when that is null or empty.
        designationText.setVisibility(TextUtils.isEmpty(staff.degree) ? View.GONE : View.VISIBLE);

        // Each optional row is only ever switched to VISIBLE here; when its value is null or
        // empty, the row keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(staff.classes)) {
            classesText.setText(staff.classes);
            classesContainer.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(staff.subjects)) {
            subjectsText.setText(staff.subjects);
            subjectsContainer.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(staff.phoneNo)) {
            phoneText.setText(staff.phoneNo);
            phoneContainer.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(staff.email)) {
            emailText.setText(staff.email);
            emailContainer.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(staff.addressLine1)) {
            addressText.setText(staff.addressLine1);
            containerAddress.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(staff.joinDate)) {
            joiningDateText.setText(staff.joinDate);
            containerJoiningDate.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(staff.jobType)) {
            jobTypeText.setText(staff.jobType);
            containerJobType.setVisibility(View.VISIBLE);
        }
        // Unlike the other rows, status is shown in every case, as ACTIVE or INACTIVE from the
        // boolean.
        statusText.setText(staff.status ? "ACTIVE" : "INACTIVE");
        containerStatus.setVisibility(View.VISIBLE);
    }

}
