/*
 * Shows the students of one standard, division and period on a date, all taken from intent extras,
 * as a three-column grid, and lets the user mark and submit attendance through
 * AddAttendanceAdapter. onCreate prepares the views and the callback, then loadAttendance sends
 * the single request. The callback fills the shared students list and builds the adapter; when
 * attendance was already taken, it also fills the present/absent/total summary. A step-by-step
 * guide over the menu items and the first student tile runs on the first visit and again from the
 * help menu item, while the toggle and send menu items are handed to the adapter.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.AddAttendanceAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.StudentSummary;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class AddPeriodTypeAttendanceRollNumberListActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private TextView noRecordText, classText, periodText, dateText;
    private GridLayoutManager gridLayoutManager;
    private Context context;
    private String standard = "", division = "";
    private ApiCallback<ResponseBody> attendanceCallback;
    /**
     * The same list is given to the adapter and counted by dismissPopupAd, so both work on the
     * loaded students.
     */
    private ArrayList<StudentSummary> students = new ArrayList<>();
    private AddAttendanceAdapter attendanceAdapter;
    /**
     * Set in onCreateOptionsMenu and passed to the adapter when the response is handled, so the
     * adapter receives whatever the field holds at that moment.
     */
    private MenuItem sendMenuItem;
    private String attendanceDate;
    private String periodId;
    private View statusContainer;
    private TextView presentText, absentText, totalText;
    private GuideView guideView;
    /**
     * Kept as a field so the guide listener can reuse one builder, retargeting it step by step.
     */
    private GuideView.Builder guideBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_periodtype_attendance);
        context = this;
        Intent intent = getIntent();
        standard = intent.getStringExtra("standard");
        division = intent.getStringExtra("division");
        attendanceDate = intent.getStringExtra("attendance_date");
        periodId = intent.getStringExtra("period_id");
        ApiClient.getInstance().createServiceWithInterceptor();
        setToolbarTitle(getString(R.string.attendance_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        loadAd(findViewById(R.id.adView), 16);
        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        classText = (TextView) findViewById(R.id.tv_class);
        periodText = (TextView) findViewById(R.id.tv_period);
        dateText = (TextView) findViewById(R.id.tvDate);
        recyclerView = (RecyclerView) findViewById(R.id.rvAttendance);

        // Three tiles per row. The guide's student-tile step uses this layout manager to find the
        // first fully visible tile.
        int numberOfColumns = 3;
        gridLayoutManager = new GridLayoutManager(context, numberOfColumns);
        recyclerView.setLayoutManager(gridLayoutManager);
        statusContainer = findViewById(R.id.statusContainer);
        presentText = (TextView) findViewById(R.id.tvPresent);
        absentText = (TextView) findViewById(R.id.tvAbsent);
        totalText = (TextView) findViewById(R.id.tvTotal);

        // The header shows standard and division joined by a hyphen, the period name, and the
        // display date followed by the period duration in brackets.
        classText.setText(standard + "-" + division);
        periodText.setText(intent.getStringExtra("period_name"));
        dateText.setText(intent.getStringExtra("display_date") + " (" + intent.getStringExtra("period_duration") + ")");

        attendanceCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String response_string = "";
                try {
                    response_string = response.body().string();
                    JSONObject jsonObject = new JSONObject(response_string);
                    // Only status "ok" (ignoring case) fills the grid; any other status shows the
                    // server's "messages" text in its place.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject dataJSON = jsonObject.getJSONObject("data");
                        List<StudentSummary> studentList = new Gson().fromJson(dataJSON.getString("student_data"), new TypeToken<List<StudentSummary>>() {
                        }.getType());
                        // Appends rather than replaces; loadAttendance is called only once, from
                        // onCreate.
                        students.addAll(studentList);
                        // Editing is allowed only for a teacher or staff user whose profile exists
                        // with an Attendance add right of 1; any other user gets false.
                        // After each save, the summary counts are recomputed.
                        attendanceAdapter = new AddAttendanceAdapter(context, students, standard, division, attendanceDate, currentUser.token, periodId, true, sendMenuItem, (currentUser.isTeacher() || currentUser.isStaff()) && (getUserProfile() != null) && (getUserProfile().attendance.add == 1), new AddAttendanceAdapter.AttendanceSavedListener() {
                            @Override
                            public void onAttendanceSaved() {
                                dismissPopupAd();
                            }
                        });
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(attendanceAdapter);
                        // If attendance already exists for this period, the summary appears right
                        // away; otherwise it first appears after a save.
                        boolean attendanceTaken = dataJSON.getBoolean("attendance_taken");
                        if (attendanceTaken) {
                            dismissPopupAd();
                        }
                    } else {
                        noRecordText.setText(jsonObject.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }


                    // The preference defaults to true, so the guide runs once. The flag is cleared
                    // before the guide starts, and this check runs whether or not the status was
                    // "ok".
                    if (loginPrefs.getBoolean("firstTimeNewAttendanceScreen", true)) {
                        loginPrefs.edit().putBoolean("firstTimeNewAttendanceScreen", false).apply();
                        fetchPopupAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The override taking a Throwable lets the base class act first and stays silent
                // while retrying. Otherwise it hides the dialog and shows the server-error text
                // instead of the grid.
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                noRecordText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        };

        loadAttendance();
    }

    /**
     * Builds the guide's first step on the help item. The listener, given a view, picks the next
     * step by that view's id: help leads to toggle_selection, that leads to atttendance_send, and
     * that leads to the first fully visible student tile.
     */
    private void fetchPopupAd() {
        guideBuilder = new GuideView.Builder(this)
                .setTitle("Help")
                .setContentText("Displays this help screen")
                .setGravity(GuideView.Gravity.auto)
                .setDismissType(GuideView.DismissType.outside)
                .setTargetView(findViewById(R.id.help))
                .setGuideListener(new GuideView.GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // Each matched case retargets the shared builder, then builds and shows
                        // that step below. An unmatched id, such as a student tile's, returns
                        // instead and ends the chain.
                        switch (view.getId()) {
                            case R.id.help:
                                guideBuilder.setTitle("Toggle")
                                        .setContentText("This will invert the current selection")
                                        .setTargetView(findViewById(R.id.toggle_selection))
                                        .build();
                                break;
                            case R.id.toggle_selection:
                                guideBuilder.setTitle("Save")
                                        .setContentText("This will submit the attendance")
                                        .setTargetView(findViewById(R.id.atttendance_send))
                                        .build();
                                break;
                            case R.id.atttendance_send:
                                // With no students there is no tile to point at, so the guide
                                // stops after the save step.
                                if (students.isEmpty()) {
                                    return;
                                }
                                guideBuilder.setTitle("Student Tile")
                                        .setContentSpan((Spannable) Html.fromHtml("Represents roll-number and name of student<br/><br/>" +
                                                "<b><font color='#" + Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.attendance_present) & 0x00ffffff) + "'>GREEN</font></b> means " + "" +
                                                "Present<br/>" +
                                                "<b><font color='#" + Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.attendance_absent) & 0x00ffffff) + "'>RED</font></b> means Absent<br/><br/>" +
                                                "<b>SINGLE TAP</b>: toggle the status<br/>" +
                                                "<b>LONG PRESS</b>: reveal detailed information"))
                                        .setTargetView(gridLayoutManager.findViewByPosition(gridLayoutManager.findFirstCompletelyVisibleItemPosition()))
                                        .build();
                                break;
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

    /**
     * Counts the statuses of all loaded students: "p" in either case counts as present, any other
     * value as absent; for example, p, P and a give Present 2, Absent 1, Total 3. An empty list
     * leaves the summary unchanged.
     */
    private void dismissPopupAd() {
        if (students.isEmpty()) {
            return;
        }
        int presentCount = 0, absentCount = 0;
        for (StudentSummary studentSummary : students) {
            if (studentSummary.status.equalsIgnoreCase("p")) {
                presentCount++;
            } else {
                absentCount++;
            }
        }
        statusContainer.setVisibility(View.VISIBLE);
        presentText.setText("Present: " + presentCount);
        absentText.setText("Absent: " + absentCount);
        totalText.setText("Total: " + students.size());
    }


    private void loadAttendance() {
        // The progress dialog opens before the request, and the callback dismisses it on either
        // outcome.
        progressDialog.show();
        ApiClient.getInstance().getApiService().getRollNoList(currentUser.token, division, standard, attendanceDate, periodId).enqueue(attendanceCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.atttendance_send:
                // Submitting and toggling are handed to the adapter built in the response handler.
                if (attendanceAdapter != null) {
                    attendanceAdapter.validateAndSubmit();
                }
                break;
            case R.id.help:
                fetchPopupAd();
                break;
            case R.id.toggle_selection:
                if (attendanceAdapter != null) {
                    attendanceAdapter.toggleAll();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_attendance, menu);
        sendMenuItem = menu.findItem(R.id.atttendance_send);
        // The send item is hidden only for a teacher or staff user whose profile has add equal to
        // 0; other users keep it visible.
        if ((currentUser.isTeacher() || currentUser.isStaff()) && (getUserProfile() != null) && (getUserProfile().attendance.add == 0)) {
            sendMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the activity is torn down, since a dialog still
        // attached to a destroyed activity leaks its window.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

}
