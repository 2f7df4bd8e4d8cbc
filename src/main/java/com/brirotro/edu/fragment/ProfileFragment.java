/*
 * A screen fragment that fetches one profile from the server and shows it: the signed-in user's
 * own, or a child's when arguments name one. onCreate builds a single reusable callback, and
 * onCreateView binds the views, reads the arguments, sets which rows show and then calls
 * loadProfile. loadProfile picks the request from the arguments or the session's user type; the
 * callback fills the fields, hides empty ones and swaps in "no data" containers. The options menu
 * opens password change or profile editing, and a successful edit result runs the photo and
 * profile loading again.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.ResponseBody;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.ChangePasswordActivity;
import com.brirotro.edu.activity.EditProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ProfileFragment contains fragments functionality for
 * loading user profile
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult for the edit screen and matched in
     * onActivityResult, so only that result triggers a reload.
     */
    private final int editRequestCode = 45;

    private Context context;

    private TextView noRecordText;

    private LinearLayout mainLayout;

    private TextView nameText;

    private TextView emailText;

    private TextView addressText;

    private TextView phoneText;

    private TextView emergencyPhoneText;
    private TextView grNumberText;

    private TextView standardDivisionText;

    /**
     * Working values for turning the server's birth date into display text; only the success
     * callback writes them.
     */
    private SimpleDateFormat dateFormat;

    private Calendar birthCalendar;

    private String[] birthDateParts;

    private String birthDateText;

    private ImageView profilePic;

    private String imageUrl;
    private TextView designationText;

    /**
     * Non-null when the fragment was opened with arguments naming a child. It sends the request to
     * getStudentProfile with studentId, hides the change-password item and shows the GR and class
     * rows.
     */
    private Bundle arguments;

    private String childUsername;
    private String studentId;

    /**
     * Read from the "singleChildren" argument; when true, the success callback sets the image URL,
     * loads the photo and sets the toolbar title instead of loadProfile and onCreateView.
     */
    private boolean singleChildMode;
    private View containerNoEmail;
    private View containerNoAddress;
    private View containerNoPhone;

    /**
     * Created once in onCreate and reused by every loadProfile call, including the reload after an
     * edit.
     */
    private ApiCallback<ResponseBody> profileCallback;

    /**
     * Values kept from the last successful response to prefill the edit screen; they stay null
     * when the server sent an empty field, and onOptionsItemSelected turns null into "".
     */
    String address ,email ,phone;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Runs in onCreate, before onCreateView calls loadProfile, so it always precedes the first
        // profile request.
        ApiClient.getInstance().createServiceWithInterceptor();

        // Shares the fragment's progressDialog so each outcome can dismiss it; every view it
        // touches is bound in onCreateView before loadProfile sends the request.
        profileCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // The reply is read as text and parsed as JSON; any exception here or below,
                    // such as a missing key, goes to the catch block and shows the parsing-error
                    // message.
                    String s = response.body().string();
                    JSONObject jsonObject = new JSONObject(s);

                    // Status is compared case-insensitively; anything other than "ok" leaves the
                    // main layout hidden and shows the profile-view error instead.
                    String apiStatus = jsonObject.getString("status");
                    if (apiStatus.equalsIgnoreCase("ok")) {

                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Only the first element of "data" is used; an empty array throws and ends
                        // in the parsing-error path.
                        JSONObject dataObject = jsonArray.getJSONObject(0);
                        // Sessions that are not students get birth date and gender rows, students
                        // get the roll number, so a parent viewing a child still takes the
                        // birth-date branch.
                        if (!userSession.isStudent()) {
                            // An empty value or the all-zero date "0000-00-00" gives blank text
                            // instead of a parsed date.
                            if (dataObject.getString("birth_date").isEmpty()
                                    || dataObject.getString("birth_date").equalsIgnoreCase("0000-00-00")) {
                                birthDateText = "";
                            } else {
                                // Expects year-month-day; "2005-03-14" splits to 2005, 3 and 14,
                                // and the month becomes index 2 because GregorianCalendar months
                                // start at zero. A non-numeric part throws into the parsing-error
                                // path.
                                birthDateParts = dataObject.getString("birth_date").split("-");
                                birthCalendar = new GregorianCalendar(Integer.parseInt(birthDateParts[0]),
                                        Integer.parseInt(birthDateParts[1]) - 1, Integer.parseInt(birthDateParts[2]));
                                dateFormat = AppUtils.getDisplayDateFormat();
                                birthDateText = dateFormat.format(birthCalendar.getTime());
                            }

                            ((TextView) getActivity().findViewById(R.id.user_birth_date))
                                    .setText(birthDateText);
                            // The birth-date row is made visible even when its text is blank.
                            getActivity().findViewById(R.id.user_birth_date).setVisibility(View.VISIBLE);

                            // When "gender" is absent the row keeps whatever visibility the layout
                            // gave it.
                            if (dataObject.has("gender")) {
                                if (!TextUtils.isEmpty(dataObject.getString("gender").trim())) {
                                    getActivity().findViewById(R.id.user_gender).setVisibility(View.VISIBLE);
                                    ((TextView) getActivity().findViewById(R.id.user_gender))
                                            .setText(AppUtils.capitalize(dataObject.getString("gender")));
                                } else {
                                    getActivity().findViewById(R.id.user_gender).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            ((TextView) getActivity().findViewById(R.id.user_roll_number))
                                    .setText(getPreference("roll_no") + ": " + dataObject.getString("rollNumber"));
                            getActivity().findViewById(R.id.user_roll_number).setVisibility(View.VISIBLE);
                        }
                        // The name set here is replaced by the capitalized version a few lines
                        // below; this branch also takes the photo from childUsername and uses the
                        // child's name as the toolbar title.
                        if (singleChildMode) {
                            nameText.setText(dataObject.getString("first_name") + " " +
                                    dataObject.getString("last_name"));
                            imageUrl = AppUtils.getProfileImageUrl(childUsername);

                            if (AppUtils.isNetworkAvailable(context))
                                loadProfilePhoto();

                            ((SuperActivity) context).setToolbarTitle(AppUtils.capitalize(dataObject.getString("first_name"))
                                    + " " + AppUtils.capitalize(dataObject.getString("last_name")));

                        }

                        // First and last names are each passed through AppUtils.capitalize before
                        // joining with a space.
                        nameText.setText(AppUtils.capitalize(dataObject.getString("first_name"))
                                + " " + AppUtils.capitalize(dataObject.getString("last_name")));

                        if (TextUtils.isEmpty(dataObject.getString("address_line_1"))) {
                            addressText.setVisibility(View.GONE);
                            address = null;
                        } else {
                            addressText.setVisibility(View.VISIBLE);
                            // The regex "\\\\" matches one literal backslash, so "O\'Brien Road"
                            // is shown as "O'Brien Road"; the stored copy gets the same cleaning.
                            addressText.setText(dataObject.getString("address_line_1").replaceAll("\\\\", ""));
                            address = dataObject.getString("address_line_1").replaceAll("\\\\", "");
                        }

                        if (TextUtils.isEmpty(dataObject.getString("email"))) {
                            emailText.setVisibility(View.GONE);
                            email = null;
                        } else {
                            emailText.setVisibility(View.VISIBLE);
                            emailText.setText(dataObject.getString("email"));
                            email = dataObject.getString("email");
                        }

                        // Unlike email and address, a missing "phone_no" key is allowed and just
                        // hides the row.
                        if (dataObject.has("phone_no") && !TextUtils.isEmpty(dataObject.getString("phone_no"))) {
                            phoneText.setVisibility(View.VISIBLE);
                            phoneText.setText(dataObject.getString("phone_no"));
                            phone = dataObject.getString("phone_no");
                        } else {
                            phoneText.setVisibility(View.GONE);
                            phone = null;
                        }

                        // GR number and classes are filled only when a student is shown: either a
                        // student session or a child named by the arguments.
                        if (userSession.isStudent() || arguments != null) {
                            grNumberText.setText(getPreference("gr_no") + ": " + dataObject.getString("gr_number"));

                            List<ClassSection> dummyClassList;
                            String classDisplay = "";
                            // Each parsed class becomes "[standard-division] ", so classes 5/A and
                            // 6/B give "[5-A] [6-B] " with a trailing space.
                            dummyClassList = AppUtils.parseClassList(dataObject.getJSONArray("classes").toString());
                            for (ClassSection currentClass : dummyClassList) {
                                classDisplay += "[" + currentClass.standard + "-" + currentClass.division + "] ";
                            }
                            standardDivisionText.setText(classDisplay);
                        }

                        if (dataObject.has("emergency_phone_no") && !TextUtils.isEmpty(dataObject.getString("emergency_phone_no"))) {
                            emergencyPhoneText.setVisibility(View.VISIBLE);
                            emergencyPhoneText.setText(dataObject.getString("emergency_phone_no"));
                        } else {
                            emergencyPhoneText.setVisibility(View.GONE);
                        }

                        // Designation is only ever made visible here, for faculty or staff with a
                        // non-empty value; other users keep the layout's visibility.
                        if ((userSession.isFaculty() || userSession.isStaff()) &&
                                dataObject.has("designation") &&
                                !TextUtils.isEmpty(dataObject.getString("designation"))) {
                            designationText.setVisibility(View.VISIBLE);
                            designationText.setText(dataObject.getString("designation"));
                        }

                        // Must run after the field checks above, since each placeholder is shown
                        // exactly when its field was hidden.
                        containerNoEmail.setVisibility(emailText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        containerNoAddress.setVisibility(addressText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        containerNoPhone.setVisibility(phoneText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                        // The main layout appears only on a successful parse; loadProfile hides it
                        // before each request.
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        noRecordText.setText(R.string.error_profile_view);
                        noRecordText.setVisibility(View.VISIBLE);
                    }

                    // Dismissed after both the "ok" and the non-ok status branches.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                } catch (Exception e) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    noRecordText.setText(R.string.toast_parsing_error);
                    noRecordText.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // When isRetrying reports true the method returns at once, leaving the dialog up
                // and no error text, so the later attempt decides what is shown.
                super.onFailure(call, t);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                noRecordText.setText(R.string.server_error);
                noRecordText.setVisibility(View.VISIBLE);
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before loadProfile at the end, because the callback writes
        // straight into these fields.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ((SuperActivity) context).setToolbarTitle("Profile");
        loadAd(view.findViewById(R.id.adView), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
        designationText = (TextView) view.findViewById(R.id.tvDesignation);
        profilePic = (ImageView) view.findViewById(R.id.profilepic);
        nameText = (TextView) view.findViewById(R.id.profile_name);
        emailText = (TextView) view.findViewById(R.id.user_email_address);
        addressText = (TextView) view.findViewById(R.id.user_address_line1);
        grNumberText = (TextView) view.findViewById(R.id.gr_number);

        phoneText = (TextView) view.findViewById(R.id.user_phone_number);
        emergencyPhoneText = (TextView) view.findViewById(R.id.emergency_phone_number);
        // Both phone rows are clickable and underlined; taps go to onClick, which dials the shown
        // number.
        phoneText.setOnClickListener(this);
        emergencyPhoneText.setOnClickListener(this);

        phoneText.setPaintFlags(phoneText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        emergencyPhoneText.setPaintFlags(emergencyPhoneText.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        standardDivisionText = (TextView) view.findViewById(R.id.user_standard_and_division);
        mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
        View view1 = view.findViewById(R.id.seperator);
        // Default photo is the signed-in user's; a child shown via arguments replaces it here or
        // in the success callback.
        imageUrl = AppUtils.getProfileImageUrl(userSession.name);

        //Get arguments bundle.
        arguments = getArguments();

        containerNoEmail = view.findViewById(R.id.containerNoEmail);
        containerNoAddress = view.findViewById(R.id.containerNoAddress);
        containerNoPhone = view.findViewById(R.id.containerNoPhone);

        // Any exception while applying arguments is only printed; loadProfile still runs.
        try {
            if (arguments != null) {
                // Missing keys give false for singleChildren and null for the two strings.
                singleChildMode = arguments.getBoolean("singleChildren", false);
                studentId = arguments.getString("Student_id");
                childUsername = arguments.getString("Child_username");

                if (!singleChildMode) {                             //One of several children: show the selected child's photo and name
                    imageUrl = AppUtils.getProfileImageUrl(childUsername);
                    ((SuperActivity) context).setToolbarTitle("Profile - " + AppUtils.capitalize(arguments.getString("Child_name")));
                }

                // The separator is hidden whenever the GR and class rows are shown, and shown when
                // they are hidden.
                view1.setVisibility(View.GONE);
                grNumberText.setVisibility(View.VISIBLE);
                standardDivisionText.setVisibility(View.VISIBLE);

            } else if(userSession.isStudent()) {
                grNumberText.setVisibility(View.VISIBLE);
                view1.setVisibility(View.GONE);
                standardDivisionText.setVisibility(View.VISIBLE);
            } else {
                grNumberText.setVisibility(View.GONE);
                view1.setVisibility(View.VISIBLE);
                standardDivisionText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadProfile();
        return view;
    }

    /**
     * Hides the profile content, then sends one request that fills it through profileCallback, or
     * shows the no-connection text without touching the dialog.
     */
    private void loadProfile() {
        mainLayout.setVisibility(View.GONE);

        if (AppUtils.isNetworkAvailable(context)) {
            progressDialog.show();

            if (arguments == null) {
                // userType is lowercased so any letter case matches; faculty and staff share the
                // "staff" endpoint, and parents get the "parent" one.
                switch (userSession.type.toLowerCase()) {
                    case "student":
                        ApiClient.getInstance().getApiService().getStudentSearchByUserId(userSession.token, userSession.masterUid)
                                .enqueue(profileCallback);
                        break;

                    case "parent":
                        ApiClient.getInstance().getApiService().onGetUser(userSession.token, "parent", userSession.masterUid)
                                .enqueue(profileCallback);
                        break;

                    case "faculty":
                    case "staff":
                        ApiClient.getInstance().getApiService().onGetUser(userSession.token, "staff", userSession.masterUid)
                                .enqueue(profileCallback);
                        break;
                }
            } else if (arguments != null) {
                // A child's profile is always fetched as a student profile by the id from the
                // arguments.
                ApiClient.getInstance().getApiService().getStudentSearchByUserId(userSession.token, studentId)
                        .enqueue(profileCallback);
            }
        } else {
            noRecordText.setText(R.string.no_record_tv_no_connection);
            noRecordText.setVisibility(View.VISIBLE);
        }

        // In single-child mode the success callback loads the photo once the child's image URL is
        // set, so it is skipped here.
        if(!singleChildMode && AppUtils.isNetworkAvailable(context))
            loadProfilePhoto();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restores the plain title for the own profile only, as a child's title was already
            // set from its name.
            if (arguments == null)
                ((SuperActivity) context).setToolbarTitle("Profile");

            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before the fragment goes away so the dialog does not stay on screen.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    /**
     * Loads imageUrl into profilePic with the default user photo drawable and a CircleTransform;
     * an own profile also passes the NetworkPolicy.NO_CACHE flag, which the child branch leaves out.
     */
    private void loadProfilePhoto() {
        if (arguments == null) {
            Picasso.with(context)
                    .load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform()).into(profilePic);
        } else {

            Picasso.with(context)
                    .load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform()).into(profilePic);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile, menu);

        // Password change is offered only on the user's own profile.
        menu.findItem(R.id.change_password).setVisible(arguments == null);

            // Edit profile is hidden when the build-name check matches; otherwise only parents and
            // students see it.
            if ("defaultbuild".equals("academyone") || "defaultbuild".equals("academytwo") || "defaultbuild".equals("academythree"))
            menu.findItem(R.id.edit_profile).setVisible(false);

        else
            menu.findItem(R.id.edit_profile).setVisible(userSession.isParent() || userSession.isStudent());


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call.
        switch (item.getItemId()) {
            case R.id.change_password:
                startActivity(new Intent(context, ChangePasswordActivity.class));
                break;

            case R.id.edit_profile:
                Intent intent = new Intent(context, EditProfileActivity.class);
                // Null or empty values become "" so the edit screen never gets a null extra;
                // studentId is null for the own profile and is sent as "".
                intent.putExtra("phone", TextUtils.isEmpty(phone)?"":phone);
                intent.putExtra("email", TextUtils.isEmpty(email)?"":email);
                intent.putExtra("address", TextUtils.isEmpty(address)?"":address);
                intent.putExtra("imageUrl", TextUtils.isEmpty(imageUrl)?"":imageUrl);
                intent.putExtra("userID", TextUtils.isEmpty(studentId)?"":studentId);
                // The result returns to onActivityResult with editRequestCode.
                startActivityForResult(intent, editRequestCode);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.user_phone_number:
                // Dials whatever text the row currently shows, as set by the last successful
                // response.
                AppUtils.dialPhone(context, phoneText.getText().toString());
                break;

            case R.id.emergency_phone_number:
                AppUtils.dialPhone(context, emergencyPhoneText.getText().toString());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the edit screen reloads; a cancelled edit leaves the shown data as
        // it was.
        if (requestCode == editRequestCode && resultCode == Activity.RESULT_OK) {
          loadProfilePhoto();

            ((SuperActivity)getActivity()).fetchPopupAd();
            loadProfile();
        }
    }
}
