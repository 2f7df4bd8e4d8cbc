/*
 * Screen where staff apply for leave: it loads the leave types from the server, collects a leave
 * type, a start and end date, an optional half-day pattern and a reason, then posts them as JSON.
 * onCreate wires the views and ends by calling loadLeaveTypes, which fills the leave type spinner.
 * Until that call succeeds the form has no real leave type to choose. The apply button runs
 * fetchPopupAd, which checks the inputs, builds the request and closes the screen with RESULT_OK
 * only when the server answers status ok. The two date pickers share startCalendar and
 * endCalendar, and after each date change dismissPopupAd rebuilds the partial-day mode choices.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.leave.LeaveType;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyLeaveStaffActivity extends BaseAppCompatActivity {

    private View mainContainer;
    private View errorContainer;
    private TextView errorText;

    private CustomSpinner leaveTypeSpinner;
    /**
     * Built only in loadLeaveTypes; index 0 is always a placeholder with id "-1", so the real
     * types start at position 1.
     */
    private List<LeaveType> leaveTypes;
    private LeaveTypeAdapter leaveTypeAdapter;

    private CustomSpinner partialDayModeSpinner;
    private CustomSpinner partialDayOneSpinner;
    private CustomSpinner partialDayTwoSpinner;
    private SwitchCompat partialDaysSwitch;
    private View partialDaysContainer;
    private View partialDayOneContainer;
    private View partialDayTwoContainer;
    private TextView onePartialDayLabel;
    private TextView twoPartialDayLabel;

    private TextView startDateText;
    private TextView endDateText;
    /**
     * Both hold midnight of the chosen day. The pickers replace these objects rather than changing
     * them, so comparing them with after() compares whole days.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;
    private DatePickerDialog datePickerDialog;
    private TextView dialogTitleView;

    private EditText commentInput;

    private AppCompatButton applyButton;

    /**
     * Used both for the two date labels and, through their text, by dismissPopupAd to tell whether
     * start and end fall on the same day.
     */
    private final String displayDateFormat = "dd MMM yyyy, EEEE";
    /**
     * Day, month and four-digit year joined by hyphens, as sent in start_date and end_date.
     */
    private final String apiDateFormat = "dd-MM-yyyy";

    /**
     * Order matters twice: the list position drives showPartialDayFields, and the exact strings
     * are matched in fetchPopupAd's switch. Renaming an entry here silently drops its "type" field
     * from the request.
     */
    private String[] allDayModeOptions = {"None", "All Days", "Start Day Only", "End Day Only", "Start & End Day"};
    /**
     * First two entries of allDayModeOptions, offered when the range is a single day, because
     * start-only or end-only halves make no sense then.
     */
    private String[] sameDayModeOptions = {"None", "All Days"};
    /**
     * Sent as 1 for "First Half" and 2 for "Second Half" in all_days, start_day and end_day.
     */
    private String[] halfDayOptions = {"First Half", "Second Half"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply_leave_staff);

        // Prepares the API client before loadLeaveTypes, at the end of onCreate, asks it for the
        // service.
        ApiClient.getInstance().createServiceWithInterceptor();

        setToolbarTitle(getString(R.string.activity_title_apply_staff_leave));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAd(findViewById(R.id.adView), 68);

        leaveTypeSpinner = (CustomSpinner) findViewById(R.id.leaveTypeSpinner);
        partialDayModeSpinner = (CustomSpinner) findViewById(R.id.partialDayModeSpinner);
        partialDayOneSpinner = (CustomSpinner) findViewById(R.id.partialDayOneSpinner);
        partialDayTwoSpinner = (CustomSpinner) findViewById(R.id.partialDayTwoSpinner);
        startDateText = (TextView) findViewById(R.id.tvStartDate);
        endDateText = (TextView) findViewById(R.id.tvEndDate);
        partialDaysSwitch = (SwitchCompat) findViewById(R.id.switchPartialDays);
        partialDaysContainer = findViewById(R.id.containerPartialDays);
        partialDayOneContainer = findViewById(R.id.containerPartialDayOneHalf);
        partialDayTwoContainer = findViewById(R.id.containerPartialDayTwoHalf);
        onePartialDayLabel = (TextView) findViewById(R.id.tvOnePartialDay);
        twoPartialDayLabel = (TextView) findViewById(R.id.tvTwoPartialDay);
        commentInput = (EditText) findViewById(R.id.etComment);
        applyButton = (AppCompatButton) findViewById(R.id.btnApplyLeave);
        // The button does not submit directly; fetchPopupAd does the validation and the network
        // call.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchPopupAd();
            }
        });
        mainContainer = findViewById(R.id.exam_mainContainer);
        errorContainer = findViewById(R.id.errorContainer);
        errorText = (TextView) findViewById(R.id.tvError);

        startCalendar = Calendar.getInstance();
        // Today with the time fields zeroed, so it matches the midnight values the pickers later
        // create.
        startCalendar.setTime(AppUtils.getTodayDate());
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        // Both fields now refer to the same Calendar object. This is harmless only because later
        // code reassigns the fields instead of mutating them.
        endCalendar = startCalendar;
        startDateText.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));
        endDateText.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));

        // Start equals end at this point, so only the same-day modes are offered.
        partialDayModeSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(sameDayModeOptions))));
        partialDayModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Receives the list position, not the text: 0 hides both half-day rows, 1 to 4
                // show one or two of them.
                showPartialDayFields(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        partialDaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                partialDaysContainer.setVisibility(b ? View.VISIBLE : View.GONE);
                // Turning the switch off returns the mode to "None", so the half-day rows
                // collapse. The request then sends type 0 whatever the spinners hold.
                if (!b) partialDayModeSpinner.setSelection(0);
            }
        });

        loadLeaveTypes();
    }

    /**
     * Maps a mode position to the half-day rows: 1 All Days, 2 start day and 3 end day show one
     * row with a matching label, 4 shows both rows, and anything else hides both. Each case
     * installs a fresh adapter, so the half choice starts again at "First Half" whenever the mode
     * changes.
     */
    private void showPartialDayFields(int i) {
        switch (i) {
            case 1:
                partialDayOneContainer.setVisibility(View.VISIBLE);
                partialDayTwoContainer.setVisibility(View.GONE);
                onePartialDayLabel.setText("Duration: ");
                partialDayOneSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(halfDayOptions))));
                break;
            case 2:
                partialDayOneContainer.setVisibility(View.VISIBLE);
                partialDayTwoContainer.setVisibility(View.GONE);
                onePartialDayLabel.setText("Start Day: ");
                partialDayOneSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(halfDayOptions))));
                break;
            case 3:
                partialDayOneContainer.setVisibility(View.VISIBLE);
                partialDayTwoContainer.setVisibility(View.GONE);
                onePartialDayLabel.setText("End Day: ");
                partialDayOneSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(halfDayOptions))));
                break;
            case 4:
                partialDayOneContainer.setVisibility(View.VISIBLE);
                partialDayTwoContainer.setVisibility(View.VISIBLE);
                onePartialDayLabel.setText("Start Day: ");
                partialDayOneSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(halfDayOptions))));
                twoPartialDayLabel.setText("End Day:   ");
                partialDayTwoSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(halfDayOptions))));
                break;
            default:
                partialDayOneContainer.setVisibility(View.GONE);
                partialDayTwoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the form, serialises it and submits the leave request. Each failed check shows a
     * toast and returns before anything is sent, and the order is leave type, then a reason that
     * is not blank after trimming, then connectivity.
     */
    private void fetchPopupAd() {
        // Position 0 is the "Select Leave Type" placeholder added in loadLeaveTypes.
        if (leaveTypeSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select a leave type!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
            Toast.makeText(this, "Reason cannot be blank!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        JSONObject dataJson = new JSONObject();
        RequestBody body;
        try {
            // Always "paid_leave"; the chosen type travels only as leave_type_id.
            dataJson.put("leave_type", "paid_leave");
            // getSelectedItem goes through LeaveTypeAdapter.getItem, which returns the LeaveType,
            // and its string id is sent as a JSON number.
            dataJson.put("leave_type_id", Integer.parseInt(((LeaveType)leaveTypeSpinner.getSelectedItem()).leaveTypeId));
            dataJson.put("start_date", new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));
            dataJson.put("end_date", new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));

            // The mode text picks "type" 0 to 4 plus the half fields. For example, "Start & End
            // Day" with "First Half" then "Second Half" gives type 4, start_day 1 and end_day 2,
            // while "All Days" with "Second Half" gives type 1 and all_days 2.
            if (partialDaysSwitch.isChecked()) {
                switch (partialDayModeSpinner.getSelectedItem().toString()) {
                    case "None":
                        dataJson.put("type", 0);
                        break;
                    case "All Days":
                        dataJson.put("type", 1);
                        switch (partialDayOneSpinner.getSelectedItem().toString()) {
                            case "First Half":
                                dataJson.put("all_days", 1);
                                break;
                            case "Second Half":
                                dataJson.put("all_days", 2);
                                break;
                        }
                        break;
                    case "Start Day Only":
                        dataJson.put("type", 2);
                        switch (partialDayOneSpinner.getSelectedItem().toString()) {
                            case "First Half":
                                dataJson.put("start_day", 1);
                                break;
                            case "Second Half":
                                dataJson.put("start_day", 2);
                                break;
                        }
                        break;
                    case "End Day Only":
                        dataJson.put("type", 3);
                        switch (partialDayOneSpinner.getSelectedItem().toString()) {
                            case "First Half":
                                dataJson.put("end_day", 1);
                                break;
                            case "Second Half":
                                dataJson.put("end_day", 2);
                                break;
                        }
                        break;
                    case "Start & End Day":
                        dataJson.put("type", 4);
                        switch (partialDayOneSpinner.getSelectedItem().toString()) {
                            case "First Half":
                                dataJson.put("start_day", 1);
                                break;
                            case "Second Half":
                                dataJson.put("start_day", 2);
                                break;
                        }
                        switch (partialDayTwoSpinner.getSelectedItem().toString()) {
                            case "First Half":
                                dataJson.put("end_day", 1);
                                break;
                            case "Second Half":
                                dataJson.put("end_day", 2);
                                break;
                        }
                        break;
                }
            } else {
                dataJson.put("type", 0);
            }

            dataJson.put("reason", commentInput.getText().toString().trim());
            // The JSON text is encoded as UTF-8 bytes with an application/json media type. Either
            // checked exception above ends the attempt with a generic toast and nothing is sent.
            body = RequestBody.create(MediaType.parse("application/json"), dataJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before the call and dismissed in both callbacks; the same dialog is also handed to
        // ApiCallback.
        progressDialog.show();
        hideKeyboard();
        ApiClient.getInstance().getApiService().postLeaveDetails(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    // Any exception here (a missing body, invalid JSON, absent "messages" or
                    // "status") falls to the catch, and the screen stays open with a generic
                    // toast.
                    JSONObject responseJson = new JSONObject(response.body().string());

                    // The server's "messages" text is shown whether or not the request was
                    // accepted.
                    Toast.makeText(ApplyLeaveStaffActivity.this, responseJson.getString("messages"), Toast.LENGTH_SHORT).show();

                    // Only an "ok" status, compared case-insensitively, closes the screen and
                    // reports RESULT_OK to the caller.
                    if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ApplyLeaveStaffActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() is true the method stops here, so the progress dialog stays
                // up.
                if (isRetrying()) return;

                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation hides the keyboard before going back. The event is still passed to the
        // superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a date picker seeded with the current start date, under a custom bold title bar.
     */
    public void onClickStartDate(View view) {
        dialogTitleView = new TextView(getApplicationContext());
        dialogTitleView.setText("Select Start Date");
        dialogTitleView.setTextColor(getResources().getColor(R.color.white));
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitleView.setPadding(0, 10, 0, 10);
        dialogTitleView.setTextSize(20);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        dialogTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // The picker's month is zero-based like Calendar's, and the new GregorianCalendar
                // is at midnight, matching the other stored dates.
                startCalendar = new GregorianCalendar(i, i1, i2);

                startDateText.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));

                // A start later than the end pulls the end forward to the same day. A start
                // earlier than the end leaves the end alone.
                if (startCalendar.getTime().after(endCalendar.getTime())) {
                    endCalendar = startCalendar;
                    endDateText.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));
                }
                // Rebuilds the mode choices, since the range may have changed between one day and
                // several.
                dismissPopupAd();
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE));
        datePickerDialog.setCustomTitle(dialogTitleView);
        datePickerDialog.show();
    }

    // Offers only the same-day modes when start and end date are equal
    private void dismissPopupAd() {
        // Equal label text means equal days, because the display format holds the full date.
        // Replacing the adapter discards the previous mode selection, so a mode that is no longer
        // offered cannot stay selected.
        partialDayModeSpinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_dropdown_item, new ArrayList<String>(Arrays.asList(startDateText.getText().toString().equals(endDateText.getText().toString()) ? sameDayModeOptions : allDayModeOptions))));
    }

    /**
     * Opens the end date picker seeded with the current end date; the start date is left
     * unchanged.
     */
    public void onClickEndDate(View view) {
        dialogTitleView = new TextView(getApplicationContext());
        dialogTitleView.setText("Select End Date");
        dialogTitleView.setTextColor(getResources().getColor(R.color.white));
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitleView.setPadding(0, 10, 0, 10);
        dialogTitleView.setTextSize(20);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        dialogTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                endCalendar = new GregorianCalendar(i, i1, i2);

                endDateText.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));
                dismissPopupAd();
            }
        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE));
        // The end picker cannot go before the start day, which keeps endCalendar on or after
        // startCalendar.
        datePickerDialog.getDatePicker().setMinDate(startCalendar.getTime().getTime());
        datePickerDialog.setCustomTitle(dialogTitleView);
        datePickerDialog.show();
    }

    public void onClickRefresh(View view) {
        // Animates the tapped view, then repeats the leave type request, for example after the
        // error screen appears.
        ViewAnimationUtils2.animateView(view);
        loadLeaveTypes();
    }


    /**
     * Requests every leave type and installs them in the spinner. With no network, showError(null)
     * shows the internet message instead.
     */
    private void loadLeaveTypes() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showError(null);
            return;
        }
        JSONObject dataJson = new JSONObject();
        RequestBody body;
        try {
            // Asks for all types; the leave_type filter is sent empty.
            dataJson.put("action_type", "all_leave_type");
            dataJson.put("leave_type", "");
            body = RequestBody.create(MediaType.parse("application/json"), dataJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getLeaveType(currentUser.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());

                    if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                        // The "data" field is read as a string and parsed by Gson into LeaveType
                        // objects.
                        List<LeaveType> tempLeaveTypes = new Gson().fromJson(responseJson.getString("data"), new TypeToken<List<LeaveType>>() {
                        }.getType());

                        // An empty list shows an error rather than a spinner that holds only the
                        // placeholder.
                        if (tempLeaveTypes.isEmpty()) {
                            showError("Oops!\nNo Leave Types available!");
                            return;
                        }

                        leaveTypes = new ArrayList<>();
                        // Placeholder at position 0, which fetchPopupAd treats as nothing
                        // selected.
                        leaveTypes.add(new LeaveType("-1", "Select Leave Type"));
                        leaveTypes.addAll(tempLeaveTypes);
                        leaveTypeAdapter = new LeaveTypeAdapter(getApplicationContext(), leaveTypes);
                        leaveTypeSpinner.setAdapter(leaveTypeAdapter);
                        // Only a successful load reveals the form and hides the error panel.
                        mainContainer.setVisibility(View.VISIBLE);
                        errorContainer.setVisibility(View.GONE);
                    } else {
                        // A non-ok status shows the server's message in the error panel.
                        showError(responseJson.getString("messages"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parsing failure shows both the error panel and a toast.
                    showError(getString(R.string.toast_parsing_error));
                    Toast.makeText(ApplyLeaveStaffActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;

                if (progressDialog.isShowing()) progressDialog.dismiss();

                // A network failure that is not being retried leaves the server error text in the
                // panel.
                showError(getString(R.string.server_error));
            }
        });
    }

    /**
     * Shows the error panel with the given text, or the internet connection message when the text
     * is null or empty. It does not hide mainContainer.
     */
    private void showError(String message) {
        errorContainer.setVisibility(View.VISIBLE);
        errorText.setText(TextUtils.isEmpty(message) ? getString(R.string.internet_connection_message) : message);
    }

    /**
     * Spinner adapter over the list built in loadLeaveTypes, placeholder included. Each row shows
     * the LeaveType's leaveType text, and getItem returns the LeaveType itself so that
     * fetchPopupAd can read its id.
     */
    class LeaveTypeAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<LeaveType> leaveTypes;

        @Override
        public Object getItem(int i) {
            return getLeaveType(i);
        }

        LeaveTypeAdapter(Context context, List<LeaveType> leaveTypes) {
            inflater = LayoutInflater.from(context);
            this.leaveTypes = leaveTypes;
        }

        @Override
        public int getCount() {
            return leaveTypes.size();
        }

        public LeaveType getLeaveType(int i) {
            return leaveTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Always 0, so the spinner's item id says nothing about which type is selected;
            // callers use position or getItem instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call, ignoring the recycled view and with no parent.
            // BaseAdapter's default drop-down view also comes from this method.
            View leaveTypeView = inflater.inflate(R.layout.spinner_dropdown_staff_leave_type, null);
            ((TextView) leaveTypeView.findViewById(R.id.title)).setText(leaveTypes.get(i).leaveType);
            return leaveTypeView;
        }
    }
}
