/*
 * Lists the period-by-period attendance of one student on one date, both taken from the launching
 * intent. The date also becomes the toolbar title. When the network is available, one API call
 * fetches the periods, and the JSON "data" array is parsed with Gson into a list for the adapter.
 * An empty list, a non-"ok" status, a failed call or a parse error each end with the list hidden
 * and a message shown in its place.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.AttendancePeriodAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.AttendancePeriod;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class AttendancePeriodDetailActivity extends BaseAppCompatActivity {
    RecyclerView recordsList;
    private Context context;
    private ArrayList<AttendancePeriod> records;
    private AttendancePeriodAdapter recordsAdapter;
    private TextView noRecordView;

    private String studentId;
    private String attendanceDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_period_details);
        context = this;

        loadAd(findViewById(R.id.adView), 17);

        noRecordView = (TextView) findViewById(R.id.noRecordTextView);

        ApiClient.getInstance().createServiceWithInterceptor();

        recordsList = (RecyclerView) findViewById(R.id.rv);
        recordsList.setLayoutManager(new LinearLayoutManager(context));

        records = new ArrayList<>();

        Intent intent = getIntent();

        // Both extras are required; attendanceDate is split and parsed right away, so a missing or
        // malformed value fails during onCreate.
        studentId = intent.getStringExtra("Student_id");
        attendanceDate = intent.getStringExtra("Attendance_date");

        // The date is expected as year-month-day separated by hyphens; the same string is later
        // sent to the server unchanged.
        String[] dateParts = attendanceDate.split("-");

        // Calendar months count from zero, so the month part is reduced by one before the date is
        // formatted for the title.
        setToolbarTitle(AppUtils.getDisplayDateFormat().format(new GregorianCalendar(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2])).getTime()));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Offline, the screen shows the no-connection image instead of the list and never issues
        // the request.
        if (!AppUtils.isNetworkAvailable(context)) {
            noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordView.setVisibility(View.VISIBLE);
            recordsList.setVisibility(View.GONE);
        } else {
            loadAttendancePeriods();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadAttendancePeriods() {
        progressDialog.show();

        Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().getAttendanceFromAttendanceDateAndStudentId(currentUser.token, studentId, attendanceDate);

        apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();

                    JSONObject jsonResponse = new JSONObject(json);

                    // Only an "ok" status reads the "data" field; any other status shows the
                    // server's "messages" text in place of the list.
                    if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                        Gson gson = new Gson();
                        // Gson needs a TypeToken to keep the element type of the generic list; a
                        // plain List class would not yield AttendancePeriod objects.
                        List<AttendancePeriod> data = (List<AttendancePeriod>) gson.fromJson(jsonResponse.getString("data"),
                                new TypeToken<List<AttendancePeriod>>() {}.getType());
                        // Records are appended to the field list, and a new adapter is built over
                        // that list each time a response arrives.
                        records.addAll(data);
                        recordsAdapter = new AttendancePeriodAdapter(AttendancePeriodDetailActivity.this.context, records);
                        recordsList.setAdapter(recordsAdapter);

                        // An "ok" answer with an empty array hides the list and shows the
                        // placeholder view with its existing text.
                        if (data.size() == 0) {
                            recordsList.setVisibility(View.GONE);
                            noRecordView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recordsList.setVisibility(View.GONE);
                        noRecordView.setText(jsonResponse.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                    }
                    // Reached only when parsing succeeds; after a parsing error the dialog is
                    // dismissed in the catch block.
                    if (AttendancePeriodDetailActivity.this.progressDialog.isShowing())
                        AttendancePeriodDetailActivity.this.progressDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (AttendancePeriodDetailActivity.this.progressDialog.isShowing())
                        AttendancePeriodDetailActivity.this.progressDialog.dismiss();
                    Toast.makeText(AttendancePeriodDetailActivity.this.context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // ApiCallback's handling runs first; during a retry the dialog stays up, otherwise
                // the server-error text replaces the list.
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (AttendancePeriodDetailActivity.this.progressDialog.isShowing())
                    AttendancePeriodDetailActivity.this.progressDialog.dismiss();
                noRecordView.setText(AttendancePeriodDetailActivity.this.context.getResources().getString(R.string.server_error));
                noRecordView.setVisibility(View.VISIBLE);
                recordsList.setVisibility(View.GONE);
            }
        });
    }

}
