/*
 * Lets the user pick students and hands the chosen set back to the calling activity as JSON. The
 * "selectedStudents" extra seeds a selection that StudentListAdapter edits, while studentList
 * holds the rows on screen. There are three start-up paths. In review mode only the preselected
 * students are shown. Users who cannot choose a class get their students loaded at once. Everyone
 * else uses chained spinners: picking a standard fetches its divisions and then students, and
 * picking a division fetches students again. The search box filters through the adapter, and the
 * done menu item returns the adapter's selection as the result.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.StudentListAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.StudentProfile;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalDiaryStudentListActivity extends BaseAppCompatActivity {

    private TextView noRecordText, selectedStudentsText;
    /**
     * Assigned only in the class-selection branch of onCreate and null otherwise, which is why
     * fetchPopupAd checks them for null before reading their selection.
     */
    private CustomSpinner standardSpinner, divisionSpinner;
    /**
     * Index 0 always holds a placeholder label taken from the "standard" or "division" preference,
     * so real choices start at spinner position 1.
     */
    private ArrayList<String> standardNames;
    private ArrayList<String> divisionNames;
    private SpinnerListAdapter standardAdapter;
    private SpinnerListAdapter divisionAdapter;

    private RecyclerView studentRecyclerView;
    /**
     * Cleared and refilled in place rather than replaced, so the reference given to the adapter at
     * construction stays the one that changes before notifyDataSetChanged.
     */
    private List<StudentProfile> studentList;
    private StudentListAdapter studentAdapter;
    /**
     * Stays empty when the caller passes no extra; otherwise it is replaced in onCreate before the
     * adapter is built, so the adapter starts with the incoming selection.
     */
    List<StudentProfile> selectedStudents = new ArrayList<>();

    /**
     * True when the caller only wants to review the current selection; it hides the class filters
     * and skips all network loading.
     */
    private boolean showJustSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_diary_student_list);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        selectedStudentsText = (TextView) findViewById(R.id.tvSelectedStudents);

        // Gson turns the JSON array in the extra into StudentProfile objects; this must happen
        // before the adapter is created below.
        if (getIntent().hasExtra("selectedStudents")) {
            selectedStudents = new Gson().fromJson(getIntent().getStringExtra("selectedStudents"),
                    new TypeToken<List<StudentProfile>>(){}.getType());
        }

        studentList = new ArrayList<>();

        showJustSelected = getIntent().getBooleanExtra("showJustSelected", false);
        // In review mode the rows are the selected students themselves, so nothing is fetched.
        if (showJustSelected) {
            studentList.addAll(selectedStudents);
        }

        setToolbarTitle(getString(showJustSelected ? R.string.digital_diary_selected_student_list_title
                : R.string.digital_diary_student_list_title));

        // Shows the incoming count before any toggle; an extra holding three students shows 3.
        updateSelectedCount(selectedStudents.size());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        studentRecyclerView = (RecyclerView) findViewById(R.id.rvStudentList);
        studentRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        studentRecyclerView.setLayoutManager(linearLayoutManager);
        studentRecyclerView.addItemDecoration(new DividerItemDecoration(studentRecyclerView.getContext(),
                linearLayoutManager.getOrientation()));
        // Both callbacks read the size from the adapter's own selection, so the label follows
        // every single toggle and every bulk change alike.
        studentAdapter = new StudentListAdapter(getApplicationContext(), studentList, selectedStudents,
                getPrefString("roll_no"), new StudentListAdapter.OnStudentSelectListener() {
            @Override
            public void onStudentToggled(StudentProfile student, int position) {
                updateSelectedCount(studentAdapter.getSelectedStudents().size());
            }

            @Override
            public void onSelectionChanged() {
                updateSelectedCount(studentAdapter.getSelectedStudents().size());
            }
        });
        studentRecyclerView.setAdapter(studentAdapter);

        // In review mode only the visibility is set; without class selection, students are
        // requested with empty standard and division filters.
        if (showJustSelected) {
            findViewById(R.id.containerDtdDiv).setVisibility(View.GONE);
            dismissPopupAd();
        } else if (!currentUser.canSelectClass()) {
            findViewById(R.id.containerDtdDiv).setVisibility(View.GONE);
            fetchPopupAd();
        } else {
            standardSpinner = (CustomSpinner) findViewById(R.id.standard_select_spinner);
            divisionSpinner = (CustomSpinner) findViewById(R.id.division_select_spinner);

            standardNames = new ArrayList<>();
            divisionNames = new ArrayList<>();

            // The lists were just created, so each always gets its placeholder here and the
            // spinners show a label before any data arrives.
            if (standardNames.isEmpty()) standardNames.add(getPrefString("standard"));
            if (divisionNames.isEmpty()) divisionNames.add(getPrefString("division"));

            standardAdapter = new SpinnerListAdapter(getApplicationContext(), standardNames);
            divisionAdapter = new SpinnerListAdapter(getApplicationContext(), divisionNames);

            standardSpinner.setAdapter(standardAdapter);
            divisionSpinner.setAdapter(divisionAdapter);

            noRecordText.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division"));
            // The standards endpoint returns a bare JSON array of names.
            ApiClient.getInstance().getApiService().getStandards(currentUser.token)
                    .enqueue(new ApiCallback<ResponseBody>(progressDialog) {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    try {
                        String resStr = response.body().string();
                        JSONArray jsonStandards = new JSONArray(resStr);
                        // Comparing the re-serialised array to "[]" is the empty check; the
                        // spinner then keeps only the placeholder and is disabled so no fetch can
                        // start from it.
                        if (jsonStandards.toString().equalsIgnoreCase("[]")) {
                            standardNames.clear();
                            AppUtils.showToast(getApplicationContext(), getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
                            noRecordText.setText(getPrefString("standard") + "s not available");
                            dismissPopupAd();
                            standardNames.add(getPrefString("standard"));
                            standardSpinner.setAdapter(standardAdapter);
                            standardSpinner.setEnabled(false);
                        } else {
                            standardSpinner.setEnabled(true);
                            // Rebuilt with the placeholder first, then each standard; the array
                            // ["5","6"] gives [label, "5", "6"], with "5" at position 1.
                            standardNames.clear();
                            standardNames.add(getPrefString("standard"));
                            for (int i = 0; i < jsonStandards.length(); i++) {
                                standardNames.add(jsonStandards.get(i).toString());
                            }
                            // Setting the adapter again makes the spinner show the changed list.
                            standardSpinner.setAdapter(standardAdapter);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The base callback handles the failure first; when isRetrying() reports true
                    // the rest is skipped and the screen waits for the retried call.
                    super.onFailure(call, t);
                    if (isRetrying()) return;
                    noRecordText.setText(getResources().getString(R.string.server_error));
                    dismissPopupAd();
                }
            });

            // Position 0 clears everything downstream; any other position starts the divisions
            // request.
            standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position 0 is the placeholder label
                    if (position != 0) {
                        // Checked before the dialog is shown, so with no network nothing is
                        // requested and the dialog stays hidden.
                        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                            AppUtils.showNoInternetToast(getApplicationContext());
                            return;
                        }
                        if (!progressDialog.isShowing()) progressDialog.show();

                        // Divisions are requested by the selected standard's text, not by its
                        // index.
                        ApiClient.getInstance().getApiService()
                                .getAttendanceDivision(currentUser.token, standardSpinner.getSelectedItem().toString())
                                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Each divisions response also triggers a student request. It uses
                                // the chosen standard and whatever division position is current;
                                // at position 0 the division filter is sent as an empty string.
                                fetchPopupAd();

                                try {
                                    String resStr = response.body().string();
                                    JSONArray jsonDivisions = new JSONArray(resStr);
                                    // No divisions leaves just the placeholder and disables the
                                    // spinner. The message goes through showMessage, so it becomes
                                    // a toast when rows are already listed.
                                    if (jsonDivisions.toString().equalsIgnoreCase("[]")) {
                                        divisionNames.clear();
                                        showMessage(getPrefString("division") + " not available for this " + getPrefString("standard"));
                                        divisionNames.add(getPrefString("division"));
                                        divisionSpinner.setAdapter(divisionAdapter);
                                        divisionSpinner.setEnabled(false);
                                    } else {
                                        showMessage("Please select " + getPrefString("division"));
                                        divisionSpinner.setEnabled(true);
                                        divisionNames.clear();
                                        divisionNames.add(getPrefString("division"));
                                        // Same layout as the standards list: placeholder at 0,
                                        // divisions from 1.
                                        for (int i = 0; i < jsonDivisions.length(); i++)
                                            divisionNames.add(jsonDivisions.get(i).toString());
                                        divisionSpinner.setAdapter(divisionAdapter);
                                    }
                                } catch (Exception ex) {
                                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                super.onFailure(call, t);
                                if (isRetrying()) return;

                                if (progressDialog.isShowing()) progressDialog.dismiss();

                                noRecordText.setText(getResources().getString(R.string.server_error));
                                dismissPopupAd();
                            }
                        });
                        divisionSpinner.setAdapter(divisionAdapter);
                    } else {
                        // Returning to the placeholder standard resets divisions to the
                        // placeholder alone and empties the rows, so no students from the previous
                        // standard remain.
                        divisionNames.clear();
                        divisionNames.add(getPrefString("division"));
                        divisionSpinner.setAdapter(divisionAdapter);

                        studentList.clear();
                        studentAdapter.notifyDataSetChanged();

                        showMessage("Please select " + getPrefString("standard"));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A real division reloads students filtered by both spinners. The placeholder
                    // empties the rows, and the combined prompt appears only when the standard is
                    // unset as well.
                    if (position != 0) fetchPopupAd();
                    else {
                        studentList.clear();
                        studentAdapter.notifyDataSetChanged();

                        if (standardSpinner.getSelectedItemPosition() == 0)
                            showMessage("Please Select " + getPrefString("standard") + " and " + getPrefString("division"));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                }
            });
        }

        // Filtering is skipped while there are no rows; otherwise the query goes to the adapter's
        // Filter on every keystroke.
        EditText et = (EditText) findViewById(R.id.search_edittext);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (studentAdapter != null && !studentList.isEmpty())
                    studentAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Html.fromHtml renders the label in bold, followed by the plain count.
     */
    private void updateSelectedCount(int count) {
        selectedStudentsText.setText(Html.fromHtml("<b>Selected Students: </b>" + String.valueOf(count)));
    }

    /**
     * Requests the student list for the current spinner selections. Without network it dismisses
     * the dialog, because callers such as the divisions callback may already have shown it.
     */
    private void fetchPopupAd() {
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoInternetToast(getApplicationContext());
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return;
        }

        // Only shown if not already up, since the divisions flow shows it first.
        if (!progressDialog.isShowing()) progressDialog.show();

        // an unselected spinner (or none at all) sends an empty filter
        ApiClient.getInstance().getApiService().getStudentSearchByDivision(
                currentUser.token,
                standardSpinner != null && standardSpinner.getSelectedItemPosition() != 0 ? standardSpinner.getSelectedItem().toString() : "",
                divisionSpinner != null && divisionSpinner.getSelectedItemPosition() != 0 ? divisionSpinner.getSelectedItem().toString() : "")
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ((EditText) findViewById(R.id.search_edittext)).setText("");
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    String result = response.body().string();
                    // The reply is an envelope: "status", then "data" (a JSON array of students)
                    // when the status is "ok", or "messages" otherwise.
                    JSONObject reader = new JSONObject(result);
                    String status = reader.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        String data = reader.getString("data");
                        List<StudentProfile> list = new Gson().fromJson(data, new TypeToken<List<StudentProfile>>(){}.getType());

                        // Replaced in place and then announced to the adapter; the selection list
                        // is left untouched, so selections survive a reload.
                        studentList.clear();
                        studentList.addAll(list);
                        studentAdapter.notifyDataSetChanged();

                        // Only switches visibility by whether rows exist. An empty data array
                        // shows noRecordText with whatever text it last held.
                        dismissPopupAd();
                    } else {
                        // A non-"ok" status keeps the old rows and reports the server message
                        // through showMessage.
                        String output = reader.getString("messages");
                        showMessage(output);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showMessage(getString(R.string.toast_parsing_error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Same retry gate as the other callbacks; only a final failure replaces the
                // empty-state text with the server error.
                super.onFailure(call, t);
                if (isRetrying()) return;

                noRecordText.setText(getResources().getString(R.string.server_error));
                dismissPopupAd();
            }
        });
    }

    /**
     * The channel depends on the rows. With rows present the message is a toast and the list stays
     * visible; with none it replaces the empty-state text. It does nothing once the activity is
     * finishing.
     */
    private void showMessage(String message) {
        if (isFinishing()) return;

        if (!studentList.isEmpty()) {
            studentRecyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            noRecordText.setText(message);
            studentRecyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the visibility of the list and empty-state view from studentList alone and never
     * changes the text, unlike showMessage.
     */
    private void dismissPopupAd() {
        if (!studentList.isEmpty()) {
            studentRecyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        } else {
            studentRecyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_digital_diary_student_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home hides the keyboard before going back. toggle_selection is handed to the adapter,
        // and the count label updates through the adapter's callbacks.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                return true;
            case R.id.toggle_selection:
                studentAdapter.toggleSelectAll();
                return true;
            // The selection is serialised under the same "selectedStudents" key that onCreate
            // reads. The caller can pass the result straight back to reopen this screen with the
            // same students selected.
            case R.id.done:
                hideKeyboard();
                Intent intent = new Intent();
                intent.putExtra("selectedStudents", new Gson().toJson(studentAdapter.getSelectedStudents()));
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
