/*
 * Shows a paged list of syllabus subjects with a filter panel, and lets permitted users add, edit
 * and delete them. The loading runs as a chain. Admins and teachers fetch standards first. That
 * step then loads the first page of the list and refills the faculty spinner (teachers skip to the
 * subject spinner). Loading faculties always goes on to load subjects. The list request is built
 * from whichever filter spinners are not on their placeholder entry. Every filter spinner keeps a
 * placeholder at position 0, and each request sends "" for a spinner left there. The shared fields
 * pageNumber, subjects and shouldOpenTopic link the list callback, endless scrolling and item
 * clicks.
 */
package com.brirotro.edu.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.SyllabusPlannerContentListActivity;
import com.brirotro.edu.activity.SyllabusPlannerTopicListActivity;
import com.brirotro.edu.adapter.SyllabusSubjectAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.SyllabusSubject;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose layout holds a RecyclerView of subjects, an empty-state text, a hidden filter
 * panel and a strip of chips that show the active filters. Parents and students only see subjects
 * for the userId passed in the arguments. Admins and teachers filter by class and see the add,
 * edit and delete controls that the current module's permissions allow.
 */
public class SyllabusPlannerSubjectListListFragment extends BaseFragment {
    //Filter Panel -
    private View filterDummyTouchView, filterContainer, filterContainerContent;
    /**
     * Strip above the list that shows the active filter labels; tapping it opens the filter panel,
     * and it is hidden whenever no label is visible.
     */
    private View currentSelectionContainer;
    /**
     * The reset buttons inside the panel only move a spinner back to position 0. The outside
     * buttons sit in the selection strip; each also hides its label and itself, then reloads page
     * one.
     */
    private ImageView resetClassButton, resetFacultyButton, resetSubjectButton, outsideClassButton, outsideFacultyButton, outsideSubjectButton;
    private CustomSpinner standardSpinner, divisionSpinner, facultySpinner, subjectSpinner;
    private AppCompatButton searchButton;
    private TextView classLabel, subjectLabel, facultyLabel;

    /**
     * Backing lists for the standard and division spinners. Index 0 always holds the placeholder
     * from getPreference. The dialog lists are separate copies so the add/edit dialog can change
     * its own spinners without touching the filter panel.
     */
    private ArrayList<String> standardList, divisionList, dialogStandardList, dialogDivisionList;
    private ArrayAdapter<String> standardSpinnerAdapter, divisionSpinnerAdapter;

    /**
     * Faculty and subject spinner rows, each a map with "id" and "name". Row 0 is the placeholder
     * with id "-1". clearFacultySpinner and clearSubjectSpinner remove every row after it.
     */
    ArrayList<HashMap<String, String>> facultyItems = new ArrayList<>();
    ArrayList<HashMap<String, String>> subjectItems = new ArrayList<>();
    SimpleAdapter facultySpinnerAdapter, subjectSpinnerAdapter;
    /**
     * Scratch reference reused each time a spinner row map is built; it holds nothing between
     * calls.
     */
    HashMap<String, String> spinnerItemMap;

    //Filter Panel End --
    private RecyclerView recyclerView;
    private TextView noRecordTextView;
    private ProgressBar paginationProgress;
    private SyllabusSubjectAdapter subjectListAdapter;
    /**
     * Rows shown by subjectListAdapter; this list is mutated in place, so the adapter must be
     * notified after every change.
     */
    private ArrayList<SyllabusSubject> subjects = new ArrayList<>();
    /**
     * Id of a subject to highlight once it appears in a loaded page. It is taken from the "id"
     * argument and reset to 0 after the first non-empty page, whether or not a match was found.
     */
    private int selectedSubjectId = 0;
    /**
     * Set from the server's shouldOpenTopic flag on every successful list load. It decides whether
     * a row click opens the topic list or the content list.
     */
    private boolean shouldOpenTopic = true;

    private ApiCallback<ResponseBody> standardsCallback, divisionsCallback, listCallback;
    /**
     * Next page to request. It goes back to startPage on reset and rises only after a non-empty
     * page. For example, page 1 with 10 rows moves it to 2; an empty page 2 leaves it at 2, so the
     * next scroll asks for page 2 again.
     */
    private int pageNumber = 1;
    private final int startPage = 1;
    /**
     * Comes from the "userID" argument. It is sent as user_id in list, faculty and subject
     * requests for parents and students.
     */
    private String userId;
    private String defaultFacultyText = "Select Faculty";
    private String defaultSubjectText = "Select Subject";
    /**
     * Holds the most recently created reveal or hide animator; show and hide each replace it with
     * a new one.
     */
    Animator circularAnimator;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument 75 is passed unchanged to loadAd from BaseFragment.
        View rootView = inflater.inflate(R.layout.fragment_syllabus_planner_subject_list, container, false);
        ApiClient.getInstance().createServiceWithInterceptor();
        setHasOptionsMenu(true);
        loadAd(rootView.findViewById(R.id.adView), 75);
        noRecordTextView = (TextView) rootView.findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
        // The page and count arguments are ignored. The next page always comes from the pageNumber
        // field, which listCallback advances.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Offline scrolls do nothing, so pageNumber stays put and the same page is asked
                // for again on a later scroll.
                if (!AppUtils.isNetworkAvailable(getActivity())) return;
                loadSubjectList(false);
            }
        });
        // An id of 0 means no subject should be highlighted, so it is only copied when non-zero.
        if (getArguments() != null && getArguments().getInt("id") != 0) {
            selectedSubjectId = getArguments().getInt("id");
        }
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("userID"))) {
           userId = getArguments().getString("userID");
        }
        // This only warns. Setup continues, and later requests for this role send whatever userId
        // holds.
        if ((userSession.isParent() || userSession.isStudent()) && TextUtils.isEmpty(userId)) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
        // The row listener opens details on a click and shows the edit/delete popup on the edit
        // control. The final boolean is true exactly when the onEditClick condition below would
        // reject the user: a parent or student, no current module, or neither edit nor delete
        // permission.
        subjectListAdapter = new SyllabusSubjectAdapter(subjects, new SyllabusSubjectAdapter.OnSubjectActionListener() {
            @Override
            public void onItemClick(SyllabusSubject bean, int position) {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showNoInternetToast(getActivity());
                    return;
                }
                Intent i = null;
                // The server's shouldOpenTopic from the last list load chooses the activity. Each
                // target gets the opposite list flag set to true, plus the whole bean serialized
                // to JSON.
                if (shouldOpenTopic) {
                    i = new Intent(getActivity(), SyllabusPlannerTopicListActivity.class);
                    i.putExtra("showContentList", true);
                } else {
                    i = new Intent(getActivity(), SyllabusPlannerContentListActivity.class);
                    i.putExtra("showTopicList", true);
                }
                i.putExtra("syllabusPlannerSubjectBean", new Gson().toJson(bean));
                // Request code 1 is what onActivityResult checks before reloading the list.
                startActivityForResult(i, 1);
            }

            @Override
            public void onEditClick(SyllabusSubject bean, int position, View view) {
                // The popup only appears for non-parent, non-student users with a current module
                // that allows edit or delete. It holds one item per granted permission; any other
                // case returns without showing anything.
                if (!userSession.isParent() && !userSession.isStudent() && getUserDetails() != null && (getUserDetails().syllabus.edit != 0 || getUserDetails().syllabus.delete != 0)) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.popup_menu_syllabusplanner_topic, popup.getMenu());
                    if (getUserDetails().syllabus.edit == 0) {
                        popup.getMenu().findItem(R.id.edit).setVisible(false);
                    }
                    if (getUserDetails().syllabus.delete == 0) {
                        popup.getMenu().findItem(R.id.delete).setVisible(false);
                    }
                    //registering popup with OnMenuItemClickListener
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                               case R.id.edit:
                                   // In edit mode the dialog gets the bean and its adapter
                                   // position, so a successful update can change the row in place.
                                   showSubjectDialog(bean, position);
                                    break;
                                case R.id.delete:
                                    // Deletion needs a confirmation. The request body is a JSON
                                    // object with action "delete_subject" and the row's
                                    // syllabus_subject_id.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Delete Subject?")
                                            .setMessage("Are you sure you want to delete this Subject? \n" +bean.subjectName)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                                                        AppUtils.showNoInternetToast(getActivity());
                                                        return;
                                                    }
                                                    RequestBody body;
                                                    try {
                                                        JSONObject o = new JSONObject();
                                                        o.put("action", "delete_subject");
                                                        o.put("syllabus_subject_id", bean.syllabusSubjectId);

                                                        body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                        e.printStackTrace();
                                                        return;
                                                    }
                                                    progressDialog.show();
                                                    ApiClient.getInstance().getApiService().saveSyllabus(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                        @Override
                                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                            try {
                                                                if (progressDialog.isShowing())
                                                                    progressDialog.dismiss();
                                                                // The server's "messages" text is shown whatever the
                                                                // status. The row is dropped and page one reloaded
                                                                // only when status equals "ok", ignoring case.
                                                                JSONObject jObJ = new JSONObject(response.body().string());
                                                                Toast.makeText(getActivity(), jObJ.getString("messages"), Toast.LENGTH_SHORT).show();
                                                                if (jObJ.getString("status").equalsIgnoreCase("ok")) {
                                                                    subjectListAdapter.notifyItemRemoved(position);
                                                                    subjects.remove(bean);
                                                                    // Reloading from page one rebuilds the list from the
                                                                    // server after the local removal.
                                                                    loadSubjectList(true);

                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                                loadSubjectList(true);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                            super.onFailure(call, t);
                                                            // When isRetrying() is true the progress dialog is
                                                            // left showing and nothing else happens.
                                                            if (isRetrying()) return;
                                                            if (progressDialog.isShowing())
                                                                progressDialog.dismiss();
                                                        }
                                                    });

                                                }
                                            }).setNegativeButton("No", null).show();
                                    break;
                            }
                            return false;
                        }
                    });
                } else {
                    return;
                }
            }
        }, userSession.isParent() || userSession.isStudent() || getUserDetails() == null || (getUserDetails().syllabus.edit == 0 && getUserDetails().syllabus.delete == 0));
        recyclerView.setAdapter(subjectListAdapter);
        //Filter Panel -

        filterDummyTouchView = rootView.findViewById(R.id.filterOutsideDummyTouchView);
        // A touch-down outside the panel closes it and consumes the event; other actions fall
        // through.
        filterDummyTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    hideFilterPanel();
                    return true;
                } else {
                    return false;
                }
            }
        });
        filterContainerContent = rootView.findViewById(R.id.filterContainerContent);
        filterContainer = rootView.findViewById(R.id.filterContainer);
        currentSelectionContainer = rootView.findViewById(R.id.currentSelectionContainer);
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPanel();
            }
        });
        standardSpinner = (CustomSpinner) rootView.findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) rootView.findViewById(R.id.divisionSpinner);
        resetClassButton = (ImageView) rootView.findViewById(R.id.ivResetClasses);
        resetFacultyButton = (ImageView) rootView.findViewById(R.id.ivResetFaculty);
        resetSubjectButton = (ImageView) rootView.findViewById(R.id.ivResetSubject);
        resetClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassSelection();
            }
        });
        resetFacultyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultySelection();
            }
        });
        resetSubjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSubjectSelection();
            }
        });
        facultySpinner = (CustomSpinner) rootView.findViewById(R.id.facultySpinner);
        subjectSpinner = (CustomSpinner) rootView.findViewById(R.id.subjectSpinner);
        // Admins keep every filter. Parents and students lose the class spinners and their reset
        // button. Teachers lose the faculty spinner and its reset button.
        if (!userSession.isAdmin()) {
            if (userSession.isParent() || userSession.isStudent()) {
                standardSpinner.setVisibility(View.GONE);
                divisionSpinner.setVisibility(View.GONE);
                resetClassButton.setVisibility(View.GONE);
            }
            if (userSession.isTeacher()) {
                facultySpinner.setVisibility(View.GONE);
                resetFacultyButton.setVisibility(View.GONE);
            }
        }

        searchButton = (AppCompatButton) rootView.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search always restarts from page one with the current spinner choices;
                // listCallback then refreshes the labels and closes the panel.
                loadSubjectList(true);
            }
        });
        noRecordTextView = (TextView) rootView.findViewById(R.id.noRecordTextView);
        paginationProgress = (ProgressBar) rootView.findViewById(R.id.paginationLoading);
        classLabel = (TextView) rootView.findViewById(R.id.tvClasses);
        facultyLabel = (TextView) rootView.findViewById(R.id.tvFaculty);
        subjectLabel = (TextView) rootView.findViewById(R.id.tvSubject);

        filterDummyTouchView = rootView.findViewById(R.id.filterOutsideDummyTouchView);
        filterDummyTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    hideFilterPanel();
                    return true;
                } else {
                    return false;
                }
            }
        });
        filterContainerContent = rootView.findViewById(R.id.filterContainerContent);
        filterContainer = rootView.findViewById(R.id.filterContainer);
        currentSelectionContainer = rootView.findViewById(R.id.currentSelectionContainer);
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPanel();
            }
        });

        outsideClassButton = (ImageView) rootView.findViewById(R.id.ivOutsideClass);
        outsideFacultyButton = (ImageView) rootView.findViewById(R.id.ivOutsideFaculty);
        outsideSubjectButton = (ImageView) rootView.findViewById(R.id.ivOutsideSubject);
        // Each chip clears only its own filter and then reloads page one, so the other active
        // filters stay in the request.
        outsideClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassSelection();
                classLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadSubjectList(true);
            }
        });
        outsideFacultyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultySelection();
                facultyLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadSubjectList(true);
            }
        });
        outsideSubjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSubjectSelection();
                subjectLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadSubjectList(true);
            }
        });
        // Shared by every list request, first page and later pages alike. It returns at once if
        // the fragment is no longer attached. Otherwise it hides both the dialog and the inline
        // pagination spinner before parsing.
        listCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null || !isAdded()) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                paginationProgress.setVisibility(View.GONE);
                try {
                    // The list is cleared on a first-page response before the status is checked. A
                    // failed first page therefore shows its message in the empty-state view rather
                    // than as a toast.
                    if (pageNumber == startPage) subjects.clear();
                    refreshFilterLabels();
                    hideFilterPanel();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A non-"ok" status shows the server's messages text and leaves pageNumber
                    // unchanged.
                    if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(jsonObject.getString("messages"));
                        return;
                    }
                    shouldOpenTopic = jsonObject.getBoolean("shouldOpenTopic");
                    // The "data" field is a JSON string that Gson turns into SyllabusSubject
                    // objects through a TypeToken.
                    List<SyllabusSubject> list = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<SyllabusSubject>>() {
                    }.getType());
                    // A first page redraws everything; a later page only reports the appended
                    // range. For example, 10 rows plus a page of 8 calls
                    // notifyItemRangeInserted(10, 8).
                    if (pageNumber == startPage) {
                        subjects.addAll(list);
                        subjectListAdapter.notifyDataSetChanged();
                    } else {
                        int curSize = subjects.size();
                        subjects.addAll(list);
                        int newSize = subjects.size();
                        subjectListAdapter.notifyItemRangeInserted(curSize, newSize - curSize);
                    }
                    // Only a non-empty page advances pageNumber and runs the highlight search, so
                    // an empty page neither skips ahead nor uses up selectedSubjectId.
                    if (!list.isEmpty()) {
                        pageNumber++;
                        // Marks the first row whose syllabusSubjectId matches, scrolls to it and
                        // redraws it. The id is then cleared so later pages never repeat the
                        // search.
                        if (selectedSubjectId != 0) {
                            for (int i = 0; i < subjects.size(); i++) {
                                if (subjects.get(i).syllabusSubjectId == selectedSubjectId) {
                                    subjects.get(i).selected = true;
                                    recyclerView.smoothScrollToPosition(i);
                                    subjectListAdapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                            selectedSubjectId = 0;
                        }
                    }
                    updateEmptyState();
                } catch (Exception e) {
                    // A parse error is reported through showMessage, so it fills the empty view
                    // when no rows exist and is a toast otherwise.
                    if (getActivity() == null && !isAdded()) return;
                    e.printStackTrace();
                    showMessage(getString(R.string.toast_parsing_error));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When the fragment is detached or isRetrying() is true, this returns before
                // touching views.
                if (getActivity() == null || !isAdded()) return;
                if (isRetrying()) return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                paginationProgress.setVisibility(View.GONE);
                showMessage(getString(R.string.server_error));
            }
        };
        // The empty state is set up before any request finishes, while subjects is still empty.
        updateEmptyState();
        FloatingActionButton addNewSubjectButton = (FloatingActionButton) rootView.findViewById(R.id.add_work);
        // The add button shows only for non-parent, non-student users whose current module has add
        // permission equal to 1. A null bean opens the dialog in add mode.
        if (!userSession.isParent() && !userSession.isStudent() && getUserDetails() != null && getUserDetails().syllabus.add == 1) {
            AppUtils.attachScrollFabBehavior(recyclerView, addNewSubjectButton);
            addNewSubjectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubjectDialog(null, 0);
                }
            });
        } else {
            addNewSubjectButton.setVisibility(View.GONE);
        }

        standardList = new ArrayList<>();
        divisionList = new ArrayList<>();


        // Picking a real standard fetches its divisions. Picking the placeholder cuts the division
        // list back to its placeholder, so a stale division can never pair with no standard.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // loadDivisions runs asynchronously, so the adapter set on the next line still
                // shows the old list until divisionsCallback resets it.
                if (position != 0) {

                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    divisionSpinner.setAdapter(divisionSpinnerAdapter);
                } else {
                    divisionList.clear();
                    divisionList.add(getPreference("division"));
                    divisionSpinner.setAdapter(divisionSpinnerAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Fills the standard spinner and then starts the rest of the load chain. For the response
        // text "[]", only the placeholder is kept and the spinner is disabled. Otherwise the
        // placeholder is followed by each array element as a string.
        standardsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {


                    String result = response.body().string();

                    JSONArray ja = new JSONArray(result);

                    if (ja.toString().equalsIgnoreCase("[]")) {

                        standardList.clear();
                        AppUtils.showToast(getActivity(),getPreference("standard") + "s not available", Toast.LENGTH_LONG);
                        showMessage(getPreference("standard") + "s not available");
                        standardList.add(getPreference("standard"));
                        standardSpinner.setAdapter(standardSpinnerAdapter);

                        standardSpinner.setEnabled(false);

                    } else {
                        standardSpinner.setEnabled(true);
                        standardList.clear();
                        standardList.add(getPreference("standard"));
                        for (int i = 0; i < ja.length(); i++) {
                            standardList.add(ja.get(i).toString());

                        }
                        standardSpinner.setAdapter(standardSpinnerAdapter);
                    }

                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // These run after the try block, so a parse error still loads page one and then
                // faculties (non-teachers) or subjects (teachers).
                loadSubjectList(true);
                if (!userSession.isTeacher()) {
                    loadFaculties();
                } else {
                    loadSubjects();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // Unless a retry is under way, a failure shows the server error and still
                // continues the chain, so the list and the other spinners are loaded anyway.
                if (isRetrying()) return;
                if (getActivity() == null) return;
                showMessage(getActivity().getResources().getString(R.string.server_error));
                if (!userSession.isTeacher()) {
                    loadFaculties();
                } else {
                    loadSubjects();
                }
                loadSubjectList(true);
            }
        };


        // Skips the faculty reload only when the placeholder is chosen and it is the only entry,
        // which happens after the standard is reset. Any other selection refreshes the faculties
        // for the chosen class.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 && divisionList.size() == 1) return;
                loadFaculties();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Rebuilds divisionList as the placeholder plus the returned names. An empty array keeps
        // just the placeholder and disables the spinner until a standard with divisions is picked.
        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = response.body().string();
                    JSONArray ja = new JSONArray(result);

                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    if (ja.toString().equalsIgnoreCase("[]")) {

                        divisionList.clear();
                        showMessage(getPreference("division") + " not available for this " + getPreference("standard"));
                        divisionList.add(getPreference("division"));
                        divisionSpinner.setAdapter(divisionSpinnerAdapter);
                        divisionSpinner.setEnabled(false);


                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionList.clear();
                        divisionList.add(getPreference("division"));
                        for (int i = 0; i < ja.length(); i++) {
                            divisionList.add(ja.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionSpinnerAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                showMessage(getActivity().getResources().getString(R.string.server_error));
            }
        };
        // Makes sure each class spinner has its placeholder at index 0 before the adapters are
        // bound. Every later check of position 0 relies on this.
        if (standardList.isEmpty()) standardList.add(getPreference("standard"));
        if (divisionList.isEmpty()) divisionList.add(getPreference("division"));
        // Placeholder rows get id "-1". Requests never send that id, because position 0 is always
        // turned into "" before a request is built.
        spinnerItemMap = new HashMap<String, String>();
        spinnerItemMap.put("id", "-1");
        spinnerItemMap.put("name", defaultFacultyText);
        facultyItems.add(spinnerItemMap);

        spinnerItemMap = new HashMap<String, String>();
        spinnerItemMap.put("id", "-1");
        spinnerItemMap.put("name", defaultSubjectText);
        subjectItems.add(spinnerItemMap);
        standardSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_dropdown_item, standardList);
        standardSpinner.setAdapter(standardSpinnerAdapter);

        divisionSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_dropdown_item, divisionList);
        divisionSpinner.setAdapter(divisionSpinnerAdapter);

        facultySpinnerAdapter = new SimpleAdapter(getActivity(), facultyItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        facultySpinner.setAdapter(facultySpinnerAdapter);
        subjectSpinnerAdapter = new SimpleAdapter(getActivity(), subjectItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        subjectSpinner.setAdapter(subjectSpinnerAdapter);


        // Both the panel and the selection strip start hidden; refreshFilterLabels shows the strip
        // after the first list response.
        filterContainer.setVisibility(View.GONE);
        currentSelectionContainer.setVisibility(View.GONE);
        // Offline, the empty view gets the no-connection image and no request is made. Online,
        // admins and teachers start the standards chain; other roles skip class filters and load
        // faculties and the list straight away.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        } else {
            showMessage(getString(R.string.no_record));
            if (userSession.isAdmin() || userSession.isTeacher()) {
                loadStandards();
            } else {
                loadFaculties();
                loadSubjectList(true);
            }
        }
        return rootView;
    }
    /**
     * Shows the add/edit dialog; a null bean means add, otherwise the bean's row at position i is
     * edited. Edit mode locks standard and division to the bean's values, with each value at
     * position 0. It prefills the lecture count and preselects the bean's subject and teacher once
     * their lists arrive. The subject list request starts as soon as the dialog opens.
     */
    private void showSubjectDialog(final SyllabusSubject bean, final int i) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_syllabusplanner_add_subject, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Whenever the dialog closes, the keyboard is hidden and the activity's
                        // soft input mode is set to always hidden. Any failure there is only
                        // printed.
                        hideKeyboard();
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        dialog.show();
        TextView tvDialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tvDialogTitle.setText(bean == null ? "Add New Subject" : "Update Subject");
        final CustomSpinner sStandard = (CustomSpinner) dialogView.findViewById(R.id.standardSpinner);
        final CustomSpinner sDivision = (CustomSpinner) dialogView.findViewById(R.id.divisionSpinner);
        final CustomSpinner sSubject = (CustomSpinner) dialogView.findViewById(R.id.spinnerSubject);
        final CustomSpinner sTeacher = (CustomSpinner) dialogView.findViewById(R.id.spinnerTeacher);
        final EditText etLecture = (EditText) dialogView.findViewById(R.id.etLectureCount);

        // In add mode the standards are copied from the filter list, placeholder first. In edit
        // mode both lists hold only the bean's values, which is why the add-mode checks on
        // position 0 later do not apply to edits.
        dialogStandardList = new ArrayList<>();
        dialogStandardList.addAll(standardList);
        dialogDivisionList = new ArrayList<>();
        if (bean != null) {
            dialogStandardList.clear();
            dialogDivisionList.clear();
            dialogStandardList.add(bean.standard);
            dialogDivisionList.add(bean.division);
            sStandard.setEnabled(false);
            sDivision.setEnabled(false);
            etLecture.setText(String.valueOf(bean.totalLecture));

        }
        final ArrayAdapter<String> spStandardAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_item, dialogStandardList);
        sStandard.setAdapter(spStandardAdapter);
        final ArrayAdapter<String> spDivisionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_item, dialogDivisionList);
        sDivision.setAdapter(spDivisionAdapter);

        // These locals shadow the subjectItems field, so the dialog spinners never share rows with
        // the filter panel spinners.
        final List<HashMap<String, String>> subjectItems = new ArrayList<>();
        final List<HashMap<String, String>> teacherItems = new ArrayList<>();

        spinnerItemMap = new HashMap<String, String>();
        spinnerItemMap.put("id", "-1");
        spinnerItemMap.put("name", "Select Subject");
        subjectItems.add(spinnerItemMap);

        spinnerItemMap = new HashMap<String, String>();
        spinnerItemMap.put("id", "-1");
        spinnerItemMap.put("name", "Select Teacher");
        teacherItems.add(spinnerItemMap);


        final SimpleAdapter spSubjectAdapter = new SimpleAdapter(getActivity(), subjectItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        final SimpleAdapter spTeacherAdapter = new SimpleAdapter(getActivity(), teacherItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        sSubject.setAdapter(spSubjectAdapter);
        sTeacher.setAdapter(spTeacherAdapter);
        sStandard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Edit mode never reloads divisions, since the standard cannot change there.
                if (bean != null) return;
                // Each standard change starts the division list over with its placeholder.
                // Returned divisions are appended to that placeholder once the request finishes.
                dialogDivisionList.clear();
                dialogDivisionList.add(getPreference("division"));
                sDivision.setAdapter(spDivisionAdapter);
                if (position == 0) return;
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showNoInternetToast(getActivity());
                    return;
                }
                if (!progressDialog.isShowing()) progressDialog.show();
                ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token,
                        sStandard.getSelectedItem().toString())
                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {

                                    String result = response.body().string();
                                    JSONArray ja = new JSONArray(result);

                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    // The placeholder-only list is kept and the spinner disabled
                                    // when the server returns "[]".
                                    if (ja.toString().equalsIgnoreCase("[]")) {
                                        Toast.makeText(getActivity(),
                                                getPreference("division") + " not available for this " + getPreference("standard"),
                                                Toast.LENGTH_SHORT).show();
                                        sDivision.setEnabled(false);
                                    } else {
                                        sDivision.setEnabled(true);
                                        for (int i = 0; i < ja.length(); i++) {
                                            dialogDivisionList.add(ja.get(i).toString());
                                        }
                                        sDivision.setAdapter(spDivisionAdapter);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                super.onFailure(call, t);
                                if (isRetrying()) return;
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each division change resets the teacher list to its placeholder and then fetches staff
        // for the chosen class. In edit mode position 0 is the bean's real division, so staff are
        // fetched there too.
        sDivision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                teacherItems.clear();
                spinnerItemMap = new HashMap<String, String>();
                spinnerItemMap.put("id", "-1");
                spinnerItemMap.put("name", "Select Teacher");
                teacherItems.add(spinnerItemMap);
                sTeacher.setAdapter(spTeacherAdapter);
                if (position == 0 && bean == null) return;
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showNoInternetToast(getActivity());
                    return;
                }
                RequestBody body;
                try {
                    JSONObject o = new JSONObject();

                    o.put("user_id", userSession.masterUid);
                    o.put("standard", sStandard.getSelectedItem().toString());
                    o.put("division", sDivision.getSelectedItem().toString());
                    body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
                ApiClient.getInstance()
                        .getApiService().getSyllabusFacultyListAction(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        try {
                            JSONObject jObJ = new JSONObject(response.body().string());
                            if (!jObJ.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getActivity(), jObJ.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray ja = jObJ.getJSONArray("data");
                            int iidx = 0;
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject o = ja.getJSONObject(i);
                                spinnerItemMap = new HashMap<String, String>();
                                spinnerItemMap.put("id", o.getString("staff_id"));
                                spinnerItemMap.put("name", o.getString("staff_name"));
                                // Teachers are matched to the bean by name. Server index i becomes
                                // spinner position i + 1 because of the placeholder; for example,
                                // a match at i = 2 selects position 3. With no match the
                                // placeholder at 0 stays selected.
                                if (bean != null && o.getString("staff_name").equals(bean.staffName)) {
                                    iidx = i + 1;
                                }
                                teacherItems.add(spinnerItemMap);
                            }
                            sTeacher.setAdapter(spTeacherAdapter);
                            sTeacher.setSelection(iidx);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) return;
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Edit mode selects the bean's division, which is the only entry, so the division listener
        // can load the teacher list.
        if (bean != null) {
            sDivision.setSelection(0);
        }
        // This request body carries only the user_id from userSession; getUserSubjects fills the
        // dialog's subject spinner.
        RequestBody body;
        try {
            JSONObject o = new JSONObject();

            o.put("user_id", userSession.masterUid);
            body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            return;
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
        ApiClient.getInstance()
                .getApiService().getSyllabusSubjectListAction(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject jObJ = new JSONObject(response.body().string());
                    if (!jObJ.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getActivity(), jObJ.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The value 33 is passed unchanged as the dashboard_item extra of the local
                    // broadcast.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 33));
                    JSONArray ja = jObJ.getJSONArray("data");
                    while (subjectItems.size() > 1) subjectItems.remove(1);
                    int iidx = 0;
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.getJSONObject(i);
                        spinnerItemMap = new HashMap<String, String>();
                        spinnerItemMap.put("id", o.getString("subject_id"));
                        spinnerItemMap.put("name", o.getString("subject_name"));
                        subjectItems.add(spinnerItemMap);
                        // Subjects are matched by name, with the same i + 1 offset for the
                        // placeholder. With no match the placeholder stays selected.
                        if (bean != null && o.getString("subject_name").equals(bean.subjectName)) {
                            iidx = i + 1;
                        }

                    }
                    sSubject.setAdapter(spSubjectAdapter);
                    sSubject.setSelection(iidx);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
        AppCompatButton btnAdd = (AppCompatButton) dialogView.findViewById(R.id.btnAdd);
        btnAdd.setText(bean == null ? "ADD" : "UPDATE");
        dialogView.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etLecture.getWindowToken(), 0);

                // Standard and division are only required in add mode. Subject is always required,
                // while teacher may stay on its placeholder and is then sent as an empty staff_id.
                if (sStandard.getSelectedItemPosition() == 0 && bean == null) {
                    Toast.makeText(getActivity(), "Please select " + getPreference("standard"), Toast.LENGTH_SHORT).show();
                    return;
                } else if (sDivision.getSelectedItemPosition() == 0 && bean == null) {
                    Toast.makeText(getActivity(), "Please select " + getPreference("division"), Toast.LENGTH_SHORT).show();
                    return;
                } else if (sSubject.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), "Please select Subject", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    RequestBody body;
                    try {
                        JSONObject o = new JSONObject();
                        // One endpoint does both add and edit: "add_subject" with an empty
                        // syllabus_subject_id, or "edit_subject" with the bean's id.
                        o.put("action", bean == null ? "add_subject" : "edit_subject");
                        o.put("standard", sStandard.getSelectedItem().toString());
                        o.put("division", sDivision.getSelectedItem().toString());
                        o.put("subject_id", ((HashMap<String, String>) sSubject.getSelectedItem()).get("id"));
                        o.put("staff_id", sTeacher.getSelectedItemPosition() == 0 ? ""
                                : ((HashMap<String, String>) sTeacher.getSelectedItem()).get("id"));
                        o.put("syllabus_subject_id", bean == null ? "" : bean.syllabusSubjectId);
                        // An empty lecture field sends 0. Text that Integer.parseInt rejects
                        // throws inside this try, so a toast appears and nothing is sent.
                        o.put("lecture", TextUtils.isEmpty(etLecture.getText().toString().trim()) ? 0
                                : Integer.parseInt(etLecture.getText().toString().trim()));
                        body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        return;
                    }
                    progressDialog.show();
                    ApiClient.getInstance().getApiService().saveSyllabus(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            try {
                                JSONObject jObJ = new JSONObject(response.body().string());
                                Toast.makeText(getActivity(), jObJ.getString("messages"), Toast.LENGTH_SHORT).show();
                                // The dialog stays open on a non-"ok" status, so the user can fix
                                // the form after reading the server's message.
                                if (jObJ.getString("status").equalsIgnoreCase("ok")) {
                                    dialog.dismiss();
                                    // A new subject reloads page one. An edit copies the subject
                                    // name, teacher name and lecture count into the existing bean
                                    // and redraws only row i.
                                    if (bean == null) {
                                        loadSubjectList(true);
                                    } else {
                                        bean.subjectName = ((HashMap<String, String>) sSubject.getSelectedItem()).get("name");
                                        bean.staffName = sTeacher.getSelectedItemPosition() == 0 ? ""
                                                : ((HashMap<String, String>) sTeacher.getSelectedItem()).get("name");
                                        bean.totalLecture = TextUtils.isEmpty(etLecture.getText().toString().trim()) ? 0
                                                : Integer.parseInt(etLecture.getText().toString().trim());
                                        subjectListAdapter.notifyItemChanged(i);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            if (isRetrying()) return;
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                        }
                    });

                }
            }
        });
    }

    /**
     * Rebuilds the three chips from the current spinner positions; a chip is hidden whenever its
     * spinner is on the placeholder. Division 0 with a standard chosen shows "-ALL"; for example,
     * standard "5" gives "Class: 5-ALL". The strip is hidden when all three chips are hidden.
     */
    private void refreshFilterLabels() {

        //Class label--
        if (userSession.isAdmin() || userSession.isTeacher()) {
            if (standardSpinner.getSelectedItemPosition() == 0 && divisionSpinner.getSelectedItemPosition() == 0) {
                classLabel.setVisibility(View.GONE);
                outsideClassButton.setVisibility(View.GONE);
            } else {
                if (divisionSpinner.getSelectedItemPosition() == 0) {
                    classLabel.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-ALL");
                } else {
                    classLabel.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
                }
                classLabel.setVisibility(View.VISIBLE);
                outsideClassButton.setVisibility(View.VISIBLE);
            }
        } else {
            classLabel.setVisibility(View.GONE);
            outsideClassButton.setVisibility(View.GONE);
        }
        //--Class label
        //Faculty label--
        if (facultySpinner.getSelectedItemPosition() == 0) {
            facultyLabel.setVisibility(View.GONE);
            outsideFacultyButton.setVisibility(View.GONE);
        } else {
            facultyLabel.setVisibility(View.VISIBLE);
            outsideFacultyButton.setVisibility(View.VISIBLE);
            facultyLabel.setText("Faculty: " + ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("name"));
        }
        //--Faculty label
        //Subject label--
        if (subjectSpinner.getSelectedItemPosition() == 0) {
            subjectLabel.setVisibility(View.GONE);
            outsideSubjectButton.setVisibility(View.GONE);
        } else {
            subjectLabel.setVisibility(View.VISIBLE);
            outsideSubjectButton.setVisibility(View.VISIBLE);
            subjectLabel.setText("Subject: " + ((HashMap<String, String>) subjectSpinner.getSelectedItem()).get("name"));
        }
        //--Subject label
        if (classLabel.getVisibility() == View.GONE && facultyLabel.getVisibility() == View.GONE && subjectLabel.getVisibility() == View.GONE)
            currentSelectionContainer.setVisibility(View.GONE);
        else currentSelectionContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Returns if the panel is already visible, so a repeated tap does not restart the reveal.
     * Before Lollipop the panel simply appears without animation.
     */
    private void showFilterPanel() {
        if (filterContainer.getVisibility() == View.VISIBLE) return;
        filterContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = filterContainerContent.getLeft() + filterContainerContent.getRight();
            int cy = filterContainerContent.getTop();

            // get the final radius for the clipping circle
            int finalRadius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());

            // create the animator for this view (the start radius is zero)
            circularAnimator = ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, 0, finalRadius);
            circularAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            circularAnimator.setDuration(300);
            // start the animation
            circularAnimator.start();
        }
    }

    /**
     * On Lollipop and later the container is set to GONE only in onAnimationEnd, so the shrinking
     * circle stays visible while it runs. Older versions hide it at once.
     */
    private void hideFilterPanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = filterContainerContent.getLeft() + filterContainerContent.getRight();
            int cy = filterContainerContent.getTop();

            // get the initial radius for the clipping circle
            int initialRadius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());

            // create the animation (the final radius is zero)
            circularAnimator = ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, initialRadius, 0);
            circularAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            circularAnimator.setDuration(300);
            // make the view invisible when the animation is done
            circularAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterContainer.setVisibility(View.GONE);
                }
            });
            // start the animation
            circularAnimator.start();
        } else filterContainer.setVisibility(View.GONE);
    }

    /**
     * Only spinners not already on the placeholder are moved back to 0. Moving the standard back
     * also empties the division list through the standard listener.
     */
    private void resetClassSelection() {
        if (standardSpinner.getSelectedItemPosition() != 0) standardSpinner.setSelection(0);
        if (divisionSpinner.getSelectedItemPosition() != 0) divisionSpinner.setSelection(0);
    }

    private void resetFacultySelection() {
        facultySpinner.setSelection(0);
    }

    private void resetSubjectSelection() {
        subjectSpinner.setSelection(0);
    }

    /**
     * With no rows the message goes into the empty-state view; with rows it is shown as a toast,
     * and the list stays visible.
     */
    private void showMessage(String message) {
        if (getActivity() == null) return;
        if (subjects.isEmpty()) {
            noRecordTextView.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches between the list and the empty view without changing the empty view's text.
     */
    private void updateEmptyState() {
        if (getActivity() == null) return;
        if (subjects.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes rows from index 1 until only the placeholder is left. For example, size 5 takes four
     * removals. Rebinding the adapter makes the spinner redraw.
     */
    private void clearSubjectSpinner() {
        //Clearing the subject spinner
        while (subjectItems.size() > 1) {
            subjectItems.remove(1);
        }
        subjectSpinner.setAdapter(subjectSpinnerAdapter);
    }

    private void clearFacultySpinner() {
        //Clearing the faculty spinner
        while (facultyItems.size() > 1) {
            facultyItems.remove(1);
        }
        facultySpinner.setAdapter(facultySpinnerAdapter);
    }

    /**
     * Selects and clears the faculty spinner before the network check, so old faculties never
     * outlive a class change. Each outcome then goes on to loadSubjects, except an offline start
     * and a failure while isRetrying() is true.
     */
    private void loadFaculties() {
        resetFacultySelection();
        clearFacultySpinner();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }
        RequestBody body;
        try {
            JSONObject o = new JSONObject();
            // Roles other than admin and teacher send empty standard and division. Parents and
            // students also send userId. Admins and teachers send the chosen class, using "" for
            // any placeholder.
            if (!userSession.isAdmin() && !userSession.isTeacher()) {
                o.put("standard", "");
                o.put("division", "");
                if (userSession.isParent() || userSession.isStudent()) {
                    o.put("user_id", userId);
                }
            } else {
                o.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" :
                        standardSpinner.getSelectedItem().toString());
                o.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" :
                        divisionSpinner.getSelectedItem().toString());
            }
            body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance()
                .getApiService().getSyllabusFacultyList(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jObJ = new JSONObject(response.body().string());
                    if (!jObJ.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getActivity(), jObJ.getString("messages"), Toast.LENGTH_SHORT).show();
                        //Load subjects even if the faculties are not loaded successfully
                        loadSubjects();
                        return;
                    }
                    JSONArray ja = jObJ.getJSONArray("data");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.getJSONObject(i);
                        spinnerItemMap = new HashMap<String, String>();
                        spinnerItemMap.put("id", o.getString("staff_id"));
                        spinnerItemMap.put("name", o.getString("staff_name"));
                        facultyItems.add(spinnerItemMap);

                    }
                    facultySpinner.setAdapter(facultySpinnerAdapter);
                    // An empty array is not an error: the spinner keeps only its placeholder and a
                    // toast says none are available.
                    if (ja.length() == 0) {
                        Toast.makeText(getActivity(), "Faculties are not available for this " + getPreference("standard") + " & " + getPreference("division"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null && isAdded()) {
                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
                // Placed after the try so that parse errors also continue to the subject load.
                loadSubjects();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (getActivity() == null && !isAdded()) return;
                if (isRetrying()) return;
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                loadSubjects();
            }
        });
    }

    /**
     * Final link of the load chain, so it closes the progress dialog on success, non-"ok" status,
     * offline start and failure. Like loadFaculties, it clears the spinner before any request and
     * builds the same role-dependent body.
     */
    private void loadSubjects() {
        resetSubjectSelection();
        clearSubjectSpinner();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            return;
        }
        RequestBody body;
        try {
            JSONObject o = new JSONObject();
            if (!userSession.isAdmin() && !userSession.isTeacher()) {
                o.put("standard", "");
                o.put("division", "");
                if (userSession.isParent() || userSession.isStudent()) {
                    o.put("user_id", userId);
                }
            } else {
                o.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" :
                        standardSpinner.getSelectedItem().toString());
                o.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" :
                        divisionSpinner.getSelectedItem().toString());
            }
            body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            return;
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
        ApiClient.getInstance()
                .getApiService().getSyllabusSubjectList(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject jObJ = new JSONObject(response.body().string());
                    if (!jObJ.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getActivity(), jObJ.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray ja = jObJ.getJSONArray("data");
                    // Cleared again here, because rows could have been added to the list between
                    // the request and this response.
                    clearSubjectSpinner();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.getJSONObject(i);
                        spinnerItemMap = new HashMap<String, String>();
                        spinnerItemMap.put("id", o.getString("subject_id"));
                        spinnerItemMap.put("name", o.getString("subject_name"));
                        subjectItems.add(spinnerItemMap);

                    }
                    subjectSpinner.setAdapter(subjectSpinnerAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (getActivity() == null) return;
                if (isRetrying()) return;
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parents whose arguments carry a non-empty studentName get the title with " - " and that
        // name added. Every other case passes the plain title to b.
        if (userSession.isParent()) {
            if (!TextUtils.isEmpty(getArguments().getString("studentName"))) {
                ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title) + " - " + getArguments().getString("studentName"));
            } else {
                ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title));
            }
        } else {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title));
        }
    }

    /**
     * Both loaders show the progress dialog and hand the request the stored callback fields, so
     * the response handling lives in onCreateView.
     */
    private void loadStandards() {
        progressDialog.show();
        ApiClient.getInstance().getApiService().getStandards(userSession.token).enqueue(standardsCallback);
    }

    private void loadDivisions(String standard) {
        progressDialog.show();
        ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token, standard).enqueue(divisionsCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_syllabusplanner_subject_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter menu item toggles the panel; the item is then still passed to the superclass.
        if (item.getItemId() == R.id.menuFilter) {
            if (filterContainer.getVisibility() == View.VISIBLE) hideFilterPanel();
            else showFilterPanel();
        }
        return super.onOptionsItemSelected(item);
    }

    //Loading methods
    private void loadSubjectList(boolean reset) {
        if (getActivity() == null || !isAdded()) return;

        // A reset request returns to startPage. listCallback then treats the response as a
        // replacement rather than an extra page.
        if (reset) pageNumber = startPage;

        // Offline, the message fills the empty view or appears as a toast, and pageNumber is not
        // changed.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.internet_connection_message));
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            return;
        }
        RequestBody body;
        try {
            JSONObject o = new JSONObject();
            // Parents and students send user_id and the faculty and subject ids. Admins and
            // teachers send the chosen standard and division instead, plus the same two ids. Every
            // placeholder becomes "".
            if (!userSession.isAdmin() && !userSession.isTeacher()) {
                o.put("user_id", userId);
                o.put("faculty_id",
                        facultySpinner.getSelectedItemPosition() == 0 ? "" :
                                ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("id"));

                o.put("subject_id", subjectSpinner.getSelectedItemPosition() == 0 ? "" :
                        ((HashMap<String, String>) subjectSpinner.getSelectedItem()).get("id"));
            } else {
                if (!userSession.isAdmin() && !userSession.isTeacher()) {
                    o.put("standard", "");
                    o.put("division", "");
                } else {
                    o.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" :
                            standardSpinner.getSelectedItem().toString());
                    o.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" :
                            divisionSpinner.getSelectedItem().toString());
                }

                o.put("faculty_id",
                        facultySpinner.getSelectedItemPosition() == 0 ? "" :
                                ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("id"));

                o.put("subject_id", subjectSpinner.getSelectedItemPosition() == 0 ? "" :
                        ((HashMap<String, String>) subjectSpinner.getSelectedItem()).get("id"));
            }

            body = RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            return;
        }
        // Later pages show the small inline spinner, and the first page shows the blocking dialog.
        // listCallback hides both.
        if (pageNumber != startPage) paginationProgress.setVisibility(View.VISIBLE);
        else if (!progressDialog.isShowing())
            progressDialog.show();
        // Roles other than admin and teacher use getUserSyllabusSubjects; both endpoints get the
        // same body, the page number and the shared listCallback.
        if (!userSession.isAdmin() && !userSession.isTeacher())
            ApiClient.getInstance().getApiService().postSyllabusList(userSession.token, body, pageNumber).enqueue(listCallback);
        else ApiClient.getInstance().getApiService().getSyllabusListApi(userSession.token, body, pageNumber).enqueue(listCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from row clicks. The list reloads from page one only when the
        // opened activity returns RESULT_OK.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadSubjectList(true);
            }
        }
    }
}
