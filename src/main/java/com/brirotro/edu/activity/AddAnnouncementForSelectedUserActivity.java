/*
 * Composes an announcement for a hand-picked set of recipients, with optional attachments, an
 * optional SMS text, and an edit mode that updates an existing announcement by id. Recipients come
 * back from two selection activities as Gson JSON. Attachments enter from share intents, the
 * gallery picker, the file picker, the camera or the voice recorder, all into one list that the
 * adapter also reads. Sending validates the form, then either posts at once or first runs
 * UploadAttachmentsTask, which uploads every attachment still lacking a server id on a background
 * thread. Only when no attachment is left without an id does it call submitAnnouncement, which
 * sends recipient ids and attachment ids as one JSON body. Temporary upload and camera directories
 * are wiped on create and on destroy.
 */
package com.brirotro.edu.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.brirotro.edu.beans.StudentInfo;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.FileUtils;
import com.brirotro.edu.utils.ImageUtils;
import com.brirotro.edu.utils.SelectionState;
import com.brirotro.edu.utils.VoiceRecorderDialog;
import com.sybebex.activities.SybeBexActivity;
import com.welrevo.activities.MyGalleryPickerActivity;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAnnouncementForSelectedUserActivity extends BaseAppCompatActivity {


    /**
     * Marker kept in PickedAttachment.id for an attachment whose upload failed. An empty id or this
     * value both mean "not yet on the server", so the file is retried on the next send.
     */
    public final String FAILURE_STATUS = "FAIL";
    /**
     * onActivityResult dispatches on these codes, so each must stay distinct from the others.
     */
    private final int REQUEST_CAMERA = 7,
            REQUEST_GALLERY = 8,
            REQUEST_FILE = 9,
            REQUEST_SELECT_USERS = 17,
            REQUEST_USER_LIST = 18;
    /**
     * Each StudentInfo's selected value decides which ids are sent: 1 and 4 add the student id, 2
     * adds the parent id, and 3 adds both. The whole list is replaced, not merged, whenever a
     * selection activity returns.
     */
    private ArrayList<StudentInfo> selectedUsers = new ArrayList<>();
    private Context context;
    private TextView userCounterView,addUserView;
    private View selectedUserView;
    private EditText titleField, descriptionField;
    EditText smsTextField;
    RecyclerView attachmentsView;
    private InputMethodManager inputMethodManager;
    private MenuItem sendMenuItem;
    private TextInputLayout smsTextLayout;
    CheckBox sendSmsCheckBox;
    /**
     * Shared by reference with AttachmentAdapter. Every change to this list must be followed
     * by notifyDataSetChanged on the adapter.
     */
    private List<PickedAttachment> attachments = new ArrayList<>();
    /**
     * Saved in onSaveInstanceState, so that onActivityResult can still locate the photo if the
     * activity was recreated while the camera app was open.
     */
    private String cameraFilePath;
    private AttachmentAdapter attachmentAdapter;
    /**
     * Kept in a field so the running upload call is reachable outside the background loop that
     * creates it.
     */
    private Call<ResponseBody> uploadCall;
    /**
     * Limits come from loginPrefs in onCreate. The two sizes are the stored values multiplied by
     * 1024, so the default 2048 becomes 2,097,152 bytes.
     */
    private int maxAttachmentCount;
    private long maxAttachmentSize, maxVideoSize;
    /**
     * One callback serves both the create and the update request, so both paths share the same
     * success and failure handling.
     */
    private ApiCallback<ResponseBody> announcementCallback;
    /**
     * True only when the launching intent carries a non-empty announcementId extra.
     */
    private boolean isEditMode;
    private String announcementId, announcementTitle, announcementDetail, announcementDate, announcementTime;
    private SimpleDateFormat dateFormat, dateTimeFormat, hourMinuteFormat, hourMinuteSecondFormat;
    private Calendar calendar;
    /**
     * For a new announcement this holds the current time as HH:mm:ss. In edit mode it holds the
     * HH:mm part cut from the announcementDateTime extra.
     */
    private String scheduledTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_announcement_for_selected_user);
        context = this;
        // Restores the pending camera target before any result can be delivered.
        if (savedInstanceState != null) {
            cameraFilePath = savedInstanceState.getString("cameraFilePath");
        }

        attachmentsView = findViewById(R.id.rvAttachments);
        attachmentsView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        attachmentsView.setHasFixedSize(false);
        attachmentsView.setNestedScrollingEnabled(false);
        // The adapter is given the same list instance, not a copy, which is why later code calls
        // notifyDataSetChanged after adding to attachments.
        attachmentAdapter = new AttachmentAdapter(context, attachments);
        attachmentsView.setAdapter(attachmentAdapter);

        // Runs before anything is added in this session, so only leftovers from earlier sessions
        // are deleted.
        clearTempFiles();
        maxAttachmentCount = loginPrefs.getInt("max_attachment_limit", 5);
        maxAttachmentSize = loginPrefs.getLong("max_attachment_size", 2048) * 1024;
        maxVideoSize = loginPrefs.getLong("max_attachment_video_size", 2048) * 1024;

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            // Every step of setup inside this try shares one catch. An exception skips the rest of
            // the block, but the share-intent and SMS handling below it still run.
            isEditMode = intent.getExtras() != null &&
                    !TextUtils.isEmpty(intent.getStringExtra("announcementId"));

            dateFormat = AppUtils.getDisplayDateFormat();
            dateTimeFormat = AppUtils.getApiDateFormat();
            hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            if (isEditMode) {
                setToolbarTitle(getString(R.string.edit_announcement_title));
                announcementId = intent.getStringExtra("announcementId");
                announcementTitle = intent.getStringExtra("announcementTitle");
                announcementDetail = intent.getStringExtra("announcementDetail");
                announcementDate = intent.getStringExtra("announcementDate");

                // time
                String announcementDateTime = intent.getStringExtra("announcementDateTime");
                // Keeps the text after the first space, then cuts at the last colon. A value whose
                // part after the space is 14:30:00 becomes 14:30:00 and then 14:30. If there is no
                // space, indexOf returns -1 and the whole string is kept.
                announcementTime = announcementDateTime.substring(announcementDateTime.indexOf(" ") + 1, announcementDateTime.length());
                announcementTime = announcementTime.substring(0, announcementTime.lastIndexOf(":"));
                try {
                    // Attachments already on the server get their attachment_id as id and an empty
                    // path. The upload task skips any entry with a non-empty id that is not the
                    // failure marker. The extension is the text after the last dot, so notes.pdf
                    // gives pdf, and a name with no dot gives an empty extension.
                    JSONArray attachmentsArr = new JSONArray(intent.getStringExtra("attachments"));
                    for (int i = 0; i < attachmentsArr.length(); i++) {
                        JSONObject object = attachmentsArr.getJSONObject(i);
                        String filename = object.getString("file_name");
                        attachments.add(
                                new PickedAttachment(
                                        object.getString("attachment_id"),
                                        "",
                                        filename.lastIndexOf(".") == -1 ? "" : filename.substring(filename.lastIndexOf(".")).replace(".", ""),
                                        filename,
                                        false));
                    }
                    attachmentAdapter.notifyDataSetChanged();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                setToolbarTitle(getString(R.string.add_announcement_title));
            }

            ApiClient.getInstance().createServiceWithInterceptor();
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            loadAd(findViewById(R.id.adView), 12);
            userCounterView = findViewById(R.id.tv_user_counter);
            selectedUserView = findViewById(R.id.selected_user_view);
            addUserView = findViewById(R.id.tv_add_user);
            titleField = findViewById(R.id.etTitle);
            descriptionField = findViewById(R.id.etDescription);
            // Tapping the recipient summary opens MultipleAnnouncementUserListActivity with the
            // current selection serialized by Gson. Its result replaces selectedUsers under
            // REQUEST_SELECT_USERS.
            selectedUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MultipleAnnouncementUserListActivity.class);
                    Gson gson = new Gson();
                    intent.putExtra("selected_list", gson.toJson(selectedUsers));
                    startActivityForResult(intent, REQUEST_SELECT_USERS);
                }
            });
            // Tapping add-user opens the selection activity with the same serialized list. Its
            // result is handled in the same way under REQUEST_USER_LIST.
            addUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MultipleAnnouncementUserSelectionActivity.class);
                    Gson gson = new Gson();
                    intent.putExtra("selected_list", gson.toJson(selectedUsers));
                    startActivityForResult(intent, REQUEST_USER_LIST);
                }
            });
            // A status of ok closes the screen with RESULT_OK. Any other status shows the server's
            // messages text. For a non-2xx reply Retrofit's body() is null, so the string() call
            // throws and the parsing-error toast is shown instead.
            announcementCallback = new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        AppUtils.hideMenuProgress(sendMenuItem);
                        String body = response.body().string();
                        JSONObject object = new JSONObject(body);
                        if (object.getString("status").equalsIgnoreCase("ok")) {

                            Toast.makeText(context, R.string.announcement_publish, Toast.LENGTH_SHORT).show();
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else {
                            AppUtils.showToast(context, object.getString("messages"), 0);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // When isRetrying() is true the method returns before the error toast and
                    // before the send item's progress is hidden, so both happen once, on the final
                    // failure.
                    super.onFailure(call, t);
                    if (isRetrying()) return;
                    AppUtils.showToast(context, context.getResources().getString(R.string.server_error), 1);
                    AppUtils.hideMenuProgress(sendMenuItem);
                }
            };

            calendar = Calendar.getInstance();
            // Seconds are cleared before the new-announcement time is formatted below.
            calendar.clear(Calendar.SECOND);

            // A multi-line text class with sentence capitalization, set in code so the description
            // field accepts line breaks.
            descriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            if (isEditMode) {
                scheduledTime = announcementTime;
                titleField.setText(announcementTitle);
                // The stored detail is treated as HTML and converted to styled text for editing.
                descriptionField.setText(Html.fromHtml(announcementDetail));
            } else {
                scheduledTime = hourMinuteSecondFormat.format(calendar.getTime());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        // A single shared item arrives as one Uri. A null Uri is skipped inside addAttachments.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri path = intent.getParcelableExtra("ParcelableExtra");
            ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(path));
            addAttachments(uris);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> paths = intent.getParcelableArrayListExtra("ParcelableArrayListExtra");
            if (paths != null) {
                // Only a toast is shown here. addAttachments itself stops after maxAttachmentCount
                // items, so 7 shared files with a limit of 5 keep the first 5.
                if (paths.size() > maxAttachmentCount)
                    Toast.makeText(context, "You can attach up to total " + maxAttachmentCount + " attachments!", Toast.LENGTH_SHORT).show();
                addAttachments(paths);
            }
        }

        sendSmsCheckBox = (CheckBox) findViewById(R.id.cbSendSMS);
        smsTextLayout = (TextInputLayout) findViewById(R.id.textInputSmsText);
        smsTextField = findViewById(R.id.etSmsText);
        // The SMS text box is shown only while the checkbox is ticked.
        sendSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                smsTextLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // When SelectionState's index is 0 the SMS section is hidden. Otherwise every edit to the
        // title or description rewrites the SMS text as title, newline, description, so a title of
        // Trip and a description of Bring lunch give Trip, then Bring lunch on the next line. Any
        // manual edit to the SMS text is overwritten by the next change to either field.
        if (SelectionState.getInstance().getIndex() == 0) {
            findViewById(R.id.containerSMS).setVisibility(View.GONE);
        } else {
            findViewById(R.id.containerSMS).setVisibility(View.VISIBLE);
            titleField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    smsTextField.setText(String.format("%s\n%s", titleField.getText().toString(), descriptionField.getText().toString()));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            descriptionField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    smsTextField.setText(String.format("%s\n%s", titleField.getText().toString(), descriptionField.getText().toString()));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    private void addAttachments(ArrayList<Uri> paths) {
        for (int i = 0; i < (paths.size() > maxAttachmentCount ? maxAttachmentCount : paths.size()); i++) {
            Uri fileUri = paths.get(i);

            if (fileUri != null) {
                File file;
                if (fileUri.getScheme().equals("file")) {
                    file = new File(fileUri.getPath());
                    if (isInsideAppDataDir(file)) {
                        file = null;
                    }
                } else {
                    String directoryPath = Environment.getExternalStorageDirectory().toString() + "/"
                            + getString(R.string.app_name)
                            + "/.Uploads/";

                    String fileName = baseFileName(FileUtils.getDisplayName(this, fileUri));
                    // A display name that baseFileName rejects leaves file null, so that Uri is
                    // skipped without a message.
                    file = fileName == null ? null : FileUtils.copyUriToFile(this,
                            fileUri,
                            directoryPath,
                            fileName);
                }
                if (file != null && file.exists()) {
                    if (file.length() > maxAttachmentSize) {
                        Toast.makeText(context, "You can't file with size more than " + Formatter.formatShortFileSize(context, maxAttachmentSize), Toast.LENGTH_SHORT).show();
                    } else {
                        attachments.add(
                                new PickedAttachment(
                                        "",
                                        file.getAbsolutePath(),
                                        file.getName().lastIndexOf(".") == -1 ? "" : file.getName().substring(file.getName().lastIndexOf(".")).replace(".", ""),
                                        file.getName(),
                                        false));
                    }
                }
            }
        }
        // One refresh after the loop covers every item added above.
        attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Backslashes are turned into slashes first, so File.getName keeps only the last segment on
     * either separator style. For example, dir\\sub\\c.txt and ../x.png give c.txt and x.png. A
     * null name, an empty result, . or .. return null, and the caller then skips that Uri.
     */
    private static String baseFileName(String displayName) {
        if (displayName == null) return null;
        String name = new File(displayName.replace('\\', '/')).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) return null;
        return name;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. Requiring an exact
     * match or the data directory plus a separator keeps a sibling such as the data path followed
     * by 2 from counting as inside. Any exception counts as inside, so the file is rejected.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraFilePath", cameraFilePath);
    }

    /**
     * Each entry counts once, and an entry with selected equal to 3 counts twice. Entries with
     * selected values 1, 3 and 2 show 4 Users. submitAnnouncement removes duplicate ids, so the
     * number of ids sent can be lower than this count.
     */
    private void updateUserCount() {
        int userCount = 0;
        for (StudentInfo info : selectedUsers) {
            userCount++;
            // parent and student both selected count as two users
            if (info.selected == 3) {
                userCount++;
            }
        }
        String counterString = userCount + " Users";
        userCounterView.setText(counterString);
    }


    /**
     * Both branches hide the keyboard from both text fields first. The checks run in a fixed
     * order: title, description, recipients, then network, and only the first failing one is
     * reported.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                AppUtils.hideKeyboard(inputMethodManager, titleField);
                AppUtils.hideKeyboard(inputMethodManager, descriptionField);
                finish();
                return true;
            case R.id.send:
                AppUtils.hideKeyboard(inputMethodManager, titleField);
                AppUtils.hideKeyboard(inputMethodManager, descriptionField);

                if (titleField.getText().toString().trim().equalsIgnoreCase("")) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_todo_add_title), 0);
                } else if (descriptionField.getText().toString().trim().equalsIgnoreCase("")) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_add_detail), 0);
                } else if (selectedUsers.size() == 0) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_announcement_select_users), 0);
                } else if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                } else {
                    // Any attachments at all, even ones already uploaded in edit mode, go through
                    // the task. The task skips entries that have ids and then submits.
                    if (attachments.size() == 0) {
                        submitAnnouncement();
                    } else {
                        // An explicit String[] is passed so the raw AsyncTask receives it as its
                        // varargs array and doInBackground's cast to String[] succeeds. An empty
                        // call would create an Object[] and the cast would throw.
                        new UploadAttachmentsTask().execute(new String[0]);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passed to the pickers as their selection limit. With a limit of 5 and 2 attachments, 3 more
     * can be chosen.
     */
    private int getRemainingSlots() {
        return maxAttachmentCount - attachments.size();
    }

    /**
     * Wipes the uploads directory, the camera directory and the external cache. onCreate and
     * onDestroy both call it, so no pending camera photo or compressed copy outlives the screen.
     */
    private void clearTempFiles() {
        FileUtils.deleteRecursively(new File(AppUtils.getUploadsDirectoryPath(context)));
        FileUtils.deleteRecursively(new File(AppUtils.getCameraDirectoryPath(context)));
        FileUtils.deleteRecursively(context.getExternalCacheDir());
    }

    /**
     * Storage write permission is requested through Dexter before any picker opens. Only after it
     * is granted, both temp directories are confirmed and the attachment count is below the limit
     * does the source menu appear.
     */
    public void showAddAttachmentPopUp(final View view) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Both directories must exist before any source is offered, because the
                        // camera and compression steps write into them.
                        if (!FileUtils.ensureDirectory(context, AppUtils.getUploadsDirectoryPath(context)) || !FileUtils.ensureDirectory(context, AppUtils.getCameraDirectoryPath(context))) {
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (attachments.size() >= maxAttachmentCount) {
                            Toast.makeText(context, "You can attach up to total " + maxAttachmentCount + " attachments!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final PopupMenu popup = new PopupMenu(AddAnnouncementForSelectedUserActivity.this.context, view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_menu_attachment_assignment, popup.getMenu());
                        popup.show();

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.gallery:
                                        // The gallery picker gets the remaining slot count and the
                                        // video size limit. Videos are allowed through
                                        // isShowVideo.
                                        Intent intent = new Intent(AddAnnouncementForSelectedUserActivity.this, MyGalleryPickerActivity.class);
                                        intent.putExtra("maxSelectionLimit", getRemainingSlots());
                                        intent.putExtra("isShowVideo", true);
                                        intent.putExtra("videoSizeLimit", maxVideoSize);
                                        startActivityForResult(intent, REQUEST_GALLERY);
                                        break;
                                    case R.id.file:
                                        // The file picker gets the remaining slot count and the
                                        // per-file size limit.
                                        Intent fileIntent = new Intent(AddAnnouncementForSelectedUserActivity.this, SybeBexActivity.class);
                                        fileIntent.putExtra("maxSelectionLimit", getRemainingSlots());
                                        fileIntent.putExtra("sizeLimit", maxAttachmentSize);
                                        startActivityForResult(fileIntent, REQUEST_FILE);
                                        break;
                                    case R.id.camera:
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Launching is skipped with a toast when no app handles
                                        // image capture.
                                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                            // Create the File where the photo should go
                                            File cameraTempDir = new File(AppUtils.getCameraDirectoryPath(context));
                                            if (!FileUtils.ensureDirectory(context, AppUtils.getCameraDirectoryPath(context))) {
                                                Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
                                                return false;
                                            }
                                            //create a temporary image file
                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                            File photo = new File(cameraTempDir, "CamAttachment_" + timeStamp + ".jpg");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AddAnnouncementForSelectedUserActivity.this,
                                                        "com.brirotro.edu.provider",
                                                        photo));
                                            } else {
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                                            }
                                            // The path is recorded before launch because the
                                            // camera result carries no file location.
                                            // onActivityResult reads it back from this field.
                                            cameraFilePath = photo.getAbsolutePath();
                                            startActivityForResult(cameraIntent, REQUEST_CAMERA);
                                        } else {
                                            Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case R.id.recordVoiceNote:
                                        // The recorder returns a file path. A path without an
                                        // extension is refused. An accepted recording is flagged
                                        // isVoiceNote and sent uncompressed.
                                        new VoiceRecorderDialog(AddAnnouncementForSelectedUserActivity.this, new VoiceRecorderDialog.OnRecordingFinishedListener() {
                                            @Override public void onRecordingFinished(String filepath) {
                                                String extension = filepath.lastIndexOf(".") == -1 ? "" : filepath.substring(filepath.lastIndexOf(".")).replace(".", "");
                                                if (extension.length() == 0) {
                                                    Toast.makeText(context, "Invalid File: " + filepath, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    PickedAttachment attachment = new PickedAttachment("", filepath, extension, new File(filepath).getName(), false);
                                                    attachment.isVoiceNote = true;
                                                    attachments.add(attachment);
                                                    attachmentAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }).show();
                                        break;
                                }

                                // Returning false for every item only reports the click as
                                // unconsumed. Each action above has already run.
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
                        // Remember to invoke this method when the custom rationale is closed
                        // or just by default if you don't want to use any custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Recipient ids are collected by each entry's selected code, then passed through a HashSet so
     * each id is sent once, in no guaranteed order. For example, an entry with selected 3, id 10
     * and parent 20, plus an entry with selected 2 and parent 20, give 10, 20, 20, which becomes
     * 10 and 20.
     */
    private void submitAnnouncement() {
        List<Long> userIds = new ArrayList<>();
        for (StudentInfo studentInfo : selectedUsers) {
            switch (studentInfo.selected) {
                case 1:
                    userIds.add(Long.parseLong(studentInfo.id));
                    break;
                case 3:
                    userIds.add(Long.parseLong(studentInfo.id));
                    userIds.add(Long.parseLong(studentInfo.parentId));
                    break;
                case 2:
                    userIds.add(Long.parseLong(studentInfo.parentId));
                    break;
                case 4:
                    userIds.add(Long.parseLong(studentInfo.id));
                    break;
            }
        }
        Set<Long> idSet = new HashSet<>();
        idSet.addAll(userIds);
        userIds.clear();
        userIds.addAll(idSet);

        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("announcement_title", titleField.getText().toString().trim());
            paramObject.put("announcement_detail", descriptionField.getText().toString().trim());
            paramObject.put("user_id", new JSONArray(userIds));
            if (attachments.size() != 0) {
                List<Long> ids = new ArrayList<Long>();
                // Every id is parsed as a Long. This is reached either with no attachments or
                // after the upload task has found no empty or failure-marked id.
                for (PickedAttachment attachment : attachments)ids.add(Long.parseLong(attachment.id));
                paramObject.put("attachments",  new JSONArray(ids));
            }
            paramObject.put("send_sms_enable", sendSmsCheckBox.isChecked() ? 1 : 0);
            // The SMS title is sent only when the box is ticked and the text is not blank.
            // Otherwise an empty string is sent, together with send_sms_enable 0 or 1.
            paramObject.put("send_sms_title", TextUtils.isEmpty(smsTextField.getText().toString().trim()) || !sendSmsCheckBox.isChecked() ? "" : smsTextField.getText().toString().trim());

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramObject.toString().getBytes("UTF-8"));
            // After a successful upload the dialog is still showing, so it is shown here only when
            // this call came straight from the send button.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // In edit mode the announcement is updated under its id, as AddAnnouncementActivity
            // does, instead of being sent again as a new one.
            if (isEditMode) {
                ApiClient.getInstance().getApiService().updateAnnouncement(currentUser.token, announcementId, body).enqueue(announcementCallback);
            } else {
                ApiClient.getInstance().getApiService().postAnnouncementMultiple(
                        currentUser.token,
                        body)
                        .enqueue(announcementCallback);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // Kept so the response callback can hide the progress shown on this menu item.
        sendMenuItem = menu.findItem(R.id.send);
        return true;
    }

    @Override protected void onDestroy() {
        // The dialog is dismissed before the window goes away, and temp files are cleared while
        // context is still valid.
        AppUtils.dismissDialog(progressDialog);
        clearTempFiles();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture can still leave an empty or partial file at the recorded path, so it
        // is deleted before the early return below.
        if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CAMERA) {
            //camera operation was cancelled
            File photoFile = new File(cameraFilePath);
            if (photoFile.exists()) photoFile.delete();
        }
        if (resultCode != RESULT_OK)return;

            // Camera results arrive without data when EXTRA_OUTPUT is used, so this case is
            // handled before the null check on data. Camera photos are marked for compression.
            if (requestCode == REQUEST_CAMERA) {
                if (new File(cameraFilePath).exists()) {
                    attachments.add(new PickedAttachment("", cameraFilePath, "jpg", new File(cameraFilePath).getName(), true));
                    attachmentAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (data == null) {
                return;
            }
            switch (requestCode) {
                case REQUEST_GALLERY:
                    String[] filePaths = data.getStringArrayExtra
                            ("selectedImagePathArray");
                    // When the picker reports videos, the images-only compression flag is turned
                    // off for every path in this result.
                    boolean isVideos = data.hasExtra("isResultContainVideos") && data.getBooleanExtra("isResultContainVideos", false);
                    for (String filePath : filePaths) {
                        String extension = filePath.lastIndexOf(".") == -1 ? "" : filePath.substring(filePath.lastIndexOf(".")).replace(".", "");
                        if (extension.length() == 0) {
                            Toast.makeText(context, "Invalid File: " + filePath, Toast.LENGTH_SHORT).show();
                        } else {
                            // Every gallery path in this result gets the same compression flag,
                            // taken from the single isVideos value.
                            attachments.add(new PickedAttachment("", filePath, extension, new File(filePath).getName(), !isVideos));
                        }
                    }
                    attachmentAdapter.notifyDataSetChanged();
                    break;
                case REQUEST_FILE:
                    filePaths = data.getStringArrayExtra
                            ("selectedFilePathArray");
                    for (String filePath : filePaths) {
                        String extension = filePath.lastIndexOf(".") == -1 ? "" : filePath.substring(filePath.lastIndexOf(".")).replace(".", "");
                        if (extension.length() == 0) {
                            Toast.makeText(context, "Invalid File: " + filePath, Toast.LENGTH_SHORT).show();
                        } else {
                            // Files from the file picker are never compressed.
                            attachments.add(new PickedAttachment("", filePath, extension, new File(filePath).getName(), false));
                        }
                    }
                    attachmentAdapter.notifyDataSetChanged();
                    break;
                case REQUEST_SELECT_USERS:
                    Bundle bundle = data.getExtras();
                    Type type = new TypeToken<List<StudentInfo>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // Both selection activities return the full selection under selected_list, and
                    // it replaces the previous list.
                    selectedUsers = gson.fromJson(bundle.getString("selected_list"), type);
                    updateUserCount();
                    break;
                case REQUEST_USER_LIST:
                    bundle = data.getExtras();
                    type = new TypeToken<List<StudentInfo>>() {
                    }.getType();
                    gson = new Gson();
                    selectedUsers = gson.fromJson(bundle.getString("selected_list"), type);
                    updateUserCount();
                    break;

        }
    }

    /**
     * Runs the uploads one after another on a background thread. doInBackground always returns an
     * empty string, so the real outcome travels in resultCode and is read in handleResult on the
     * UI thread.
     */
    class UploadAttachmentsTask extends AsyncTask {
        final int UPLOAD_DONE = 1;
        final int COMPRESS_FAILED = 2;
        final int NO_NETWORK = 3;
        final int CANCELLED = 4;
        int resultCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the background work starts. handleResult
            // dismisses it on every error path.
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return uploadAttachments((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }

        /**
         * Only entries with an empty id or the failure marker are sent. A no-network or
         * compression-directory error stops the whole loop at once. A missing file or a server
         * rejection only marks that entry and moves on, so one bad file does not block the others.
         */
        protected String uploadAttachments(String... params) {
            resultCode = UPLOAD_DONE;

            for (PickedAttachment attachment : attachments) {
                // Cancellation is checked before each attachment and again just before the request
                // is executed.
                if (isCancelled()) {
                    resultCode = CANCELLED;
                    break;
                }
                if (attachment.id.length() == 0 || attachment.id.equals(FAILURE_STATUS)) {
                    String uploadFilePath = "";
                    if (attachment.needsCompression) { //right now only images
                        File cacheDir = new File(AppUtils.getUploadsDirectoryPath(context));
                        // The uploads directory is emptied before each compression, so it holds at
                        // most one resized copy at a time.
                        FileUtils.deleteRecursively(cacheDir);
                        if (!FileUtils.ensureDirectory(context, cacheDir.getAbsolutePath())) {
                            resultCode = COMPRESS_FAILED;
                            return "";
                        }
                        uploadFilePath = ImageUtils.resizeImage(
                                new File(attachment.path),
                                new File(AppUtils.getUploadsDirectoryPath(context)),
                                -1);
                        // codes "0" to "4" mean the compression failed
                        switch (uploadFilePath) {
                            case "0":
                            case "1":
                            case "2":
                            case "3":
                            case "4":
                                uploadFilePath = "";
                                break;
                        }
                    } else {
                        uploadFilePath = new File(attachment.path).getAbsolutePath();
                    }
                    // A failed compression leaves the path empty, and new File("") does not exist,
                    // so the entry is marked failed here.
                    File fileToUpload = new File(uploadFilePath);
                    if (!fileToUpload.exists()) {
                        attachment.id = FAILURE_STATUS;
                        continue;
                    }
                    RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), fileToUpload);
                    // The file is sent as the multipart field file, with a text part announcement
                    // naming the upload's purpose.
                    MultipartBody.Part file = MultipartBody.Part.createFormData("file", fileToUpload.getName(), requestBody);
                    try {
                        // Checked per attachment, so losing the network midway returns NO_NETWORK.
                        // Ids already stored are kept, and the next send retries only what is
                        // left.
                        if (!AppUtils.isNetworkAvailable(context)) {
                            resultCode = NO_NETWORK;
                            return "";
                        }
                        uploadCall = ApiClient.getInstance().getApiService().postChatDetails(
                                currentUser.token,
                                RequestBody.create(MediaType.parse("text/plain"), "announcement"),
                                file);
                        if (isCancelled()) {
                            resultCode = CANCELLED;
                            return "";
                        }
                        // A synchronous call is used because this already runs off the main
                        // thread. A non-2xx reply gives a null body, which throws and marks the
                        // entry failed.
                        Response response = uploadCall.execute();
                        String body = ((ResponseBody) response.body()).string();
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            attachment.id = jsonObject.getString("attachment_id");
                        } else {
                            attachment.id = FAILURE_STATUS;
                            if (jsonObject.getString("status").equalsIgnoreCase("error")) {
                                final String message = jsonObject.getString("messages");
                                // Toasts must be shown from the main thread, so the server message
                                // is posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // The match ignores case but otherwise needs this exact text. It
                                // turns compression on so the next send resizes the file before
                                // uploading.
                                if (message.equalsIgnoreCase("Image size is too large."))
                                    attachment.needsCompression = true;
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        attachment.id = FAILURE_STATUS;
                    }
                    // Runs after every attempt, success or failure, so no compressed copy is left
                    // behind.
                    FileUtils.deleteRecursively(new File(AppUtils.getUploadsDirectoryPath(context))); //clear cache
                }
            }
            return "";
        }

        /**
         * NO_NETWORK and COMPRESS_FAILED dismiss the dialog and keep the ids gathered so far.
         * UPLOAD_DONE refreshes the grid, because ids have changed, and submits only when no entry
         * is still empty or failure-marked. Otherwise it shows an alert, and the next send retries
         * only the failed entries. CANCELLED leaves everything as it is.
         */
        protected void handleResult(String uploadFilePath) {
            super.onPostExecute(uploadFilePath);
            switch (resultCode) {
                case NO_NETWORK:
                    AppUtils.dismissDialog(progressDialog);
                    Toast.makeText(context, "File uploading needs working internet connection", Toast.LENGTH_SHORT).show();
                    break;
                case COMPRESS_FAILED:
                    AppUtils.dismissDialog(progressDialog);
                    Toast.makeText(context, "Unable to get access to Device's Internal/External Memory for Image Compression!", Toast.LENGTH_LONG).show();
                    break;
                case UPLOAD_DONE:
                    attachmentAdapter.notifyDataSetChanged();
                    boolean isFailed = false;
                    for (PickedAttachment attachment : attachments) {
                        // The same test as in uploadAttachments decides what counts as not yet
                        // uploaded.
                        if (attachment.id.length() == 0 || attachment.id.equals(FAILURE_STATUS)) {
                            isFailed = true;
                            break;
                        }
                    }
                    if (isFailed) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new AlertDialog.Builder(context)
                                .setTitle("Error")
                                .setMessage("Some of your Attachment failed to upload.\nPlease try again!")
                                .setIcon(R.drawable.ic_alert_yellow)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else {
                        // The dialog stays up here, and submitAnnouncement reuses it rather than
                        // showing it a second time.
                        submitAnnouncement();
                    }
                    break;
                case CANCELLED:
                    break;//No need action
            }
        }
    }
}
