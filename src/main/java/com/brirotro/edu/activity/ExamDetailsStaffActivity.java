/*
 * Shows one exam's schedule from data passed in the launching intent. The "Exam_name" extra sets
 * the toolbar title. The "Exam_details" extra is a JSON array that Gson turns into ExamSchedule
 * objects. Each one becomes an ExamDetailItem with a formatted date, a time range and a
 * capitalised subject. The items go to ExamDetailListAdapter, or an empty-state view is shown when
 * there are none. The system back button and the toolbar up arrow both just finish the activity.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.ExamDetailListAdapter;
import com.brirotro.edu.beans.ExamDetailItem;
import com.brirotro.edu.beans.ExamSchedule;
import com.brirotro.edu.utils.AppUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ExamDetailsStaffActivity extends BaseAppCompatActivity {
    /**
     * Replaced by the Gson result in onCreate. If the extra is missing or malformed, the inner
     * catch only logs the error, and the list gets neither an adapter nor an empty view.
     */
    private List<ExamSchedule> examDetails = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_detail);
        loadAd(findViewById(R.id.adView), 27);
        TextView examDetailNoData = (TextView) findViewById(R.id.noRecordTextView);
        // The no-data text is set before any parsing so that the empty view is ready if the list
        // turns out empty.
        examDetailNoData.setText(getResources().getString(R.string.exam_detail_no_data));
        try {
            final ListView examDetailList = (ListView) findViewById(R.id.exam_detail_list);
            final ArrayList<ExamDetailItem> itemList = new ArrayList<>();
            final Intent intent = getIntent();

            setToolbarTitle("Exam - " + intent.getStringExtra("Exam_name"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            try {
                Type collectionType = new TypeToken<List<ExamSchedule>>() {    //Indicating the type of data we expect to receive
                }.getType();
                Gson gson = new Gson();

                examDetails = gson.fromJson(intent.getStringExtra("Exam_details"), collectionType);

                // The output is the day of month, the short month name, a literal " , " and the
                // full weekday name, in the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM , EEEE", Locale.getDefault());
                for (ExamSchedule examSchedule : examDetails) {
                    // The date must be day/month/year joined by slashes. A string with fewer than
                    // three parts throws inside the loop, and the catch below abandons all
                    // remaining entries.
                    String[] date = examSchedule.date.split("/");
                    // The month is reduced by one because Calendar months are zero-based, so a
                    // "03" month part becomes index 2.
                    Calendar c = new GregorianCalendar(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
                    String dateString = simpleDateFormat.format(c.getTime());

                    // The time column is built as "start - finish", joining the two schedule
                    // fields with a spaced dash.
                    itemList.add(new ExamDetailItem(dateString, examSchedule.startTime + " - " + examSchedule.finishTime, AppUtils.capitalize(examSchedule.subject), examSchedule.examDetails, examSchedule.total));
                }
                // Reached with an empty list only when the JSON array itself had no entries. A
                // parse failure jumps to the catch instead.
                if (itemList.isEmpty()) {
                    examDetailNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                    AppUtils.setListEmptyView(examDetailList, examDetailNoData);
                } else {
                    examDetailList.setAdapter(new ExamDetailListAdapter(this, itemList));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen directly rather than running the default back handling.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle back arrow
        switch (item.getItemId()) {
            // android.R.id.home is the toolbar up arrow that was enabled in onCreate.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
