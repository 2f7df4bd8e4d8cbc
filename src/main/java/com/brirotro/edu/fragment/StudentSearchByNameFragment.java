/*
 * Lets a user find students by typing a name, picking a standard and division from two spinners,
 * or both, and shows the matches in a list. onCreateView wires the views and fills each spinner
 * with a label entry at position 0 that means "nothing chosen". It then fetches the standards and
 * installs listeners: picking a standard fetches its divisions and searches, picking a division
 * searches, and typing schedules a search after a pause. Every search goes through searchStudents,
 * which chooses one of five API calls from which inputs are set. Each call reports to the shared
 * searchCallback, which refills the students list behind the adapter.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.StudentSearchAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.StudentProfile;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudentSearchByNameFragment extends BaseFragment {

    EditText searchInput;
    Context context;
    RecyclerView studentList;
    StudentSearchAdapter studentAdapter;
    private CustomSpinner standardSpinner, divisionSpinner;
    /**
     * Handed to studentAdapter at creation and afterwards only cleared and refilled in place, each
     * change followed by notifyDataSetChanged, so the field is never reassigned.
     */
    List<StudentProfile> students = new ArrayList<>();
    /**
     * Position 0 always holds the standard label from preferences, and server values follow it;
     * both the initial fill and every refresh add the label first.
     */
    private ArrayList<String> standardItems = new ArrayList<>();
    /**
     * Position 0 always holds the division label; searchStudents treats a division equal to that
     * label as no division chosen.
     */
    private ArrayList<String> divisionItems = new ArrayList<>();
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    TextView noRecordText;
    /**
     * One instance shared by all five search requests. It is assigned near the end of
     * onCreateView, and searchStudents enqueues it, so it must be set before any search runs.
     */
    private ApiCallback<ResponseBody> searchCallback;
    /**
     * Holds the latest trimmed text of the search box so spinner-triggered searches include the
     * typed name; starting as "" lets the isEmpty checks route correctly before any typing.
     */
    private String searchQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_student_search_by_name, container, false);
        context = getActivity();

        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(rootView.findViewById(R.id.adView), 54);
        noRecordText = (TextView) rootView.findViewById(R.id.noRecordTextView);
        standardSpinner = (CustomSpinner) rootView.findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) rootView.findViewById(R.id.divisionSpinner);
        searchInput = (EditText) rootView.findViewById(R.id.etSearch);
        studentList = (RecyclerView) rootView.findViewById(R.id.rvStudentList);
        studentList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        studentList.setLayoutManager(layoutManager);
        studentList.addItemDecoration(new DividerItemDecoration(studentList.getContext(), layoutManager.getOrientation()));
        studentAdapter = new StudentSearchAdapter(getActivity(), students, getPreference("roll_no"));
        studentList.setAdapter(studentAdapter);

        standardAdapter = new SpinnerListAdapter(context, standardItems);
        divisionAdapter = new SpinnerListAdapter(context, divisionItems);

        // Labels are added before the adapters are attached, so each spinner starts with only its
        // label selected at position 0.
        standardItems.add(getPreference("standard"));
        divisionItems.add(getPreference("division"));

        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        // Prompt shown until a search result or an error replaces it.
        noRecordText.setText("Please Select " + getPreference("standard") + " and " + getPreference("division"));
        noRecordText.setVisibility(View.VISIBLE);

        // Without a network the standard spinner keeps only its label and no message is shown.
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient.getInstance().getApiService().getStandards(userSession.token)
                    .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // For a non-success HTTP response body() is null, so the exception
                                // lands in the catch below and shows the parsing toast.
                                String result = response.body().string();
                                Gson gson = new Gson();
                                List<String> array = gson.fromJson(result.toString(), new TypeToken<List<String>>() {
                                }.getType());
                                // Clearing and then re-adding the label keeps the label at
                                // position 0 ahead of the fetched standards; setAdapter
                                // re-attaches the adapter so the spinner reads the new items.
                                standardItems.clear();
                                standardItems.add(getPreference("standard"));
                                standardItems.addAll(array);
                                standardSpinner.setAdapter(standardAdapter);

                                // The label is added just before, so an empty server list leaves
                                // only the label and a size of 1.
                                if (standardItems.size() == 1) {
                                    Toast.makeText(context, getPreference("standard") + "s not available", Toast.LENGTH_SHORT).show();
                                    noRecordText.setText(getPreference("standard") + "s not available");
                                    noRecordText.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);

                            // When isRetrying() reports true the error text is not shown, so
                            // another attempt can still fill the list.
                            if (isRetrying()) {
                                return;
                            }

                            noRecordText.setText(context.getResources().getString(R.string.server_error));
                            noRecordText.setVisibility(View.VISIBLE);
                        }
                    });
        }

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the label resets divisions to only their label and starts no search, so
                // earlier results stay on screen.
                if (i == 0) {
                    divisionItems.clear();
                    divisionItems.add(getPreference("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                    return;
                }

                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The selected standard's text is sent as is to fetch its divisions.
                ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token, standardSpinner.getSelectedItem().toString())
                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String result = response.body().string();
                                    Gson gson = new Gson();
                                    List<String> array = gson.fromJson(result.toString(), new TypeToken<List<String>>() {
                                    }.getType());
                                    divisionItems.clear();
                                    divisionItems.add(getPreference("division"));
                                    divisionItems.addAll(array);
                                    divisionSpinner.setAdapter(divisionAdapter);

                                    // As with standards, an empty server list leaves only the
                                    // label entry, so the size is 1.
                                    if (divisionItems.size() == 1) {
                                        Toast.makeText(context, getPreference("division") + " not available for this " + getPreference("standard"), Toast.LENGTH_SHORT).show();
                                        noRecordText.setText(getPreference("division") + "s not available");
                                        noRecordText.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                super.onFailure(call, t);

                                if (isRetrying()) {
                                    return;
                                }

                                noRecordText.setText(context.getResources().getString(R.string.server_error));
                                noRecordText.setVisibility(View.VISIBLE);
                            }
                        });

                // The search is sent right after the divisions request, with the division label, so
                // results for the whole standard appear without waiting for the division list. The
                // searchStudents router treats the division label as an unset division.
                searchStudents(standardSpinner.getSelectedItem().toString(), getPreference("division"), searchQuery);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the division label does nothing, and the current results are kept.
                if (i == 0) {
                    return;
                }

                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both spinner texts are passed even if one is a label; searchStudents decides
                // which request that means.
                searchStudents(standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString(), searchQuery);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            // Created while onCreateView runs, so posted searches run on the main thread and may
            // touch the views.
            private Handler handler = new Handler();
            // Remembers the last scheduled search so the next keystroke can cancel it.
            private Runnable pendingSearch = null;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String query = editable.toString().trim();
                    // Stored before scheduling; the runnable reads this field when it runs, and
                    // the spinner listeners also read it.
                    searchQuery = query;
                    if (pendingSearch != null) {
                        // Cancelling the previous runnable means only the last keystroke triggers
                        // a search. For example, typing "ann" quickly posts three runnables, the
                        // first two are removed, and one search runs a second after the final "n".
                        handler.removeCallbacks(pendingSearch);
                    }
                    pendingSearch = new Runnable() {
                        @Override
                        public void run() {
                            if (!AppUtils.isNetworkAvailable(context)) {
                                AppUtils.showNoInternetToast(context);
                                return;
                            }
                            // Spinner selections are read when the delay expires, so a spinner
                            // change made during the pause is included.
                            searchStudents(standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString(), searchQuery);
                        }
                    };

                    // Search only after typing has paused for a second
                    handler.postDelayed(pendingSearch, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        searchCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Cleared first and shown again only on a non-ok status or an exception.
                    noRecordText.setVisibility(View.GONE);
                    // Dismisses the dialog that searchStudents showed before enqueuing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Emptied before parsing so results from the previous search are not mixed
                    // with the new ones.
                    students.clear();
                    String body = response.body().string();
                    JSONObject responseObject = new JSONObject(body);
                    // Only a "status" equal to "ok" (any case) is read as success; getString on
                    // "data" returns the array's JSON text, which Gson then parses into profiles.
                    if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                        Gson gson = new Gson();
                        List<StudentProfile> result = gson.fromJson(responseObject.getString("data"), new TypeToken<List<StudentProfile>>() {
                        }.getType());
                        students.addAll(result);
                    } else {
                        // Refreshes the list so it shows empty, then displays the server's
                        // "messages" text in its place.
                        studentAdapter.notifyDataSetChanged();
                        noRecordText.setText(responseObject.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        return;
                    }

                    studentAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    // Missing "status", "data" or "messages" keys and malformed JSON all end here.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    noRecordText.setText(context.getResources().getString(R.string.server_error));
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // During a retry the dialog stays open and no toast is shown.
                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        };

        return rootView;
    }

    /**
     * Chooses the request from three inputs, where a standard or division equal to its preference
     * label counts as unset. With no standard selected and no text, it clears the list and prompts
     * instead of calling the server. Otherwise it shows the progress dialog, which searchCallback
     * dismisses on response or final failure.
     */
    private void searchStudents(String standard, String division, String searchQuery) {
        // Checks the spinner position rather than the standard argument, so text alone is enough
        // to search, but a division alone is not.
        if (standardSpinner.getSelectedItemPosition() == 0 && TextUtils.isEmpty(searchQuery)) {

            students.clear();
            studentAdapter.notifyDataSetChanged();
            noRecordText.setText("Please Select " + getPreference("standard") + " and " + getPreference("division"));
            noRecordText.setVisibility(View.VISIBLE);

            return;
        }
        // Hidden so the results are not covered once a search is actually sent.
        hideKeyboard();

        progressDialog.show();

        // A standard with no division and no text lists the whole standard. For example, ("7",
        // division label, "") calls getStudentRelatedData with "7".
        if (!standard.equalsIgnoreCase(getPreference("standard")) && division.equalsIgnoreCase(getPreference("division")) && searchQuery.isEmpty()) {
            ApiClient.getInstance().getApiService().getStudentRelatedData(userSession.token, standard)
                    .enqueue(searchCallback);
        } else if (!standard.equalsIgnoreCase(getPreference("standard")) && !division.equalsIgnoreCase(getPreference("division")) && searchQuery.isEmpty()) {
            // A standard and a division with no text, for example ("7", "A", ""), searches by
            // division.
            ApiClient.getInstance().getApiService().getStudentSearchByDivision(userSession.token, standard, division)
                    .enqueue(searchCallback);
        } else if (!searchQuery.isEmpty() && division.equalsIgnoreCase(getPreference("division")) && standard.equalsIgnoreCase(getPreference("standard"))) {
            // Text with both spinners on their labels, for example (label, label, "ann"), searches
            // by first name across all standards.
            ApiClient.getInstance().getApiService().getStudentSearchByFirstName(userSession.token, searchQuery)
                    .enqueue(searchCallback);
        } else if (!searchQuery.isEmpty() && division.equalsIgnoreCase(getPreference("division")) && !standard.equalsIgnoreCase(getPreference("standard"))) {
            // Text plus a standard but no division, for example ("7", label, "ann"), narrows the
            // name search to that standard.
            ApiClient.getInstance().getApiService().getStudentSearchByStandardAndName(userSession.token, standard, searchQuery)
                    .enqueue(searchCallback);
        } else {
            // Reached for any other mix, typically text with both a standard and a division, such
            // as ("7", "A", "ann"); all three values are sent.
            ApiClient.getInstance().getApiService().getStudentSearchByDivisionAndName(userSession.token, standard, division, searchQuery)
                    .enqueue(searchCallback);
        }
    }
}
