/*
 * Lets staff find students: two spinners pick a standard and a division, a text field takes a
 * name, and matching students are listed; tapping a row opens the profile, and a row action opens
 * a dialog to activate or deactivate the student. onCreate builds three reusable callbacks
 * (standards, divisions, students) that parse JSON and refresh shared lists, and onCreateView
 * wires views, adapters and listeners, then requests the standards. Picking a standard fetches its
 * divisions and students, while picking a division or typing (debounced by one second) re-queries
 * students through loadStudents, which picks an endpoint from which filters are set. The list
 * fields and selected values are shared between the listeners and the callbacks, and the callbacks
 * touch views that only onCreateView assigns.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.StudentSearchListAdapter;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.beans.StudentRecord;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses inherited members such as progressDialog, userSession, getPreference, getUserDetails and
 * loadAd; getPreference("standard") and getPreference("division") supply the spinners' placeholder
 * labels, and comparing a selection against them is how "nothing chosen" is detected throughout.
 */
public class StaffStudentSearchFragment extends BaseFragment {

    private ListView resultList;
    private TextView noRecordText;
    private ProgressBar loadingBar;
    private StudentSearchListAdapter adapter;
    /**
     * Backing list handed to the adapter; the callbacks change this same list in place and then
     * call notifyDataSetChanged.
     */
    private ArrayList<StudentRecord> students;

    private Context context;
    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    private SpinnerListAdapter standardAdapter;
    private SpinnerListAdapter divisionAdapter;
    /**
     * Spinner rows; every path that fills these lists puts the placeholder label at index 0 before
     * any server values.
     */
    private ArrayList<String> standards;
    private ArrayList<String> divisions;

    /**
     * Current spinner texts, updated by the spinner listeners and read by the debounced search;
     * they start empty until a listener sets them.
     */
    private String selectedStandard = "";
    private String selectedDivision = "";
    /**
     * Trimmed text of the search field, kept raw here and URL-encoded only when passed to
     * loadStudents.
     */
    private String searchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Runs in onCreate, before onCreateView enqueues the first request.
        ApiClient.getInstance().createServiceWithInterceptor();

        // Expects an object with "status", "data" and "messages"; on "ok" rebuilds students from
        // each "data" entry, otherwise empties the list and shows the server's "messages" text in
        // noRecordText.
        studentsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    String jsonResponse = response.body().string();
                    loadingBar.setVisibility(View.GONE);

                    JSONObject parentObject = new JSONObject(jsonResponse);
                    // Cleared before the status check, so neither branch keeps rows from an
                    // earlier search.
                    students.clear();
                    if (parentObject.getString("status").equalsIgnoreCase(
                            "ok")) {
                        JSONArray jArray = parentObject.getJSONArray("data");

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject jObj = jArray.getJSONObject(i);
                            // Each student's "classes" array becomes a label such as "[5-A] [5-B]
                            // " for sections 5/A and 5/B, with a trailing space after each pair.
                            ArrayList<ClassSection> classSections = AppUtils.parseClassList(jObj.getJSONArray("classes").toString());

                            String className = "";
                            for (ClassSection classSection : classSections) {
                                className += "[" + classSection.standard + "-" + classSection.division + "] ";
                            }

                            // Any missing key makes getString throw, which ends the loop and goes
                            // to the catch, so the whole response is reported as a parsing error.
                            // The roll number is shown as the "roll_no" preference label, then ":
                            // ", then the number.
                            students.add(new StudentRecord(
                                    jObj.getString("user_id"),
                                    AppUtils.capitalize(jObj.getString("first_name") + " "
                                            + jObj.getString("last_name")),
                                    jObj.getString("user_name"),
                                    getPreference("roll_no")
                                            + ": " + jObj.getString("rollNumber"),
                                    jObj.getString("gr_number"),
                                    className,
                                    jObj.getString("status"), jObj.getString("email"),
                                    jObj.getString("address_line_1"),
                                    jObj.getString("phone_no"),
                                    jObj.getString("admission_date"), jObj.getString("birth_date"),
                                    jObj.getString("parent_name"), jObj.getString("gender")));
                        }

                        // The adapter holds the same list object, so notifying it is enough to
                        // redraw.
                        adapter.notifyDataSetChanged();
                    } else {

                        students.removeAll(students);
                        adapter.notifyDataSetChanged();
                        noRecordText.setText(parentObject.getString("messages"));
                        AppUtils.setListEmptyView(resultList, noRecordText);

                    }

                } catch (Exception e) {
                    // Also catches a null body, since Retrofit's response.body() is null for
                    // non-2xx responses, and any IOException from reading the body.
                    Toast.makeText(context,
                            R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();

                    noRecordText.setText(context.getResources().getString(
                            R.string.toast_parsing_error));
                    AppUtils.setListEmptyView(resultList, noRecordText);
                    e.printStackTrace();
                }
                // Reached after both the success path and the catch, so the loading bar ends
                // hidden either way.
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // When isRetrying() is true the method returns before touching the loading bar or
                // message text.
                if (isRetrying()) {
                    return;
                }
                loadingBar.setVisibility(View.GONE);
                noRecordText.setText(context.getResources().getString(
                        R.string.server_error));
                AppUtils.setListEmptyView(resultList, noRecordText);
            }
        };

        // The body here is a bare JSON array of standard names. An empty array leaves only the
        // label, disables the spinner and shows e.g. "Standards not available" when the label is
        // "Standard".
        standardsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String jsonResponse = response.body().string();
                    JSONArray jArray = new JSONArray(jsonResponse);

                    // Comparing the serialized form with "[]" is the emptiness test for the array.
                    if (jArray.toString().equalsIgnoreCase("[]")) {

                        standards.clear();

                        AppUtils.showToast(context, getPreference("standard")
                                        + "s not available",
                                Toast.LENGTH_LONG);

                        noRecordText.setText(getPreference("standard")
                                + "s not available");
                        AppUtils.setListEmptyView(resultList, noRecordText);
                        standards.add(getPreference("standard"));
                        // The adapter is set again so the spinner rebinds to the changed list.
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {

                        // Re-enabled here because an earlier empty response may have disabled the
                        // spinner.
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        standards.add(getPreference("standard"));

                        for (int i = 0; i < jArray.length(); i++) {
                            // Uses get(i).toString() so numeric entries become text like string
                            // ones.
                            standards.add(jArray.get(i).toString());
                        }

                        standardSpinner.setAdapter(standardAdapter);

                    }

                } catch (Exception e) {

                    Toast.makeText(context,
                            R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }

                noRecordText.setText(context.getResources().getString(
                        R.string.server_error));
                AppUtils.setListEmptyView(resultList, noRecordText);
            }
        };

        // Same pattern as standardsCallback, for the divisions of one standard; an empty array
        // gives e.g. "Division not available for this Standard" and disables the division spinner.
        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String jsonResponse = response.body().string();
                    JSONArray jArray = new JSONArray(jsonResponse);
                    if (jArray.toString().equalsIgnoreCase("[]")) {

                        divisions.clear();

                        AppUtils.showToast(context,
                                getPreference("division")
                                        + " not available for this "
                                        + getPreference("standard"), Toast.LENGTH_LONG);

                        // Keeps the label as the only row so the spinner still shows something
                        // while disabled.
                        divisions.add(getPreference("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {

                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getPreference("division"));

                        for (int i = 0; i < jArray.length(); i++) {
                            divisions.add(jArray.get(i).toString());
                        }

                        divisionSpinner.setAdapter(divisionAdapter);
                    }

                } catch (Exception e) {
                    Toast.makeText(context,
                            R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }

                noRecordText.setText(context.getResources().getString(
                        R.string.server_error));
                AppUtils.setListEmptyView(resultList, noRecordText);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views and lists are created here, after onCreate built the callbacks; the callbacks rely
        // on these fields being set before a response arrives.
        View rootView = inflater.inflate(R.layout.fragment_staff_student_search,
                container, false);

        loadAd(rootView.findViewById(R.id.adView), 31);
        noRecordText = (TextView) rootView.findViewById(R.id.noRecordTextView);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        resultList = (ListView) rootView.findViewById(R.id.result_student_list);
        // This local shadows the searchText field, which is why later code writes
        // StaffStudentSearchFragment.this.searchText to reach the field.
        EditText searchText = (EditText) rootView.findViewById(R.id.search_edittext);
        standardSpinner = (CustomSpinner) rootView.findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) rootView.findViewById(R.id.division_select_spinner);

        AppUtils.setListEmptyView(resultList, noRecordText);
        students = new ArrayList<>();
        // Opens the activate/deactivate dialog for one row, but only when getUserDetails() is not
        // null and its student.all is not 0. Status "0" is treated as inactive: only the activate
        // button shows, with the parent checkbox. Otherwise only the deactivate button shows, and
        // the parent name and checkbox are hidden.
        actionListener = new StudentSearchListAdapter.StudentActionListener() {
            @Override
            public void onStudentAction(StudentRecord studentRecord, int position) {


                if (getUserDetails() == null || getUserDetails().student.all == 0) {
                    return;
                }

                // Inflated with a null parent because the AlertDialog, not a view group, hosts
                // this layout.
                final View dialogView = getActivity().getLayoutInflater()
                        .inflate(R.layout.custom_dialog_activate_deactivate_student, null);

                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setView(dialogView)
                        .create();


                ((TextView) dialogView.findViewById(R.id.tvStudentName))
                        .setText(Html.fromHtml("<b>Student Name: </b>" + studentRecord.name));

                ((TextView) dialogView.findViewById(R.id.tvParentName))
                        .setText(Html.fromHtml("<b>Parent Name: </b>" + studentRecord.parentName));

                AppCompatButton btActive = (AppCompatButton) dialogView.findViewById(R.id.btActive);
                AppCompatButton btInactive = (AppCompatButton) dialogView.findViewById(R.id.btInactive);

                // The row's status string decides which of the two buttons stays visible.
                if (studentRecord.status.equalsIgnoreCase("0")) {
                    ((CheckBox) dialogView.findViewById(R.id.cbUpdateParentsAlso))
                            .setText("Activate Parent as well");
                    btInactive.setVisibility(View.GONE);
                } else {
                    ((CheckBox) dialogView.findViewById(R.id.cbUpdateParentsAlso))
                            .setText("Deactivate Parent as well");
                    btActive.setVisibility(View.GONE);
                    dialogView.findViewById(R.id.cbUpdateParentsAlso)
                            .setVisibility(View.GONE);
                    dialogView.findViewById(R.id.tvParentName)
                            .setVisibility(View.GONE);
                }

                // One listener serves both buttons; the value sent as is_active is the clicked
                // button's tag, so the buttons differ only by their tags.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String comment = ((EditText) dialogView.findViewById(R.id.etComment))
                                .getText().toString().trim();

                        // The comment is mandatory; after trim, whitespace-only input is rejected
                        // the same as empty.
                        if (TextUtils.isEmpty(comment)) {
                            Toast.makeText(context, "Comments can't be empty!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!AppUtils.isNetworkAvailable(context)) {
                            AppUtils.showNoInternetToast(context);
                            return;
                        }
                        RequestBody requestBody;
                        // JSON building and getBytes("UTF-8") share one catch; on failure the
                        // dialog is dismissed and no request is sent.
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("email", "");
                            jsonObject.put("type", "student");
                            jsonObject.put("username", studentRecord.userName);
                            jsonObject.put("comment", comment);
                            jsonObject.put("user_id", studentRecord.userId);
                            jsonObject.put("is_active", view.getTag().toString());
                            // parent_status is 1 when the checkbox is ticked and 0 otherwise, read
                            // even when the checkbox is hidden.
                            jsonObject.put("parent_status", ((CheckBox) dialogView
                                    .findViewById(R.id.cbUpdateParentsAlso)).isChecked() ? 1 : 0);
                            requestBody = RequestBody.create(
                                    MediaType.parse("application/json"),
                                    jsonObject.toString().getBytes("UTF-8"));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            return;
                        }

                        // Shown before enqueueing; both paths of the callback below dismiss it if
                        // it is still showing.
                        progressDialog.show();

                        ApiClient.getInstance().
                                getApiService()
                                .performAttendanceAction(
                                        userSession.token,
                                        requestBody
                                )
                                .enqueue(
                                        new ApiCallback<ResponseBody>(progressDialog) {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }

                                                try {
                                                    JSONObject jsonObject = new JSONObject(
                                                            response.body().string());

                                                    Toast.makeText(getActivity(), jsonObject.getString("messages"),
                                                            Toast.LENGTH_SHORT).show();

                                                    // The server message is toasted first, and on a
                                                    // non-"ok" status the dialog stays open so the user
                                                    // can change the comment and retry.
                                                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                        return;
                                                    }
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                    }
                                                    // Refreshes the list with the spinners' current text
                                                    // and the same search term, re-encoded; a null or
                                                    // empty term becomes "".
                                                    loadStudents(standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString(), TextUtils.isEmpty(StaffStudentSearchFragment.this.searchText) ? "" : URLEncoder.encode(StaffStudentSearchFragment.this.searchText));
                                                } catch (Exception e) {
                                                    Toast.makeText(getActivity(), R.string.toast_parsing_error,
                                                            Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                                                super.onFailure(call, throwable);
                                                if (isRetrying()) {
                                                    return;
                                                }
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(getActivity(), R.string.server_error,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                );
                    }
                };

                btActive.setOnClickListener(clickListener);
                btInactive.setOnClickListener(clickListener);

                // getActivity() is null once the fragment is detached, so the keyboard-hiding call
                // is wrapped in a try.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            getActivity().getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                dialog.show();
            }
        };
        // The adapter shares the students list and gets the dialog listener for row actions.
        adapter = new StudentSearchListAdapter(context, students, actionListener);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(itemClickListener);

        standards = new ArrayList<>();
        divisions = new ArrayList<>();

        if (standards.isEmpty()) {
            standards.add(getPreference("standard"));
        }

        if (divisions.isEmpty()) {
            divisions.add(getPreference("division"));
        }

        // Offline, no standards are requested and noRecordText shows the no-connection image above
        // its text.
        if (AppUtils.isNetworkAvailable(context)) {
            noRecordText.setText("Please Select " + getPreference("standard") + " and " + getPreference("division"));
            loadStandards();
        } else {
            noRecordText
                    .setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_no_connection_image, 0, 0);
            noRecordText.setVisibility(View.VISIBLE);
        }

        // Retrofit delivers callbacks later on the main thread, so these adapters exist before
        // standardsCallback uses them even though loadStandards was called above.
        standardAdapter = new SpinnerListAdapter(context, standards);
        divisionAdapter = new SpinnerListAdapter(context, divisions);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        // Picking the label row does nothing; picking a real standard sets the division back to
        // its label, then requests divisions and that standard's students.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                // The division request and the student request are both sent. The division chosen
                // under the previous standard is reset to the label before the student request.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                if (AppUtils.isNetworkAvailable(context)
                        && !selectedStandard.equalsIgnoreCase(getPreference("standard"))) {
                    selectedDivision = getPreference("division");
                    // The division spinner is refilled only when divisionsCallback handles this
                    // response.
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    loadStudents(selectedStandard, selectedDivision, "");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });

        // A real division reloads students for selectedStandard and that division with an empty
        // search term, so any typed name is not part of this request.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                selectedDivision = divisionSpinner.getSelectedItem().toString();
                if (!selectedDivision.equalsIgnoreCase(getPreference("division"))
                        && AppUtils.isNetworkAvailable(context)) {
                    loadStudents(selectedStandard, selectedDivision, "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Debounce: each change cancels the pending runnable and schedules a new one, so typing
        // "ann" quickly sends one request about 1000 ms after the last key.
        searchText.addTextChangedListener(new TextWatcher() {

            // Search operation after 1 second
            private Handler handler = new Handler();
            private Runnable runnable = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Stored on the field so the action dialog's reload can reuse the latest term.
                    StaffStudentSearchFragment.this.searchText = s.toString().trim();
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    runnable = new Runnable() {
                        @Override
                        public void run() {

                            // URLEncoder uses form encoding, so "ann lee" is sent as "ann+lee".
                            if (StaffStudentSearchFragment.this.searchText.length() > 0) {
                                if (AppUtils.isNetworkAvailable(context)) {

                                    loadStudents(selectedStandard, selectedDivision, URLEncoder.encode(
                                            StaffStudentSearchFragment.this.searchText));

                                } else {
                                    noRecordText
                                            .setCompoundDrawablesWithIntrinsicBounds(
                                                    0,
                                                    R.drawable.ic_no_connection_image,
                                                    0, 0);
                                    AppUtils.setListEmptyView(resultList, noRecordText);
                                }
                            } else if (StaffStudentSearchFragment.this.searchText.length() == 0) {

                                // With the field cleared and both spinners on their labels there
                                // is no filter, so the list is emptied with a fresh adapter;
                                // otherwise the class filter is reloaded without a name.
                                if (selectedStandard.equalsIgnoreCase(getPreference("standard"))
                                        && selectedDivision.equalsIgnoreCase(getPreference("division"))) {

                                    students.clear();
                                    // The new adapter is stored in the field, so later notify
                                    // calls go to the one now attached.
                                    adapter = new StudentSearchListAdapter(context,
                                            students, actionListener);
                                    resultList.setAdapter(adapter);

                                } else {

                                    loadStudents(selectedStandard, selectedDivision, "");

                                }
                            }
                        }
                    };

                    handler.postDelayed(runnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        return rootView;
    }


    /*
     * Loads the standards from the server
     */
    private void loadStandards() {

        // The result goes to standardsCallback, which refills the standard spinner.
        ApiClient.getInstance().getApiService().getStandards(
                userSession.token
        ).enqueue(standardsCallback);
    }


    /*
     * Loads the divisions of the selected standard from the server
     */
    private void loadDivisions(String className) {

        // className is the standard's display text as shown in the spinner.
        ApiClient.getInstance().getApiService().getAttendanceDivision(
                userSession.token,
                className
        ).enqueue(divisionsCallback);
    }

    /*
     * Load Student details for provided standard, division and search term
     */
    private void loadStudents(String selectedClass,
                              String selectedSection, String searchTerm) {

        // Picks an endpoint from which filters are real, a label meaning "not chosen": standard
        // only gives getStudentRelatedData; standard and division gives
        // getStudentSearchByDivision; term only gives getStudentSearchByFirstName; term and
        // standard gives getStudentSearchByStandardAndName. All remaining cases, e.g. "5", "A" and
        // "ann", go to the last call. Every branch reports to studentsCallback, which hides the
        // loading bar.
        loadingBar.setVisibility(View.VISIBLE);

        if (!selectedClass.equalsIgnoreCase(getPreference("standard"))
                && selectedSection
                .equalsIgnoreCase(getPreference("division"))
                && searchTerm.isEmpty()) {

            ApiClient.getInstance().getApiService().getStudentRelatedData(
                    userSession.token,
                    selectedClass
            ).enqueue(studentsCallback);

        } else if (!selectedClass.equalsIgnoreCase(getPreference("standard"))
                && !selectedSection.equalsIgnoreCase(getPreference("division"))
                && searchTerm.isEmpty()) {

            ApiClient.getInstance().getApiService().getStudentSearchByDivision(
                    userSession.token,
                    selectedClass,
                    selectedSection
            ).enqueue(studentsCallback);

        } else if (!searchTerm.isEmpty()
                && selectedSection.equalsIgnoreCase(getPreference("division"))
                && selectedClass.equalsIgnoreCase(getPreference("standard"))) {

            ApiClient.getInstance().getApiService().getStudentSearchByFirstName(
                    userSession.token,
                    searchTerm
            ).enqueue(studentsCallback);

        } else if (!searchTerm.isEmpty()
                && selectedSection.equalsIgnoreCase(getPreference("division"))
                && !selectedClass.equalsIgnoreCase(getPreference("standard"))) {

            ApiClient.getInstance().getApiService().getStudentSearchByStandardAndName(
                    userSession.token,
                    selectedClass,
                    searchTerm
            ).enqueue(studentsCallback);

        } else {

            ApiClient.getInstance().getApiService().getStudentSearchByDivisionAndName(
                    userSession.token,
                    selectedClass,
                    selectedSection,
                    searchTerm
            ).enqueue(studentsCallback);
        }
    }

    /**
     * Assigned in onCreate; reused for every student request, so each response replaces the shared
     * students list.
     */
    private ApiCallback<ResponseBody> studentsCallback;


    private ApiCallback<ResponseBody> standardsCallback;

    private ApiCallback<ResponseBody> divisionsCallback;


    /**
     * Assigned in onCreateView and passed to each adapter created there or by the search watcher.
     */
    private StudentSearchListAdapter.StudentActionListener actionListener;


    /*
    * Handle Listview Item click and open the student profile
    * */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            if (((TextView) view
                    .findViewById(R.id.is_student_active)).getText().toString()
                    .equalsIgnoreCase("0")) {
                AppUtils.showToast(context, context
                                .getResources().getString(R.string.inactive_student),
                        Toast.LENGTH_SHORT);
            }

            // Checked after the inactive toast, so an offline tap on an inactive row shows both
            // messages.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showNoInternetToast(getActivity());
                return;
            }

            Intent passParams = new Intent(context, StudentProfileActivity.class);
            passParams.putExtra("userID", ((TextView) view
                    .findViewById(R.id.result_student_id)).getText().toString().trim());
            startActivity(passParams);
        }
    };

    /**
     * The cast requires the host activity to be a SuperActivity, since it sets the toolbar title.
     * The adapter is null only if the view was never created, hence the check.
     */
    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        ((SuperActivity) context).setToolbarTitle(getString(R.string.students_title));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
