/*
 * Writes a digital-diary note: a type from the server, the students it is for (picked in
 * DigitalDiaryStudentListActivity, which hands the chosen set back as JSON) or the one student the
 * listing names in the "studentID" and "studentName" extras, a text and an optional attachment
 * from the gallery or the phone's files. The staff side sends it through addDdMessage with the
 * students' ids; a parent sends it through uploadPic for the named child. An "ok" reply closes the
 * screen with RESULT_OK, so the listing reloads.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.StudentProfile;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sybebex.activities.SybeBexActivity;
import com.welrevo.activities.MyGalleryPickerActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDigitalDiaryNoteActivity extends BaseAppCompatActivity {

    private static final int studentsRequestCode = 1;
    private static final int galleryRequestCode = 2;
    private static final int fileRequestCode = 3;

    private CustomSpinner typeSpinner;
    /**
     * Row 0 is the "Select Type" placeholder; the server's types follow, each a map with "id" and
     * "name".
     */
    private final ArrayList<HashMap<String, String>> types = new ArrayList<>();
    private SimpleAdapter typeAdapter;
    private TextView studentsText, attachmentText;
    private EditText descriptionInput;
    /**
     * Set when the note is for the one student the listing names; the picker is then not offered.
     */
    private String studentId;
    private List<StudentProfile> selectedStudents = new ArrayList<>();
    private File attachedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_digital_diary_note);
        setToolbarTitle(R.string.digital_diary_add_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        typeSpinner = (CustomSpinner) findViewById(R.id.typeSpinner);
        studentsText = (TextView) findViewById(R.id.tvStudents);
        attachmentText = (TextView) findViewById(R.id.tvAttachment);
        descriptionInput = (EditText) findViewById(R.id.etDescription);

        HashMap<String, String> placeholder = new HashMap<>();
        placeholder.put("id", "-1");
        placeholder.put("name", getString(R.string.digital_diary_select_type));
        types.add(placeholder);
        typeAdapter = new SimpleAdapter(this, types, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        typeSpinner.setAdapter(typeAdapter);

        studentId = getIntent().getStringExtra("studentID");
        if (studentId != null) {
            studentsText.setText(getIntent().getStringExtra("studentName"));
            findViewById(R.id.btnSelectStudents).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnSelectStudents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker starts from the students chosen so far.
                    Intent intent = new Intent(AddDigitalDiaryNoteActivity.this, DigitalDiaryStudentListActivity.class);
                    intent.putExtra("selectedStudents", new Gson().toJson(selectedStudents));
                    startActivityForResult(intent, studentsRequestCode);
                }
            });
        }

        findViewById(R.id.btnAttach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(AddDigitalDiaryNoteActivity.this, view);
                popup.getMenuInflater().inflate(R.menu.popup_menu_attachment_assignment, popup.getMenu());
                // One file from the gallery or the phone's files; no camera or voice note here.
                popup.getMenu().findItem(R.id.camera).setVisible(false);
                popup.getMenu().findItem(R.id.recordVoiceNote).setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent;
                        if (item.getItemId() == R.id.gallery) {
                            intent = new Intent(AddDigitalDiaryNoteActivity.this, MyGalleryPickerActivity.class);
                            intent.putExtra("maxSelectionLimit", 1);
                            intent.putExtra("isShowVideo", false);
                            startActivityForResult(intent, galleryRequestCode);
                        } else if (item.getItemId() == R.id.file) {
                            intent = new Intent(AddDigitalDiaryNoteActivity.this, SybeBexActivity.class);
                            intent.putExtra("maxSelectionLimit", 1);
                            startActivityForResult(intent, fileRequestCode);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNote();
            }
        });

        loadTypes();
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private void loadTypes() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getDdType(currentUser.token,
                RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"list\"}"))
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        try {
                            JSONObject reply = new JSONObject(response.body().string());
                            if (!reply.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getApplicationContext(), reply.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray array = reply.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> type = new HashMap<>();
                                type.put("id", array.getJSONObject(i).getString("id"));
                                type.put("name", array.getJSONObject(i).getString("text"));
                                types.add(type);
                            }
                            typeSpinner.setAdapter(typeAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) return;
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void sendNote() {
        String description = descriptionInput.getText().toString().trim();
        if (typeSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.digital_diary_toast_no_type, Toast.LENGTH_SHORT).show();
            return;
        }
        if (studentId == null && selectedStudents.isEmpty()) {
            Toast.makeText(this, R.string.digital_diary_toast_no_student, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(description)) {
            Toast.makeText(this, R.string.digital_diary_toast_no_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        MultipartBody.Part file = null;
        if (attachedFile != null) {
            file = MultipartBody.Part.createFormData("file", attachedFile.getName(),
                    RequestBody.create(MediaType.parse("multipart/form-data"), attachedFile));
        }
        String date = AppUtils.getApiDateFormat().format(new Date());
        String typeId = ((HashMap<String, String>) typeSpinner.getSelectedItem()).get("id");
        Call<ResponseBody> call;
        if (studentId == null) {
            List<String> ids = new ArrayList<>();
            for (StudentProfile student : selectedStudents) ids.add(student.userId);
            call = ApiClient.getInstance().getApiService().addDdMessage(currentUser.token, text("add"), text(date), text(typeId),
                    text(new Gson().toJson(ids)), text(description), file);
        } else {
            call = ApiClient.getInstance().getApiService().uploadPic(currentUser.token, text("add"), text(currentUser.masterUid),
                    text(date), text(typeId), text(description), text(studentId), file);
        }
        hideKeyboard();
        progressDialog.show();
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    Toast.makeText(getApplicationContext(), reply.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (reply.getString("status").equalsIgnoreCase("ok")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case studentsRequestCode:
                selectedStudents = new Gson().fromJson(data.getStringExtra("selectedStudents"),
                        new TypeToken<List<StudentProfile>>() {
                        }.getType());
                List<String> names = new ArrayList<>();
                for (StudentProfile student : selectedStudents) names.add(student.firstName + " " + student.lastName);
                studentsText.setText(TextUtils.join(", ", names));
                break;
            case galleryRequestCode:
                attach(data.getStringArrayExtra("selectedImagePathArray"));
                break;
            case fileRequestCode:
                attach(data.getStringArrayExtra("selectedFilePathArray"));
                break;
        }
    }

    private void attach(String[] paths) {
        if (paths == null || paths.length == 0) return;
        attachedFile = new File(paths[0]);
        attachmentText.setText(attachedFile.getName());
    }
}
