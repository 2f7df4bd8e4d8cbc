package com.brirotro.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.brirotro.edu.utils.SelectionState;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for writing a group announcement: a title, a detail text, the roles it goes to and
 * optionally one class (a standard, and a division or the whole standard), posted to the
 * announcements endpoint. With an "announcementId" extra it edits that announcement's title and
 * detail instead. On an "ok" reply it returns RESULT_OK and closes.
 */
public class AddAnnouncementActivity extends BaseAppCompatActivity {

    private Context context;
    private InputMethodManager inputMethodManager;

    private EditText titleEdit, detailEdit, smsTextEdit;
    private CheckBox studentCheck, parentCheck, facultyCheck, staffCheck, sendSmsCheck;
    private CustomSpinner standardSpinner, divisionSpinner;
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    private ArrayList<String> standardItems = new ArrayList<>();
    private ArrayList<String> divisionItems = new ArrayList<>();

    private boolean isEdit;
    private String announcementId;

    private ApiCallback<ResponseBody> submitCallback, standardCallback, divisionCallback;
    private Call<ResponseBody> divisionCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_announcement);

        context = this;

        ApiClient.getInstance().createServiceWithInterceptor();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // An announcement id means the screen edits that announcement.
        announcementId = getIntent().getStringExtra("announcementId");
        isEdit = !TextUtils.isEmpty(announcementId);

        setToolbarTitle(getString(isEdit ? R.string.edit_announcement_title : R.string.add_announcement_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleEdit = (EditText) findViewById(R.id.etAnnouncementTitle);
        detailEdit = (EditText) findViewById(R.id.etAnnouncementDetail);
        detailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        studentCheck = (CheckBox) findViewById(R.id.cbRoleStudent);
        parentCheck = (CheckBox) findViewById(R.id.cbRoleParent);
        facultyCheck = (CheckBox) findViewById(R.id.cbRoleFaculty);
        staffCheck = (CheckBox) findViewById(R.id.cbRoleStaff);
        standardSpinner = (CustomSpinner) findViewById(R.id.spAnnouncementStandard);
        divisionSpinner = (CustomSpinner) findViewById(R.id.spAnnouncementDivision);
        sendSmsCheck = (CheckBox) findViewById(R.id.cbAnnouncementSendSMS);
        smsTextEdit = (EditText) findViewById(R.id.etAnnouncementSmsText);

        submitCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        AppUtils.hideKeyboard(inputMethodManager, titleEdit);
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

        if (isEdit) {
            titleEdit.setText(getIntent().getStringExtra("announcementTitle"));
            String detail = getIntent().getStringExtra("announcementDetail");
            // The stored detail may be HTML; it is edited as plain text.
            detailEdit.setText(detail == null ? "" : Html.fromHtml(detail).toString().trim());
            // Only the title and the detail of a sent announcement can be changed.
            findViewById(R.id.containerRecipients).setVisibility(View.GONE);
            findViewById(R.id.containerAnnouncementSMS).setVisibility(View.GONE);
            return;
        }

        // The SMS option follows the school's SMS announcement setting, as on the individual
        // announcement screen.
        findViewById(R.id.containerAnnouncementSMS).setVisibility(SelectionState.getInstance().getIndex() == 0 ? View.GONE : View.VISIBLE);
        sendSmsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> smsTextEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // Index 0 of each spinner is a placeholder: no standard means every class, no division
        // means the whole standard.
        standardItems.add(getString(R.string.announcement_all_standards));
        divisionItems.add(getString(R.string.announcement_all_divisions));
        standardAdapter = new SpinnerListAdapter(context, standardItems);
        divisionAdapter = new SpinnerListAdapter(context, divisionItems);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        divisionSpinner.setEnabled(false);

        standardCallback = new NameListCallback(progressDialog, context, standardSpinner, standardAdapter, standardItems, getString(R.string.announcement_all_standards));

        divisionCallback = new NameListCallback(progressDialog, context, divisionSpinner, divisionAdapter, divisionItems, getString(R.string.announcement_all_divisions)) {
            @Override
            protected void onLoaded(int count) {
                divisionSpinner.setEnabled(count > 0);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A request replaced by a newer standard's request is dropped quietly.
                if (call.isCanceled())
                    return;
                super.onFailure(call, t);
            }
        };

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new standard resets the division to the whole standard.
                divisionItems.clear();
                divisionItems.add(getString(R.string.announcement_all_divisions));
                divisionSpinner.setAdapter(divisionAdapter);
                divisionSpinner.setEnabled(false);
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

        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient.getInstance().getApiService().getStandards(currentUser.token).enqueue(standardCallback);
        } else {
            AppUtils.showNoInternetToast(context);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                AppUtils.hideKeyboard(inputMethodManager, titleEdit);
                finish();
                return true;
            case R.id.send:
                AppUtils.hideKeyboard(inputMethodManager, titleEdit);
                AppUtils.hideKeyboard(inputMethodManager, detailEdit);
                if (titleEdit.getText().toString().trim().isEmpty()) {
                    AppUtils.showToast(context, getString(R.string.error_todo_add_title), Toast.LENGTH_SHORT);
                } else if (detailEdit.getText().toString().trim().isEmpty()) {
                    AppUtils.showToast(context, getString(R.string.error_suggestion_add_detail), Toast.LENGTH_SHORT);
                } else if (!isEdit && !studentCheck.isChecked() && !parentCheck.isChecked() && !facultyCheck.isChecked() && !staffCheck.isChecked()) {
                    AppUtils.showToast(context, getString(R.string.error_announcement_select_roles), Toast.LENGTH_SHORT);
                } else if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                } else {
                    submitAnnouncement();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submitAnnouncement() {
        try {
            JSONObject json = new JSONObject();
            json.put("announcement_title", titleEdit.getText().toString().trim());
            json.put("announcement_detail", detailEdit.getText().toString().trim());

            if (!isEdit) {
                JSONArray roles = new JSONArray();
                if (studentCheck.isChecked()) roles.put("student");
                if (parentCheck.isChecked()) roles.put("parent");
                if (facultyCheck.isChecked()) roles.put("faculty");
                if (staffCheck.isChecked()) roles.put("staff");
                json.put("selected_roles", roles);

                JSONArray classes = new JSONArray();
                int standardPosition = standardSpinner.getSelectedItemPosition();
                if (standardPosition > 0) {
                    int divisionPosition = divisionSpinner.getSelectedItemPosition();
                    JSONObject selectedClass = new JSONObject();
                    selectedClass.put("standard", standardItems.get(standardPosition));
                    selectedClass.put("division", divisionPosition > 0 ? divisionItems.get(divisionPosition) : "");
                    classes.put(selectedClass);
                }
                json.put("selected_classes", classes);

                boolean sendSms = findViewById(R.id.containerAnnouncementSMS).getVisibility() == View.VISIBLE && sendSmsCheck.isChecked();
                json.put("send_sms_enable", sendSms ? 1 : 0);
                json.put("send_sms_title", sendSms ? smsTextEdit.getText().toString().trim() : "");
            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
            progressDialog.show();
            if (isEdit) {
                ApiClient.getInstance().getApiService().updateAnnouncement(currentUser.token, announcementId, body).enqueue(submitCallback);
            } else {
                ApiClient.getInstance().getApiService().postAnnouncements(currentUser.token, body).enqueue(submitCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
