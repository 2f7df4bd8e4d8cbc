package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.NameListCallback;
import com.brirotro.edu.utils.CustomSpinner;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for adding or editing the classwork and homework of one period. Opened from a period
 * ("period_id" with its subject, time, date and class extras) or from the assignment list, where
 * a "homework_id" means editing and no period means a general assignment for a standard,
 * division and subject chosen here. An existing homework can also be deleted here (with the delete
 * right). On an "ok" reply it returns RESULT_OK and closes.
 */
public class AddAssignmentActivity extends BaseAppCompatActivity {

    private Context context;
    private InputMethodManager inputMethodManager;

    private EditText classworkEdit, homeworkEdit;
    private TextView dateText, dueDateText;
    private CustomSpinner standardSpinner, divisionSpinner, subjectSpinner;
    private SpinnerListAdapter standardAdapter, divisionAdapter, subjectAdapter;
    private ArrayList<String> standardItems = new ArrayList<>();
    private ArrayList<String> divisionItems = new ArrayList<>();
    private ArrayList<String> subjectItems = new ArrayList<>();
    /**
     * subject_id of each entry of subjectItems after the placeholder.
     */
    private ArrayList<String> subjectIds = new ArrayList<>();

    private String periodId, homeworkId;
    /**
     * With a period or an existing homework the class is fixed and the spinners are hidden.
     */
    private boolean isGeneral;
    private Calendar date = Calendar.getInstance();
    private Calendar dueDate;
    private SimpleDateFormat displayFormat, apiDateFormat;

    private ApiCallback<ResponseBody> submitCallback, standardCallback, divisionCallback, subjectCallback;
    private Call<ResponseBody> divisionCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_assignment);

        context = this;

        ApiClient.getInstance().createServiceWithInterceptor();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        displayFormat = AppUtils.getDisplayDateFormat();
        apiDateFormat = AppUtils.getApiDateFormat();

        periodId = getIntent().getStringExtra("period_id");
        homeworkId = getIntent().getStringExtra("homework_id");
        isGeneral = TextUtils.isEmpty(periodId) && TextUtils.isEmpty(homeworkId);

        setToolbarTitle(getString(TextUtils.isEmpty(homeworkId) ? R.string.add_assignment_title : R.string.edit_assignment_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        classworkEdit = (EditText) findViewById(R.id.etClasswork);
        homeworkEdit = (EditText) findViewById(R.id.etHomework);
        dateText = (TextView) findViewById(R.id.tvAssignmentDate);
        dueDateText = (TextView) findViewById(R.id.tvDueDate);
        standardSpinner = (CustomSpinner) findViewById(R.id.spAssignmentStandard);
        divisionSpinner = (CustomSpinner) findViewById(R.id.spAssignmentDivision);
        subjectSpinner = (CustomSpinner) findViewById(R.id.spAssignmentSubject);
        ((TextView) findViewById(R.id.tvHomeworkLabel)).setText(getPrefString("homework"));

        classworkEdit.setText(getIntent().getStringExtra("classwork_details"));
        homeworkEdit.setText(getIntent().getStringExtra("homework_details"));

        // The period date arrives as the calling screen shows it; it is sent in the API format.
        Date periodDate = parseDate(getIntent().getStringExtra("period_date"));
        if (periodDate != null) {
            date.setTime(periodDate);
        }
        dateText.setText(displayFormat.format(date.getTime()));
        Date due = parseDate(getIntent().getStringExtra("due_date"));
        if (due != null) {
            dueDate = Calendar.getInstance();
            dueDate.setTime(due);
            dueDateText.setText(displayFormat.format(due));
        }

        submitCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        AppUtils.hideKeyboard(inputMethodManager, classworkEdit);
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                AppUtils.dismissDialog(progressDialog);
                AppUtils.showToast(context, getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        findViewById(R.id.tvDueDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar shown = dueDate != null ? dueDate : date;
                DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        dueDate = new GregorianCalendar(year, month, dayOfMonth);
                        dueDateText.setText(displayFormat.format(dueDate.getTime()));
                    }
                }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
                // The homework cannot be due before the day it is given.
                picker.getDatePicker().setMinDate(date.getTimeInMillis());
                picker.show();
            }
        });

        if (!isGeneral) {
            findViewById(R.id.containerAssignmentClass).setVisibility(View.GONE);
            String period = getIntent().getStringExtra("period_subject");
            String time = getIntent().getStringExtra("period_time");
            String standard = getIntent().getStringExtra("selectedStandard");
            String division = getIntent().getStringExtra("selectedDivision");
            StringBuilder info = new StringBuilder(TextUtils.isEmpty(period) ? getString(R.string.general_assignment) : period);
            if (!TextUtils.isEmpty(time)) info.append(" (").append(time).append(")");
            if (!TextUtils.isEmpty(standard)) info.append("\n").append(standard).append(TextUtils.isEmpty(division) ? "" : "-" + division);
            ((TextView) findViewById(R.id.tvPeriodInfo)).setText(info.toString());
            return;
        }
        findViewById(R.id.tvPeriodInfo).setVisibility(View.GONE);

        // A general assignment names its class and subject; index 0 of each spinner is a
        // placeholder that is never sent.
        standardItems.add(getPrefString("standard"));
        divisionItems.add(getPrefString("division"));
        subjectItems.add(getString(R.string.select_subject));
        standardAdapter = new SpinnerListAdapter(context, standardItems);
        divisionAdapter = new SpinnerListAdapter(context, divisionItems);
        subjectAdapter = new SpinnerListAdapter(context, subjectItems);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        subjectSpinner.setAdapter(subjectAdapter);

        standardCallback = new NameListCallback(progressDialog, context, standardSpinner, standardAdapter, standardItems, getPrefString("standard"));

        divisionCallback = new NameListCallback(progressDialog, context, divisionSpinner, divisionAdapter, divisionItems, getPrefString("division")) {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A request replaced by a newer standard's request is dropped quietly.
                if (call.isCanceled())
                    return;
                super.onFailure(call, t);
            }
        };

        subjectCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    subjectItems.clear();
                    subjectIds.clear();
                    subjectItems.add(getString(R.string.select_subject));
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray subjects = json.getJSONArray("data");
                        for (int i = 0; i < subjects.length(); i++) {
                            subjectIds.add(subjects.getJSONObject(i).getString("subject_id"));
                            subjectItems.add(subjects.getJSONObject(i).getString("subject_name"));
                        }
                    } else {
                        Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                    subjectSpinner.setAdapter(subjectAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                AppUtils.showToast(context, getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                divisionItems.clear();
                divisionItems.add(getPrefString("division"));
                divisionSpinner.setAdapter(divisionAdapter);
                if (divisionCall != null) {
                    divisionCall.cancel();
                    divisionCall = null;
                }
                if (position > 0 && AppUtils.isNetworkAvailable(context)) {
                    divisionCall = ApiClient.getInstance().getApiService().getAttendanceDivision(currentUser.token, standardItems.get(position));
                    divisionCall.enqueue(divisionCallback);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                subjectItems.clear();
                subjectIds.clear();
                subjectItems.add(getString(R.string.select_subject));
                subjectSpinner.setAdapter(subjectAdapter);
                int standardPosition = standardSpinner.getSelectedItemPosition();
                if (position > 0 && standardPosition > 0 && AppUtils.isNetworkAvailable(context)) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("standard", standardItems.get(standardPosition));
                        json.put("division", divisionItems.get(position));
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
                        ApiClient.getInstance().getApiService().getSubjectListForAssignment(currentUser.token, body).enqueue(subjectCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient.getInstance().getApiService().getStandards(currentUser.token).enqueue(standardCallback);
        } else {
            AppUtils.showNoInternetToast(context);
        }
    }

    /**
     * Reads a date given in the assignment list's title format, the display format or the API
     * format; null when the text is empty or none of them fits.
     */
    private Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SimpleDateFormat[] formats = {new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault()), displayFormat, apiDateFormat};
        for (SimpleDateFormat format : formats) {
            try {
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        menu.findItem(R.id.delete).setVisible(!TextUtils.isEmpty(homeworkId) && getUserProfile() != null
                && getUserProfile().assignment.delete == 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                AppUtils.hideKeyboard(inputMethodManager, classworkEdit);
                finish();
                return true;
            case R.id.send:
                AppUtils.hideKeyboard(inputMethodManager, classworkEdit);
                AppUtils.hideKeyboard(inputMethodManager, homeworkEdit);
                if (isGeneral && (standardSpinner.getSelectedItemPosition() <= 0 || divisionSpinner.getSelectedItemPosition() <= 0 || subjectSpinner.getSelectedItemPosition() <= 0)) {
                    AppUtils.showToast(context, getString(R.string.error_assignment_select_class_subject), Toast.LENGTH_SHORT);
                } else if (classworkEdit.getText().toString().trim().isEmpty() && homeworkEdit.getText().toString().trim().isEmpty()) {
                    AppUtils.showToast(context, getString(R.string.error_assignment_add_work), Toast.LENGTH_SHORT);
                } else if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                } else {
                    submitAssignment();
                }
                return true;
            case R.id.delete:
                new AlertDialog.Builder(context)
                        .setMessage(R.string.assignment_delete_confirmation)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!AppUtils.isNetworkAvailable(context)) {
                                    AppUtils.showNoInternetToast(context);
                                    return;
                                }
                                progressDialog.show();
                                ApiClient.getInstance().getApiService().deleteHomework(currentUser.token, homeworkId).enqueue(submitCallback);
                            }
                        }).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submitAssignment() {
        try {
            JSONObject json = new JSONObject();
            json.put("classwork", classworkEdit.getText().toString().trim());
            json.put("homework", homeworkEdit.getText().toString().trim());
            // An empty due date is left to the server.
            json.put("due_date", dueDate == null ? "" : apiDateFormat.format(dueDate.getTime()));

            // An existing homework keeps its date.
            if (!TextUtils.isEmpty(homeworkId)) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
                progressDialog.show();
                ApiClient.getInstance().getApiService().updateWork(currentUser.token, homeworkId, body).enqueue(submitCallback);
                return;
            }
            json.put("date", apiDateFormat.format(date.getTime()));
            if (isGeneral) {
                json.put("standard", standardItems.get(standardSpinner.getSelectedItemPosition()));
                json.put("division", divisionItems.get(divisionSpinner.getSelectedItemPosition()));
                json.put("subject_id", subjectIds.get(subjectSpinner.getSelectedItemPosition() - 1));
            } else {
                json.put("period_id", periodId);
            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
            progressDialog.show();
            ApiClient.getInstance().getApiService().onAddWork(currentUser.token, body).enqueue(submitCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
