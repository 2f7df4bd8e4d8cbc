/*
 * Shows one day of a student's timetable, fetched from the API and cached by date. onCreate picks
 * the student id and start date from the signed-in user or from intent extras, then builds one
 * shared callback that every fetchTimetable request reports to. The callback stores each returned
 * day in eventsByDate and dateInfoByDate and then calls loadDay. loadDay renders a cached day into
 * a fresh ScheduleViewFragment or, for a date not yet cached, fetches again. Day navigation treats
 * the formatted title text as the current date: it parses the text, shifts it by one day, rewrites
 * it, then parses it again to get the cache key.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.fragment.ScheduleViewFragment;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ScheduleEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class ScheduleDetailsActivity extends BaseAppCompatActivity {
    private Context context;
    private TextView dayTitle, noRecordText;
    /**
     * Both maps are filled from the same response entry, so loadDay can read dateInfoByDate for
     * any key it finds in eventsByDate. Keys are API-format date strings, and entries are never
     * removed, so a date seen before renders from memory without a request.
     */
    private HashMap<String, JSONArray> eventsByDate, dateInfoByDate;
    /**
     * scrollPending is set before each loadDay so that the day's first lesson or event picks
     * scrollHour. initialLoad stays true only until the first successful response and decides
     * whether that response renders initialDate or selectedDate.
     */
    private boolean scrollPending = true, initialLoad = true;
    private SimpleDateFormat displayDateFormat, apiDateFormat;
    private Calendar calendar;
    private List<ScheduleEvent> events;
    /**
     * Start hour handed to the fragment for days with entries. It only changes while scrollPending
     * is true, so a day whose entries are all breaks reuses the previous day's value.
     */
    private int scrollHour;
    /**
     * initialDate and selectedDate hold API-format strings used as cache keys and request dates;
     * formattedDate holds the display-format title.
     */
    private String formattedDate, initialDate = "", selectedDate = "", studentId;
    private Intent intent;
    private LinearLayout dayHeader;
    /**
     * One callback instance serves every fetchTimetable call, so its response handling cannot tell
     * which date was requested and relies on initialLoad and selectedDate instead.
     */
    private ApiCallback<ResponseBody> callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_detail);
        context = this;

        intent = getIntent();
        // Runs before any fetchTimetable call, which gets its service through getApiService.
        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 15);

        dayTitle = (TextView) findViewById(R.id.day_title);
        ImageView previousDay = (ImageView) findViewById(R.id.previous_day);
        ImageView nextDay = (ImageView) findViewById(R.id.next_day);
        // The picker handler and day navigation parse the title text back with this pattern, so it
        // must keep day, month and year to round-trip a full date.
        displayDateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        dayHeader = (LinearLayout) findViewById(R.id.linear_for_day_header);
        calendar = Calendar.getInstance();
        dayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date held in the calendar field.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                try {
                                    // Replacing the field also changes the year and month that
                                    // loadDay copies into each event it builds.
                                    calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                    formattedDate = displayDateFormat.format(calendar.getTime());
                                    dayTitle.setText(formattedDate);
                                    // Parsing the title back gives the picked date at midnight,
                                    // which formatDate turns into the cache key.
                                    Date date = displayDateFormat.parse(dayTitle.getText().toString());

                                    scrollPending = true;
                                    selectedDate = formatDate(date);
                                    loadDay(selectedDate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        // events and date info, keyed by date
        eventsByDate = new HashMap<>();
        dateInfoByDate = new HashMap<>();

        // A student sees their own timetable through masterUid. Any other user type needs the
        // student id in the intent, where the "timetableChangeID" and "timetableChangeName" pair
        // takes precedence over "Student_id" and "Student_name".
        if (currentUser.type.equalsIgnoreCase("student")) {
            studentId = currentUser.masterUid;
            //Set Title
            setToolbarTitle(getString(R.string.timetable_title));
        } else {
            String studentName;
            if (intent.hasExtra("timetableChangeID")) {
                studentId = intent.getStringExtra("timetableChangeID");
                studentName = intent.getStringExtra("timetableChangeName");
            } else {
                studentId = intent.getStringExtra("Student_id");
                studentName = intent.getStringExtra("Student_name");
            }

            setToolbarTitle(getString(R.string.timetable_title) + " - " + studentName);

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        apiDateFormat = AppUtils.getApiDateFormat();
        // With a date extra, the string is parsed in API format to position the calendar. If
        // parsing fails, the calendar stays on today, but initialDate keeps the raw string and is
        // still used for the first request and cache lookup. The same extra also changes where
        // back and home navigation lead.
        if (intent.hasExtra("timetablechangeDate")) {
            initialDate = getIntent().getStringExtra("timetablechangeDate");
            try {
                Date date = apiDateFormat.parse(initialDate);
                calendar.setTime(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dayTitle.setText(displayDateFormat.format(calendar.getTime()));
        } else {
            // Without the extra, today's date is used for both the request key and the title.
            initialDate = apiDateFormat.format(calendar.getTime());
            dayTitle.setText(displayDateFormat.format(calendar.getTime()));
        }

        callback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Any failure in this block, such as a missing body or a key absent from the
                    // JSON, lands in the catch below and only shows a parsing toast.
                    String res = response.body().string();
                    JSONObject responseData = new JSONObject(res);

                    if (responseData.getString("status").equalsIgnoreCase("ok")) {

                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 6));
                        // show data if response status ok
                        JSONArray data = responseData.getJSONArray("data");
                        // One response may carry several dates, and each one is cached; a date
                        // repeated in the array keeps its last entry.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject timetableData = data.getJSONObject(i);
                            eventsByDate.put(timetableData.getString("date"), timetableData.getJSONArray("events"));
                            dateInfoByDate.put(timetableData.getString("date"), timetableData.getJSONArray("dateinfo"));
                        }
                        // The first successful response renders initialDate. Every later one
                        // renders selectedDate, which loadDay set to the uncached date that
                        // triggered the fetch.
                        if (initialLoad) {
                            initialLoad = false;
                            scrollPending = true;
                            loadDay(initialDate);
                        } else {
                            scrollPending = true;
                            loadDay(selectedDate);
                        }
                    } else {
                        // For a non-ok status, the server's "messages" text replaces the day view
                        // and the caches are left as they were.
                        noRecordText.setText(responseData.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        dayHeader.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base class runs first. When isRetrying reports true, the method returns
                // before dismissing the dialog or showing the error.
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                noRecordText.setVisibility(View.VISIBLE);
            }
        };


        previousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousDay();
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextDay();
            }
        });

        // Without a network the first load is skipped, so nothing is cached and the no-connection
        // state stays until the user picks or steps to a date.
        if (AppUtils.isNetworkAvailable(context)) {
            fetchTimetable(studentId, initialDate);
        } else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordText.setVisibility(View.VISIBLE);
            dayHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Produces the API format used as both the cache key and the request parameter.
     */
    private String formatDate(Date date) {
        return apiDateFormat.format(date.getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A screen opened with the "timetablechangeDate" extra starts LauncherActivity before
     * finishing; otherwise it only finishes. onOptionsItemSelected repeats this for the home
     * button.
     */
    @Override
    public void onBackPressed() {
        if (intent.hasExtra("timetablechangeDate")) {

            startActivity(new Intent(ScheduleDetailsActivity.this, LauncherActivity.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * The title is the only record of the shown day: it is parsed, moveToNextDay writes the
     * following day into it, and it is parsed again for the cache key. Calendar.add rolls over
     * month and year, so the last day of a month steps to the first of the next. If the title
     * cannot be parsed, the exception is logged and nothing changes.
     */
    public void goToNextDay() {
        try {
            Date nextDayDate = displayDateFormat.parse(dayTitle.getText().toString());
            moveToNextDay(nextDayDate);
            Date date = displayDateFormat.parse(dayTitle.getText().toString());
            scrollPending = true;
            loadDay(formatDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors goToNextDay but steps one day back through moveToPreviousDay; the first of a month
     * steps to the last day of the previous month.
     */
    public void goToPreviousDay() {
        try {
            Date previousDayDate = displayDateFormat.parse(dayTitle.getText().toString());
            moveToPreviousDay(previousDayDate);
            Date date = displayDateFormat.parse(dayTitle.getText().toString());

            scrollPending = true;
            loadDay(formatDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start and end times begin as the current moment, and only hour, minute and month are
     * overwritten (plus year for the start). Day of month, seconds and milliseconds therefore come
     * from the time of the call. The id is ScheduleEvent.EVENT_TYPE for event entries and the
     * array index for lessons.
     */
    private void addEvent(int id, String name, String desc, String start, String end, String teacherName, int year,
                          int month, int startHour, int startMin, int endHour, int endMin, String homeWorkDesc, LinkedHashMap<String, String> otherDetail,
                          String standard, String division, String room) {
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMin);
        startTime.set(Calendar.MONTH, month);
        startTime.set(Calendar.YEAR, year);

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, endHour);
        endTime.set(Calendar.MINUTE, endMin);
        endTime.set(Calendar.MONTH, month);

        ScheduleEvent event = new ScheduleEvent(id, name, desc, startTime, endTime, start, end, teacherName, homeWorkDesc, otherDetail, standard, division, room);
        events.add(event);
    }

    /**
     * Builds its times the same way as addEvent, but creates a break typed
     * ScheduleEvent.BREAK_TYPE with no teacher, topic or classroom; loadDay passes the entry's
     * "id" as its name.
     */
    private void addBreak(String name, String start, String end, int year,
                          int month, int startHour, int startMin, int endHour, int endMin, String standard, String division) {

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMin);
        startTime.set(Calendar.MONTH, month);
        startTime.set(Calendar.YEAR, year);

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, endHour);
        endTime.set(Calendar.MINUTE, endMin);
        endTime.set(Calendar.MONTH, month);

        ScheduleEvent event = new ScheduleEvent(name, ScheduleEvent.BREAK_TYPE, startTime, endTime, start, end, standard, division);
        events.add(event);
    }

    /**
     * Each call commits a new ScheduleViewFragment into weekFrameLayout, replacing the previous
     * day's view; startHour is the hour the fragment receives as its start.
     */
    private void showSchedule(List<ScheduleEvent> events, int startHour, String dateInfoName) {

        FragmentTransaction mFragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        ScheduleViewFragment mPage = new ScheduleViewFragment(context, events, startHour, dateInfoName, "activity");
        mFragmentTransaction.replace(R.id.weekFrameLayout, mPage).commit();
    }

    /**
     * Renders one day from the caches or, for an uncached date, requests it; the callback then
     * calls this method again for the same date. Any JSON or number error is caught at the end and
     * only logged, so one bad entry aborts the whole day and leaves the previous view in place.
     */
    private void loadDay(String date) {
        try {
            events = new ArrayList<>(); //used for storing events on selected date
            // Stored before a possible fetch so the callback's non-initial branch renders this
            // same date.
            selectedDate = date;
            if (eventsByDate.containsKey(date)) {
                // A day that is shown takes the place of an earlier error or offline message.
                noRecordText.setVisibility(View.GONE);
                dayHeader.setVisibility(View.VISIBLE);
                JSONArray dateInfoArray = dateInfoByDate.get(date);
                JSONArray dayEvents = eventsByDate.get(date);
                // An empty events array still counts as loaded and goes to the branch without
                // entries.
                if (dayEvents.length() > 0) {
                    for (int i = 0; i < dayEvents.length(); i++) {
                        JSONObject event = dayEvents.getJSONObject(i);

                        // Breaks never set scrollHour, so the view scrolls to the first entry that
                        // is not a break.
                        if (event.getString("type").equalsIgnoreCase("break")) {
                            // Times are split at the first colon after trimming: " 09:45 " gives
                            // hour 9 and minute 45. A value with no colon makes substring throw,
                            // which ends in the outer catch.
                            int startHour = Integer.parseInt(event.getString("start_time").trim().substring(0, event.getString("start_time").trim().indexOf(":")));
                            int endHour = Integer.parseInt(event.getString("end_time").trim().substring(0, event.getString("end_time").trim().indexOf(":")));
                            int startMinute = Integer.parseInt(event.getString("start_time").trim().substring(event.getString("start_time").trim().indexOf(":") + 1));
                            int endMinute = Integer.parseInt(event.getString("end_time").trim().substring(event.getString("end_time").trim().indexOf(":") + 1));
                            addBreak(event.getString("id"), event.getString("start_time"), event.getString("end_time"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startHour, startMinute, endHour, endMinute, event.getString("standard"), event.getString("division"));
                        } else if (event.getString("type").equalsIgnoreCase("event")) {
                            int startHour = Integer.parseInt(event.getString("start_time").trim().substring(0, event.getString("start_time").trim().indexOf(":")));
                            int endHour = Integer.parseInt(event.getString("end_time").trim().substring(0, event.getString("end_time").trim().indexOf(":")));
                            int startMinute = Integer.parseInt(event.getString("start_time").trim().substring(event.getString("start_time").trim().indexOf(":") + 1));
                            int endMinute = Integer.parseInt(event.getString("end_time").trim().substring(event.getString("end_time").trim().indexOf(":") + 1));
                            // The first lesson or event in array order sets the scroll hour, which
                            // is not necessarily the earliest one.
                            if (scrollPending) {
                                scrollPending = false;
                                scrollHour = startHour;
                            }
                            // Event entries take their title from "event_name" and carry no
                            // homework or extra details.
                            addEvent(ScheduleEvent.EVENT_TYPE, event.getString("event_name"),
                                    event.getString("topic"), event.getString("start_time"), event.getString("end_time")
                                    , event.getString("first_name"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startHour,
                                    startMinute, endHour, endMinute, "", new LinkedHashMap<String, String>(), event.getString("standard"), event.getString("division"), event.getString("classroom"));
                        } else {
                            // Any other type is treated as a lesson, taking its title from
                            // "subject" along with the default homework note and other details.
                            int startHour = Integer.parseInt(event.getString("start_time").trim().substring(0, event.getString("start_time").trim().indexOf(":")));
                            int endHour = Integer.parseInt(event.getString("end_time").trim().substring(0, event.getString("end_time").trim().indexOf(":")));
                            int startMinute = Integer.parseInt(event.getString("start_time").trim().substring(event.getString("start_time").trim().indexOf(":") + 1));
                            int endMinute = Integer.parseInt(event.getString("end_time").trim().substring(event.getString("end_time").trim().indexOf(":") + 1));

                            if (scrollPending) {
                                scrollPending = false;
                                scrollHour = startHour;
                            }
                            // get default homework
                            String siteDefaultHomework = event.getString("default_note");
                            //get other details
                            LinkedHashMap<String, String> otherDetail = new LinkedHashMap<>();
                            //get other details
                            String additonalDetail = event.getString("other_details");

                            // "other_details" is first read as a string so that an empty value can
                            // be skipped. A non-empty value must parse as a JSON object, otherwise
                            // getJSONObject throws and the whole day is abandoned. Keys are copied
                            // in iteration order into the LinkedHashMap.
                            if (!additonalDetail.isEmpty()) {
                                JSONObject jsondetail = event.getJSONObject("other_details");

                                if (jsondetail.length() != 0) {
                                    Iterator<String> iteratort = jsondetail.keys();
                                    while (iteratort.hasNext()) {
                                        String key = iteratort.next();
                                        otherDetail.put(key, jsondetail.getString(key));
                                    }
                                }
                            }
                            addEvent(i, event.getString("subject"),
                                    event.getString("topic"), event.getString("start_time"), event.getString("end_time")
                                    , event.getString("first_name"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startHour,
                                    startMinute, endHour, endMinute, siteDefaultHomework, otherDetail, event.getString("standard"), event.getString("division"), event.getString("classroom"));
                        }
                    }
                    if (dateInfoArray.length() > 0) {
                        String dateInfoName = "";
                        // Several date-info names are joined as the first name followed by each
                        // later one in parentheses: names A, B and C give "A ( B ) ( C )". A
                        // single name is used as it is.
                        for (int i = 0; i < dateInfoArray.length(); i++) {
                            JSONObject dateInfoDetail = dateInfoArray.getJSONObject(i);
                            if (dateInfoArray.length() > 1) {
                                if (i == 0) {
                                    dateInfoName = dateInfoDetail.getString("name");
                                } else {
                                    dateInfoName = dateInfoName + " ( " + dateInfoDetail.getString("name") + " )";
                                }
                            } else {
                                dateInfoName = dateInfoDetail.getString("name");
                            }
                        }
                        // scrollHour was set by this day's first lesson or event, or kept from an
                        // earlier day when there was none.
                        showSchedule(events, scrollHour, dateInfoName);
                    } else {
                        showSchedule(events, scrollHour, "");
                    }

                } else {
                    // With no entries, the fragment gets a fixed start hour of 7 and only the
                    // date-info label.
                    if (dateInfoArray.length() > 0) {
                        String dateInfoName = "";
                        for (int i = 0; i < dateInfoArray.length(); i++) {
                            JSONObject dateInfoDetail = dateInfoArray.getJSONObject(i);
                            if (dateInfoArray.length() > 1) {
                                if (i == 0) {
                                    dateInfoName = dateInfoDetail.getString("name");
                                } else {
                                    dateInfoName = dateInfoName + " ( " + dateInfoDetail.getString("name") + " )";
                                }
                            } else {
                                dateInfoName = dateInfoDetail.getString("name");
                            }
                        }
                        showSchedule(events, 7, dateInfoName);
                    } else {
                        showSchedule(events, 7, "");
                    }
                }
            } else {
                // An uncached date is fetched when online; otherwise the no-connection image is
                // shown and the day header is hidden.
                if (AppUtils.isNetworkAvailable(context)) {
                    fetchTimetable(studentId, date);
                } else {
                    noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                    noRecordText.setVisibility(View.VISIBLE);
                    dayHeader.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (intent.hasExtra("timetablechangeDate")) {

                    startActivity(new Intent(ScheduleDetailsActivity.this, LauncherActivity.class));
                    finish();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The progress dialog shown here is dismissed by the shared callback. The request is
     * asynchronous, so nothing is rendered until onResponse calls loadDay.
     */
    private void fetchTimetable(String studentId, String date) {
        progressDialog.show();
        //Api calling
        ApiClient.getInstance().getApiService().getTtForApp(currentUser.token, studentId, date).enqueue(callback);
    }

    /**
     * Uses a local Calendar that shadows the field, so the calendar field keeps its value; the
     * only output is the rewritten title text.
     */
    private void moveToNextDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int days = 1;
        calendar.add(Calendar.DAY_OF_MONTH, days);
        formattedDate = displayDateFormat.format(calendar.getTime());
        dayTitle.setText(formattedDate);
    }

    /**
     * Works like moveToNextDay but subtracts one day.
     */
    private void moveToPreviousDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int days = 1;
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        formattedDate = displayDateFormat.format(calendar.getTime());
        dayTitle.setText(formattedDate);
    }
}
