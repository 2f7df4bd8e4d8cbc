/*
 * Shows one student's daily attendance for a month as calendar decorations plus present, absent
 * and leave totals. The student comes from the session or from the intent; the starting month is
 * either parsed from an intent date, by stepping the calendar back, or the current month. Each
 * month change from the calendar refetches through loadAttendance, which always uses the single
 * shared callback. That callback turns three lists of day numbers into CalendarDay values using
 * the month and year fields, then adds decorators and fills the totals. The help menu runs a
 * chained guide in which each tap advances to the next highlighted view.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.calender.DotDecorator;
import com.brirotro.edu.calender.LeaveDecorator;
import com.brirotro.edu.calender.TodayDecorator;
import com.brirotro.edu.utils.AppUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class ViewDailyAttendanceActivity extends BaseAppCompatActivity implements OnMonthChangedListener {

    private Context context;
    /**
     * month is 1 to 12, matching both the request parameter and the date text built from it.
     */
    private int month, year;
    private String studentId;
    /**
     * Scratch list reused for leave, present and absent in turn; each Gson call replaces it with a
     * new list.
     */
    private List<Integer> dayNumbers = new ArrayList<>();
    private SimpleDateFormat dateFormat;
    /**
     * Each list is cleared and rebuilt from every response before its decorator is added.
     */
    private ArrayList<CalendarDay> presentDays = new ArrayList<>();
    private ArrayList<CalendarDay> absentDays = new ArrayList<>();
    private ArrayList<CalendarDay> leaveDays = new ArrayList<>();
    private MaterialCalendarView calendarView;
    TextView absentCountView, presentCountView, leaveCountView;
    /**
     * One instance serves every request, and it reads month and year when a response arrives, not
     * when the request was sent.
     */
    private ApiCallback<ResponseBody> apiCallback;
    private Call<ResponseBody> attendanceCall;
    private GuideView guideView;
    private GuideView.Builder guideBuilder;
    private Date tempDate;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_dailytype_attendance_detail);
        context = this;
        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(findViewById(R.id.adView), 17);
        dateFormat = AppUtils.getApiDateFormat();
        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        absentCountView = (TextView) findViewById(R.id.tvAbsentCount);
        presentCountView = (TextView) findViewById(R.id.tvPresentCount);
        leaveCountView = (TextView) findViewById(R.id.tvLeaveCount);
        final Intent intent = getIntent();
        // Student users view their own record; other users pass the student in the Student_id
        // extra.
        studentId = currentUser.isStudent() ? currentUser.masterUid : intent.getStringExtra("Student_id");
        setToolbarTitle(currentUser.isStudent() ? "Attendance" : "Attendance - " + intent.getStringExtra("Student_name"));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        calendarView.setOnMonthChangedListener(this);

        calendarView.setShowOtherDates(7);
        calendarView.setSelectionColor(ContextCompat.getColor(this, R.color.white));
        calendarView.addDecorators(new DayViewDecorator[]{new TodayDecorator(this)});

        apiCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                try {
                    // The JSON is expected to hold status, messages and data keys; data in turn
                    // holds leave, present and absent arrays of day numbers.
                    final JSONObject jsonObject1 = new JSONObject(response.body().string());
                    // Any status other than ok, compared case-insensitively, shows the server's
                    // messages text and stops before any decoration.
                    if (!jsonObject1.getString("status").equalsIgnoreCase("ok")) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, jsonObject1.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // send broadcast to dashboard
                        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 8));
                    }
                    final JSONObject jsonObject = jsonObject1.getJSONObject("data");
                    dayNumbers.clear();
                    leaveDays.clear();
                    dayNumbers = new Gson().fromJson(jsonObject.getString("leave"), new TypeToken<List<Integer>>() {

                    }.getType());
                    for (final Integer i : dayNumbers) {
                        // Each day is rebuilt as year-month-day text from the current fields; for
                        // example, month 5 and day 3 give text ending in -5-3, which is then
                        // parsed with the API date format.
                        tempDate = dateFormat.parse(year + "-" + month + "-" + i);
                        leaveDays.add(CalendarDay.from(tempDate));
                    }
                    calendarView.addDecorator(new LeaveDecorator(context, leaveDays));
                    // The count is the number of days in the array, so an empty array shows 0 with
                    // no decorations.
                    leaveCountView.setText("" + dayNumbers.size());
                    dayNumbers.clear();
                    presentDays.clear();
                    dayNumbers = new Gson().fromJson(jsonObject.getString("present"), new TypeToken<List<Integer>>() {

                    }.getType());

                    for (final Integer i : dayNumbers) {
                        tempDate = dateFormat.parse(year + "-" + month + "-" + i);
                        presentDays.add(CalendarDay.from(tempDate));
                    }
                    calendarView.addDecorator(new DotDecorator(context, Color.GREEN, presentDays));
                    presentCountView.setText("" + dayNumbers.size());
                    dayNumbers.clear();
                    absentDays.clear();
                    dayNumbers = new Gson().fromJson(jsonObject.getString("absent"), new TypeToken<List<Integer>>() {

                    }.getType());

                    for (final Integer i : dayNumbers) {
                        tempDate = dateFormat.parse(year + "-" + month + "-" + i);
                        absentDays.add(CalendarDay.from(tempDate));
                    }
                    calendarView.addDecorator(new DotDecorator(context, Color.RED, absentDays));
                    absentCountView.setText("" + dayNumbers.size());
                } catch (Exception e) {
                    // Any failure, including a missing key or an unparsable date, shows the
                    // parsing toast; decorators added before the failure stay on the calendar.
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // The non-ok branch returned after dismissing, so this covers both the success and
                // the parse-error paths.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // A request replaced by a newer month's request ends quietly.
                if (call.isCanceled()) {
                    return;
                }
                super.onFailure(call, throwable);
                // While a retry is pending, the dialog stays up and no error is shown.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        if (intent.hasExtra("Attendance_date")) {
            try {
                // The extra is read with the year in characters 0 to 3 and the month in 5 to 6;
                // text that is too short or not numeric lands in the catch, and nothing is loaded.
                month = Integer.parseInt(intent.getStringExtra("Attendance_date").substring(5, 7));
                year = Integer.parseInt(intent.getStringExtra("Attendance_date").substring(0, 4));
                // months between today and the requested month, counting whole years too
                final int monthDifference = (Calendar.getInstance().get(Calendar.YEAR) - year) * 12
                        + Calendar.getInstance().get(Calendar.MONTH) + 1 - month;
                // If the current year is one ahead of the requested one, the current month is
                // March, so Calendar.MONTH is 2, and the requested month is 11, then 12 + 2 + 1 -
                // 11 gives 4 steps back; a zero or negative difference moves nothing.
                for (int i = 0; i < monthDifference; i++) {
                    calendarView.goToPrevious();
                }
                loadAttendance();
            } catch (Exception e) {
                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            year = Calendar.getInstance().get(Calendar.YEAR);
            loadAttendance();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                showHelpGuide();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showHelpGuide() {
        // The first guide highlights the help item, and the handler then picks the next step from
        // the id of the view it is given.
        guideBuilder = new GuideView.Builder(this)
                .setTitle("Help").setContentText("Displays this help screen").setGravity(GuideView.Gravity.center).setDismissType(GuideView.DismissType.outside).setTargetView(findViewById(R.id.help)).setGuideListener(new GuideView.GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        int id = view.getId();
                        if (id == R.id.help) {
                            // The steps go from the help item to calendar child 0, then to child
                            // 1, then to the totals row.
                            guideBuilder.setTitle(null).setContentText("Change Month by tapping on arrows or by swiping right or left").setTargetView(calendarView.getChildAt(0)).build();
                        } else if (id == calendarView.getChildAt(0).getId()) {
                            guideBuilder.setTitle(null).setContentText("The RED dot represents the Absent and the GREEN dot represents Present, while GRAY background represents leave status.\nThe ring represents today's date.").setTargetView(calendarView.getChildAt(1)).build();
                        } else {
                            // The chain ends on any other view, or when the totals row is not
                            // visible.
                            if (id != calendarView.getChildAt(1).getId()
                                    || findViewById(R.id.relative_for_days_textview).getVisibility() != View.VISIBLE) {
                                return;
                            }
                            guideBuilder.setTitle(null).setContentText("This will display monthly attendance count").setTargetView(findViewById(R.id.relative_for_days_textview)).build();
                        }
                        // The shared builder is reused, so each step keeps the earlier settings
                        // except those overridden just above.
                        guideView = guideBuilder.build();
                        guideView.show();
                    }
                });

        guideView = guideBuilder.build();
        guideView.show();

    }

    @Override
    public void onMonthChanged(final MaterialCalendarView widget, final CalendarDay date) {
        Date d = date.getDate();
        // The two-digit MM text parses to a plain int; for example, 05 gives 5.
        month = Integer.parseInt((String) DateFormat.format("MM", d));
        year = Integer.parseInt((String) DateFormat.format("yyyy", d));
        loadAttendance();
    }

    private void loadAttendance() {
        // When offline, a toast is shown and the totals keep their previous values because no
        // request is made.
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showNoInternetToast(context);
            return;
        }
        // Dashes mark the totals as pending until the callback fills them.
        absentCountView.setText("-");
        presentCountView.setText("-");
        leaveCountView.setText("-");
        progressDialog.show();
        if (attendanceCall != null) {
            attendanceCall.cancel();
        }
        attendanceCall = ApiClient.getInstance().getApiService().getSchoolCount(currentUser.token, studentId, month, year);
        attendanceCall.enqueue(apiCallback);
    }

}
