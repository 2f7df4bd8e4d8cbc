/*
 * Lets a user choose a standard and a division, then search for students with unpaid fees either
 * by a due date or by an installment, and send fee reminders to the students they tick. Picking a
 * standard fetches its divisions. Picking a division while installment mode is on, or switching to
 * installment mode, fetches installments; currentStandard and currentDivision record which pair
 * the installment list belongs to, so the same pair is not fetched twice. The search button checks
 * the filter and posts a query whose results refill the dues list behind the RecyclerView adapter.
 * Each spinner list keeps a prompt entry at index 0, so position 0 always means nothing is chosen.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.StudentDueAdapter;
import com.brirotro.edu.beans.FeeDue;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network calls share the inherited progressDialog and currentUser.token. Every response
 * handler works on the fields below, so they must stay consistent with the spinner lists and the
 * dues list.
 */
public class FeeSearchByDueDateOrInstallmentActivity extends BaseAppCompatActivity {

    // UI Elements
    private TextView
            noRecordTextView,
            classTextView,
            dueDateTextView,
            dateOrInstallmentTextView,
            counterTextView;
    /**
     * onBackPressed reads filterContainer's visibility to decide whether the filter panel is open.
     * filterContent is the view the circular reveal animates, and a touch-down on filterTouchView
     * closes the panel.
     */
    private View
            dueDateContainer,
            selectionContainer,
            filterContainer,
            filterContent,
            filterTouchView;
    private CustomSpinner
            standardSpinner,
            divisionSpinner,
            installmentSpinner;
    private RadioGroup radioGroup;
    private RadioButton installmentRadioButton;
    private RecyclerView studentRecyclerView;
    /**
     * The adapter is built once around the dues list. Later code must change dues in place and
     * call notifyDataSetChanged rather than assign a new list, or the RecyclerView would keep
     * showing the old list.
     */
    private com.brirotro.edu.adapter.StudentDueAdapter adapter = null;
    private AppCompatButton reminderButton, searchButton;
    /**
     * Both items stay null until onCreateOptionsMenu runs. searchFees and fetchPopupAd call
     * setVisible on them.
     */
    private MenuItem toggleSelectionItem, sendReminderItem;

    // Variable References
    private ArrayAdapter<String> standardAdapter, divisionAdapter;
    /**
     * The SimpleAdapter copies each installment map's "name" value into the R.id.text view of the
     * row. The map's "id" value is never shown; searchFees sends it as fees_structure_id.
     */
    private SimpleAdapter installmentAdapter;
    private Context context;
    /**
     * Holds the chosen due date. Its fields seed the date picker, and onDateSet replaces the whole
     * object instead of changing it.
     */
    private Calendar calendar;
    @SuppressWarnings("FieldCanBeLocal")
    private DatePickerDialog datePickerDialog;
    @SuppressWarnings("FieldCanBeLocal")
    Animator revealAnimator;
    /**
     * Filled only by searchFees, which clears it before every result, failure or parse error, so
     * rows from an earlier search never mix with new ones.
     */
    private List<FeeDue> dues = new ArrayList<>();

    // Data Set
    private ArrayList<HashMap<String, String>> installmentList = new ArrayList<>();
    /**
     * Scratch reference for building installment maps. A new HashMap is made for each entry,
     * because reusing one map would make every list entry point at the same data.
     */
    private HashMap<String, String> innerInstallment;
    /**
     * Index 0 of standards and divisions holds the stored "standard" or "division" preference
     * label as the prompt, so real values start at index 1.
     */
    private ArrayList<String> standards = new ArrayList<>();
    private ArrayList<String> divisions = new ArrayList<>();
    /**
     * dueDateString is the API-format twin of the date shown in dueDateTextView. Every place that
     * sets one sets the other from the same Calendar.
     */
    private String dueDateString, selectOneString = "Select one";
    /**
     * These start empty so that the first comparison against any spinner text counts as a change.
     * loadInstallments' failure handler also sets both back to "" to force a later refetch.
     */
    private String currentStandard = "", currentDivision = "";

    // Activity Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate Content View
        setContentView(R.layout.activity_student_search_by_due_or_installment);
        // Configure Toolbar
        setToolbarTitle(getString(R.string.activity_title_fees_student_search));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Variable Initialization
        context = getApplicationContext();
        // Sets up the API service before loadStandards and the listeners below make their first
        // requests.
        ApiClient.getInstance().createServiceWithInterceptor();
        // Set up AdView
        loadAd(findViewById(R.id.adView), 55);
        // Reference UI Elements
        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        dueDateContainer = findViewById(R.id.dueDateSearchContainer);
        dueDateTextView = (TextView) findViewById(R.id.tvDueDateSearch);
        classTextView = (TextView) findViewById(R.id.tvClasses);
        dateOrInstallmentTextView = (TextView) findViewById(R.id.tvDateOrInstallment);
        counterTextView = (TextView) findViewById(R.id.tvCounterDisplay);
        standardSpinner = (CustomSpinner) findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) findViewById(R.id.divisionSpinner);
        installmentSpinner = (CustomSpinner) findViewById(R.id.installmentSpinner);
        reminderButton = (AppCompatButton) findViewById(R.id.btnSendNotificationReminder);
        // The button's visibility is switched by fetchPopupAd. A tap posts the ticked roll numbers
        // through dismissPopupAd.
        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupAd();
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Switching to installment mode fetches installments only when the spinners differ from
        // the pair they were last loaded for. For example, after loading for "5"/"A", flipping to
        // due date and back makes no request. On first use, the prompt label never equals "", so
        // loadInstallments runs and shows its own "please select" toast.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonDue) {
                    dueDateContainer.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.radioButtonInstallment) {
                    dueDateContainer.setVisibility(View.GONE);
                    if (!currentStandard.equals(standardSpinner.getSelectedItem().toString())
                            || !currentDivision.equals(divisionSpinner.getSelectedItem().toString()))
                        loadInstallments();
                }
            }
        });
        // Held as a field because several listeners and searchFees ask whether installment mode is
        // on.
        installmentRadioButton = (RadioButton) findViewById(R.id.radioButtonInstallment);
        studentRecyclerView = (RecyclerView) findViewById(R.id.rvStudentList);
        // The list area's size does not depend on the number of rows, so RecyclerView can skip
        // relayout when the data changes.
        studentRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        studentRecyclerView.setLayoutManager(linearLayoutManager);
        studentRecyclerView.addItemDecoration(new DividerItemDecoration(
                studentRecyclerView.getContext(),
                linearLayoutManager.getOrientation())
        );
        adapter = new StudentDueAdapter(getApplicationContext(), dues, getPrefString("roll_no"));
        studentRecyclerView.setAdapter(adapter);
        // Prepare Spinners for listening
        standards.add(getPrefString("standard"));
        divisions.add(getPrefString("division"));
        addDefaultInstallment();
        // These adapters wrap the lists themselves. Later code changes the lists and then calls
        // setAdapter again so the spinner shows the new contents.
        standardAdapter = new ArrayAdapter<>(context, R.layout.spinner_dropdown_item, standards);
        standardSpinner.setAdapter(standardAdapter);
        divisionAdapter = new ArrayAdapter<>(context, R.layout.spinner_dropdown_item, divisions);
        divisionSpinner.setAdapter(divisionAdapter);
        installmentAdapter = new SimpleAdapter(
                context,
                installmentList,
                R.layout.spinner_dropdown_item,
                new String[]{"name"},
                new int[]{R.id.text}
        );
        installmentSpinner.setAdapter(installmentAdapter);
        searchButton = (AppCompatButton) findViewById(R.id.btnSearch);
        filterContainer = findViewById(R.id.filterContainer);
        filterContent = findViewById(R.id.filterContainerContent);
        filterTouchView = findViewById(R.id.filterOutsideDummyTouchView);
        selectionContainer = findViewById(R.id.currentSelectionContainer);
        // Stays visible until a search response arrives, telling the user what to choose first.
        noRecordTextView.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division"));
        noRecordTextView.setVisibility(View.VISIBLE);
        // Execute an API Call to load the Standards
        loadStandards();
        // Action on Standard Spinner value change
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Choosing the prompt (position 0) cuts the divisions and installments back to their
            // prompt entries with no request. currentStandard is left unchanged here.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reset dependent spinners when the placeholder is selected
                if (position == 0) {
                    // Reset Divisions
                    divisions.clear();
                    divisions.add(getPrefString("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                    // Reset Installments
                    installmentList.clear();
                    addDefaultInstallment();
                    installmentSpinner.setAdapter(installmentAdapter);
                    return;
                }
                // Checking for network connection
                if (!AppUtils.isNetworkAvailable(context))  {
                    Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Load Divisions for selected Standard
                currentStandard = standardSpinner.getSelectedItem().toString();
                progressDialog.show();
                // The server is expected to reply with a JSON array of division names for the
                // chosen standard's text.
                ApiClient.getInstance().getApiService().getAttendanceDivision(currentUser.token,
                        standardSpinner.getSelectedItem().toString())
                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    // If the response has no body, string() throws, and the catch
                                    // below shows the parse-error toast instead of crashing.
                                    String result = response.body().string();
                                    Gson gson = new Gson();
                                    List<String> divisionsList = gson.fromJson(result, new TypeToken<List<String>>() {
                                    }.getType());
                                    // Clears, then re-adds the prompt before the real names,
                                    // keeping the rule that index 0 is the prompt.
                                    divisions.clear();
                                    divisions.add(getPrefString("division"));
                                    divisions.addAll(divisionsList);
                                    divisionSpinner.setAdapter(divisionAdapter);
                                    // An empty array leaves only the prompt in the spinner. The
                                    // toast explains why no division can be chosen.
                                    if (divisionsList.size() == 0)
                                        Toast.makeText(context, getPrefString("division") + " not available for this " + getPrefString("standard"), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                                // Placed after the try so the dialog closes on both successful
                                // parsing and parse failure.
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // When ApiCallback reports a retry, this returns before closing
                                // the dialog or showing an error. The same pattern appears in
                                // every callback here.
                                super.onFailure(call, t);
                                if (isRetrying())
                                    return;
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        });

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Action on Division Spinner value change
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Choosing the prompt clears currentDivision, so choosing any division afterwards
            // counts as a change and triggers a refetch.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reset installments when the placeholder is selected
                if (position == 0) {
                    // Reset selected division
                    currentDivision = "";
                    // Reset Installments
                    installmentList.clear();
                    addDefaultInstallment();
                    installmentSpinner.setAdapter(installmentAdapter);
                    return;
                }
                // Checking for network connection
                if (!AppUtils.isNetworkAvailable(context))  {
                    Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // In due-date mode no fetch happens here. The radio listener does the same
                // comparison later if the user switches to installment mode.
                if (installmentRadioButton.isChecked() && (!currentStandard.equals(standardSpinner.getSelectedItem().toString())
                        || !currentDivision.equals(divisionSpinner.getSelectedItem().toString()))) {
                    loadInstallments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Initialize Calendar and load Current Date
        calendar = Calendar.getInstance();
        // Today's date is formatted into both the display and API strings, so a due-date search
        // works without ever opening the picker.
        calendar.clear(Calendar.SECOND);
        dueDateTextView.setText(AppUtils.getDisplayDateFormat().format(calendar.getTime()));
        dueDateString = AppUtils.getApiDateFormat().format(calendar.getTime());
        // Listen for DatePickerDialog callback
        dueDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //noinspection NullableProblems
                datePickerDialog = new DatePickerDialog(FeeSearchByDueDateOrInstallmentActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker and Calendar both count months from zero, so monthOfYear
                        // passes straight through. Picking 5 March gives monthOfYear 2.
                        calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        dueDateTextView.setText(AppUtils.getDisplayDateFormat().format(calendar.getTime()));
                        dueDateString = AppUtils.getApiDateFormat().format(calendar.getTime());
                    }
                }
                        , calendar.get(Calendar.YEAR)
                        , calendar.get(Calendar.MONTH)
                        , calendar.get(Calendar.DATE)
                );
                datePickerDialog.show();
            }
        });
        // Show the filter panel when the current selection is tapped
        selectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the panel also calls loadStandards, which retries a failed first load
                // but does nothing once standards exist.
                showFilterPanel();
                loadStandards();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFilterValid shows its own toast for the first missing choice, so a search is
                // only sent with a full filter.
                if (!isFilterValid())
                    return;
                // Execute an API call to search students with fee dues
                searchFees();
            }
        });
        filterTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true on touch-down consumes the touch, so it does not reach views
                // behind the dummy view; other actions pass through.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilterPanel();
                    return true;
                } else {
                    return false;
                }
            }
        });
        installmentSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only shows a hint when the finger lifts. Returning false still lets the spinner
                // open its list, which holds just the prompt until both choices are made.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (standardSpinner.getSelectedItemPosition() == 0 || divisionSpinner.getSelectedItemPosition() == 0)
                        Toast.makeText(context, "Please select " + getPrefString("standard") + " & " + getPrefString("division") + " both", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fees_search_by_due_date, menu);
        // Keeps references to both menu items so their visibility can change after a search and
        // when selection mode is switched.
        toggleSelectionItem = menu.findItem(R.id.toggleSelection);
        sendReminderItem = menu.findItem(R.id.sendReminder);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.sendReminder:
                // Switches reminder selection mode on or off through fetchPopupAd.
                fetchPopupAd();
                break;
            case R.id.toggleSelection:
                // Guarded because toggleAll on an empty list has nothing to flip; the user gets a
                // toast instead.
                if (adapter == null || dues.size() == 0)
                    Toast.makeText(context, "There are no items!", Toast.LENGTH_SHORT).show();
                else
                    adapter.toggleAll();
                break;
        }
        // Every case falls through to the superclass result rather than returning true itself.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the selection mode: shows or hides the selection menu item,
     * the adapter's selection state and the reminder button.
     */
    private void fetchPopupAd() {
        // With no results there is nothing to tick, so selection mode is never entered.
        if (adapter == null || dues.size() == 0) {
            Toast.makeText(context, "There are no items!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reminder button's visibility acts as the mode flag. Entering the mode shows the
        // toggle item and ticks every row; leaving it unticks them all and hides both.
        if (reminderButton.getVisibility() != View.VISIBLE) {
            toggleSelectionItem.setVisible(true);
            adapter.setAllChecked(true);
            reminderButton.setVisibility(View.VISIBLE);
        } else {
            toggleSelectionItem.setVisible(false);
            adapter.setAllChecked(false);
            reminderButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a fee reminder to the selected students.
     */
    private void dismissPopupAd() {
        // An empty selection returns before any request is built.
        List<String> rollNos = adapter.getSelectedIds();
        if (rollNos.size() == 0) {
            Toast.makeText(context, "No item is selected!", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        RequestBody requestBody;
        try {
            // Builds a body like {"student_data":["12","15"]} for the selected ids "12" and "15".
            JSONArray jsonArray = new JSONArray(rollNos);
            body.put("student_data", jsonArray);
            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    body.toString().getBytes("UTF-8")
            );
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().postNotificationDueDateMiss(currentUser.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The dialog closes before parsing, so a parse error cannot leave it on
                        // screen.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // The server's "messages" text is shown whatever the status. Only
                            // status "ok", in any letter case, calls fetchPopupAd; since the
                            // button is visible at that point, that leaves selection mode and
                            // unticks all rows.
                            Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            if (jsonObject.getString("status").equalsIgnoreCase("ok"))
                                fetchPopupAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying())
                            return;
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Filter Methods to Show and Hide the Filter Panel
     */
    private void showFilterPanel() {
        // The container is made visible before the animation starts, so the reveal runs on a shown
        // view. Below Lollipop the panel simply appears without animation.
        filterContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal grows from radius 0 to the larger of the content's width and height over
            // 300 ms.
            int finalRadius = Math.max(filterContent.getWidth(), filterContent.getHeight());
            int x = filterContent.getLeft() + filterContent.getRight();
            int y = filterContent.getTop();
            revealAnimator = ViewAnimationUtils.createCircularReveal(filterContent, x, y, 0, finalRadius);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.start();
        }
    }

    private void hideFilterPanel() {
        // Runs the reveal in reverse, from full radius to 0. The container is hidden only in
        // onAnimationEnd, so the panel stays drawn while it shrinks; below Lollipop it hides at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int initialRadius = Math.max(filterContent.getWidth(), filterContent.getHeight());
            int x = filterContent.getLeft() + filterContent.getRight();
            int y = filterContent.getTop();
            revealAnimator = ViewAnimationUtils.createCircularReveal(filterContent, x, y, initialRadius, 0);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterContainer.setVisibility(View.GONE);
                }
            });
            revealAnimator.start();
        } else {
            filterContainer.setVisibility(View.GONE);
        }
    }

    private boolean isFilterValid() {
        // The checks run in order, and only the first failure shows a toast. A due date always has
        // a value, so only installment mode needs a third check.
        if (standardSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("standard") + "!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (divisionSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("division") + "!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (installmentRadioButton.isChecked() && installmentSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select an Installment!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Adds the prompt map with id "-1" and the "Select one" text. Callers clear installmentList
     * first, so the prompt always lands at index 0.
     */
    private void addDefaultInstallment() {
        innerInstallment = new HashMap<>();
        innerInstallment.put("id", "-1");
        innerInstallment.put("name", selectOneString);
        installmentList.add(innerInstallment);
    }

    // Network Call Methods
    private void loadStandards() {
        // The network check comes before the loaded check, so going offline shows the no-internet
        // message even when standards are already listed.
        if (!AppUtils.isNetworkAvailable(context))  {
            AppUtils.showNoInternetToast(context);
            return;
        }
        // More than one entry means real standards sit after the prompt, so no request is made
        // again.
        if (standards.size() > 1)
            return;
        progressDialog.show();
        ApiClient.getInstance().getApiService().getStandards(currentUser.token)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // The dialog closes before parsing, so it does not stay up if parsing
                            // throws.
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            String result = response.body().string();
                            Gson gson = new Gson();
                            List<String> standardList = gson.fromJson(result, new TypeToken<List<String>>() {
                            }.getType());
                            standards.clear();
                            standards.add(getPrefString("standard"));
                            standards.addAll(standardList);
                            standardSpinner.setAdapter(standardAdapter);
                            // An empty list leaves only the prompt. The no-record text also says
                            // so, because nothing else on the screen could be chosen.
                            if (standardList.size() == 0) {
                                Toast.makeText(context, getPrefString("standard") + "s not available", Toast.LENGTH_SHORT).show();
                                noRecordTextView.setText(getPrefString("standard") + "s not available");
                                noRecordTextView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying())
                            return;
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Unlike the other failure handlers, this puts the server error in the
                        // no-record text rather than a toast, since the screen has nothing else to
                        // show.
                        noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                        noRecordTextView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void loadInstallments() {
        // Checks both choices together first, so the user gets one combined message instead of
        // only the standard warning.
        if (standardSpinner.getSelectedItemPosition() == 0 && divisionSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please select " + getPrefString("standard") + " & " + getPrefString("division") + " both", Toast.LENGTH_SHORT).show();
            return;
        } else if (standardSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("standard") + "!", Toast.LENGTH_SHORT).show();
            return;
        } else if (divisionSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("division") + "!", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody requestBody;
        try {
            JSONObject body = new JSONObject();
            // Sends a body like {"standard":"5","division":"A"} built from the spinner texts.
            body.put("standard", standardSpinner.getSelectedItem().toString());
            body.put("division", divisionSpinner.getSelectedItem().toString());
            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    body.toString().getBytes("UTF-8")
            );
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong while sending Standard or Division!", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getinstallmentsById(currentUser.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // The pair is read from the spinners when the response arrives, not
                            // when the request was sent, and it is recorded before parsing, so a
                            // parse error still counts this pair as loaded.
                            currentStandard = standardSpinner.getSelectedItem().toString();
                            currentDivision = divisionSpinner.getSelectedItem().toString();
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Gson gson = new Gson();
                            // Android's JSONObject.getString turns a non-string value back into
                            // text, so a "data" array is re-read by Gson as a list of key/value
                            // objects.
                            List<KeyValue> keyValueList = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<KeyValue>>() {
                            }.getType());
                            installmentList.clear();
                            addDefaultInstallment();
                            // Each server pair becomes a spinner map: key goes to "id" and value
                            // goes to "name", placed after the prompt.
                            for (KeyValue keyValue : keyValueList) {
                                innerInstallment = new HashMap<>();
                                innerInstallment.put("id", keyValue.key);
                                innerInstallment.put("name", keyValue.value);
                                installmentList.add(innerInstallment);
                            }
                            installmentSpinner.setAdapter(installmentAdapter);
                            if (keyValueList.size() == 0)
                                Toast.makeText(context, "Installments are not available for this Class", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying())
                            return;
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Clearing both makes the next radio switch or division choice see a
                        // change and try the fetch again.
                        currentStandard = currentDivision = "";
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void searchFees() {
        RequestBody requestBody;
        try {
            JSONObject innerBody = new JSONObject();
            innerBody.put("standard", standardSpinner.getSelectedItem().toString());
            innerBody.put("division", divisionSpinner.getSelectedItem().toString());
            // The query shape depends on the mode, for example
            // {"SclFees":{"standard":"5","division":"A","filter_by":"due-date","due_date":dueDateString}}.
            // In installment mode due_date is replaced by fees_structure_id.
            innerBody.put("filter_by", installmentRadioButton.isChecked() ? "installment" : "due-date");
            if (installmentRadioButton.isChecked())
                innerBody.put("fees_structure_id", ((HashMap) installmentSpinner.getSelectedItem()).get("id"));
            else
                innerBody.put("due_date", dueDateString);
            JSONObject body = new JSONObject();
            body.put("SclFees", innerBody);
            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    body.toString().getBytes("UTF-8")
            );
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong while sending Standard or Division!", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        // Hidden while the request runs and shown again only when results come back, so reminders
        // cannot target rows from an older search.
        sendReminderItem.setVisible(false);
        ApiClient.getInstance().getApiService().postStudentDueDateMissReport(currentUser.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // The panel closes and the header labels are reset before parsing, so
                            // the header shows the searched filter even when the server reports a
                            // non-ok status.
                            hideFilterPanel();
                            noRecordTextView.setVisibility(View.GONE);
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            dues.clear();
                            reminderButton.setVisibility(View.GONE);
                            classTextView.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
                            dateOrInstallmentTextView.setText(installmentRadioButton.isChecked()
                                    ? "Installment: " + ((HashMap) installmentSpinner.getSelectedItem()).get("name")
                                    : "Due Date: " + dueDateTextView.getText());
                            counterTextView.setText("Showing 0 Results");
                            String result = response.body().string();
                            JSONObject jsonObject = new JSONObject(result);
                            // On a non-ok status, the list has already been cleared, so the
                            // adapter is refreshed to empty and the server's message replaces the
                            // results.
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                adapter.notifyDataSetChanged();
                                noRecordTextView.setText(jsonObject.getString("messages"));
                                noRecordTextView.setVisibility(View.VISIBLE);
                                return;
                            }
                            Gson gson = new Gson();
                            List<FeeDue> feeDueList = gson.fromJson(jsonObject.getString("data"), new TypeToken<List<FeeDue>>() {
                            }.getType());
                            // The reminder item only appears when there is at least one row to
                            // remind.
                            if (feeDueList.size() > 0)
                                sendReminderItem.setVisible(true);
                            counterTextView.setText("Showing " + feeDueList.size() + " Results");
                            dues.addAll(feeDueList);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            // A parse failure empties the list and shows the server error, so
                            // stale rows never stay under the new header.
                            dues.clear();
                            adapter.notifyDataSetChanged();
                            noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                            noRecordTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying())
                            return;
                        // On final failure the list is emptied and the error shown, matching what
                        // the parse-error path does.
                        dues.clear();
                        adapter.notifyDataSetChanged();
                        noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                        noRecordTextView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Overriding Back button to hide the filter if it is being displayed.
     */
    @Override
    public void onBackPressed() {
        // Back closes an open filter panel first; only a second press leaves the activity.
        if (filterContainer.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Key/value pair of an installment as returned by the server.
     */
    @SuppressWarnings("unused")
    public class KeyValue {
        /**
         * Gson fills these from each element of the installments "data" array. key becomes the
         * map's "id" that searchFees sends, and value becomes the "name" shown in the spinner.
         */
        @SerializedName("key")
        public String key;
        @SerializedName("value")
        public String value;
    }
}
