/*
 * Fills a list from the JSON array passed in the intent and wires each row's two buttons to an
 * update request. markDone builds a status change and pickNewDate builds a new due date; both hand
 * the call to send. send runs the call asynchronously and, when the server replies "ok", removes
 * the row through the adapter and sets the result. The reminders list is shared by onCreate, the
 * adapter and the success callback, and the adapter must exist before any reply arrives.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Today's reminders: the to-dos due on "todayReminderDate" that are not completed, as TodoFragment
 * hands them over in "reminderJSONArray" (each with id, subject, status and due_date). Each can be
 * marked done (COMPLETED) or moved to a later day; a changed reminder leaves the list, and the
 * screen then returns RESULT_OK so that the to-do list reloads.
 */
public class TodoReminderActivity extends BaseAppCompatActivity {

    /**
     * Backing list of the adapter: reminderAdapter.remove deletes from this same list, so the list
     * always holds exactly the rows on screen.
     */
    private final ArrayList<JSONObject> reminders = new ArrayList<>();
    private ArrayAdapter<JSONObject> reminderAdapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_reminder);
        ApiClient.getInstance().createServiceWithInterceptor();
        setToolbarTitle(getString(R.string.todo_reminder_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The date arrives in API format and is turned into display format. If it is missing or
        // does not parse, the exception is caught and the unconverted value is shown instead.
        String today = getIntent().getStringExtra("todayReminderDate");
        try {
            today = AppUtils.getDisplayDateFormat().format(AppUtils.getApiDateFormat().parse(today));
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tvReminderDate)).setText(getString(R.string.todo_reminder_due_on, today));
        emptyText = (TextView) findViewById(R.id.noRecordTextView);
        // A missing extra or a malformed array leaves the list empty. If one element is not an
        // object, the loop stops there and keeps the objects read before it.
        try {
            JSONArray array = new JSONArray(getIntent().getStringExtra("reminderJSONArray"));
            for (int i = 0; i < array.length(); i++) {
                reminders.add(array.getJSONObject(i));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Rows are recycled, so both listeners are set again on every bind; otherwise a reused row
        // would act on the reminder it showed before.
        reminderAdapter = new ArrayAdapter<JSONObject>(this, R.layout.list_row_todo_reminder, reminders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_row_todo_reminder, parent, false);
                final JSONObject reminder = getItem(position);
                ((TextView) row.findViewById(R.id.tvSubject)).setText(reminder.optString("subject").replaceAll("\\\\", ""));
                row.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markDone(reminder);
                    }
                });
                row.findViewById(R.id.btnMove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickNewDate(reminder);
                    }
                });
                return row;
            }
        };
        ListView listView = (ListView) findViewById(R.id.reminderList);
        listView.setAdapter(reminderAdapter);
        AppUtils.setListEmptyView(listView, emptyText);
    }

    private void markDone(JSONObject reminder) {
        try {
            // A reminder without "id" throws here, so no request is sent and the row stays.
            JSONObject body = new JSONObject().put("status", "COMPLETED").put("id", reminder.getString("id"));
            send(ApiClient.getInstance().getApiService().updateTodoStatus(currentUser.token, json(body)), reminder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Moves the reminder to the day picked (from tomorrow on), keeping its subject and status. */
    private void pickNewDate(final JSONObject reminder) {
        // The dialog opens on this same day tomorrow. The minimum date is set one second before
        // that instant, so tomorrow can be picked but today and earlier days cannot.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                try {
                    JSONObject body = new JSONObject().put("subject", reminder.getString("subject"))
                            .put("status", reminder.optString("status", "TODO"))
                            .put("due_date", AppUtils.getApiDateFormat().format(new GregorianCalendar(year, month, dayOfMonth).getTime()));
                    send(ApiClient.getInstance().getApiService().updateTodo(currentUser.token, reminder.getString("id"), json(body)), reminder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(tomorrow.getTimeInMillis() - 1000);
        dialog.show();
    }

    private static RequestBody json(JSONObject body) {
        // Sends the JSON text as-is with an application/json content type.
        return RequestBody.create(MediaType.parse("application/json"), body.toString());
    }

    /** Sends the change; on "ok" the reminder leaves today's list and the to-do list is to reload. */
    private void send(Call<ResponseBody> call, final JSONObject reminder) {
        // When offline, nothing is sent and the reminder stays in the list.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(this);
            return;
        }
        progressDialog.show();
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                try {
                    // For a non-2xx reply Retrofit's body() is null, so this throws and falls into
                    // the parsing-error toast below.
                    JSONObject reply = new JSONObject(response.body().string());
                    if (reply.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(TodoReminderActivity.this, R.string.successful_todo_update, Toast.LENGTH_SHORT).show();
                        reminderAdapter.remove(reminder);
                        // Stays set once any change succeeds, even if later changes fail, so
                        // leaving the screen still reports that the to-do list changed.
                        setResult(RESULT_OK);
                    } else {
                        Toast.makeText(TodoReminderActivity.this, reply.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TodoReminderActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While the base callback is retrying, the dialog stays up and no error toast is
                // shown yet.
                if (isRetrying()) return;
                AppUtils.dismissDialog(progressDialog);
                Toast.makeText(TodoReminderActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back, so the result set in send is returned
        // the same way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
