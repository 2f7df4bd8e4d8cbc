package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class AddTodoActivity extends BaseAppCompatActivity {

    private Context context;

    private TextView dateText;
    private MenuItem sendItem;
    private EditText titleEdit;
    private String dueDateText, status, todoId, dueDate;

    /**
     * Holds the picked date and seeds the picker; set to today in onCreate before the date row can
     * be tapped.
     */
    private Calendar calendar;
    /**
     * displayFormat renders dates for dateText; apiDateFormat renders the due date inside the
     * request body.
     */
    private SimpleDateFormat displayFormat, apiDateFormat;
    private InputMethodManager inputMethodManager;

    /**
     * changed becomes true once the title field is touched and is cleared on send after the
     * keyboard is hidden; isEdit chooses update over create.
     */
    private boolean isEdit, changed = false;
    private ApiCallback<ResponseBody> saveCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_todo);

        context = this;

        ApiClient.getInstance().createServiceWithInterceptor();

        setToolbarTitle(getString(R.string.add_to_do_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Defaults to false, so a screen opened without the EDIT extra creates a new to-do.
        isEdit = getIntent().getBooleanExtra("EDIT",false);
        if(isEdit){
            setToolbarTitle(getString(R.string.edit_to_do_title));
            todoId = getIntent().getStringExtra("ID");
            dueDate = getIntent().getStringExtra("DUE_DATE");
            status = getIntent().getStringExtra("STATUS");
        }
        loadAd(findViewById(R.id.adView), isEdit ? 36 : 35);
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                changed = true;
                return false;
            }
        };

        saveCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String output = response.body().string();

                    JSONObject json = new JSONObject(output);
                    String status = json.getString("status");

                    if (status.equalsIgnoreCase("ok")) {
                        // The keyboard is hidden from the title field before leaving so it does
                        // not stay open over the previous screen.
                        AppUtils.hideKeyboard(inputMethodManager, titleEdit);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_problem_data), Toast.LENGTH_SHORT);
                    }
                    // Reached after both ok and non-ok status, clearing the progress on the send
                    // item either way.
                    AppUtils.hideMenuProgress(sendItem);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.hideMenuProgress(sendItem);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base handler runs first; while a retry is pending, the spinner stays and no
                // error toast is shown.
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                AppUtils.hideMenuProgress(sendItem);
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        ImageView todoDate = (ImageView) findViewById(R.id.todo_change_date);
        dateText = (TextView) findViewById(R.id.set_date_text);
        titleEdit = (EditText) findViewById(R.id.title_edittext);

        titleEdit.setOnTouchListener(onTouchListener);
        // The keyboard offers a Done action for the single-line title.
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        LinearLayout dateShowLayout = (LinearLayout) findViewById(R.id.date_layout);
        dateShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the date held in calendar, which is today at first and
                // afterwards the last picked date.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        displayFormat = AppUtils.getApiDateFormat();
                        // monthOfYear is zero-based like Calendar, so picking 5 March gives
                        // monthOfYear 2 and a calendar for 5 March at midnight, which also seeds
                        // the next picker.
                        calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        //CALCULATE THE DATE FORMATS
                        displayFormat = AppUtils.getDisplayDateFormat();

                        //SET DUE DATE
                        dueDateText = displayFormat.format(calendar.getTime());
                        dateText.setText(dueDateText);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The minimum is one second before now, so today stays selectable while earlier
                // days are blocked.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });

        calendar = Calendar.getInstance();
        displayFormat = AppUtils.getDisplayDateFormat();
        apiDateFormat = AppUtils.getApiDateFormat();
        // Today's date in display form is the default label for a new to-do.
        dueDateText = displayFormat.format(calendar.getTime());
        if(isEdit){
            // In edit mode the title and the DUE_DATE string are shown exactly as passed, without
            // reformatting; the send path later parses that same text back into a date.
            titleEdit.setText(getIntent().getStringExtra("TODO"));
            dateText.setText(dueDate);
        }
        else
            dateText.setText(dueDateText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        sendItem = menu.findItem(R.id.send);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                AppUtils.hideKeyboard(inputMethodManager, titleEdit);
                finish();
                return true;
            case R.id.send :
                // If the title was touched, the keyboard is hidden before validating, and the flag
                // is reset so a later send hides it again only after another touch.
                if (changed) {
                    hideKeyboard();
                    changed = false;
                }
                // A blank or whitespace-only title stops the send with a toast; the network is
                // checked only after that.
                if (titleEdit.getText().toString().trim().equalsIgnoreCase(""))
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_todo_add_title), Toast.LENGTH_LONG);
                else if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                } else {
                    if(isEdit)
                        dismissPopupAd();
                    else
                        fetchPopupAd();
                }
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    private void fetchPopupAd() {
        try {
            AppUtils.showMenuProgress(sendItem);
            JSONObject json = new JSONObject();

            json.put("subject", titleEdit.getText().toString().trim());
            // The shown date text is parsed with the deprecated Date(String) constructor and
            // reformatted with apiDateFormat; if parsing throws, the catch below logs it and no
            // request is sent.
            json.put("due_date", apiDateFormat.format(new Date(dateText.getText().toString())));
            json.put("status","TODO");

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
            ApiClient.getInstance().getApiService().postToDo(currentUser.token, body).enqueue(saveCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPopupAd() {
        try {
            AppUtils.showMenuProgress(sendItem);
            JSONObject json = new JSONObject();

            json.put("subject", titleEdit.getText().toString().trim());
            json.put("due_date", apiDateFormat.format(new Date(dateText.getText().toString())));
            // Unlike creation, the status received through the STATUS extra is kept.
            json.put("status",status);

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
            ApiClient.getInstance().getApiService().updateTodo(currentUser.token, todoId, body).enqueue(saveCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
