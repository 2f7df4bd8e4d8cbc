/*
 * Collects a leave request (reason, comment, start and end dates, and for parent accounts a child)
 * and sends it as a multipart upload with at most one file. onCreate fills the reason list, fills
 * the child selector from the local school database and sets both dates to today. The date pickers
 * and the attachment pickers then update fields that applyLeave reads later. Camera, gallery and
 * document results arrive in onActivityResult, which adds entries to the list shared with the
 * adapter and keeps the last file in attachedFile. applyLeave validates the form, posts to one of
 * two endpoints depending on whether the user is a parent, and finishes with RESULT_OK when the
 * server answers status "ok".
 */
package com.brirotro.edu.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.AttachmentAdapter;
import com.brirotro.edu.beans.PickedAttachment;
import com.brirotro.edu.beans.Child;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.FileUtils;
import com.sybebex.activities.SybeBexActivity;
import com.welrevo.activities.MyGalleryPickerActivity;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ApplyStudentLeaveActivity extends BaseAppCompatActivity {
    private RecyclerView attachmentsList;
    private AttachmentAdapter attachmentAdapter;
    private CustomSpinner reasonSpinner, childSpinner;
    private EditText commentInput;
    private TextView titleView, startDateView, endDateView;
    private DatePickerDialog datePickerDialog;
    private AppCompatButton applyButton;
    private View childContainer;

    /**
     * Request codes that let onActivityResult tell the camera, gallery and document-picker results
     * apart; they must stay distinct.
     */
    private final int cameraRequestCode = 7;
    private final int galleryRequestCode = 8;
    private final int fileRequestCode = 9;

    /**
     * Index 0 is a placeholder prompt, and applyLeave refuses to submit while it is selected; the
     * other entries are sent to the server as the reason text.
     */
    private ArrayList<String> reasonOptions = new ArrayList<>();
    private ArrayAdapter<String> reasonAdapter;
    private Calendar startDate, endDate;
    private String longDateFormat = "dd MMM yyyy, EEEE";
    private String shortDateFormat = "dd-MM-yyyy";
    /**
     * Set only when a parent has exactly one child; when it stays empty, the child id is read from
     * the selected row of childSpinner instead.
     */
    private String selectedChildId = "";
    /**
     * Absolute path of the file the camera app is asked to write into; it is saved across
     * recreation so the result can still be matched to the file.
     */
    private String cameraImagePath;

    private List<PickedAttachment> attachments = new ArrayList<>();
    /**
     * Caps the attachment list; with a limit of 1, the pickers are offered 0 or 1 remaining slot
     * and the popup refuses further additions.
     */
    private int maxAttachments = 1;
    private long maxAttachmentSize;

    /**
     * The file actually uploaded; every accepted pick overwrites it, so it holds the most recently
     * added attachment.
     */
    private File attachedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera path when the activity is recreated, for example while the
        // camera app was in front, so onActivityResult can find the captured image.
        if (savedInstanceState != null)
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        setContentView(R.layout.activity_apply_leave);
        ApiClient.getInstance().createServiceWithInterceptor();

        setToolbarTitle(getString(R.string.activity_title_apply_leave));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAd(findViewById(R.id.adView), 60);

        // The stored preference is multiplied by 1024, so the default of 2048 gives 2,097,152;
        // this value is handed to the document picker as its size limit.
        maxAttachmentSize = loginPrefs.getLong("max_attachment_size", 2048) * 1024L;

        attachmentsList = (RecyclerView) findViewById(R.id.rvAttachments);
        // Attachments are shown as a three-column grid backed by the same list that
        // onActivityResult appends to, so notifyDataSetChanged is enough to refresh it.
        attachmentsList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        attachmentsList.setHasFixedSize(false);
        attachmentsList.setNestedScrollingEnabled(false);

        attachmentAdapter = new AttachmentAdapter(getApplicationContext(), attachments);
        attachmentsList.setAdapter(attachmentAdapter);

        reasonSpinner = (CustomSpinner) findViewById(R.id.reasonSpinner);
        childSpinner = (CustomSpinner) findViewById(R.id.childSpinner);

        reasonOptions.add("Select a Reason");
        reasonOptions.add("Going out of station");
        reasonOptions.add("Health issues");
        reasonOptions.add("Urgent work");
        reasonOptions.add("Other");

        reasonAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, reasonOptions);
        reasonSpinner.setAdapter(reasonAdapter);

        childContainer = findViewById(R.id.containerChildSelection);

        // Only parents choose a child; other users send no child id, and the child selector stays
        // hidden for them.
        if(currentUser.isParent()) {
            SchoolDataAccess schoolDataAccess = new SchoolDataAccess(getApplicationContext());
            ArrayList<Child> children = schoolDataAccess.getChildren(currentUser.masterUid);
            // A parent with no children cannot apply. The early return skips the rest of setup
            // because the activity is already finishing.
            if (children.size() == 0) {
                Toast.makeText(this, "Sorry! This parent is having no child!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else if (children.size() == 1) {
                Child child = schoolDataAccess.getChild(currentUser.masterUid);
                selectedChildId = child.id;
            } else {
                childContainer.setVisibility(View.VISIBLE);
                childSpinner = (CustomSpinner) findViewById(R.id.childSpinner);
                ArrayList<Map<String, String>> data = new ArrayList<>();
                for (Child child : children) {
                    Map<String, String> item = new HashMap<>();
                    item.put("id", child.id);
                    item.put("name", child.name);
                    data.add(item);
                }
                SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
                childSpinner.setAdapter(adapter);
            }
        }

        startDateView = (TextView) findViewById(R.id.tvStartDate);
        endDateView = (TextView) findViewById(R.id.tvEndDate);
        commentInput = (EditText) findViewById(R.id.etComment);
        applyButton = (AppCompatButton) findViewById(R.id.btnApplyLeave);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLeave();
            }
        });

        // Both dates start as the current date with no time part, so they are equal until the user
        // picks one.
        startDate = GregorianCalendar.getInstance();
        startDate = new GregorianCalendar(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
        endDate = new GregorianCalendar(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

        // Both labels use the long English display format (day, abbreviated month, year, weekday
        // name); the server gets the shorter day-month-year format instead.
        startDateView.setText(new SimpleDateFormat(longDateFormat, Locale.ENGLISH).format(startDate.getTime()));
        endDateView.setText(new SimpleDateFormat(longDateFormat, Locale.ENGLISH).format(endDate.getTime()));
    }

    /**
     * Checks run in a fixed order (reason, comment, date range, network), and the first failure
     * shows a toast and stops without touching the progress dialog.
     */
    private void applyLeave() {
        if (reasonSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select a reason!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
            Toast.makeText(this, "Comment cannot be blank!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both calendars have no time part, so equal dates pass and only an end date on an earlier
        // day is rejected.
        if (endDate.before(startDate)) {
            Toast.makeText(this, "End date cannot be greater than Start date!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!AppUtils.isNetworkAvailable(this)){
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        MultipartBody.Part fileToUpload = null;

        // Only attachedFile is uploaded, and only while the list is not empty; otherwise null is
        // passed as the file part.
        if (attachedFile != null && attachments.size() > 0) {
            RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), attachedFile);
            fileToUpload = MultipartBody.Part.createFormData("file", attachedFile.getName(), file);
        }

        progressDialog.show();
        hideKeyboard();

        ApiCallback<ResponseBody> callbackHandler = new ApiCallback<ResponseBody>(progressDialog){
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed before parsing, so it closes even when reading or
                // parsing the body throws.
                if(ApplyStudentLeaveActivity.this.progressDialog.isShowing()) ApplyStudentLeaveActivity.this.progressDialog.dismiss();
                try{
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    // The server's "messages" text is shown whatever the status, and the screen
                    // closes only when "status" equals "ok" ignoring case.
                    Toast.makeText(ApplyStudentLeaveActivity.this, jsonResponse.getString("messages"), Toast.LENGTH_SHORT).show();
                    if(jsonResponse.getString("status").equalsIgnoreCase("ok")){
                        setResult(RESULT_OK);
                        finish();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(ApplyStudentLeaveActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // ApiCallback's own failure handling runs first; while it reports a retry the
                // dialog is left showing for the next attempt.
                super.onFailure(call, t);
                if(isRetrying()) return;
                if(ApplyStudentLeaveActivity.this.progressDialog.isShowing()) ApplyStudentLeaveActivity.this.progressDialog.dismiss();
            }
        };

        if(currentUser.isParent()) {
            // Parent variant: same fields as the other endpoint plus a child id, which is the
            // fixed single-child id when one was set in onCreate, otherwise the "id" of the
            // selected spinner row.
            ApiClient.getInstance().getApiService().updateLeaveWithStudentId(
                    currentUser.token,
                    RequestBody.create(MediaType.parse("text/plain"), currentUser.masterUid),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(shortDateFormat, Locale.ENGLISH).format(startDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(shortDateFormat, Locale.ENGLISH).format(endDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), reasonSpinner.getSelectedItem().toString()),
                    RequestBody.create(MediaType.parse("text/plain"), commentInput.getText().toString().trim()),
                    RequestBody.create(MediaType.parse("text/plain"), !TextUtils.isEmpty(selectedChildId) ? selectedChildId : (String) ((HashMap) childSpinner.getSelectedItem()).get("id")),
                    fileToUpload
            ).enqueue(callbackHandler);
        }else{
            // Non-parent variant: no child id field, and the user's own uid is the subject of the
            // leave.
            ApiClient.getInstance().getApiService().updateLeave(
                    currentUser.token,
                    RequestBody.create(MediaType.parse("text/plain"), currentUser.masterUid),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(shortDateFormat, Locale.ENGLISH).format(startDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(shortDateFormat, Locale.ENGLISH).format(endDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), reasonSpinner.getSelectedItem().toString()),
                    RequestBody.create(MediaType.parse("text/plain"), commentInput.getText().toString().trim()),
                    fileToUpload
            ).enqueue(callbackHandler);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, and the call still falls through to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picker opens on the current start date, and its custom title view is rebuilt on each
     * click.
     */
    public void onClickStartDate(View view) {
        titleView = new TextView(getApplicationContext());
        titleView.setText("Select Start Date");
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(0, 10, 0, 10);
        titleView.setTextSize(20);
        titleView.setBackgroundColor(getResources().getColor(R.color.purple));
        titleView.setTypeface(null, Typeface.BOLD);
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startDate = new GregorianCalendar(year, month, dayOfMonth);
                startDateView.setText(new SimpleDateFormat(longDateFormat, Locale.ENGLISH).format(startDate.getTime()));
                // If the new start lies after the end, the end is moved to the same day, so the
                // range never starts out inverted after picking a start.
                if(startDate.getTime().after(endDate.getTime())){
                    endDate = startDate;
                    endDateView.setText(new SimpleDateFormat(longDateFormat, Locale.ENGLISH).format(endDate.getTime()));
                }
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setCustomTitle(titleView);
        datePickerDialog.show();
    }

    /**
     * The end date is not adjusted against the start here; an end earlier than the start is only
     * caught when applyLeave runs.
     */
    public void onClickEndDate(View view) {
        titleView = new TextView(getApplicationContext());
        titleView.setText("Select End Date");
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(0, 10, 0, 10);
        titleView.setTextSize(20);
        titleView.setBackgroundColor(getResources().getColor(R.color.purple));
        titleView.setTypeface(null, Typeface.BOLD);
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                endDate = new GregorianCalendar(year, month, dayOfMonth);
                endDateView.setText(new SimpleDateFormat(longDateFormat, Locale.ENGLISH).format(endDate.getTime()));
            }
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setCustomTitle(titleView);
        datePickerDialog.show();
    }

    /**
     * Tells the pickers how many more items they may return; with the current cap and list this is
     * 1 when empty and 0 once one attachment is added.
     */
    private int getRemainingAttachmentSlots(){
        return maxAttachments - attachments.size();
    }

    public void showAddAttachmentPopUp(final View view) {
        // check storage permission, then make sure the upload and camera directories exist

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        Context context = ApplyStudentLeaveActivity.this;

                        // Short-circuit: the camera directory is attempted only if the uploads
                        // directory succeeded, and either failure aborts with one toast.
                        boolean isDirCreated = FileUtils.ensureDirectory(context, AppUtils.getUploadsDirectoryPath(context));
                        isDirCreated = isDirCreated && FileUtils.ensureDirectory(context, AppUtils.getCameraDirectoryPath(context));

                        if(!isDirCreated){
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Checked after the directories so a full list never opens the menu; the
                        // user must remove an attachment before adding another.
                        if(attachments.size() >= maxAttachments){
                            Toast.makeText(context, "You can attach up to total " + maxAttachments + " attachment!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        PopupMenu popup = new PopupMenu(context, view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_menu_attachment_assignment, popup.getMenu());
                        // The shared attachment menu includes a voice-note entry that this screen
                        // does not offer.
                        popup.getMenu().findItem(R.id.recordVoiceNote).setVisible(false);
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                Intent intent;
                                switch (menuItem.getItemId()) {
                                    case R.id.camera:

                                        // the captured image is saved to a timestamped file in the camera directory;
                                        // it is deleted again if the capture gets cancelled

                                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // resolveActivity returns null when no installed app
                                        // handles image capture, which leads to the toast in the
                                        // else branch.
                                        if (intent.resolveActivity(getPackageManager()) != null) {
                                            File cameraDir = new File(AppUtils.getCameraDirectoryPath(context));
                                            boolean isDirCreated = FileUtils.ensureDirectory(context, AppUtils.getCameraDirectoryPath(context));
                                            if(!isDirCreated){
                                                Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
                                                return false;
                                            }

                                            // Second-resolution timestamp, so each capture gets
                                            // its own file name, such as CamAttachment_ followed
                                            // by the timestamp and .jpg.
                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                            File cameraImagePath = new File(cameraDir, "CamAttachment_" + timeStamp + ".jpg");
                                            // From Android N onward, passing a file URI to another
                                            // app throws, so a content URI from the FileProvider
                                            // authority is used; older versions get a plain file
                                            // URI.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ApplyStudentLeaveActivity.this, "com.brirotro.edu.provider", cameraImagePath));
                                            else
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImagePath));
                                            // Stored in the field, not the local variable that
                                            // shadows it, so that onActivityResult and
                                            // onSaveInstanceState see the path.
                                            ApplyStudentLeaveActivity.this.cameraImagePath = cameraImagePath.getAbsolutePath();
                                            startActivityForResult(intent, cameraRequestCode);
                                        } else {
                                            Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                    case R.id.gallery:
                                        intent = new Intent(ApplyStudentLeaveActivity.this, MyGalleryPickerActivity.class);
                                        intent.putExtra("maxSelectionLimit", getRemainingAttachmentSlots());
                                        intent.putExtra("isShowVideo", false);
                                        startActivityForResult(intent, galleryRequestCode);
                                        break;

                                    case R.id.file:
                                        intent = new Intent(ApplyStudentLeaveActivity.this, SybeBexActivity.class);
                                        intent.putExtra("maxSelectionLimit", getRemainingAttachmentSlots());
                                        // The document picker gets the byte limit from onCreate
                                        // and accepts only .pdf, .doc and .docx files.
                                        intent.putExtra("sizeLimit", maxAttachmentSize);
                                        intent.putExtra("supportedFileTypeExtensions", new String[]{".pdf", ".doc", ".docx"});
                                        startActivityForResult(intent, fileRequestCode);
                                        break;
                                }

                                // Returning false for every item leaves the click unconsumed; the
                                // launching work is already done in each case.
                                return false;
                            }
                        });
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Storage Write permission is needed to add attachments!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                   public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the system request simply continues.
                        token.continuePermissionRequest();
                   }
                })
                .check();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera path across recreation, paired with the restore at the top of
        // onCreate.
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs before the RESULT_OK check so a cancelled capture does not leave an empty or
        // partial image file in the camera directory.
        if (resultCode == RESULT_CANCELED && requestCode == cameraRequestCode) {
            // cancelled camera capture, delete saved image file (if any)
            File cameraImage = new File(cameraImagePath);
            if (cameraImage.exists())
                cameraImage.delete();
        }

        if (resultCode != RESULT_OK) return;

        // The camera writes to the given output path and is handled before the null-data check, so
        // success is judged by whether the file exists.
        if(requestCode == cameraRequestCode){
            File cameraImage = new File(cameraImagePath);
            if(cameraImage.exists()) {
                attachments.add(new PickedAttachment("", cameraImagePath, "jpg", new File(cameraImagePath).getName(), true));
                attachedFile = new File(cameraImagePath);
                attachmentAdapter.notifyDataSetChanged();
            }else{
               Toast.makeText(getApplicationContext(), R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Gallery and document results carry their paths in the intent, so a missing intent adds
        // nothing.
        if(data == null) return;

        switch (requestCode){
            case galleryRequestCode:
                // The last constructor flag is true for gallery images unless the picker reports
                // that its result contains videos; camera images always pass true and documents
                // false.
                boolean isContainingVideo = data.hasExtra("isResultContainVideos") && data.getBooleanExtra("isResultContainVideos", false);
                for (String imagePath : data.getStringArrayExtra("selectedImagePathArray")) {
                    // Extension is the text after the last dot: "/x/photo.jpg" gives "jpg", while
                    // "/x/photo" has no dot and gives "", which is rejected with a toast.
                    String fileExtension = imagePath.lastIndexOf(".") == -1 ? "" : imagePath.substring(imagePath.lastIndexOf(".")).replace(".", "");
                    if (fileExtension.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Invalid File: " + imagePath, Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    attachments.add(new PickedAttachment("", imagePath, fileExtension, new File(imagePath).getName(), !isContainingVideo));
                    // Overwritten on each accepted path, so after a multi-item result the last one
                    // is the file uploaded.
                    attachedFile = new File(imagePath);
                }
                attachmentAdapter.notifyDataSetChanged();
                break;

            case fileRequestCode:
                for (String imagePath: data.getStringArrayExtra("selectedFilePathArray")) {
                    String fileExtension = imagePath.lastIndexOf(".") == -1 ? "" : imagePath.substring(imagePath.lastIndexOf(".")).replace(".", "");
                    if(fileExtension.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Invalid File: " + imagePath, Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    // Same extension rule as the gallery case; documents are added with the flag
                    // set to false.
                    attachments.add(new PickedAttachment("", imagePath, fileExtension, new File(imagePath).getName(), false));
                    attachedFile = new File(imagePath);
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
        }
    }
}
