/*
 * Shows a paged, filterable list of digital diary notes (Remark objects) fetched from the server,
 * with filters for class, date, faculty, type, status and direction. The filter state lives in the
 * widgets themselves: the spinners, the two ints set from the radio groups, and the text of the
 * day title. loadNotes reads that state, builds a JSON body and enqueues it with the shared
 * notesCallback, which fills the notes list behind NoteListAdapter and then redraws the filter
 * chips. pageNumber is shared by loadNotes, the endless-scroll listener and notesCallback: a
 * refresh resets it to 1, and each non-empty page moves it on. For staff, standards are fetched
 * before the first notes request, and picking a standard or division then triggers division and
 * faculty requests.
 */
package com.brirotro.edu.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddDigitalDiaryNoteActivity;
import com.brirotro.edu.activity.DigitalDiaryNoteDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.NoteListAdapter;
import com.brirotro.edu.beans.Remark;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class DigitalDiaryNoteListingFragment extends BaseFragment {

    /**
     * Request codes for the add and detail screens; onActivityResult reloads the first page when
     * either screen returns RESULT_OK.
     */
    private final int addRequestCode = 59;
    private final int detailRequestCode = 60;
    /**
     * The two ALL radios are kept so the chip close icons can restore the status and direction
     * groups; checking one fires its group's listener, which rewrites statusFilterValue or
     * directionFilterValue from the radio's tag.
     */
    RadioButton statusAllRadio;
    RadioButton directionAllRadio;
    private TextView emptyView;
    private TextView classLabel;
    private TextView dateLabel;
    private TextView facultyLabel;
    private TextView typeLabel;
    private TextView statusLabel;
    private TextView directionLabel;
    /**
     * Seeds the date picker with its initial day; the date filter sent to the server is read from
     * dayTitleView's text, not from this field.
     */
    private Calendar selectedDate;
    private String selectedDateText;
    private TextView dayTitleView;
    private AppCompatButton searchButton;
    private NoteListAdapter.OnNoteClickListener noteClickListener;
    /**
     * filterOutsideView catches touches around the panel, filterContainer is the panel shown and
     * hidden, filterContainerContent is the view the circular reveal clips, and
     * currentSelectionContainer is the row of chips for active filters.
     */
    private View filterOutsideView;
    private View filterContainer;
    private View filterContainerContent;
    private View currentSelectionContainer;
    /**
     * Reset icons inside the filter panel only clear their own filter; the outside icons below sit
     * on the chips, and they also hide their chip and reload page 1.
     */
    private ImageView resetClassesIcon;
    private ImageView resetDateIcon;
    private ImageView resetFacultyIcon;
    private ImageView resetTypeIcon;
    private ImageView outsideDateIcon;
    private ImageView outsideClassIcon;
    private ImageView outsideFacultyIcon;
    private ImageView outsideTypeIcon;
    private ImageView outsideStatusIcon;
    private ImageView outsideDirectionIcon;
    private ProgressBar progressBar;
    /**
     * One callback serves every notes request, so first-page and paging responses go through the
     * same handler, which reads pageNumber to decide whether to replace or append rows.
     */
    private ApiCallback<ResponseBody> notesCallback;
    private String studentId;
    private String studentName;
    private GuideView.Builder guideBuilder;
    private GuideView guideView;
    private LinearLayoutManager layoutManager;
    /**
     * Scratch map reused while building spinner rows; each row added to facultyList or typeList is
     * a freshly created HashMap, so reassigning this field leaves rows already added unchanged.
     */
    HashMap<String, String> tempItem;
    /**
     * Rows for the faculty and type spinners, each a map with "id" and "name"; index 0 is a
     * placeholder row with id "-1", and when position 0 is selected loadNotes sends an empty
     * string instead of an id.
     */
    ArrayList<HashMap<String, String>> facultyList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> typeList = new ArrayList<HashMap<String, String>>();
    SimpleAdapter facultyAdapter, typeAdapter;
    /**
     * Holds the circular reveal last created by showFilter or hideFilter; each call replaces it
     * with a new animator.
     */
    Animator revealAnimator;
    private RecyclerView notesList;
    private NoteListAdapter noteAdapter;
    private List<Remark> notes = new ArrayList<>();
    /**
     * Number of the next page to request; when it is 1, notesCallback clears the list and replaces
     * it with the response.
     */
    private int pageNumber = 1;
    private int statusFilterValue = 1; // 1 = ALL, 2 =OPEN, 3 = CLOSED
    private int directionFilterValue = 1; // 1 = ALL, 2 =SENT, 3 = RECEIVED
    /**
     * Backing lists for the standard and division spinners; index 0 holds the preference label as
     * a placeholder, and the callbacks refill these same list objects and call setAdapter again to
     * refresh the spinners.
     */
    private ArrayList<String> standards,divisions;

    private CustomSpinner standardSpinner, divisionSpinner, facultySpinner, typeSpinner;
    private ArrayAdapter<String> standardAdapter,divisionAdapter;
    private ApiCallback<ResponseBody> divisionsCallback;

    /**
     * Format of the day title's text; loadNotes, updateFilterLabels and the day arrows parse the
     * title with it, so any title other than the placeholder has to be written with this same
     * format.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Names shown in the placeholder rows at index 0 of facultyList and typeList.
     */
    private String defaultFacultyLabel = "Select Faculty", defaultTypeLabel = "ALL";

    public DigitalDiaryNoteListingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the options menu so onCreateOptionsMenu can add the help and filter items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_digital_diary_note_list, container, false);
        ApiClient.getInstance().createServiceWithInterceptor();

        Bundle args = getArguments();
        // Only parents read the student from the arguments; for other roles studentId and
        // studentName are not set in this method.
        if (userSession.isParent() && args != null) {
            // retrieve the student information.
            studentId = args.getString("userID");
            studentName = args.getString("studentName");
        }

        // Day, short month name, weekday and year in the device locale; parsing the title back
        // relies on this same pattern and locale.
        String pattern = "dd MMM, EEEE yyyy";
        dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        loadAd(rootView.findViewById(R.id.adView), 87);
        progressBar = (ProgressBar) rootView.findViewById(R.id.paginationLoading);
        standardSpinner = (CustomSpinner) rootView.findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) rootView.findViewById(R.id.divisionSpinner);
        resetClassesIcon = (ImageView) rootView.findViewById(R.id.ivResetClasses);
        resetDateIcon = (ImageView) rootView.findViewById(R.id.ivResetDate);
        resetFacultyIcon = (ImageView) rootView.findViewById(R.id.ivResetFaculty);
        resetTypeIcon = (ImageView) rootView.findViewById(R.id.ivResetType);
        final RadioGroup statusRadioGroup = (RadioGroup) rootView.findViewById(R.id.rgStatus);
        final RadioGroup directionRadioGroup = (RadioGroup) rootView.findViewById(R.id.rgDirection);
        statusAllRadio = (RadioButton) rootView.findViewById(R.id.rbStatusALL);
        directionAllRadio = (RadioButton) rootView.findViewById(R.id.rbDirectionALL);
        facultySpinner = (CustomSpinner) rootView.findViewById(R.id.facultySpinner);
        typeSpinner = (CustomSpinner) rootView.findViewById(R.id.typeSpinner);
        searchButton = (AppCompatButton) rootView.findViewById(R.id.btnSearch);
        emptyView = (TextView) rootView.findViewById(R.id.noRecordTextView);
        classLabel = (TextView) rootView.findViewById(R.id.tvClasses);
        dateLabel = (TextView) rootView.findViewById(R.id.tvDate);
        facultyLabel = (TextView) rootView.findViewById(R.id.tvFaculty);
        typeLabel = (TextView) rootView.findViewById(R.id.tvType);
        statusLabel = (TextView) rootView.findViewById(R.id.tvStatus);
        directionLabel = (TextView)rootView.findViewById(R.id.tvDirection);
        notesList = (RecyclerView) rootView.findViewById(R.id.rvStudentList);
        layoutManager = new LinearLayoutManager(getActivity());
        notesList.setLayoutManager(layoutManager);
        notesList.addItemDecoration(new DividerItemDecoration(notesList.getContext(), layoutManager.getOrientation()));
        // When the list nears its end the listener asks for more rows; loadNotes(false) keeps
        // pageNumber, which notesCallback advanced after the last non-empty page. Offline, the
        // scroll is ignored without any toast.
        notesList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    return;
                }
                loadNotes(false);
            }
        });
        // close the filter form if we touch any outside of it.
        filterOutsideView = rootView.findViewById(R.id.filterOutsideDummyTouchView);
        // A touch-down outside the panel closes it and consumes the event; other actions are not
        // consumed.
        filterOutsideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilter();
                    return true;
                }
                return false;
            }
        });
        filterContainerContent = rootView.findViewById(R.id.filterContainerContent);
        filterContainer = rootView.findViewById(R.id.filterContainer);
        currentSelectionContainer = rootView.findViewById(R.id.currentSelectionContainer);
        // Tapping the chip row opens the panel; showFilter closes it instead when it is already
        // open.
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilter();
            }
        });
        outsideDateIcon = (ImageView) rootView.findViewById(R.id.ivOutsideDate);
        outsideClassIcon = (ImageView) rootView.findViewById(R.id.ivOutsideClass);
        outsideFacultyIcon = (ImageView) rootView.findViewById(R.id.ivOutsideFaculty);
        outsideTypeIcon = (ImageView) rootView.findViewById(R.id.ivOutsideType);
        outsideStatusIcon = (ImageView) rootView.findViewById(R.id.ivOutsideStatus);
        outsideDirectionIcon = (ImageView)rootView.findViewById(R.id.ivOutsideDirection);
        // Each chip's close icon clears one filter, hides its chip label and icon at once, and
        // reloads from page 1; notesCallback then recomputes every chip and hides the chip row
        // when none remain.
        outsideClassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
                classLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDate();
                dateLabel.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFaculty();
                facultyLabel.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetType();
                typeLabel.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the ALL radio fires statusRadioGroup's listener, which sets
                // statusFilterValue from that radio's tag before loadNotes reads it.
                statusAllRadio.setChecked(true);
                statusLabel.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideDirectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the status chip: checking the ALL radio updates directionFilterValue
                // through the group listener before the reload.
                directionAllRadio.setChecked(true);
                directionLabel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });

        // Reset icons inside the panel only change the selection and send no request; the cleared
        // filter takes effect on the next Search or reload.
        resetClassesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
            }
        });
        resetDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDate();
            }
        });
        resetFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFaculty();
            }
        });
        resetTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetType();
            }
        });
        // The filter value is the checked radio's tag parsed as an int; loadNotes maps 1, 2 and 3
        // to the request strings and updateFilterLabels uses them to label the chip.
        statusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton selectedRadio = (RadioButton) statusRadioGroup.findViewById(checkedId);
                statusFilterValue = Integer.parseInt(selectedRadio.getTag().toString());
            }
        });
        directionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton selectedRadio = (RadioButton)directionRadioGroup.findViewById(checkedId);
                directionFilterValue = Integer.parseInt(selectedRadio.getTag().toString());
            }
        });

        if (!userSession.isStaff()) {
            // the class and faculty filters are only shown to staff.
            standardSpinner.setVisibility(View.GONE);
            divisionSpinner.setVisibility(View.GONE);
            resetClassesIcon.setVisibility(View.GONE);
            facultySpinner.setVisibility(View.GONE);
            resetFacultyIcon.setVisibility(View.GONE);
        }
        // Search reloads page 1 with whatever the panel currently shows; notesCallback closes the
        // panel once the response arrives.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNotes(true);
            }
        });
        // With the list still empty this shows the empty view until the first response arrives.
        updateEmptyState();
        dayTitleView = (TextView) rootView.findViewById(R.id.day_title);
        ImageView nextDayButton = (ImageView) rootView.findViewById(R.id.next_day);
        ImageView prevDayButton = (ImageView) rootView.findViewById(R.id.previous_day);
        // The picker opens on today's date until a date is picked.
        selectedDate = Calendar.getInstance();
        dayTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a date only rewrites the title and selectedDate; no request is sent
                // until Search, a day arrow or another reload reads the title.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            selectedDateText = dateFormat.format(selectedDate.getTime());
                            dayTitleView.setText(selectedDateText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        FloatingActionButton addWork = (FloatingActionButton) rootView.findViewById(R.id.add_work);
        addWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parents pass the student along so the new note is written for that student; the
                // result comes back through addRequestCode.
                Intent intent = new Intent(getActivity(), AddDigitalDiaryNoteActivity.class);
                if (userSession.isParent()) {
                    intent.putExtra("studentID", studentId);
                    intent.putExtra("studentName", studentName);
                }
                startActivityForResult(intent, addRequestCode);
            }
        });

        if (!userSession.isParent()) {
            // Only non-parent users with the diary's add right get the add button. For parents its
            // visibility is left as set in the layout.
            if (getUserDetails() != null && getUserDetails().digitalDiary.add == 1) {
                AppUtils.attachScrollFabBehavior(notesList, addWork);
                addWork.setVisibility(View.VISIBLE);
            } else {
                addWork.setVisibility(View.GONE);
            }
        }

        // The day arrows do nothing offline; online they move the title by one day and reload page
        // 1.
        View.OnClickListener previousDayButtonClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    goToPreviousDay();
                }
            }
        };
        View.OnClickListener nextDayButtonClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    goToNextDay();
                }
            }
        };
        prevDayButton.setOnClickListener(previousDayButtonClickListener);
        nextDayButton.setOnClickListener(nextDayButtonClickListener);

        // These lists are created before the adapters below are built on them, so each adapter is
        // given the list objects that the callbacks later clear and refill.
        standards = new ArrayList<>();
        divisions = new ArrayList<>();
        notes = new ArrayList<>();
        noteClickListener = new NoteListAdapter.OnNoteClickListener() {
            @Override
            public void onNoteClick(Remark bean, int position, View v) {
                // The whole Remark is passed to the detail screen as a Gson JSON string, and the
                // tapped row is the shared element of the transition; a RESULT_OK from that screen
                // reloads the list.
                Intent intent = new Intent(getActivity(), DigitalDiaryNoteDetailActivity.class);
                String loadedJson = new Gson().toJson(bean);
                intent.putExtra("digitalDiaryNoteBean", loadedJson);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), v,
                                ViewCompat.getTransitionName(v));
                startActivityForResult(intent, detailRequestCode, options.toBundle());
            }
        };
        // notesCallback edits the notes list in place and then notifies this adapter, so the
        // adapter is built on that list object rather than a new one.
        noteAdapter = new NoteListAdapter(getActivity(), notes, noteClickListener, userSession.isParent());
        notesList.setAdapter(noteAdapter);

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 0 is the standard placeholder, so divisions collapse to their
                // placeholder; any other position requests the divisions of the chosen standard.
                if (position == 0){
                    divisions.clear();
                    divisions.add(getPreference("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                } else {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    // The current division list is reattached at once; divisionsCallback refills
                    // it and sets the adapter again when the response arrives.
                    divisionSpinner.setAdapter(divisionAdapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // load faculties
                if (position == 0 && divisions.size() == 1) {
                    return;
                } else {
                    loadFaculties();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The divisions response is a bare JSON array of division names; on success the list is
        // rebuilt with the placeholder first, so index 0 keeps meaning "no division".
        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String resonse = response.body().string();
                    JSONArray json = new JSONArray(resonse);
                    // An empty array leaves only the placeholder and disables the spinner, and the
                    // message goes to the empty view or, when notes are shown, to a toast.
                    if (json.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        showEmptyMessage(getPreference("division") + " not available for this " + getPreference("standard"));
                        divisions.add(getPreference("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getPreference("division"));
                        for (int i=0;i<json.length();i++)
                            divisions.add(json.get(i).toString());
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When ApiCallback reports it is retrying, this failure is left to that retry and
                // nothing is shown yet.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showEmptyMessage(getActivity().getResources().getString(R.string.server_error));
            }
        };

        // The placeholders have to be in place before the adapters are built so that index 0
        // exists from the start; loadStandards and divisionsCallback put them back first whenever
        // they refill.
        if (standards.isEmpty()) {
            standards.add(getPreference("standard"));
        }
        if (divisions.isEmpty()) {
            divisions.add(getPreference("division"));
        }
        // Placeholder rows for the faculty and type spinners; both carry id "-1" and are never
        // removed by clearFacultyChoices.
        tempItem = new HashMap<String, String>();
        tempItem.put("id", "-1");
        tempItem.put("name", defaultFacultyLabel);
        facultyList.add(tempItem);

        tempItem = new HashMap<String, String>();
        tempItem.put("id", "-1");
        tempItem.put("name", defaultTypeLabel);
        typeList.add(tempItem);

        standardAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, standards);
        standardSpinner.setAdapter(standardAdapter);

        divisionAdapter= new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, divisions);
        divisionSpinner.setAdapter(divisionAdapter);

        // SimpleAdapter binds each row's "name" value into R.id.text; getSelectedItem on these
        // spinners returns the row map, which is why loadNotes casts it to HashMap.
        facultyAdapter = new SimpleAdapter(getActivity(), facultyList, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        facultySpinner.setAdapter(facultyAdapter);

        typeAdapter = new SimpleAdapter(getActivity(), typeList, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        typeSpinner.setAdapter(typeAdapter);

        // this callback is used by the notes list requests.
        notesCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Whichever indicator loadNotes showed is cleared: the dialog for page 1, the
                // inline bar for later pages.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressBar.setVisibility(View.GONE);
                try {
                    // On page 1 the old rows are cleared before the body is parsed, so a failed or
                    // non-ok first page leaves the list empty and showEmptyMessage then puts its
                    // text in the empty view.
                    if (pageNumber == 1) {
                        notes.clear();
                        noteAdapter.notifyDataSetChanged();
                    }
                    // The chips and panel are updated before parsing, so they follow the current
                    // widget state even when the response turns out to be an error.
                    updateFilterLabels();
                    hideFilter();
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    String status = jsonResponse.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        // A successful load sends a local broadcast on the "on_app_foreground"
                        // action carrying a dashboard_item extra for any receivers registered
                        // elsewhere.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 35));
                        // "data" holds a JSON array as a string; the TypeToken keeps the
                        // List<Remark> element type for Gson.
                        List<Remark> newNotesList = new Gson().fromJson(jsonResponse.getString("data"), new TypeToken<List<Remark>>() {
                        }.getType());
                        if (pageNumber == 1) {
                            notes.addAll(newNotesList);
                            noteAdapter.notifyDataSetChanged();
                        } else {
                            // Later pages are appended and only the new range is announced; for
                            // example 20 existing rows plus a page of 10 gives
                            // notifyItemRangeInserted(20, 10).
                            int start = notes.size();
                            notes.addAll(newNotesList);
                            int end = notes.size();
                            noteAdapter.notifyItemRangeInserted(start, end - start);
                        }
                        // pageNumber moves on only after a non-empty page: page 1 with 10 rows
                        // makes it 2, and an empty page 2 leaves it at 2, so the next scroll asks
                        // for page 2 again.
                        if (!newNotesList.isEmpty()) {
                            pageNumber++;
                        }
                        updateEmptyState();
                    } else {
                        // A non-ok status shows the server's "messages" text; with rows already
                        // present it appears as a toast instead of replacing the list.
                        String message = jsonResponse.getString("messages");
                        showEmptyMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The fragment may already be detached when the response arrives, in which
                    // case no toast is made.
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                // On a final failure the inline bar and the dialog are both cleared and the rows
                // already loaded stay on screen.
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        // The panel and chip row start hidden; the chips appear only after the first notes
        // response calls updateFilterLabels.
        filterContainer.setVisibility(View.GONE);
        currentSelectionContainer.setVisibility(View.GONE);
        // Online, staff start with loadStandards, which requests notes itself once standards are
        // handled; every other role requests page 1 at once. Types are loaded for all roles.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            showEmptyMessage(getString(R.string.no_record));
            if (userSession.isStaff()) {
                loadStandards();
            } else if(userSession.isTeacher()) {
                loadNotes(true);
            } else {
                loadNotes(true);
            }
            loadTypes();
        } else {
            // Offline, the empty view shows the no-connection image and nothing is requested; a
            // later Search, arrow tap or chip tap reloads.
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_digital_diary_note_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Help starts the guided tour and the filter item toggles the panel; in both cases the
        // item is still passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.help:
                showGuide();
                break;
            case R.id.menuFilter:
                showFilter();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The placeholder text in the title means "no date": loadNotes then sends an empty date and
     * updateFilterLabels hides the date chip.
     */
    private void resetDate() {
        String date = getString(R.string.select_date_assignment);
        dayTitleView.setText(date);
    }

    private void resetClassFilter() {
        // Selections move only when not already at 0; moving the standard to 0 leads its listener
        // to collapse the divisions to the placeholder.
        if (standardSpinner.getSelectedItemPosition() != 0) {
            standardSpinner.setSelection(0);
        }
        if (divisionSpinner.getSelectedItemPosition() != 0) {
            divisionSpinner.setSelection(0);
        }
    }

    private void resetFaculty() {
        // Position 0 is the placeholder row, so loadNotes sends no faculty id afterwards.
        facultySpinner.setSelection(0);
    }

    private void resetType() {
        // Position 0 is the placeholder row, so loadNotes sends no type id afterwards.
        typeSpinner.setSelection(0);
    }

    /**
     * Shows a message without hiding loaded rows: with an empty list it goes into the empty view,
     * otherwise the list stays visible and the message is a toast. Returns early when the fragment
     * is detached.
     */
    private void showEmptyMessage(String message) {
        if (getActivity() == null) {
            return;
        }
        if (notes.isEmpty()) {
            emptyView.setText(message);
            notesList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            notesList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only switches visibility between list and empty view; the empty view keeps whatever text it
     * had.
     */
    private void updateEmptyState() {
        if (notes.isEmpty()) {
            notesList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            notesList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the faculty rows for the current class. The selection is reset and old rows removed
     * first, so a faculty from another class cannot stay selected while the request runs; offline,
     * the spinner is left with only its placeholder.
     */
    private void loadFaculties() {
        resetFaculty();
        clearFacultyChoices();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }
        RequestBody requestBody;
        try {
            JSONObject requestJson = new JSONObject();
            String standard, division;
            // A spinner at position 0 is sent as an empty standard or division.
            if (userSession.isStaff() || userSession.isTeacher()) {
                // staff or teacher. send the standard & division.
                standard = (standardSpinner.getSelectedItemPosition() == 0) ? "" : standardSpinner.getSelectedItem().toString();
                division = (divisionSpinner.getSelectedItemPosition() == 0) ? "" : divisionSpinner.getSelectedItem().toString();
                requestJson.put("standard", standard);
                requestJson.put("division", division);
            } else {
                // other users. send student id
                requestJson.put("student_id", studentId);
                requestJson.put("standard", "");
                requestJson.put("division", "");
            }
            // The body is UTF-8 JSON; an exception while building it shows a toast and sends no
            // request.
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getAssignmentFacultyList(userSession.token, requestBody);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    String status = jsonResponse.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        // Each item's staff_id and staff_name become a row after the placeholder;
                        // setAdapter then refreshes the spinner, and an empty array also shows a
                        // toast naming the class.
                        JSONArray array = jsonResponse.getJSONArray("data");
                        JSONObject jsonObject;
                        for (int i = 0; i < array.length(); i++) {
                            jsonObject = array.getJSONObject(i);
                            tempItem = new HashMap<String, String>();
                            tempItem.put("id", jsonObject.getString("staff_id"));
                            tempItem.put("name", jsonObject.getString("staff_name"));
                            facultyList.add(tempItem);
                        }
                        facultySpinner.setAdapter(facultyAdapter);
                        if (array.length() == 0) {
                            Toast.makeText(getActivity(), "Faculties are not available for this " + getPreference("standard") + " & " + getPreference("division"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String message = jsonResponse.getString("messages");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the note types for the type spinner. It also resets the faculty selection and
     * removes faculty rows before requesting; offline, it shows a toast and stops.
     */
    private void loadTypes() {
        resetFaculty();
        clearFacultyChoices();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }
        RequestBody requestBody;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("action", "list");
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getDdType(userSession.token, requestBody);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    String status = jsonResponse.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONArray array = jsonResponse.getJSONArray("data");
                        JSONObject jsonObject;
                        // Each item's id and text become a row appended after whatever typeList
                        // already holds; loadTypes is called once, from onCreateView.
                        for (int i = 0; i < array.length(); i++) {
                            jsonObject = array.getJSONObject(i);
                            tempItem = new HashMap<String, String>();
                            tempItem.put("id", jsonObject.getString("id"));
                            tempItem.put("name", jsonObject.getString("text"));
                            typeList.add(tempItem);
                        }
                        typeSpinner.setAdapter(typeAdapter);
                        if (array.length() == 0) {
                            Toast.makeText(getActivity(), "Types are not available!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String message = jsonResponse.getString("messages");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one notes request from the current filter widgets and enqueues it with notesCallback.
     * refresh resets pageNumber to 1 so the response replaces the list; otherwise the next page is
     * fetched and appended.
     */
    private void loadNotes(boolean refresh) {
        if (refresh) {
            pageNumber = 1;
        }
        // Offline, a toast is shown and any open dialog is dismissed; with refresh, pageNumber has
        // already been reset to 1 by then.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }
        RequestBody requestBody;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("action", "list");
            String standard, division;
            if (userSession.isStaff() || userSession.isTeacher()) {
                // staff or teacher. send the standard & division.
                standard = (standardSpinner.getSelectedItemPosition() == 0) ? "" : standardSpinner.getSelectedItem().toString();
                division = (divisionSpinner.getSelectedItemPosition() == 0) ? "" : divisionSpinner.getSelectedItem().toString();
                requestJson.put("standard", standard);
                requestJson.put("division", division);
            } else {
                // other users. no class filter
                requestJson.put("standard", "");
                requestJson.put("division", "");
            }
            // The title is either the placeholder or text in dateFormat; it is parsed and
            // rewritten in the API's date format, and a parse failure lands in the catch below, so
            // no request is sent.
            String date = dayTitleView.getText().toString();
            if (date.equals(getString(R.string.select_date_assignment))) {
                date = "";
            } else {
                SimpleDateFormat webServiceFormat = AppUtils.getApiDateFormat();
                date = webServiceFormat.format(dateFormat.parse(date));
            }
            requestJson.put("date", date);
            // Position 0 is the placeholder row with id "-1", so an empty string is sent instead;
            // other positions send the row's "id".
            requestJson.put("faculty_id", (facultySpinner.getSelectedItemPosition() == 0) ? "" : ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("id"));
            requestJson.put("type_id", (typeSpinner.getSelectedItemPosition() == 0) ? "" : ((HashMap<String, String>) typeSpinner.getSelectedItem()).get("id"));
            String statusFilterString = "";
            // Values outside 1 to 3 leave the empty string in the request; the same holds for the
            // direction switch below.
            switch (statusFilterValue) {
                case 1:
                    statusFilterString = "all";
                    break;
                case 2:
                    statusFilterString = "open";
                    break;
                case 3:
                    statusFilterString = "closed";
                    break;
            }
            requestJson.put("status", statusFilterString);
            String directionFilterString = "";
            switch (directionFilterValue) {
                case 1:
                    directionFilterString = "all";
                    break;
                case 2:
                    directionFilterString = "sent";
                    break;
                case 3:
                    directionFilterString = "received";
                    break;
            }
            requestJson.put("direction", directionFilterString);
            // Parents and students scope the list to studentId.
            if (userSession.isParent() || userSession.isStudent()) {
                requestJson.put("student_id", studentId);
            }
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        // Page 1 blocks with the dialog, while later pages show only the small bar at the bottom
        // of the list.
        if (pageNumber != 1) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        // Staff and teachers use a different endpoint from other roles; both take the same body
        // and pageNumber.
        if (userSession.isStaff() || userSession.isTeacher()) {
            Call<ResponseBody> call = ApiClient.getInstance().getApiService().performDdMessageQueries(userSession.token, requestBody, pageNumber);
            call.enqueue(notesCallback);
        } else {
            Call<ResponseBody> call = ApiClient.getInstance().getApiService().getDdMessage(userSession.token, requestBody, pageNumber);
            call.enqueue(notesCallback);
        }
    }

    /**
     * Shows a chip, with its close icon, for each filter that differs from its default, and the
     * chip row only when at least one is shown. The class chip is limited to staff and teachers.
     */
    private void updateFilterLabels() {
        if (userSession.isStaff() || userSession.isTeacher()) {
            if (standardSpinner.getSelectedItemPosition() != 0 || divisionSpinner.getSelectedItemPosition() != 0) {
                // With a standard but the division at the placeholder, the text ends in "-ALL",
                // for example "Class: 5-ALL"; with both chosen, "Class: 5-A".
                if (divisionSpinner.getSelectedItemPosition() == 0){
                    classLabel.setText("Class: "+standardSpinner.getSelectedItem().toString()+"-ALL");
                } else {
                    classLabel.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
                }
                classLabel.setVisibility(View.VISIBLE);
                outsideClassIcon.setVisibility(View.VISIBLE);
            } else {
                classLabel.setVisibility(View.GONE);
                outsideClassIcon.setVisibility(View.GONE);
            }
        } else {
            classLabel.setVisibility(View.GONE);
            outsideClassIcon.setVisibility(View.GONE);
        }

        // The date chip shows the title reformatted in the API date format; a parse failure is
        // printed and leaves the chip's previous text while keeping it visible.
        String selectedDate = dayTitleView.getText().toString();
        if (selectedDate.equals(getString(R.string.select_date_assignment))) {
            dateLabel.setVisibility(View.GONE);
            outsideDateIcon.setVisibility(View.GONE);
        } else {
            dateLabel.setVisibility(View.VISIBLE);
            outsideDateIcon.setVisibility(View.VISIBLE);
            SimpleDateFormat df = AppUtils.getApiDateFormat();
            try {
                dateLabel.setText("Date: " + df.format(dateFormat.parse(selectedDate)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Position 0 is the placeholder, so only a real faculty gets a chip, labelled with the
        // row's "name".
        if (facultySpinner.getSelectedItemPosition() != 0) {
            facultyLabel.setVisibility(View.VISIBLE);
            outsideFacultyIcon.setVisibility(View.VISIBLE);
            facultyLabel.setText("Faculty: " + ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("name"));
        } else {
            facultyLabel.setVisibility(View.GONE);
            outsideFacultyIcon.setVisibility(View.GONE);
        }

        if (typeSpinner.getSelectedItemPosition() != 0) {
            typeLabel.setVisibility(View.VISIBLE);
            outsideTypeIcon.setVisibility(View.VISIBLE);
            typeLabel.setText("Type: " + ((HashMap<String, String>) typeSpinner.getSelectedItem()).get("name"));
        } else {
            typeLabel.setVisibility(View.GONE);
            outsideTypeIcon.setVisibility(View.GONE);
        }

        // Status 2 reads OPEN and any other non-1 value reads CLOSED; direction below follows the
        // same rule with SENT and RECEIVED.
        if (statusFilterValue != 1) {
            statusLabel.setVisibility(View.VISIBLE);
            outsideStatusIcon.setVisibility(View.VISIBLE);
            statusLabel.setText("Status: " + (statusFilterValue == 2 ? "OPEN" : "CLOSED"));
        } else {
            statusLabel.setVisibility(View.GONE);
            outsideStatusIcon.setVisibility(View.GONE);
        }
        if (directionFilterValue != 1) {
            directionLabel.setVisibility(View.VISIBLE);
            outsideDirectionIcon.setVisibility(View.VISIBLE);
            directionLabel.setText("Direction: " + (directionFilterValue == 2 ? "SENT" : "RECEIVED"));
        } else {
            directionLabel.setVisibility(View.GONE);
            outsideDirectionIcon.setVisibility(View.GONE);
        }

        // The chip row is shown when any label is visible, so clearing the last chip hides the
        // whole row.
        if (classLabel.getVisibility() != View.GONE || dateLabel.getVisibility() != View.GONE ||
                facultyLabel.getVisibility() != View.GONE || typeLabel.getVisibility() != View.GONE
                || statusLabel.getVisibility() != View.GONE || directionLabel.getVisibility() != View.GONE) {
            currentSelectionContainer.setVisibility(View.VISIBLE);
        } else {
            currentSelectionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every row but the placeholder; for example four rows need three removals of index 1.
     * setAdapter then refreshes the spinner.
     */
    private void clearFacultyChoices() {
        while (facultyList.size() > 1) {
            facultyList.remove(1);
        }
        facultySpinner.setAdapter(facultyAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the add or detail screen triggers a reload of page 1, and only
        // when online.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == addRequestCode || requestCode == detailRequestCode) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    loadNotes(true);
                }
            }
        }
    }

    /**
     * Toggles the panel: a second call while it is visible hides it. It is made visible before
     * animating so the reveal has a laid-out view to clip.
     */
    private void showFilter() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            hideFilter();
            return;
        }
        filterContainer.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int startRadius = 0;
            // The end radius is the larger side of the content, for example 600 for a 600 by 400
            // view; below Lollipop the panel simply appears.
            int endRadius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());

            //Find the reveal origin
            int cx = filterContainerContent.getLeft() + filterContainerContent.getRight();
            int cy = filterContainerContent.getTop();

            //Create the animator for this view
            revealAnimator = ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, startRadius, endRadius);

            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            // Set the duration
            revealAnimator.setDuration(300);

            //Start the animation
            revealAnimator.start();
        }
    }

    /**
     * Shrinks the reveal circle from the larger side down to 0 over 300 ms, so the panel stays
     * visible while it closes.
     */
    private void hideFilter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Get the initial radius for the clipping circle
            int startRadius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());
            //Find the reveal origin
            int cx = filterContainerContent.getLeft() + filterContainerContent.getRight();
            int cy = filterContainerContent.getTop();
            revealAnimator = ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, startRadius, 0);

            //Set an interpolator for a smooth animation
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            //Set the animation duration to 300 ms
            revealAnimator.setDuration(300);

            //Attach Listener to hide the View after animation
            revealAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The panel is set to GONE only once the circle has closed; setting it earlier
                    // would cut the animation off.
                    filterContainer.setVisibility(View.GONE);
                }
            });
            //Start the animation
            revealAnimator.start();
        } else {
            // Prior Android 5.0, do not supports animation
            filterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the title one day forward and reloads page 1; if the title does not parse with
     * dateFormat, the exception is printed and no reload happens.
     */
    private void goToNextDay() {
        try {
            shiftDateForward(dateFormat.parse(dayTitleView.getText().toString()));
            loadNotes(true);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same as goToNextDay but one day back.
     */
    private void goToPreviousDay() {
        try {
            shiftDateBackward(dateFormat.parse(dayTitleView.getText().toString()));
            loadNotes(true);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Calendar.add carries into the month and year, so adding one day to the last day of a month
     * gives the first day of the next; the result is written back to the title in dateFormat.
     */
    private void shiftDateForward(Date todayDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(todayDate);
        c.add(Calendar.DATE, 1);
        selectedDateText = dateFormat.format(c.getTime());
        dayTitleView.setText(selectedDateText);
    }

    /**
     * Subtracting one day from the first of a month gives the last day of the previous month.
     */
    private void shiftDateBackward(Date todayDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(todayDate);
        c.add(Calendar.DATE, -1);
        selectedDateText = dateFormat.format(c.getTime());
        dayTitleView.setText(selectedDateText);
    }

    /**
     * Loads the standard names into the standard spinner for staff; on success or final failure
     * page 1 of the notes is then requested.
     */
    private void loadStandards() {
        // The dialog shown here stays up into loadNotes, which only shows it when it is not
        // already showing, and notesCallback dismisses it.
        progressDialog.show();
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getStandards(userSession.token);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String resonse = response.body().string();
                    JSONArray json = new JSONArray(resonse);
                    // An empty array leaves only the placeholder, disables the spinner and reports
                    // it both as a toast and through showEmptyMessage.
                    if (json.toString().equalsIgnoreCase("[]")) {
                        standards.clear();
                        AppUtils.showToast(getActivity(), getPreference("standard") + "s not available", Toast.LENGTH_LONG);
                        showEmptyMessage(getPreference("standard") + "s not available");
                        standards.add(getPreference("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        // On success the list is rebuilt with the placeholder first, then each
                        // name in response order.
                        standards.add(getPreference("standard"));
                        for (int i=0;i<json.length();i++)
                            standards.add(json.get(i).toString());
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                if (!userSession.isStaff()) {
                    loadFaculties();
                }
                // Notes are requested whether parsing succeeded or not, so a bad standards
                // response still leaves the list loading.
                loadNotes(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                showEmptyMessage(getActivity().getResources().getString(R.string.server_error));
                if (!userSession.isStaff()) {
                    loadFaculties();
                }
                loadNotes(true);
            }
        });
    }

    /**
     * Shows the dialog and requests the divisions for the given standard name; divisionsCallback
     * fills the spinner and dismisses the dialog.
     */
    private void loadDivisions(String standard) {
        progressDialog.show();
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token,standard);
        call.enqueue(divisionsCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parents see the student's name in the toolbar title; the host activity is cast to
        // SuperActivity to set it.
        if (userSession.isParent()) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.digital_diary_title) + " - " + studentName);
        } else {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.digital_diary_title));
        }
    }

    @Override
    public void onDestroy() {
        // The shared progress dialog is dismissed before the fragment is torn down, since several
        // callbacks may have left it showing.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    /**
     * Runs a guided tour one target at a time: help, then the filter item, then the add button,
     * then the first fully visible note row. Each dismissal reconfigures the shared builder from
     * the id of the target just dismissed and shows the next guide.
     */
    private void showGuide() {
        if (getActivity() == null) {
            return;
        }
        guideBuilder = new GuideView.Builder(getActivity())
                .setTitle("Help")
                .setContentText("Displays this help screen")
                .setGravity(GuideView.Gravity.auto)
                .setDismissType(GuideView.DismissType.outside)
                .setTargetView(getActivity().findViewById(R.id.help))
                .setGuideListener(new GuideView.GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        switch (view.getId()) {
                            case R.id.add_work:
                                // With no notes there is no row to point at, so the tour ends
                                // after the add-button guide.
                                if (notes.isEmpty()) {
                                    return;
                                }
                                // The row description leaves out the student name for parents,
                                // matching the isParent flag NoteListAdapter is built with.
                                guideBuilder.setTitle("Digital Diary Note").setContentSpan((Spannable) Html.fromHtml((userSession.isParent() ? "This row displays the Note Type, Description of the note, Creation date and the direction arrow in bottom right corner depicts whether the note is received or sent.\n" :
                                        "This row displays the name of the student, Note Type, Description of the note, Creation date and the direction arrow in bottom right corner depicts whether the note is received or sent.\n") +
                                        "If a Note is closed, the label named CLOSED will appear."))
                                        .setTargetView(layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()))
                                        .build();
                                break;
                            case R.id.help:
                                guideBuilder.setTitle("Filter")
                                        .setContentText("User this filter option to filter the list using various parameters")
                                        .setTargetView(getActivity().findViewById(R.id.menuFilter))
                                        .build();
                                break;
                            case R.id.menuFilter:
                                guideBuilder.setTitle("Add Note")
                                        .setContentText("This will open the new screen to add new Digital Diary Note")
                                        .setTargetView(getActivity().findViewById(R.id.add_work))
                                        .build();
                                break;
                            // A dismissed target with any other id ends the tour without showing
                            // another guide.
                            default:
                                return;
                        }
                        guideView = guideBuilder.build();
                        guideView.show();
                    }
                });
        guideView = guideBuilder.build();
        guideView.show();
    }
}
