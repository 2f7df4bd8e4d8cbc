/*
 * Shows a paged, filterable list of assignments, with filters and actions that depend on the
 * signed-in role read from userSession. Admins and teachers first load standards. Each later step
 * is enqueued from the previous response: admins load faculties and then subjects, while teachers
 * load subjects directly. Alongside these steps, the first page of assignments is requested.
 * Parents and students skip the class filters and go straight to faculties and assignments. Every
 * request body is built from the current spinner positions and the day title text, where position
 * 0 of every spinner means no filter and is sent as an empty string. Rows accumulate in the
 * assignments list, which the adapter reads directly, and pageNumber holds the next page to
 * request.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.AssignmentStatusViewActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.AssignmentAdapter;
import com.brirotro.edu.beans.Homework;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import retrofit2.Call;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignmentListFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for onCreateOptionsMenu so the filter item from menu_assignment_list is added
        // to the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assignment_list, container, false);
        // Called before any request in this method is built; every later call goes through
        // ApiClient.getInstance().getApiService().
        ApiClient.getInstance().createServiceWithInterceptor();
        Bundle bundle = getArguments();
        // Only parents and students carry a student id. A student's id comes from the session. A
        // parent's id comes from the arguments, where the assignmentChangeID pair wins over
        // Student_id when both exist. With null arguments a parent's studentId stays null, and
        // org.json's put with a null value leaves student_id out of the request.
        if (userSession.isParent() || userSession.isStudent()) {
            if (userSession.isStudent()) {
                studentId = userSession.masterUid;
            } else if (bundle != null) {
                if (bundle.containsKey("assignmentChangeID")) {
                    studentId = bundle.getString("assignmentChangeID");
                    studentName = bundle.getString("assignmentChangeName");
                } else {
                    studentId = bundle.getString("Student_id");
                    studentName = bundle.getString("Student_name");
                }
            }
        }
        // apiDateFormat reads server dates such as dueDate and dueDateFormat shows them.
        // displayDateFormat is the pattern of the day title. fetchAssignments, updateFilterLabels
        // and the day arrows all parse the title back with this same pattern, so changing it
        // changes what they accept.
        apiDateFormat = AppUtils.getApiDateFormat();
        dueDateFormat = AppUtils.getDisplayDateFormat();
        displayDateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());

        loadAd(rootView.findViewById(R.id.adView), 18);

        paginationProgress = rootView.findViewById(R.id.paginationLoading);
        standardSpinner = rootView.findViewById(R.id.standardSpinner);
        divisionSpinner = rootView.findViewById(R.id.divisionSpinner);
        resetClassButton = rootView.findViewById(R.id.ivResetClasses);
        resetDateButton = rootView.findViewById(R.id.ivResetDate);
        resetFacultyButton = rootView.findViewById(R.id.ivResetFaculty);
        resetSubjectButton = rootView.findViewById(R.id.ivResetSubject);

        // The reset buttons inside the filter panel only change the selection. The query is rerun
        // by the search button, unlike the clear buttons on the selection strip further down.
        resetClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
            }
        });

        resetDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDateFilter();
            }
        });

        resetFacultyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultyFilter();
            }
        });

        resetSubjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSubjectFilter();
            }
        });

        facultySpinner = rootView.findViewById(R.id.facultySpinner);
        subjectSpinner = rootView.findViewById(R.id.subjectSpinner);

        // Admins see all four filters. Teachers lose the faculty filter, and every other role
        // loses the standard and division filters. This class only ever sets a hidden spinner to
        // position 0, so hidden filters always contribute empty values to each request.
        if (!userSession.isAdmin()) {
            if (userSession.isTeacher()) {
                facultySpinner.setVisibility(View.GONE);
                resetFacultyButton.setVisibility(View.GONE);
            } else {
                standardSpinner.setVisibility(View.GONE);
                divisionSpinner.setVisibility(View.GONE);
                resetClassButton.setVisibility(View.GONE);
            }
        }

        // Search always restarts at page 1 with whatever the panel currently holds.
        searchButton = rootView.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchAssignments(true);
            }
        });

        emptyText = rootView.findViewById(R.id.noRecordTextView);
        classLabel = (TextView) rootView.findViewById(R.id.tvClasses);
        dateLabel = (TextView) rootView.findViewById(R.id.tvDate);
        facultyLabel = (TextView) rootView.findViewById(R.id.tvFaculty);
        subjectLabel = (TextView) rootView.findViewById(R.id.tvSubject);

        assignmentList = (RecyclerView) rootView.findViewById(R.id.rvStudentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        assignmentList.setLayoutManager(layoutManager);
        assignmentList.addItemDecoration(new DividerItemDecoration(assignmentList.getContext(), layoutManager.getOrientation()));
        // The page argument from EndlessScrollListener is not used. fetchAssignments(false) asks
        // for the page in the pageNumber field, which only the assignment callback advances.
        // Scrolling while offline is ignored without a toast.
        assignmentList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int pageNumber, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(getActivity())) return;
                fetchAssignments(false);
            }
        });

        // A touch that starts on the area outside the panel closes it and consumes the gesture.
        // Other actions return false so they pass through.
        rootView.findViewById(R.id.filterOutsideDummyTouchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilterPanel();
                    return true;
                }
                return false;
            }
        });

        filterContent = rootView.findViewById(R.id.filterContainerContent);
        filterContainer = rootView.findViewById(R.id.filterContainer);
        selectionContainer = rootView.findViewById(R.id.currentSelectionContainer);
        // Tapping the strip of active filters reopens the panel.
        selectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPanel();
            }
        });

        clearDateButton = (ImageView) rootView.findViewById(R.id.ivOutsideDate);
        clearClassButton = (ImageView) rootView.findViewById(R.id.ivOutsideClass);
        clearFacultyButton = (ImageView) rootView.findViewById(R.id.ivOutsideFaculty);
        clearSubjectButton = (ImageView) rootView.findViewById(R.id.ivOutsideSubject);

        // Unlike the panel reset buttons, these clear one filter, hide its label and button at
        // once, and rerun the search from page 1. updateFilterLabels then recomputes every label
        // when the response arrives.
        clearClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
                classLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                fetchAssignments(true);
            }
        });

        clearDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDateFilter();
                dateLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                fetchAssignments(true);
            }
        });

        clearFacultyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultyFilter();
                facultyLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                fetchAssignments(true);
            }
        });

        clearSubjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSubjectFilter();
                subjectLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                fetchAssignments(true);
            }
        });

        // The list is still empty here, so this shows the empty text and hides the RecyclerView.
        updateEmptyState();

        dayTitleView = (TextView) rootView.findViewById(R.id.day_title);
        ImageView previousDayButton = (ImageView) rootView.findViewById(R.id.previous_day);
        ImageView nextDayButton = (ImageView) rootView.findViewById(R.id.next_day);
        // selectedCalendar only seeds the date picker. It starts at the current date and is
        // replaced on each pick, while the day arrows work from the title text instead.
        selectedCalendar = Calendar.getInstance();

        dayTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker reports a zero-based month, which is what GregorianCalendar expects,
                // so it is passed through unchanged. Picking a date only rewrites the title; no
                // request is made until search or an arrow is used.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        try {
                            selectedCalendar = new GregorianCalendar(year, month, day);
                            selectedDateText = displayDateFormat.format(selectedCalendar.getTime());
                            dayTitleView.setText(selectedDateText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.add_work);
        // The add button is shown only to teachers and admins whose user details have
        // assignment.add equal to 1. For everyone else it is hidden and gets no listener.
        if ((userSession.isTeacher() || userSession.isAdmin()) && getUserDetails() != null && getUserDetails().assignment.add == 1) {
            AppUtils.attachScrollFabBehavior(assignmentList, fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), AddAssignmentActivity.class);
                    startActivityForResult(i, REQUEST_ADD_ASSIGNMENT);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        // One listener serves both arrows, told apart by view id. Offline taps are dropped before
        // the title changes, so the title and the list stay in step.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.previous_day) {
                    if (AppUtils.isNetworkAvailable(getActivity())) goToPreviousDay();
                } else if (v.getId() == R.id.next_day) {
                    if (AppUtils.isNetworkAvailable(getActivity())) goToNextDay();
                }
            }
        };

        previousDayButton.setOnClickListener(listener);
        nextDayButton.setOnClickListener(listener);

        // assignments gets a new list here before the adapter is built, so the adapter and this
        // fragment share this instance. The callbacks mutate it in place and then notify the
        // adapter.
        standardList = new ArrayList<String>();
        divisionList = new ArrayList<String>();
        assignments = new ArrayList<Homework>();

        assignmentClickListener = new AssignmentAdapter.AssignmentListener() {
            @Override
            public void onItemClick(Homework homework, int position) {
                // Parents and students can only view. Teachers and admins whose assignment.edit is
                // 0 get a toast. Everyone else opens AddAssignmentActivity prefilled for editing,
                // and a RESULT_OK reply refreshes the list from page 1.
                if (userSession.isParent() || userSession.isStudent()) {
                    return;
                }

                if ((userSession.isTeacher() || userSession.isAdmin()) && getUserDetails() != null && getUserDetails().assignment.edit == 0) {
                    Toast.makeText(getActivity(), R.string.toast_no_rights_edit_assignment, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent addWorkActivityIntent = new Intent(getActivity(), AddAssignmentActivity.class);
                addWorkActivityIntent.putExtra("period_id", homework.periodId);
                addWorkActivityIntent.putExtra("homework_id", homework.homeworkId);
                addWorkActivityIntent.putExtra("period_subject", homework.subjectName);
                addWorkActivityIntent.putExtra("period_time", homework.startTime + " - " + homework.endTime);
                // The date sent is the current title text, which is the placeholder string when no
                // date has been chosen.
                addWorkActivityIntent.putExtra("period_date", dayTitleView.getText().toString());
                addWorkActivityIntent.putExtra("classwork_details", homework.classwork);
                addWorkActivityIntent.putExtra("homework_details", homework.homeworkText);

                // dueDate arrives in API format and is handed over in display format. If it does
                // not parse, the due_date extra is left out and the activity still opens.
                try {
                    addWorkActivityIntent.putExtra("due_date", dueDateFormat.format(apiDateFormat.parse(homework.dueDate)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                addWorkActivityIntent.putExtra("selectedStandard", homework.standard);
                addWorkActivityIntent.putExtra("selectedDivision", homework.division);
                // Attachments travel as one JSON string produced by Gson from the attachment list.
                addWorkActivityIntent.putExtra("attachments", new Gson().toJson(homework.attachments));

                startActivityForResult(addWorkActivityIntent, REQUEST_ADD_ASSIGNMENT);
            }

            @Override
            public void onItemLongClick(Homework homework, int position) {
                // The copied text starts with "General Assignment" when periodId is empty,
                // otherwise with the subject and time range, for example "Maths (09:00 - 09:45)".
                // The homework part and due date are added only when homeworkText is non-empty. A
                // due date that fails to parse leaves "Due Date: " with nothing after it.
                detailsBuilder = new StringBuilder();
                detailsBuilder.append(TextUtils.isEmpty(homework.periodId) ? "General Assignment" : (homework.subjectName + " (" + homework.startTime + " - " + homework.endTime + ")"));
                detailsBuilder.append("\nAssignment Date: ").append(dayTitleView.getText().toString()).append("\nClasswork:").append("\n").append(homework.classwork);

                if (!TextUtils.isEmpty(homework.homeworkText)) {
                    detailsBuilder.append("\n").append(getPreference("homework")).append(":").append("\n").append(homework.homeworkText);
                    detailsBuilder.append("\nDue Date: ");
                    try {
                        detailsBuilder.append(dueDateFormat.format(apiDateFormat.parse(homework.dueDate)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                AppUtils.copyToClipboard(getActivity(), detailsBuilder.toString());
            }

            @Override
            public void onParentStatusClick(Homework homework, int position) {
                // Both status actions open the same screen and differ only in the tab extra: 0
                // from the parent-status control and 1 from the student-status control.
                Intent viewAssignmentStatusIntent = new Intent(getActivity(), AssignmentStatusViewActivity.class);
                viewAssignmentStatusIntent.putExtra("homework_id", String.valueOf(homework.homeworkId));
                viewAssignmentStatusIntent.putExtra("tab", 0);
                startActivity(viewAssignmentStatusIntent);
            }

            @Override
            public void onStudentStatusClick(Homework homework, int position) {
                Intent viewAssignmentStatusIntent = new Intent(getActivity(), AssignmentStatusViewActivity.class);
                viewAssignmentStatusIntent.putExtra("homework_id", String.valueOf(homework.homeworkId));
                viewAssignmentStatusIntent.putExtra("tab", 1);
                startActivity(viewAssignmentStatusIntent);
            }
        };

        assignmentAdapter = new AssignmentAdapter(getActivity(), userSession, assignments, assignmentClickListener);
        assignmentList.setAdapter(assignmentAdapter);

        // Position 0 is the standard hint, so the division list shrinks back to its own hint. Any
        // other position asks the server for that standard's divisions by its displayed text, and
        // divisionCallback refills the spinner later. Setting the same adapter again makes the
        // spinner redraw from the changed list.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    divisionList.clear();
                    divisionList.add(getPreference("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                } else {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    divisionSpinner.setAdapter(divisionAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Every outcome of the response leads on to the next step: admins load faculties, which
        // then load subjects, and teachers load subjects directly. Without waiting for those, the
        // first page of assignments is requested. The dialog opened by loadStandards is left open
        // here for the chained calls, whose callbacks dismiss it.
        standardCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String standards = response.body().string();
                    JSONArray standardArray = new JSONArray(standards);

                    if (standardArray.toString() == null) {
                        standardList.clear();
                        AppUtils.showToast(getActivity(), getPreference("standard") + "s not available", Toast.LENGTH_LONG);
                        showMessage(getPreference("standard") + "s not available");
                        standardList.add(getPreference("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        // The standard list is rebuilt with the hint at index 0 followed by each
                        // array element as text. The server's order is kept, and every real
                        // standard sits one position after its array index.
                        standardSpinner.setEnabled(true);
                        standardList.clear();
                        standardList.add(getPreference("standard"));
                        for (int index = 0; index < standardArray.length(); index++) {
                            standardList.add(standardArray.get(index).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception ex) {
                    // A body that is not a JSON array ends up here. The chain below still runs, so
                    // faculties, subjects and assignments are still requested.
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }

                if (!userSession.isTeacher()) {
                    loadFaculties();
                } else {
                    loadSubjects();
                }

                fetchAssignments(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While isRetrying() reports true the call will be repeated, so this attempt does
                // nothing more. Otherwise the chain continues as it does on success.
                if (isRetrying()) return;

                showMessage(getActivity().getResources().getString(R.string.server_error));

                if (!userSession.isTeacher()) {
                    loadFaculties();
                } else {
                    loadSubjects();
                }

                fetchAssignments(true);
            }
        };

        // Faculties are reloaded for any chosen division, and also for the hint when real
        // divisions are listed. The reload is skipped only when the list holds just the hint, as
        // after the standard is reset. For example, with [hint, "A", "B"] picking position 0 still
        // reloads, while with [hint] it does not.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position != 0 || divisionList.size() != 1) {
                    loadFaculties();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The dialog opened by loadDivisions is closed before the body is read.
                    if (progressDialog.isShowing()) progressDialog.dismiss();

                    String divisions = response.body().string();
                    JSONArray divisionArray = new JSONArray(divisions);

                    // An empty JSONArray serializes as "[]", so this branch covers a standard with
                    // no divisions. The spinner keeps only its hint and is disabled until a
                    // standard that has divisions re-enables it in the else branch.
                    if (divisionArray.toString().equalsIgnoreCase("[]")) {
                        divisionList.clear();
                        showMessage(getPreference("division") + " not available for this " + getPreference("standard"));
                        divisionList.add(getPreference("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionList.clear();
                        divisionList.add(getPreference("division"));
                        for (int index = 0; index < divisionArray.length(); index++) {
                            divisionList.add(divisionArray.get(index).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // Same retry rule as the other callbacks; the dialog is closed and the error shown
                // only when no retry is pending.
                if (isRetrying()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showMessage(getActivity().getResources().getString(R.string.server_error));
            }
        };

        // Each list holds its hint at index 0 from here on. The checks that treat position 0 as no
        // filter rely on this.
        if (standardList.isEmpty()) {
            standardList.add(getPreference("standard"));
        }

        if (divisionList.isEmpty()) {
            divisionList.add(getPreference("division"));
        }

        // The faculty and subject lists also start with a hint entry whose id is "-1".
        // clearFacultyItems and clearSubjectItems only remove entries after index 0, so this entry
        // stays. Its id is never sent, because position 0 is mapped to an empty string.
        tempItem = new HashMap<String, String>();
        tempItem.put("id", "-1");
        tempItem.put("name", facultyHint);
        facultyItems.add(tempItem);

        tempItem = new HashMap<String, String>();
        tempItem.put("id", "-1");
        tempItem.put("name", subjectHint);
        subjectItems.add(tempItem);

        standardAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_item, standardList);
        standardSpinner.setAdapter(standardAdapter);
        divisionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_item, divisionList);
        divisionSpinner.setAdapter(divisionAdapter);

        // SimpleAdapter copies each map's name key into R.id.text of the row layout. The spinners
        // therefore show names, while fetchAssignments and updateFilterLabels read the selected
        // map directly.
        facultyAdapter = new SimpleAdapter(getActivity(), facultyItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        facultySpinner.setAdapter(facultyAdapter);

        subjectAdapter = new SimpleAdapter(getActivity(), subjectItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        subjectSpinner.setAdapter(subjectAdapter);

        // Handles every page of the assignment query for all roles. Page 1 replaces the list and
        // later pages append. Labels and the panel are updated before the status check, so they
        // match the query just sent even when the server reports an error.
        assignmentCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                paginationProgress.setVisibility(View.GONE);

                try {
                    // pageNumber is read when the response arrives. A new search has already reset
                    // it to 1, so old rows are cleared before the new ones are added.
                    if (pageNumber == 1) {
                        assignments.clear();
                        assignmentAdapter.notifyDataSetChanged();
                    }

                    updateFilterLabels();
                    hideFilterPanel();

                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(jsonObject.getString("messages"));
                        return;
                    }

                    // Sent only after an ok status, before the rows are parsed.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 10));

                    List<Homework> homeworkList = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<Homework>>() {
                    }.getType());

                    /* Collects the entries that have a homework id */
                    List<Homework> filterList = new ArrayList<>();
                    for (Homework homework : homeworkList) {
                        if (!TextUtils.isEmpty(homework.homeworkId)) {
                            filterList.add(homework);
                        }
                    }

                    // Later pages report only the inserted range. For example, 8 rows already
                    // shown plus 5 new valid rows give start 8 and a count of 5.
                    if (pageNumber == 1) {
                        assignments.addAll(filterList);
                        assignmentAdapter.notifyDataSetChanged();
                    } else {
                        int start = assignments.size();
                        assignments.addAll(filterList);
                        int end = assignments.size();
                        assignmentAdapter.notifyItemRangeInserted(start, end - start);
                    }

                    // The page counter advances when the server returned any entries, even if the
                    // homework id check dropped all of them. An empty page leaves it unchanged, so
                    // further scrolling asks for the same page again. For example, a first page of
                    // 10 entries, 2 without ids, adds 8 rows and sets pageNumber to 2.
                    if (!homeworkList.isEmpty()) {
                        pageNumber += 1;
                    }

                    // Checked after insertion, so a first page with no valid rows shows the empty
                    // text.
                    updateEmptyState();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // On a final failure the pagination bar and dialog are cleared. The rows and
                // pageNumber stay as they were, so the next scroll retries the same page.
                if (isRetrying()) return;

                paginationProgress.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        // Both start hidden. The selection strip appears once updateFilterLabels finds an active
        // filter.
        filterContainer.setVisibility(View.GONE);
        selectionContainer.setVisibility(View.GONE);

        // With a connection, the empty text is primed with the no-record message, which stays
        // until rows arrive. Offline, no request is sent and the empty text gets the no-connection
        // image above it.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.no_record));
            if (userSession.isAdmin() || userSession.isTeacher()) {
                loadStandards();
            } else {
                loadFaculties();
                fetchAssignments(true);
            }
        } else {
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_assignment_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here; the call still reaches the superclass so other
        // items keep their default handling.
        if (item.getItemId() == R.id.menuFilter) {
            showFilterPanel();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The selection strip has one label and one clear button per filter, and updateFilterLabels
     * shows and hides each pair together.
     */
    private View filterContainer, filterContent, selectionContainer;
    private TextView classLabel, dateLabel, facultyLabel, subjectLabel;
    private ImageView clearDateButton, clearClassButton, clearFacultyButton, clearSubjectButton;

    /**
     * Writes the placeholder text. fetchAssignments and updateFilterLabels treat this exact string
     * as no date chosen.
     */
    private void resetDateFilter() {
        dayTitleView.setText(getString(R.string.select_date_assignment));
    }

    /**
     * Each selection is changed only when it is not already 0. Moving the standard to 0 also runs
     * its listener, which shrinks the division list back to the hint.
     */
    private void resetClassFilter() {
        if (standardSpinner.getSelectedItemPosition() != 0) {
            standardSpinner.setSelection(0);
        }
        if (divisionSpinner.getSelectedItemPosition() != 0) {
            divisionSpinner.setSelection(0);
        }
    }

    private void resetFacultyFilter() {
        facultySpinner.setSelection(0);
    }

    private void resetSubjectFilter() {
        subjectSpinner.setSelection(0);
    }

    /**
     * Puts the message in the empty view when no rows exist, and otherwise shows it as a toast so
     * loaded rows stay visible. Returns quietly once the fragment is detached.
     */
    private void showMessage(String message) {
        if (getActivity() == null) {
            return;
        }
        if (assignments.isEmpty()) {
            emptyText.setText(message);
            assignmentList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            assignmentList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles only visibility; the empty text keeps whatever message was set last.
     */
    private void updateEmptyState() {
        if (assignments.isEmpty()) {
            assignmentList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            assignmentList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Requests faculties for the selected standard and division, then moves on to loadSubjects
     * after success, a non-ok status, a parse error or a final failure. The old selection and
     * entries are dropped first, even when offline, so no faculty loaded for another class stays
     * selectable.
     */
    private void loadFaculties() {
        resetFacultyFilter();
        clearFacultyItems();

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        RequestBody body;

        try {
            JSONObject jObjData = new JSONObject();

            // Admins and teachers narrow by class, with "" for a hint position; other roles always
            // send empty values.
            if (userSession.isAdmin() || userSession.isTeacher()) {
                jObjData.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                jObjData.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                jObjData.put("standard", "");
                jObjData.put("division", "");
            }

            body = RequestBody.create(MediaType.parse("application/json"), jObjData.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            return;
        }

        // Opened every time. loadSubjects then sees it showing and leaves it, and the subject
        // response closes it.
        progressDialog.show();

        ApiClient.getInstance().getApiService().getAssignmentFacultyList(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jRootObj = new JSONObject(response.body().string());

                    // Each entry becomes a map with id from staff_id and name from staff_name,
                    // appended after the hint. The adapter is set again so the spinner shows them.
                    if (jRootObj.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jsonArray = jRootObj.getJSONArray("data");
                        for (int counter = 0; counter < jsonArray.length(); counter++) {
                            JSONObject facultyObj = jsonArray.getJSONObject(counter);
                            tempItem = new HashMap<String, String>();
                            tempItem.put("id", facultyObj.getString("staff_id"));
                            tempItem.put("name", facultyObj.getString("staff_name"));
                            facultyItems.add(tempItem);
                        }
                        facultySpinner.setAdapter(facultyAdapter);
                        if (jsonArray.length() == 0) {
                            Toast.makeText(getActivity(), "Faculties are not available for this " + getPreference("standard") + " & " + getPreference("division"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), jRootObj.getString("messages"), Toast.LENGTH_SHORT).show();
                        loadSubjects();
                        return;
                    }
                } catch (Exception e) {
                    // Once detached there is no activity for a toast, and subjects are not loaded
                    // either.
                    if (getActivity() == null) {
                        return;
                    }
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }

                loadSubjects();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (getActivity() == null) return;

                if (isRetrying()) return;

                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();

                loadSubjects();
            }
        });
    }

    /**
     * Loads subjects for the selected class and ends the chain: its response always dismisses the
     * progress dialog, and it starts no further request.
     */
    private void loadSubjects() {
        resetSubjectFilter();
        clearSubjectItems();

        // When detached the offline check is skipped. When offline, the dialog is closed here
        // because no callback will run to close it.
        if (getActivity() != null && !AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return;
        }

        RequestBody body;

        try {
            JSONObject jObjData = new JSONObject();

            // Uses the same class fields as loadFaculties, so both lists follow one standard and
            // division choice.
            if (userSession.isAdmin() || userSession.isTeacher()) {
                jObjData.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                jObjData.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                jObjData.put("standard", "");
                jObjData.put("division", "");
            }

            body = RequestBody.create(MediaType.parse("application/json"), jObjData.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return;
        }

        // The dialog is often still open from loadStandards or loadFaculties, so it is shown only
        // when hidden.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        ApiClient.getInstance().getApiService().getSubjectListForAssignment(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject jRootObj = new JSONObject(response.body().string());

                    if (jRootObj.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jsonArray = jRootObj.getJSONArray("data");
                        // Cleared again so that when two subject requests overlap, the later
                        // response replaces the entries instead of stacking onto them.
                        clearSubjectItems();
                        for (int counter = 0; counter < jsonArray.length(); counter++) {
                            JSONObject subjectObj = jsonArray.getJSONObject(counter);
                            tempItem = new HashMap<String, String>();
                            tempItem.put("id", subjectObj.getString("subject_id"));
                            tempItem.put("name", subjectObj.getString("subject_name"));
                            subjectItems.add(tempItem);
                        }
                        subjectSpinner.setAdapter(subjectAdapter);
                        if (jsonArray.length() == 0) {
                            Toast.makeText(getActivity(), "Faculties are not available for this " + getPreference("standard") + " & " + getPreference("division"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), jRootObj.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    if (getActivity() == null) {
                        return;
                    }
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // Besides the retry rule, nothing is shown once the fragment is detached or no
                // longer added.
                if (getActivity() == null || !isAdded() || isRetrying()) {
                    return;
                }

                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * With isNewSearch true the query starts at page 1; with false it asks for the page in
     * pageNumber. If building the body fails, a toast is shown, the dialog closed and nothing is
     * sent.
     */
    private void fetchAssignments(boolean isNewSearch) {
        if (isNewSearch) {
            pageNumber = 1;
        }

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return;
        }

        RequestBody body;

        try {
            JSONObject jObjData = new JSONObject();

            if (userSession.isAdmin() || userSession.isTeacher()) {
                jObjData.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                jObjData.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                jObjData.put("standard", "");
                jObjData.put("division", "");
            }

            // When the title still shows the placeholder text, the date is sent as an empty
            // string. Otherwise the title is parsed with displayDateFormat. If that parse fails, the
            // exception is caught below and no request is sent.
            jObjData.put("date", dayTitleView.getText().toString().equals(getString(R.string.select_date_assignment)) ? "" : AppUtils.getApiDateFormat().format(displayDateFormat.parse(dayTitleView.getText().toString())));
            // The selected faculty or subject is its map, so the id key gives the value sent.
            // Position 0 sends "".
            jObjData.put("faculty_id", facultySpinner.getSelectedItemPosition() == 0 ? "" : ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("id"));
            jObjData.put("subject_id", subjectSpinner.getSelectedItemPosition() == 0 ? "" : ((HashMap<String, String>) subjectSpinner.getSelectedItem()).get("id"));

            // student_id is added only for parents and students, taken from the value resolved in
            // onCreateView.
            if (userSession.isParent() || userSession.isStudent()) {
                jObjData.put("student_id", studentId);
            }

            body = RequestBody.create(MediaType.parse("application/json"), jObjData.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return;
        }

        // Page 1 blocks with the dialog, and later pages show only the pagination bar, so
        // scrolling is not interrupted.
        if (pageNumber != 1) {
            paginationProgress.setVisibility(View.VISIBLE);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        // Admins and teachers use getAllAssignment and other roles use onGetAssignmentList. Both
        // feed the same assignmentCallback, with pageNumber passed next to the body.
        if (userSession.isAdmin() || userSession.isTeacher()) {
            ApiClient.getInstance().getApiService().getAllAssignment(userSession.token, body, pageNumber).enqueue(assignmentCallback);
        } else {
            ApiClient.getInstance().getApiService().onGetAssignmentList(userSession.token, body, pageNumber).enqueue(assignmentCallback);
        }
    }

    /**
     * Rebuilds the selection strip from the current filters after each response. Standard "5" with
     * the division hint gives "Class: 5-ALL", and with division "B" gives "Class: 5-B". The date
     * label shows the title converted from the display pattern to the API pattern.
     */
    private void updateFilterLabels() {
        if ((userSession.isAdmin() || userSession.isTeacher()) && (standardSpinner.getSelectedItemPosition() != 0 || divisionSpinner.getSelectedItemPosition() != 0)) {
            if (divisionSpinner.getSelectedItemPosition() == 0) {
                classLabel.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-ALL");
            } else {
                classLabel.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
            }
            classLabel.setVisibility(View.VISIBLE);
            clearClassButton.setVisibility(View.VISIBLE);
        } else {
            classLabel.setVisibility(View.GONE);
            clearClassButton.setVisibility(View.GONE);
        }

        if (dayTitleView.getText().toString().equals(getString(R.string.select_date_assignment))) {
            dateLabel.setVisibility(View.GONE);
            clearDateButton.setVisibility(View.GONE);
        } else {
            dateLabel.setVisibility(View.VISIBLE);
            clearDateButton.setVisibility(View.VISIBLE);
            try {
                dateLabel.setText("Date: " + AppUtils.getApiDateFormat().format(displayDateFormat.parse(dayTitleView.getText().toString())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (facultySpinner.getSelectedItemPosition() == 0) {
            facultyLabel.setVisibility(View.GONE);
            clearFacultyButton.setVisibility(View.GONE);
        } else {
            facultyLabel.setVisibility(View.VISIBLE);
            clearFacultyButton.setVisibility(View.VISIBLE);
            facultyLabel.setText("Faculty: " + ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("name"));
        }

        if (subjectSpinner.getSelectedItemPosition() == 0) {
            subjectLabel.setVisibility(View.GONE);
            clearSubjectButton.setVisibility(View.GONE);
        } else {
            subjectLabel.setVisibility(View.VISIBLE);
            clearSubjectButton.setVisibility(View.VISIBLE);
            subjectLabel.setText("Subject: " + ((HashMap<String, String>) subjectSpinner.getSelectedItem()).get("name"));
        }

        // The strip is visible only while at least one filter label is visible.
        if (classLabel.getVisibility() == View.GONE && dateLabel.getVisibility() == View.GONE && facultyLabel.getVisibility() == View.GONE && subjectLabel.getVisibility() == View.GONE) {
            selectionContainer.setVisibility(View.GONE);
        } else {
            selectionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes from index 1 until only the hint remains, then sets the adapter again so the spinner
     * redraws.
     */
    private void clearSubjectItems() {
        while (subjectItems.size() > 1) {
            subjectItems.remove(1);
        }
        subjectSpinner.setAdapter(subjectAdapter);
    }

    /**
     * Same rule as clearSubjectItems: the hint at index 0 is kept.
     */
    private void clearFacultyItems() {
        while (facultyItems.size() > 1) {
            facultyItems.remove(1);
        }
        facultySpinner.setAdapter(facultyAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for REQUEST_ADD_ASSIGNMENT reloads the list from page 1, and only while
        // online; every other result is ignored.
        if (resultCode == Activity.RESULT_CANCELED) return;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_ASSIGNMENT) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    fetchAssignments(true);
                }
            }
        }
    }

    /**
     * The panel container and its content are animated together, opened with true and closed with
     * false.
     */
    private void showFilterPanel() {
        ViewAnimationUtils2.animatePanel(true, filterContainer, filterContent);
    }

    private void hideFilterPanel() {
        ViewAnimationUtils2.animatePanel(false, filterContainer, filterContent);
    }

    /**
     * The title is parsed back into a date. If it does not match displayDateFormat, the
     * ParseException is logged and neither the title nor the list changes.
     */
    private void goToNextDay() {
        try {
            setDayAfter(displayDateFormat.parse(dayTitleView.getText().toString()));
            fetchAssignments(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void goToPreviousDay() {
        try {
            setDayBefore(displayDateFormat.parse(dayTitleView.getText().toString()));
            fetchAssignments(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calendar.add carries into month and year, so the day after the last day of a month becomes
     * day 1 of the next month. Only the title and selectedDateText change; the caller fetches.
     */
    private void setDayAfter(Date date) {
        Calendar dayAfterCalendar = Calendar.getInstance();
        dayAfterCalendar.setTime(date);
        dayAfterCalendar.add(Calendar.DATE, 1);
        selectedDateText = displayDateFormat.format(dayAfterCalendar.getTime());
        dayTitleView.setText(selectedDateText);
    }

    /**
     * Going back one day from day 1 of a month lands on the last day of the previous month, again
     * through Calendar's carrying.
     */
    private void setDayBefore(Date date) {
        Calendar dayAfterCalendar = Calendar.getInstance();
        dayAfterCalendar.setTime(date);
        dayAfterCalendar.add(Calendar.DATE, -1);
        selectedDateText = displayDateFormat.format(dayAfterCalendar.getTime());
        dayTitleView.setText(selectedDateText);
    }

    /**
     * Starts the admin and teacher chain. The dialog shown here stays open across standardCallback
     * and the calls it triggers.
     */
    private void loadStandards() {
        progressDialog.show();
        ApiClient.getInstance().getApiService().getStandards(userSession.token).enqueue(this.standardCallback);
    }

    /**
     * The standard's displayed text is passed as standardUId; divisionCallback closes the dialog.
     */
    private void loadDivisions(String standardUId) {
        progressDialog.show();
        ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token, standardUId).enqueue(this.divisionCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parents see the selected child's name after the title, and other roles see the plain
        // title. The cast requires the host activity to be a SuperActivity.
        if (userSession.isParent()) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.assignment_title) + " - " + studentName);
        } else {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.assignment_title));
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared dialog in case a request is still pending when the fragment goes away.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    private SimpleDateFormat dueDateFormat;
    private SimpleDateFormat displayDateFormat;
    private SimpleDateFormat apiDateFormat;

    private Calendar selectedCalendar;
    private String selectedDateText;
    private TextView dayTitleView;
    private RecyclerView assignmentList;
    /**
     * Shared with assignmentAdapter. Every change must be followed by a notify call on the adapter
     * so the RecyclerView stays consistent.
     */
    private List<Homework> assignments = new ArrayList<>();
    private AssignmentAdapter assignmentAdapter;
    private TextView emptyText;
    private AppCompatButton searchButton;
    private ImageView resetDateButton;
    private ImageView resetClassButton;
    private ImageView resetFacultyButton;
    private ImageView resetSubjectButton;

    /**
     * Scratch map reused while building faculty and subject entries; each entry gets a new
     * instance before it is added.
     */
    HashMap<String, String> tempItem;

    private ArrayList<String> standardList, divisionList;
    private ArrayAdapter<String> standardAdapter, divisionAdapter;
    SimpleAdapter facultyAdapter, subjectAdapter;
    private CustomSpinner standardSpinner, divisionSpinner, facultySpinner, subjectSpinner;
    private ApiCallback<ResponseBody> standardCallback, divisionCallback, assignmentCallback;
    /**
     * Index 0 is always the hint entry with id "-1"; server entries follow in response order.
     */
    ArrayList<HashMap<String, String>> facultyItems = new ArrayList<>();
    ArrayList<HashMap<String, String>> subjectItems = new ArrayList<>();
    private ProgressBar paginationProgress;

    /**
     * Request code sent with both add and edit launches and matched in onActivityResult.
     */
    private static final int REQUEST_ADD_ASSIGNMENT = 59;
    private StringBuilder detailsBuilder;

    private AssignmentAdapter.AssignmentListener assignmentClickListener;

    private String facultyHint = "Select Faculty";
    private String subjectHint = "Select Subject";
    /**
     * Next page to request, starting at 1. A new search resets it and a non-empty response
     * advances it by one.
     */
    private int pageNumber = 1;

    private String studentName;
    /**
     * Resolved in onCreateView for parents and students only, and sent as student_id with each
     * assignment query.
     */
    private String studentId;
}
