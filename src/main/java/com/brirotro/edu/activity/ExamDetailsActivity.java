/*
 * Shows the schedule of one exam as a list of day, time, subject, details and total. Offline, it
 * reads the exam from the local database and closes if nothing is stored. Online, it takes the
 * name and schedule JSON from the intent; if no schedule was passed, fetchPopupAd fetches the exam
 * by id and examCallback parses the response into the same list. Both paths turn each entry's
 * day/month/year date into a readable label before adding it to examItems, which the adapter
 * displays.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.ExamDetailListAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ExamDetailItem;
import com.brirotro.edu.beans.ExamSchedule;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamDetailsActivity extends BaseAppCompatActivity {
    private Context context;
    private String examName;
    private TextView noRecordText;

    private SchoolDataAccess database;
    private ListView examListView;
    /**
     * Holds the schedule as a JSON array string; if it is null after onCreate reads the intent,
     * the schedule is fetched from the server.
     */
    private String examDetails = "";
    private String examId;
    private ExamDetailListAdapter examAdapter;
    /**
     * Backing list shared by the adapters created in onCreate; the server callback appends to it
     * and then notifies the adapter.
     */
    private ArrayList<ExamDetailItem> examItems;
    private ApiCallback<ResponseBody> examCallback;
    private List<ExamSchedule> examDetailList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam_detail);
        context = ExamDetailsActivity.this;

        loadAd(findViewById(R.id.adView), 27);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        noRecordText.setText(getResources().getString(R.string.exam_detail_no_data));

        ApiClient.getInstance().createServiceWithInterceptor();
        database = new SchoolDataAccess(context);
        examListView = (ListView) findViewById(R.id.exam_detail_list);
        Intent intent = getIntent();
        try {
            examId = intent.getStringExtra("Exam_id");
            // Offline with no stored schedule for this id, there is nothing to show, so the screen
            // closes at once.
            if (!AppUtils.isNetworkAvailable(context) && database.getExamDetails(examId).length() == 0) {
                AppUtils.showNoInternetToast(context);
                finish();
                return;
            }

            examItems = new ArrayList<>();

            // Online, the name and schedule come from the intent extras; a missing Exam_details
            // extra leaves examDetails null and triggers the server fetch below.
            if (AppUtils.isNetworkAvailable(context)) {
                examName = intent.getStringExtra("Exam_name");
                examDetails = intent.getStringExtra("Exam_details");

                if (examName != null) {
                    setToolbarTitle("Exam - " + examName);
                }
            } else {
                examName = database.getExamName(examId);
                examDetails = database.getExamDetails(examId);
                setToolbarTitle("Exam - " + examName);
            }

            // Built before fetchPopupAd runs, because that method enqueues this field.
            examCallback = new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        String responseData = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseData);
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Only the first exam in "data" is used; an empty array shows the
                            // empty view.
                            if (jsonArray.length() == 0) {
                                AppUtils.setListEmptyView(examListView, noRecordText);
                                return;
                            }
                            JSONObject object = jsonArray.getJSONObject(0);

                            examName = object.getString("title");
                            setToolbarTitle("Exam - " + examName);

                            Type type = new TypeToken<List<ExamSchedule>>() {
                            }.getType();
                            examDetailList = new Gson().fromJson(object.getString("exam_details"), type);

                            // The pattern renders the day, the abbreviated month and the weekday
                            // name in the device locale.
                            SimpleDateFormat HRFormat = new SimpleDateFormat("dd MMM , EEEE", Locale.getDefault());

                            // Parse retrieved results:
                            for (ExamSchedule examSchedule : examDetailList) {
                                // Dates arrive as day/month/year. Index 2 is the year, index 1 is
                                // the month minus one (GregorianCalendar counts months from zero),
                                // and index 0 is the day.
                                String[] dateStringArray = examSchedule.date.split("/");
                                Calendar examCalendar = new GregorianCalendar(Integer.parseInt(dateStringArray[2]), Integer.parseInt(dateStringArray[1]) - 1, Integer.parseInt(dateStringArray[0]));
                                examItems.add(new ExamDetailItem(HRFormat.format(examCalendar.getTime()), examSchedule.startTime + " - " + examSchedule.finishTime, AppUtils.capitalize(examSchedule.subject), examSchedule.examDetails, examSchedule.total));
                            }

                            // examAdapter was set in onCreate before this response could arrive,
                            // so the new rows appear without rebuilding the list.
                            examAdapter.notifyDataSetChanged();

                            if (jsonArray.length() == 0)
                                AppUtils.setListEmptyView(examListView, noRecordText);
                        } else {
                            // A non-ok status puts the server's message in the empty view.
                            noRecordText.setText(jsonObject.getString("messages"));
                            AppUtils.setListEmptyView(examListView, noRecordText);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    super.onFailure(call, t);
                    if (isRetrying()) {
                        return;
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Once no retry is pending, the server error text becomes the empty view.
                    noRecordText.setText(context.getResources().getString(R.string.server_error));
                    AppUtils.setListEmptyView(examListView, noRecordText);
                }
            };

            if (examDetails == null) {
                setToolbarTitle("Exam");
                fetchPopupAd();

                examAdapter = new ExamDetailListAdapter(context, examItems);
                examListView.setAdapter(examAdapter);
            } else {
                Type type = new TypeToken<List<ExamSchedule>>() {
                }.getType();
                // Same parsing as in examCallback, applied to the schedule already available from
                // the intent or the database.
                examDetailList = new Gson().fromJson(examDetails, type);

                SimpleDateFormat HRFormat = new SimpleDateFormat("dd MMM , EEEE", Locale.getDefault());

                // Parse retrieved results:
                for (ExamSchedule examSchedule : examDetailList) {
                    String[] dateStringArray = examSchedule.date.split("/");
                    Calendar examCalendar = new GregorianCalendar(Integer.parseInt(dateStringArray[2]), Integer.parseInt(dateStringArray[1]) - 1, Integer.parseInt(dateStringArray[0]));
                    examItems.add(new ExamDetailItem(HRFormat.format(examCalendar.getTime()), examSchedule.startTime + " - " + examSchedule.finishTime, AppUtils.capitalize(examSchedule.subject), examSchedule.examDetails, examSchedule.total));
                }
            }

            // Only an empty list while offline gets the no-connection image. Otherwise the list is
            // bound, even when it is still empty and waiting for the server response.
            if (examItems.isEmpty() && !AppUtils.isNetworkAvailable(context)) {
                noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                AppUtils.setListEmptyView(examListView, noRecordText);
            } else {
                examAdapter = new ExamDetailListAdapter(context, examItems);
                examListView.setAdapter(examAdapter);
            }

        } catch (Exception e) {
            // Any parse or lookup failure above is only logged; the action bar setup below still
            // runs.
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows the progress dialog, which examCallback dismisses, then requests the exam by id using
     * the user's token.
     */
    private void fetchPopupAd() {
        progressDialog.show();

        ApiClient.getInstance().getApiService()
                .getExamswithId(
                        currentUser.token,
                        examId
                ).enqueue(examCallback);
    }
}
