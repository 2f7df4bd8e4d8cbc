/*
 * Lets a signed-in user edit their phone, email and address (plus gender for the staff variant),
 * optionally replace the profile photo, and submit the form. The photo flow starts in
 * showAddAttachmentPopUp, which asks for storage permission and offers camera or gallery.
 * onActivityResult hands the chosen picture to cropImage for a square uCrop, then keeps the
 * cropped file in selectedImageFile and previews it. fetchPopupAd must run before either flow
 * because it sets cameraImagePath, which is both the camera output and the crop destination.
 * dismissPopupAd validates the fields and sends a multipart request whose endpoint depends on the
 * user type.
 */
package com.brirotro.edu.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.FileUtils;
import com.welrevo.activities.MyGalleryPickerActivity;
import com.yalantis.ucrop.UCrop;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EditProfileActivity extends BaseAppCompatActivity {

    private Context context;

    private EditText phoneField, emailField, addressField;
    private AppCompatButton updateButton;
    /**
     * userId is the account the update targets; onCreate sets it from the intent, falling back to
     * the signed-in user's masterUid.
     */
    private String imageUrl, userId;
    private ImageView profileImageView, editImageView;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick, a camera capture and a crop
     * apart; they are case labels in one switch, so they must stay distinct.
     */
    private final int galleryRequestCode = 59;
    private final int cameraRequestCode = 58;
    private final int cropRequestCode = 57;

    /**
     * Absolute path of the file fetchPopupAd last built; onActivityResult reads it for camera
     * results and cropImage writes the crop there, so it stays null until the camera or gallery
     * option has been picked.
     */
    private String cameraImagePath;
    /**
     * Cropped image chosen for upload; it stays null until a crop succeeds, and while null the
     * update request carries no file part.
     */
    private File selectedImageFile = null;
    /**
     * True when the launching intent carried a fromStaff extra; it shows the gender choice and
     * makes dismissPopupAd require one.
     */
    private boolean fromStaff = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        context = this;

        ApiClient.getInstance().createServiceWithInterceptor();
        setToolbarTitle(getString(R.string.toolbar_title_edit_profile));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAd(findViewById(R.id.adView), 59);

        phoneField = (EditText) findViewById(R.id.etPhoneNo);
        emailField = (EditText) findViewById(R.id.etEmail);
        addressField = (EditText) findViewById(R.id.etAddress);

        profileImageView = (ImageView) findViewById(R.id.ivProfileImage);
        editImageView = (ImageView) findViewById(R.id.ivEdit);
        // The two literals differ, so this comparison is false and the edit icon is shown.
        editImageView.setVisibility(("edulive".equals("imageenglishschool")) ? View.GONE : View.VISIBLE);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {

            phoneField.setText(intent.getStringExtra("phone"));
            emailField.setText(intent.getStringExtra("email"));
            addressField.setText(intent.getStringExtra("address"));
            imageUrl = intent.getStringExtra("imageUrl");
            // An empty or missing userID extra falls back to the signed-in user's masterUid.
            userId = (!TextUtils.isEmpty(intent.getStringExtra("userID"))) ? intent.getStringExtra("userID") : currentUser.masterUid;

            // Only the presence of the key matters, not its value. The gender extra selects Male
            // when it equals male in any case, and Female otherwise, so one button is always
            // preselected here.
            if (intent.hasExtra("fromStaff")) {
                fromStaff = true;
                findViewById(R.id.containerGender).setVisibility(View.VISIBLE);
                findViewById(R.id.tvStudentName).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvStudentName)).setText(intent.getStringExtra("student_name"));
                if (intent.getStringExtra("gender").equalsIgnoreCase("male")) {
                    ((RadioButton) findViewById(R.id.rbMale)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.rbFemale)).setChecked(true);
                }
            }
        }

        // Shows the current photo from the server URL; a new crop later replaces it through
        // loadProfileImageFromUri.
        loadProfileImageFromUrl(imageUrl);

        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAttachmentPopUp(v);
            }
        });

        updateButton = (AppCompatButton) findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates the form and submits it; see dismissPopupAd.
                dismissPopupAd();
            }
        });
    }

    /**
     * Both caches are bypassed so that a photo replaced at the same URL is fetched again rather
     * than shown stale. The default avatar covers both loading and failure, and CircleTransform
     * crops the image to a circle.
     */
    private void loadProfileImageFromUrl(String imageUrl) {
        Picasso.with(context)
                .load(imageUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_default_user_photo)
                .error(R.drawable.ic_default_user_photo)
                .transform(new CircleTransform())
                .into(profileImageView);
    }

    /**
     * Same request setup as loadProfileImageFromUrl, but for a local Uri such as the uCrop output,
     * so the preview shows the new crop at once.
     */
    private void loadProfileImageFromUri(Uri imageUri) {
        Picasso.with(context)
                .load(imageUri)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_default_user_photo)
                .error(R.drawable.ic_default_user_photo)
                .transform(new CircleTransform())
                .into(profileImageView);
    }

    /**
     * The menu appears only once WRITE_EXTERNAL_STORAGE is granted and both the uploads and camera
     * directories exist, since both flows write files there. If either directory cannot be made,
     * the user gets a toast and no menu.
     */
    public void showAddAttachmentPopUp(final View anchor) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (FileUtils.ensureDirectory(context, AppUtils.getUploadsDirectoryPath(context))
                                && FileUtils.ensureDirectory(context, AppUtils.getCameraDirectoryPath(context))
                                ) {
                            final PopupMenu popup = new PopupMenu(context, anchor);
                            popup.getMenuInflater().inflate(R.menu.popup_menu_profile_image_update, popup.getMenu());

                            popup.show();

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    switch (menuItem.getItemId()) {
                                        case R.id.camera:
                                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // resolveActivity returns null when no app handles
                                            // image capture; without this check
                                            // startActivityForResult would throw
                                            // ActivityNotFoundException.
                                            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                                File photoFile = null;
                                                // fetchPopupAd records the file in cameraImagePath;
                                                // onActivityResult later checks that path to see
                                                // whether the camera wrote anything.
                                                photoFile = fetchPopupAd();
                                                if (photoFile != null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(EditProfileActivity.this,
                                                                "com.brirotro.edu.provider",
                                                                photoFile));
                                                    } else {
                                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                                    }
                                                    startActivityForResult(cameraIntent, cameraRequestCode);
                                                }
                                            } else {
                                                Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                            }
                                            return false;
                                        case R.id.gallery:
                                            // No photo is taken here. The call only sets
                                            // cameraImagePath to a fresh file, which cropImage
                                            // later uses as the crop destination for the picked
                                            // image. If the directory cannot be made, the gallery
                                            // is not opened.
                                            if (fetchPopupAd() == null) {
                                                return false;
                                            }

                                            Intent galleryPickerIntent = new Intent(EditProfileActivity.this, MyGalleryPickerActivity.class);
                                            // Limits the picker to one image, though
                                            // onActivityResult still loops over whatever array
                                            // comes back.
                                            galleryPickerIntent.putExtra("maxSelectionLimit", 1);
                                            startActivityForResult(galleryPickerIntent, galleryRequestCode);
                                            return false;
                                        default:
                                            return false;
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Storage Write permission is needed to add or update profile image!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight to the system permission dialog without showing a
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();


    }

    /**
     * Builds, but does not create on disk, a timestamped JPEG path in the camera directory and
     * stores it in cameraImagePath. It returns null after a toast when the directory cannot be
     * ensured. Locale.ENGLISH keeps the yyyyMMdd_HHmmss stamp in ASCII digits on any device,
     * giving names of the form CamAttachment_<stamp>.jpg.
     */
    private File fetchPopupAd() {
        File photoFile = null;
        final String cameraDirectoryPath = AppUtils.getCameraDirectoryPath(context);
        File f = new File(cameraDirectoryPath);

        if (!FileUtils.ensureDirectory(context, cameraDirectoryPath)) {
            Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        photoFile = new File(f, "CamAttachment_" + timeStamp + ".jpg");
        cameraImagePath = photoFile.getAbsolutePath();

        return photoFile;
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: phone when the user
     * requires one, email format, gender for the staff variant, then network. Only after all of
     * them pass is the progress dialog shown, so a failed check never leaves it open.
     */
    private void dismissPopupAd() {
        hideKeyboard();

        if (TextUtils.isEmpty(phoneField.getText().toString().trim()) && (currentUser.isPhoneNumberRequired())) {
            Toast.makeText(context, "Please enter Phone Number!", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty email passes; only non-empty text must satisfy isValidEmail.
        if (!TextUtils.isEmpty(emailField.getText().toString().trim()) && !AppUtils.isValidEmail(emailField.getText().toString().trim())) {
            Toast.makeText(context, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
            return;
        }

        //validate gender here
        if (fromStaff) {
            if (!((RadioButton) findViewById(R.id.rbMale)).isChecked() &&
                    !((RadioButton) findViewById(R.id.rbFemale)).isChecked()) {
                Toast.makeText(context, "Please select Gender!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showNoInternetToast(context);
            return;
        }

        progressDialog.show();

        // The file part is optional: with no cropped image, body stays null and only the text
        // fields are sent.
        MultipartBody.Part body = null;
        if (selectedImageFile != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), selectedImageFile);
            body = MultipartBody.Part.createFormData("file", selectedImageFile.getName(), fileBody);
        }

        // The user type, compared in lower case, chooses the endpoint. Parents and students call
        // editProfile, and faculty and staff call postUpdateDetails. Any other type just closes
        // the dialog without sending anything.
        switch (currentUser.type.toLowerCase()) {
            case "parent":
            case "student":
                // Text fields go as text/plain parts in the order userId, phone, email, address,
                // followed by the optional file.
                ApiClient.getInstance().getApiService().editProfile(
                        currentUser.token,
                        RequestBody.create(MediaType.parse("text/plain"), userId),
                        RequestBody.create(MediaType.parse("text/plain"), phoneField.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), emailField.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), addressField.getText().toString().trim()),
                        body
                ).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // The server message is shown whether or not the update succeeded; a
                            // status other than ok leaves the screen open for another try.
                            Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                return;
                            }
                            // On success the cropped image is also copied to external storage
                            // under the app name's Pictures/Profile folder, named after the user's
                            // lower-cased name with a .png extension. The activity then closes
                            // with RESULT_OK.
                            if (selectedImageFile != null) {
                                FileUtils.copyUriToFile(
                                        EditProfileActivity.this,
                                        Uri.fromFile(selectedImageFile),
                                        Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/" + "Pictures" + "/Profile/",
                                        currentUser.name.toLowerCase() + ".png");
                            }
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The base callback may schedule a retry; while it does, the dialog stays
                        // open and no error is shown.
                        super.onFailure(call, t);
                        if (isRetrying()) {
                            return;
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
                break;
            case "faculty":
            case "staff":
                // The parameter order differs from editProfile: email comes before phone, then
                // gender (male if the Male button is checked, otherwise female), address, and the
                // userName intent extra.
                ApiClient.getInstance().getApiService().postUpdateDetails(
                        currentUser.token,
                        RequestBody.create(MediaType.parse("text/plain"), userId),
                        RequestBody.create(MediaType.parse("text/plain"), emailField.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), phoneField.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), ((RadioButton) findViewById(R.id.rbMale)).isChecked() ? "male" : "female"),
                        RequestBody.create(MediaType.parse("text/plain"), addressField.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), getIntent().getStringExtra("userName")),
                        body
                ).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                return;
                            }
                            if (selectedImageFile != null) {
                                FileUtils.copyUriToFile(
                                        EditProfileActivity.this,
                                        Uri.fromFile(selectedImageFile),
                                        Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/" + "Pictures" + "/Profile/",
                                        currentUser.name.toLowerCase() + ".png");
                            }
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) {
                            return;
                        }
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
                break;
            default:
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before leaving. The item still reaches the superclass,
                // because the switch falls through to the return.
                hideKeyboard();
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture may leave a file at cameraImagePath, so it is deleted before the
        // result-code check returns.
        if (resultCode == RESULT_CANCELED && requestCode == cameraRequestCode) {
            File file = new File(cameraImagePath);
            if (file.exists()) {
                file.delete();
            }
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // The camera result is handled before the null-data test because the photo is read from
        // cameraImagePath, not from data. It is cropped in place, since cropImage writes to that
        // same path.
        if (requestCode == cameraRequestCode) {
            if (new File(cameraImagePath).exists()) {
                cropImage(new File(cameraImagePath));
            } else {
                Toast.makeText(context, R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case galleryRequestCode:
                // Each path needs an extension. For photo.jpg the part after the last dot is jpg
                // and the file is cropped; a path with no dot gives an empty string and is skipped
                // with a toast.
                String[] selectedImageFilePathArray = data.getStringArrayExtra("selectedImagePathArray");
                for (String filePath : selectedImageFilePathArray) {
                    String ext = filePath.lastIndexOf(".") == -1 ? "" : filePath.substring(filePath.lastIndexOf(".")).replace(".", "");
                    if (ext.length() == 0) {
                        Toast.makeText(context, "Invalid File: " + filePath, Toast.LENGTH_SHORT).show();
                        continue;
                    }

                    cropImage(new File(filePath));
                }

                break;
            case cropRequestCode:
            case UCrop.REQUEST_CROP:
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri.getPath() == null) {
                    Toast.makeText(context, "Unable to get image!", Toast.LENGTH_SHORT).show();
                    return;
                }

                AppUtils.consumeMessage("CROPPED IMAGE: " + resultUri.getPath());
                // The cropped file is kept for upload and previewed; it is only sent when the user
                // presses update.
                selectedImageFile = new File(resultUri.getPath());
                loadProfileImageFromUri(resultUri);
                break;
            case UCrop.RESULT_ERROR:
                UCrop.getError(data);
                break;
        }
    }

    /**
     * Crops to a 1:1 ratio capped at 300 by 300 pixels and writes the result to cameraImagePath,
     * so fetchPopupAd must already have set that path. uCrop returns its result to
     * onActivityResult under UCrop.REQUEST_CROP.
     */
    private void cropImage(File imageFile) {
        UCrop.of(Uri.fromFile(imageFile), Uri.fromFile(new File(cameraImagePath)))
                .withAspectRatio(1, 1)
                .withMaxResultSize(300, 300)
                .start(EditProfileActivity.this);
    }
}
