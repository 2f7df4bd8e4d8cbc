/*
 * Shows a staff user a list of students whose results can be opened, filtered by standard,
 * division and typed search text. onCreateView creates empty lists, puts a placeholder label from
 * getPreference at the top of each spinner, and starts loadStandards. The standards response fills
 * the standard spinner; choosing a standard calls loadDivisions and loadStudents, and the division
 * spinner and the delayed search box call loadStudents again. The three callbacks built in
 * onCreate write into the list fields and views built in onCreateView, so onCreate must run first,
 * and requests only start once the views exist. Tapping a row opens ResultExamListActivity for
 * that student.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.ResultExamListActivity;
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
 * Throughout, a spinner whose selected item equals getPreference("standard") or
 * getPreference("division") counts as having no filter; every branch below compares against those
 * labels rather than against the position.
 */
public class StaffResultStudentListFragment extends BaseFragment {

    private ListView resultListView;
    private StudentSearchListAdapter studentAdapter;
    /**
     * Backing list shared by studentAdapter and studentsCallback; the callback clears and refills
     * it in place so the adapter sees the change after notifyDataSetChanged.
     */
    private ArrayList<StudentRecord> students;
    /**
     * Item 0 is always the placeholder label, followed by the names from the last standards
     * response.
     */
    private ArrayList<String> standards;
    private ArrayList<String> divisions;
    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    private SpinnerListAdapter standardAdapter;
    private SpinnerListAdapter divisionAdapter;
    private Context context;
    /**
     * Latest trimmed search text, read later by the delayed runnable rather than captured when the
     * text changes.
     */
    private String searchText;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Stays null until the standard spinner first reports a selection, which keeps the search
     * runnable from firing before then.
     */
    private String selectedStandard;
    private String selectedDivision;

    /**
     * Built in onCreate and attached to the list in onCreateView, so onCreate must have run first.
     */
    private AdapterView.OnItemClickListener onStudentClickListener;

    /**
     * Shared by every loadStudents request; each response replaces the whole list, unless it
     * answers a request older than the latest one.
     */
    private ApiCallback<ResponseBody> studentsCallback;

    private Call<ResponseBody> latestStudentsCall;

    private ApiCallback<ResponseBody> standardsCallback;

    private ApiCallback<ResponseBody> divisionsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the host activity; onResume later casts it to SuperActivity.
        context = getActivity();
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.createServiceWithInterceptor();
        context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);

        onStudentClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A row whose hidden status field reads "0" only gets an inactive-student toast;
                // the intent below is built in every case.
                if (((TextView) view.findViewById(R.id.is_student_active)).getText().toString().equalsIgnoreCase("0")) {
                    AppUtils.showToast(context,context.getResources().getString(R.string.inactive_student),Toast.LENGTH_SHORT);
                }
                Intent resultListIntent=new Intent(context,ResultExamListActivity.class);
                // The id and name come from the row's own TextViews, trimmed, under the keys
                // "Student_id" and "Student_name".
                resultListIntent.putExtra("Student_id",((TextView) view.findViewById(R.id.result_student_id)).getText().toString().trim());
                resultListIntent.putExtra("Student_name",((TextView) view.findViewById(R.id.result_student_name)).getText().toString().trim());
                startActivity(resultListIntent);
            }
        };

        // Parses a JSON object with "status"; "ok" fills the list from "data", anything else shows
        // the "messages" text in the empty view.
        studentsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call != latestStudentsCall && !call.request().url().equals(latestStudentsCall.request().url())) {
                    return;
                }
                try {
                    // The spinner is hidden before parsing, so even a parse failure below leaves
                    // it hidden.
                    progressBar.setVisibility(View.GONE);
                    ResponseBody api=response.body();
                    String body=api.string();
                    JSONObject jsonObject = new JSONObject(body);
                    // Clearing first means the list only ever holds rows from the most recent
                    // response.
                    students.clear();
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray studentJsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < studentJsonArray.length(); i++) {
                            JSONObject studentObject = studentJsonArray.getJSONObject(i);
                            String classes = "";
                            // Each class section becomes "[standard-division] ", e.g. sections 5-A
                            // and 6-B give "[5-A] [6-B] ".
                            ArrayList<ClassSection> classSection = AppUtils.parseClassList(studentObject.getJSONArray("classes").toString());
                            for (ClassSection cs : classSection) {
                                classes += "[" + cs.standard + "-" + cs.division + "] ";
                            }
                            // The roll text joins the label from getPreference("roll_no") with the
                            // number, e.g. label "Roll" and rollNumber "12" give "Roll: 12".
                            StudentRecord studentRecord = new StudentRecord(studentObject.getString("user_id"),
                                    AppUtils.capitalize(studentObject.getString("first_name") + " " + studentObject.getString("last_name")),
                                    studentObject.getString("user_name"),
                                    getPreference("roll_no") + ": " + studentObject.getString("rollNumber"),
                                    studentObject.getString("gr_number"),
                                    classes,
                                    studentObject.getString("status"),
                                    null, null, null, studentObject.getString("admission_date"),
                                    studentObject.getString("birth_date"), studentObject.getString("parent_name"),
                                    studentObject.getString("gender"));
                            students.add(studentRecord);
                        }
                        studentAdapter.notifyDataSetChanged();
                    } else {
                        students.removeAll(students);
                        studentAdapter.notifyDataSetChanged();
                        // The server text replaces the hint in the empty view, so the user sees
                        // why no rows came back.
                        emptyView.setText(jsonObject.getString("messages"));
                        AppUtils.setListEmptyView(resultListView, emptyView);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                super.onFailure(call, e);
                // When isRetrying() reports true, the error UI is held back and only the later
                // outcome updates the views.
                if (isRetrying()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                emptyView.setText(context.getResources().getString(R.string.server_error));
                AppUtils.setListEmptyView(resultListView, emptyView);
            }
        };

        // Expects a bare JSON array of standard names.
        standardsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody api=response.body();
                    String body=api.string();
                    JSONArray jsonArray = new JSONArray(body);
                    // Comparing the serialized array with "[]" is how an empty result is detected.
                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        standards.clear();
                        AppUtils.showToast(context,getPreference("standard") + "s not available",Toast.LENGTH_LONG);
                        emptyView.setText(getPreference("standard") + "s not available");
                        AppUtils.setListEmptyView(resultListView, emptyView);
                        // The placeholder is re-added so the disabled spinner still shows one item
                        // instead of none.
                        standards.add(getPreference("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        // Putting the placeholder first keeps position 0 from ever being a real
                        // standard, e.g. response ["5","6"] gives [label, "5", "6"].
                        standards.add(getPreference("standard"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            standards.add(jsonArray.get(i).toString());
                        }
                        // Setting the adapter again makes the spinner reload from the refilled
                        // list.
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, com.brirotro.edu.R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                super.onFailure(call, e);
                if (isRetrying()) {
                    return;
                }
                emptyView.setText(context.getResources().getString(R.string.server_error));
                AppUtils.setListEmptyView(resultListView, emptyView);
            }
        };

        // Same shape as standardsCallback, but for the division list of the chosen standard.
        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody api=response.body();
                    String body=api.string();
                    JSONArray jsonArray = new JSONArray(body);
                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        // Unlike the standards case, the empty view is left untouched here, so the
                        // list area keeps whatever it showed before.
                        AppUtils.showToast(context,getPreference("division") + " not available for this " + getPreference("standard"),Toast.LENGTH_LONG);
                        divisions.add(getPreference("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getPreference("division"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            divisions.add(jsonArray.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, com.brirotro.edu.R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                super.onFailure(call, e);
                if (isRetrying()) {
                    return;
                }
                emptyView.setText(context.getResources().getString(R.string.server_error));
                AppUtils.setListEmptyView(resultListView, emptyView);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, lists and adapters are all built here; the callbacks from onCreate depend on
        // these fields being set.
        View root = inflater.inflate(R.layout.fragment_staff_results, container, false);
        loadAd(root.findViewById(R.id.adView), 28);
        emptyView = (TextView) root.findViewById(R.id.noRecordTextView);
        progressBar = (ProgressBar) root.findViewById(R.id.loading);
        resultListView = (ListView) root.findViewById(R.id.result_student_list);
        resultListView.setOnItemClickListener(onStudentClickListener);
        final EditText searchET = (EditText) root.findViewById(R.id.search_edittext);
        standardSpinner = (CustomSpinner) root.findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) root.findViewById(R.id.division_select_spinner);
        // Attached before any data so the hint or no-connection image shows while the list is
        // empty.
        AppUtils.setListEmptyView(resultListView, emptyView);
        students = new ArrayList<>();
        studentAdapter = new StudentSearchListAdapter(context, students);
        resultListView.setAdapter(studentAdapter);
        standards = new ArrayList<>();
        divisions = new ArrayList<>();
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Recorded even for the placeholder, so the search runnable's null check passes
                // after the first selection.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                // Choosing the placeholder, or having no network, sends no request and keeps the
                // current list.
                if (AppUtils.isNetworkAvailable(context) && !selectedStandard.equalsIgnoreCase(getPreference("standard"))) {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    selectedDivision = getPreference("division");
                    loadStudents(selectedStandard, selectedDivision, "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Recorded before the check so a later search uses it even when no request is sent
                // now.
                selectedDivision = divisionSpinner.getSelectedItem().toString();
                // Only a real division with the network up reloads the list, using the standard
                // already chosen.
                if(!selectedDivision.equalsIgnoreCase(getPreference("division"))&&AppUtils.isNetworkAvailable(context)){
                    loadStudents(selectedStandard, selectedDivision, "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The lists were just created above, so this always adds the label as item 0.
        if (standards.isEmpty()) {
            standards.add(getPreference("standard"));
        }
        if (divisions.isEmpty()) {
            divisions.add(getPreference("division"));
        }
        // Only with a network is the first request started; otherwise the empty view shows the
        // no-connection image and nothing is loaded.
        if (AppUtils.isNetworkAvailable(context)) {
            emptyView.setText("Please Select " + getPreference("standard") + " and " + getPreference("division"));
            loadStandards();
        } else {
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            emptyView.setVisibility(View.VISIBLE);
        }
        // The adapters are assigned after loadStandards has been started; the standards callback
        // uses standardAdapter, so it must be set before that response is handled.
        standardAdapter = new SpinnerListAdapter(context, standards);
        divisionAdapter = new SpinnerListAdapter(context, divisions);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        searchET.addTextChangedListener(new TextWatcher() {
            // One handler and one pending runnable per watcher; the runnable field tracks which
            // post to cancel.
            Handler handler = new Handler();
            Runnable runnable = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    searchText = s.toString().trim();
                    // Debounce: only search once typing has paused for a second
                    if (runnable != null) {
                        // Cancelling the earlier post means only the last edit within the window
                        // triggers a request.
                        handler.removeCallbacks(runnable);
                    }
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Nothing happens until a standard and a division have both been
                            // selected at least once.
                            if (searchText != null && selectedStandard != null && selectedDivision != null) {
                                if (searchText.length() > 0) {
                                    if (AppUtils.isNetworkAvailable(context)) {
                                        // The text is URL-encoded before being sent, e.g. "ra j"
                                        // becomes "ra+j".
                                        loadStudents(selectedStandard, selectedDivision, URLEncoder.encode(searchText));
                                    } else {
                                        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                                        AppUtils.setListEmptyView(resultListView, emptyView);
                                    }
                                } else if (searchText.length() == 0) {
                                    // An emptied search box reloads the unfiltered list when
                                    // either spinner holds a real value; with both on placeholders
                                    // the list is simply emptied.
                                    if (!selectedStandard.equalsIgnoreCase(getPreference("standard")) || !selectedDivision.equalsIgnoreCase(getPreference("division"))) {
                                        loadStudents(selectedStandard, selectedDivision, "");
                                    } else {
                                        students.clear();
                                        // A fresh adapter is made over the same cleared list and
                                        // set on the view.
                                        studentAdapter = new StudentSearchListAdapter(context, students);
                                        resultListView.setAdapter(studentAdapter);
                                    }
                                }
                            }
                        }
                    };
                    // The search runs one second after the last change.
                    handler.postDelayed(runnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return root;
    }

    private void loadStandards() {
        // Starts the asynchronous request; the result arrives in standardsCallback.
        Call<ResponseBody> apiResponseCall = ApiClient.getInstance().getApiService().getStandards(userSession.token);
        apiResponseCall.enqueue(standardsCallback);
    }

    private void loadDivisions(String standard) {
        // The standard name is sent as given, and the result fills the division spinner through
        // divisionsCallback.
        Call<ResponseBody> apiResponseCall = ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token, standard);
        apiResponseCall.enqueue(divisionsCallback);
    }

    // Chooses the request by which of standard, division and search text are set
    private void loadStudents(String standard, String division, String searchString) {
        // The progress bar stays visible until studentsCallback hides it on success or on a final
        // failure.
        progressBar.setVisibility(View.VISIBLE);
        Call<ResponseBody> apiResponseCall;
        // Standard chosen, division on placeholder, no search, e.g. ("5", label, ""), loads the
        // whole standard.
        if (!standard.equalsIgnoreCase(getPreference("standard")) && division.equalsIgnoreCase(getPreference("division")) && searchString.isEmpty()) {
            apiResponseCall = ApiClient.getInstance().getApiService().getStudentRelatedData(userSession.token, standard);
        } else if (!standard.equalsIgnoreCase(getPreference("standard")) && !division.equalsIgnoreCase(getPreference("division")) && searchString.isEmpty()) {
            // Both chosen and no search, e.g. ("5", "A", ""), loads one division.
            apiResponseCall = ApiClient.getInstance().getApiService().getStudentSearchByDivision(userSession.token, standard, division);
        } else if (!searchString.isEmpty() && division.equalsIgnoreCase(getPreference("division")) && standard.equalsIgnoreCase(getPreference("standard"))) {
            // Search text with both spinners on placeholders searches all students, e.g. (label,
            // label, "raj").
            apiResponseCall = ApiClient.getInstance().getApiService().getStudentSearchByFirstName(userSession.token, searchString);
        } else if (!searchString.isEmpty() && division.equalsIgnoreCase(getPreference("division")) && !standard.equalsIgnoreCase(getPreference("standard"))) {
            // Search text with only a standard chosen limits the search to that standard.
            apiResponseCall = ApiClient.getInstance().getApiService().getStudentSearchByStandardAndName(userSession.token, standard, searchString);
        } else {
            // Every other mix lands here, e.g. ("5", "A", "raj"); this includes a placeholder
            // standard with a real division, and a call with both placeholders and no search text.
            apiResponseCall = ApiClient.getInstance().getApiService().getStudentSearchByDivisionAndName(userSession.token, standard, division, searchString);
        }
        // Every branch reports to the same callback, so its handling does not depend on which
        // request was made.
        latestStudentsCall = apiResponseCall;
        apiResponseCall.enqueue(studentsCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.result_title));
    }
}
