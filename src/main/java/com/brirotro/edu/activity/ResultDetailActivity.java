/*
 * Shows one exam result, taken from the server when the device is online and from the local
 * results table when it is not. onCreate picks the source. show() fills the screen from a result's
 * JSON "data" object, whichever source it came from. After a successful fetch, the same object is
 * saved as the result's detail text, so a later offline visit can parse it with show() again.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ExamMark;
import com.brirotro.edu.beans.ExamResult;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

import org.json.JSONObject;

/**
 * One exam's result ("Result_id"; "Student_id" and "Student_name" when a list opens it, else the
 * signed-in user's): the subjects with their marks, then the total, percentage, grade and status
 * that the result gives. A result that is opened is kept in the local results table, from which it
 * is shown offline.
 */
public class ResultDetailActivity extends BaseAppCompatActivity {
    /**
     * Result to show. It is read from the intent and used as the key for both the server request
     * and the local lookup.
     */
    private String resultId;
    /**
     * Whose result it is: the intent's "Student_id" if present, otherwise the signed-in user's
     * masterUid.
     */
    private String studentId;
    private ListView marksList;
    private TextView noRecordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_detail);
        setToolbarTitle(getString(R.string.result_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        marksList = (ListView) findViewById(R.id.result_marks_list);
        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        AppUtils.setListEmptyView(marksList, noRecordText);

        resultId = getIntent().getStringExtra("Result_id");
        studentId = getIntent().hasExtra("Student_id") ? getIntent().getStringExtra("Student_id") : currentUser.masterUid;
        final SchoolDataAccess database = new SchoolDataAccess(this);
        // Offline path. It reads only the stored copy and never calls the server.
        if (!AppUtils.isNetworkAvailable(this)) {
            String kept = database.getResultDetail(resultId);
            // Empty text means no copy of this result was stored, so there is nothing to show and
            // the screen closes after the no-internet toast.
            if (kept.length() == 0) {
                AppUtils.showNoInternetToast(this);
                finish();
                return;
            }
            // If the stored copy fails to parse, the error is only printed and the screen stays
            // with its empty views.
            try {
                show(new JSONObject(kept));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning here keeps the offline path from falling through to the network request
            // below.
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getResultList(currentUser.token, studentId, currentUser.type, resultId)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        AppUtils.dismissDialog(progressDialog);
                        try {
                            JSONObject reply = new JSONObject(response.body().string());
                            // A status other than "ok" (compared ignoring case) puts the server's
                            // "messages" text in the empty view, and nothing is stored.
                            if (!reply.getString("status").equalsIgnoreCase("ok")) {
                                noRecordText.setText(reply.getString("messages"));
                                return;
                            }
                            JSONObject data = reply.getJSONObject("data");
                            // The screen is filled before storing, so a key missing only from the
                            // stored fields still leaves the result on screen and just adds the
                            // parsing toast.
                            show(data);
                            ExamResult result = new ExamResult();
                            result.id = data.getInt("result_id");
                            result.name = data.getString("title");
                            result.date = data.getString("result_date");
                            // The whole data object is kept as the detail text, in the shape
                            // show() expects.
                            result.detail = data.toString();
                            // Builds the class label, for example standard "5" and division "A"
                            // give "[5-A]".
                            result.stdDiv = "[" + data.getString("standard") + "-" + data.getString("division") + "]";
                            // The earlier row for this result id is removed first, so the table
                            // ends up holding the fresh copy.
                            database.deleteResult(result.id);
                            // The row is filed under the student id and name from the reply, not
                            // from the intent.
                            database.insertResult(data.getString("student_id"), data.getString("student_name"), result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ResultDetailActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The base callback runs first and decides whether the call is being
                        // retried.
                        super.onFailure(call, t);
                        // While a retry is pending, the dialog stays up and no error text is
                        // shown.
                        if (isRetrying()) {
                            return;
                        }
                        AppUtils.dismissDialog(progressDialog);
                        noRecordText.setText(R.string.server_error);
                    }
                });
    }

    /** Fills the screen from a result: its name, the student and class, the marks and the totals. */
    private void show(JSONObject data) throws Exception {
        // getString throws for a missing "title", "student_name", "standard", "division",
        // "result_date" or "marks", and the exception goes back to the caller.
        setToolbarTitle(getString(R.string.result_title) + " - " + data.getString("title"));
        ((TextView) findViewById(R.id.result_student_name)).setText(data.getString("student_name")
                + " [" + data.getString("standard") + "-" + data.getString("division") + "]");
        ((TextView) findViewById(R.id.result_date)).setText(data.getString("result_date"));
        // optString gives empty text for a missing key, which makes showLine hide that line.
        showLine(R.id.result_total, R.string.result_total, data.optString("total"));
        showLine(R.id.result_percentage, R.string.result_percentage, data.optString("percentage"));
        showLine(R.id.result_grade, R.string.result_grade, data.optString("grade"));
        showLine(R.id.result_status, R.string.result_status, data.optString("status"));
        // Gson maps the "marks" array to a list of ExamMark objects.
        List<ExamMark> marks = new Gson().fromJson(data.getJSONArray("marks").toString(),
                new TypeToken<List<ExamMark>>() {
                }.getType());
        marksList.setAdapter(new ArrayAdapter<ExamMark>(this, R.layout.list_row_result_mark, R.id.mark_subject, marks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row, and the texts set below replace what
                // it wrote.
                View row = super.getView(position, convertView, parent);
                ExamMark mark = getItem(position);
                ((TextView) row.findViewById(R.id.mark_subject)).setText(AppUtils.capitalize(mark.subject));
                ((TextView) row.findViewById(R.id.mark_marks)).setText(mark.marks);
                ((TextView) row.findViewById(R.id.mark_details)).setText(mark.examDetails);
                return row;
            }
        });
    }

    private void showLine(int viewId, int labelRes, String value) {
        TextView view = (TextView) findViewById(viewId);
        // A line with no value is hidden, but its text is still set, with the label resource used
        // as a format and the value as its argument.
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        view.setText(getString(labelRes, value));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
