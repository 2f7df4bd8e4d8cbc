/*
 * Lists the exams that have results for the student named in the intent. Online, the rows come
 * from the server's reply. Offline, they come from the local results table, which
 * ResultDetailActivity fills when a result is opened. The results list backs both the adapter and
 * the click handler. A tapped row opens ResultDetailActivity for that result, carrying the same
 * student.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ExamResult;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One student's exams that have results ("Student_id", "Student_name"). Online the list comes from
 * the server; offline it holds the results opened before, from the local results table. A row
 * opens that result.
 */
public class ResultExamListActivity extends BaseAppCompatActivity {
    private String studentId;
    private String studentName;
    /**
     * Backing list shared by the adapter and the click handler. A row position indexes it
     * directly.
     */
    private ArrayList<ExamResult> results = new ArrayList<>();
    private ArrayAdapter<ExamResult> adapter;
    private ListView listView;
    private TextView noRecordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_exam_list);
        final Context context = this;
        studentId = getIntent().getStringExtra("Student_id");
        studentName = getIntent().getStringExtra("Student_name");
        setToolbarTitle(getString(R.string.result_title) + " - " + studentName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.result_exam_list);
        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        adapter = new ArrayAdapter<ExamResult>(this, R.layout.list_row_result_exam, R.id.result_name, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row, then the name, class and date are
                // set from the ExamResult.
                View row = super.getView(position, convertView, parent);
                ExamResult result = getItem(position);
                ((TextView) row.findViewById(R.id.result_name)).setText(result.name);
                ((TextView) row.findViewById(R.id.result_class)).setText(result.stdDiv);
                ((TextView) row.findViewById(R.id.result_date)).setText(result.date);
                return row;
            }
        };
        listView.setAdapter(adapter);
        AppUtils.setListEmptyView(listView, noRecordText);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ResultDetailActivity.class);
                // The numeric id goes as text under "Result_id", and the student id and name go
                // with it so the detail screen fetches this student's result.
                intent.putExtra("Result_id", String.valueOf(results.get(position).id));
                intent.putExtra("Student_id", studentId);
                intent.putExtra("Student_name", studentName);
                startActivity(intent);
            }
        });

        // Offline: shows the rows stored for this student and skips the request.
        if (!AppUtils.isNetworkAvailable(this)) {
            results.addAll(new SchoolDataAccess(this).getResults(studentId));
            adapter.notifyDataSetChanged();
            // With nothing stored, the empty view shows the no-connection image and the no-data
            // message.
            if (results.isEmpty()) {
                noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordText.setText(R.string.result_no_data);
            }
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getResultAccordingToStudents(currentUser.token, studentId)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        AppUtils.dismissDialog(progressDialog);
                        try {
                            JSONObject reply = new JSONObject(response.body().string());
                            // A status other than "ok" (ignoring case) shows the server's
                            // "messages" text and adds no rows.
                            if (!reply.getString("status").equalsIgnoreCase("ok")) {
                                noRecordText.setText(reply.getString("messages"));
                                return;
                            }
                            JSONArray data = reply.getJSONArray("data");
                            // One ExamResult is built per entry, tagged with this screen's student
                            // id. For example, standard "5" and division "A" give the class label
                            // "[5-A]".
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                ExamResult result = new ExamResult();
                                result.userId = studentId;
                                result.id = item.getInt("result_id");
                                result.name = item.getString("title");
                                result.date = item.getString("result_date");
                                result.stdDiv = "[" + item.getString("standard") + "-" + item.getString("division") + "]";
                                results.add(result);
                            }
                            // The adapter is refreshed once, after every entry has been added.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // While the base callback is retrying, the dialog stays up and no error is
                        // shown.
                        if (isRetrying()) {
                            return;
                        }
                        AppUtils.dismissDialog(progressDialog);
                        noRecordText.setText(R.string.server_error);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
