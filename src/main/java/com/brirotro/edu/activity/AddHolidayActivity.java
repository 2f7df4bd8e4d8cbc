/*
 * Builds and submits a holiday or vacation record. The record is either new or an existing one
 * passed in as JSON under the "holidayBean" extra, which switches the screen into edit mode. Two
 * calendars hold the chosen start and end dates. The date pickers replace them and keep the end no
 * earlier than the start, while the radio buttons switch between a single-date layout and a
 * from-to layout. Create, update and delete requests all share one response callback, which toasts
 * the server's message and closes the screen with RESULT_OK when the status is "ok".
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Holiday;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for adding or deleting or editing an existing Holiday.
 */
public class AddHolidayActivity extends BaseAppCompatActivity {

    /**
     * Used for the on-screen labels: two-digit day, short month name, four-digit year and full
     * weekday name, always in English whatever the device locale.
     */
    private final String displayDateFormat = "dd MMM yyyy, EEEE";
    /**
     * Format sent to the server in the request body: four-digit year, two-digit month and
     * two-digit day joined by hyphens.
     */
    private final String apiDateFormat = "yyyy-MM-dd";
    private TextView startDateView, endDateView;
    /**
     * Both hold midnight of a day. endCalendar may point to the very same object as startCalendar;
     * the pickers always assign new calendars instead of changing the existing one, so the two
     * never change together.
     */
    private Calendar startCalendar, endCalendar;
    private DatePickerDialog datePickerDialog;
    private TextView customTitleView;
    /**
     * One callback is reused for create, update and delete, so every successful call ends the
     * screen the same way.
     */
    private ApiCallback<ResponseBody> responseCallback;
    private SwitchCompat sendNotificationSwitch;
    private AppCompatButton applyButton;
    private EditText holidayNameInput;
    /**
     * Null means add mode. Non-null means edit mode and also decides the button label, the delete
     * menu item, the repeat_annually value and which API call is made.
     */
    private Holiday editingHoliday = null;
    TextView dateTitleView;
    TextView fromLabelView;
    View toDateContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_holiday);
        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 81);

        startDateView = (TextView) findViewById(R.id.tvStartDate);
        endDateView = (TextView) findViewById(R.id.tvEndDate);
        sendNotificationSwitch = (SwitchCompat) findViewById(R.id.switchSendNotification);
        holidayNameInput = (EditText) findViewById(R.id.etHolidayName);

        applyButton = (AppCompatButton) findViewById(R.id.btnApplyLeave);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchPopupAd();
            }
        });

        // Both checks are needed because the extra may be absent, or present but empty; only a
        // non-empty string is parsed into a Holiday.
        if ((getIntent().hasExtra("holidayBean")) && !TextUtils.isEmpty(getIntent().getStringExtra("holidayBean"))) {
            Gson gson = new Gson();
            editingHoliday = gson.fromJson(getIntent().getStringExtra("holidayBean"), Holiday.class);
        }

        setToolbarTitle(getString(editingHoliday == null ? R.string.activity_title_add_holiday : R.string.activity_title_edit_holiday));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((RadioButton) findViewById(R.id.radioButtonHoliday)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the holiday radio shows a single date, and unchecking it (because
                // vacation was picked) shows the from-to range. The listener also fires when edit
                // mode sets the radios below, so the layout follows the loaded type.
                setDurationMode(b);
            }
        });

        dateTitleView = (TextView) findViewById(R.id.tvDateTitle);
        fromLabelView = (TextView) findViewById(R.id.tvLabelFrom);
        toDateContainer = findViewById(R.id.containerToDate);

        // Today's date with the time fields cleared to midnight, so it compares correctly with
        // dates built by the pickers, which also carry no time of day.
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(AppUtils.getTodayDate());
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        // Start and end begin on the same day, so a new entry defaults to a one-day range.
        endCalendar = startCalendar;
        startDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));
        endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));

        // Must run after the three views above are found, since setDurationMode writes to them;
        // the screen starts in single-date mode.
        setDurationMode(true);

        if (editingHoliday != null) {
            applyButton.setText("Update");
            holidayNameInput.setText(editingHoliday.holidayName);
            // Any type other than "holiday" (compared ignoring case) is treated as vacation.
            boolean isHoliday = editingHoliday.type.equalsIgnoreCase("holiday");
            if (isHoliday) {
                ((RadioButton) findViewById(R.id.radioButtonHoliday)).setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.radioButtonVacation)).setChecked(true);
            }
            // A holiday carries one date used for both ends, while a vacation carries separate
            // start and end dates. If parsing fails, that calendar keeps the current moment from
            // Calendar.getInstance.
            if (isHoliday) {
                try {
                    startCalendar = Calendar.getInstance();
                    startCalendar.setTime(AppUtils.getApiDateFormat().parse(editingHoliday.date));
                    endCalendar = startCalendar;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    startCalendar = Calendar.getInstance();
                    startCalendar.setTime(AppUtils.getApiDateFormat().parse(editingHoliday.startDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                try {
                    endCalendar = Calendar.getInstance();
                    endCalendar.setTime(AppUtils.getApiDateFormat().parse(editingHoliday.endDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Refreshes both labels with the loaded dates, replacing the today values set above.
            startDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));
            endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));
        }

        // The override taking a Response hides the progress dialog, parses the returned text as
        // JSON and always toasts its "messages". Only status "ok" (ignoring case) sets RESULT_OK
        // and closes the screen. Any exception, including a missing key, shows a generic error
        // toast instead.
        responseCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String response_string = "";
                try {
                    response_string = response.body().string();
                    JSONObject jsonObject = new JSONObject(response_string);
                    Toast.makeText(AddHolidayActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddHolidayActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // The override taking a Throwable lets the base class act first. While isRetrying
                // reports true, the progress dialog stays up for the next attempt.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Runs when the apply button is tapped: it validates the name, checks connectivity, builds the
     * JSON body and sends either a create or an update request.
     */
    private void fetchPopupAd() {
        // The name is trimmed first, so input made only of spaces is rejected like an empty one.
        if (TextUtils.isEmpty(holidayNameInput.getText().toString().trim())) {
            Toast.makeText(AddHolidayActivity.this, "Holiday Name cannot be blank!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(this.getApplicationContext());
            return;
        }
        JSONObject holidayJSON = new JSONObject();
        RequestBody holidayBody;
        try {
            // An edited record keeps its existing repeat_annually value, turned into text; a new
            // record sends "0".
            holidayJSON.put("repeat_annually", (editingHoliday != null) ? "" + editingHoliday.repeatAnnually : "0");
            holidayJSON.put("holiday_name", holidayNameInput.getText().toString().trim());
            // date and start_date both come from startCalendar. A holiday therefore sends the same
            // day in both, and end_date matches too unless a vacation range was picked.
            holidayJSON.put("date", new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));
            holidayJSON.put("start_date", new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));
            holidayJSON.put("end_date", new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));
            // type follows the holiday radio alone: checked sends "holiday", otherwise "vacation".
            holidayJSON.put("type", ((RadioButton) findViewById(R.id.radioButtonHoliday)).isChecked() ? "holiday" : "vacation");
            holidayJSON.put("is_published", sendNotificationSwitch.isChecked() ? "yes" : "no");
            if (editingHoliday != null) {
                holidayJSON.put("id", editingHoliday.id);
            }
            MediaType mediaType = MediaType.parse("application/json");
            // The JSON text is encoded as UTF-8 bytes and labelled application/json. getBytes
            // declares the encoding exception, but Java always supports UTF-8.
            holidayBody = RequestBody.create(mediaType, holidayJSON.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown before the request so the callback can dismiss it on either outcome.
        progressDialog.show();
        hideKeyboard();
        if (editingHoliday == null) {
            ApiClient.getInstance().getApiService().createHoliday(currentUser.token, holidayBody).enqueue(responseCallback);
        } else {
            // An update passes the id both as a separate argument and inside the body.
            ApiClient.getInstance().getApiService().updateHoliday(currentUser.token, editingHoliday.id, holidayBody).enqueue(responseCallback);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_holiday, menu);
        // Delete is shown only in edit mode, and only when the profile exists and its
        // holidayPermission.delete equals 1.
        menu.findItem(R.id.delete).setVisible((editingHoliday != null) && (getUserProfile() != null) && (getUserProfile().holidays.delete == 1));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.delete:
                AlertDialog alertDialog = new AlertDialog.Builder(AddHolidayActivity.this)
                        .setTitle("Confirm Delete")
                        .setMessage("Are you sure you want to delete this Holiday?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Connectivity and a non-empty id are checked only after the user
                                // confirms. The shared response callback then closes the screen
                                // after a successful delete.
                                if (!AppUtils.isNetworkAvailable(AddHolidayActivity.this)) {
                                    AppUtils.showNoInternetToast(getApplicationContext());
                                    return;
                                }
                                if (TextUtils.isEmpty(editingHoliday.id)) {
                                    Toast.makeText(getApplicationContext(), "Invalid Holiday ID!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                progressDialog.show();
                                ApiClient.getInstance().getApiService().deleteHoliday(currentUser.token, editingHoliday.id).enqueue(responseCallback);
                            }
                        })
                        .setNegativeButton("No", null)
                        .create();
                alertDialog.show();
                break;
        }

        // Items handled above still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh white-on-purple title view for each dialog; the picker opens on the current
     * start date.
     */
    public void onClickStartDate(View view) {
        customTitleView = new TextView(getApplicationContext());
        customTitleView.setText("Select Date");
        customTitleView.setTextColor(getResources().getColor(R.color.white));
        customTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        customTitleView.setPadding(0, 10, 0, 10);
        customTitleView.setTextSize(20);
        customTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        customTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(AddHolidayActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                // DatePicker months are zero-based like Calendar.MONTH, so the picked values go
                // straight into the new calendar; for example, the third month arrives as 2. The
                // new calendar has no time of day, matching the midnight values used elsewhere.
                startCalendar = new GregorianCalendar(year, month, dayOfMonth);
                startDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startCalendar.getTime()));

                // For example, with the end on the 10th, picking the 15th as start also moves the
                // end to the 15th. In holiday mode the end always follows the start; otherwise a
                // start on or before the end leaves the end alone.
                if (((RadioButton) findViewById(R.id.radioButtonHoliday)).isChecked() || startCalendar.getTime().after(endCalendar.getTime())) {
                    // New startCalendar is after the previous endCalendar, which is not allowed, so we update the endCalendar as per new startCalendar
                    endCalendar = startCalendar;
                    endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));
                }
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setCustomTitle(customTitleView);
        datePickerDialog.show();
    }


    public void onClickEndDate(View view) {
        customTitleView = new TextView(getApplicationContext());
        customTitleView.setText("Select Date");
        customTitleView.setTextColor(getResources().getColor(R.color.white));
        customTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        customTitleView.setPadding(0, 10, 0, 10);
        customTitleView.setTextSize(20);
        customTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        customTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(AddHolidayActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // No check against the start is needed here, because the picker's minimum date
                // below blocks earlier days.
                endCalendar = new GregorianCalendar(year, month, dayOfMonth);
                endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endCalendar.getTime()));
            }
        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
        // The minimum is the start date in epoch milliseconds, read when the dialog opens.
        datePickerDialog.getDatePicker().setMinDate(startCalendar.getTime().getTime());
        datePickerDialog.setCustomTitle(customTitleView);
        datePickerDialog.show();
    }

    /**
     * Switches the date section between one date (title "Date", with the from label and end-date
     * container gone) and a range (title "Duration", with both shown). It changes only text and
     * visibility, never the calendars.
     */
    void setDurationMode(boolean isHoliday) {

        if (isHoliday) {
            dateTitleView.setText("Date");
            fromLabelView.setVisibility(View.GONE);
            toDateContainer.setVisibility(View.GONE);
        } else {
            dateTitleView.setText("Duration");
            fromLabelView.setVisibility(View.VISIBLE);
            toDateContainer.setVisibility(View.VISIBLE);
        }
    }

}
