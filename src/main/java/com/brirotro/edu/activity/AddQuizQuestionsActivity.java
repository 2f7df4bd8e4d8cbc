/*
 * Lets a user create, edit or delete one multiple-choice quiz question and fill a scratch field
 * with text read from a photo. onCreate reads the quiz and the optional existing question from
 * JSON intent extras, wires the side drawer and its puller handle, and fills the form in edit
 * mode. The send and delete menu items build a JSON body and post it through the shared API
 * service, and responseCallback closes the screen with RESULT_OK once the server reports "ok". The
 * OCR buttons reserve a file path in cameraImagePath, then go camera or gallery, crop, text
 * recognition, and end in ocrClipboardText. That path must be set before any crop or camera result
 * is handled.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ActionResult;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.QuizQuestion;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.FileUtils;
import com.welrevo.activities.MyGalleryPickerActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in the widget references below. quizCategory and quizQuestion are set once in
 * onCreate and read again at submit, at delete and when the menu is built.
 */
@SuppressWarnings("deprecation")
public class AddQuizQuestionsActivity extends BaseAppCompatActivity{

    DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View pullerView;

    private EditText questionText;

    CardView option1Card;
    CardView option2Card;
    CardView option3Card;
    CardView option4Card;
    CardView option5Card;

    RadioButton correctRadio1;
    RadioButton correctRadio2;
    RadioButton correctRadio3;
    RadioButton correctRadio4;
    RadioButton correctRadio5;

    private EditText option1Text;
    private EditText option2Text;
    private EditText option3Text;
    private EditText option4Text;
    private EditText option5Text;

    /**
     * Holds the text recognized in a cropped image so the user can copy it into the question or
     * the options.
     */
    private EditText ocrClipboardText;

    public List<ActionResult> optionBeans = new ArrayList<>();

    /**
     * Non-null only when an existing question was passed in; it switches the screen to edit mode,
     * adds question_id to the payload and allows the delete item.
     */
    private QuizQuestion quizQuestion;
    /**
     * Required: onCreate finishes the activity before any view setup when this extra is missing or
     * empty.
     */
    private Quiz quizCategory;
    /**
     * Index into quizCategory.difficulty, defaulting to 0; its level is sent as "difficulty" at
     * submit.
     */
    private int subCategoryIndex;

    /**
     * The three request codes differ so onActivityResult can tell camera, gallery and crop results
     * apart.
     */
    private final int galleryRequestCode = 59;
    private final int cameraRequestCode = 58;
    private final int cropRequestCode = 57;
    /**
     * Set by dismissPopupAd and read when the camera returns and by cropImage as the crop
     * destination; stays null until one of the OCR buttons has been used.
     */
    private String cameraImagePath;


    /*********************************************
     *  <p>Overridden onCreate() Method</p>
     *********************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quiz_questions);
        if(savedInstanceState != null) cameraImagePath = savedInstanceState.getString("cameraImagePath");

        // A missing or empty question extra simply means add mode; no error is shown.
        if(getIntent().hasExtra("quizQuestionsBean") && !TextUtils.isEmpty(getIntent().getStringExtra("quizQuestionsBean"))){
            quizQuestion = new Gson().fromJson(getIntent().getStringExtra("quizQuestionsBean"), QuizQuestion.class);
        }

        if(getIntent().hasExtra("quizCategoryBean") && !TextUtils.isEmpty(getIntent().getStringExtra("quizCategoryBean"))){
            quizCategory = new Gson().fromJson(getIntent().getStringExtra("quizCategoryBean"), Quiz.class);
        }
        else {
            // Without the quiz there is no quiz_id or difficulty to send, so the screen closes;
            // the return stops the rest of onCreate from touching views.
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // An out-of-range index fails only at submit, where the exception is caught and a generic
        // toast is shown.
        subCategoryIndex = getIntent().getIntExtra("selectedSubCategoryIndex", 0);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        pullerView = findViewById(R.id.viewPuller);




        // Widths are zero before the first layout pass, so the puller is placed from a one-time
        // layout listener that removes itself on its first call.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Pins the puller to the right edge: with a drawer width of 1080 and a puller
                // width of 60 it sits at 1020.
                pullerView.setTranslationX(drawerLayout.getWidth()-pullerView.getWidth());
            }
        });

        // Only ACTION_DOWN is acted on. Returning false leaves the touch unconsumed, so later
        // events of the gesture are not delivered to this listener.
        pullerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if ( (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) && (!drawerLayout.isDrawerOpen(GravityCompat.END)) ){
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    } else {
                        drawerLayout.closeDrawers();
                    }
                }
                return false;
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Keeps the puller glued to the drawer's left edge as it slides, offset by its own
                // width so it sits just outside the drawer.
                pullerView.setTranslationX(drawerView.getX() -pullerView.getWidth());
            }
            @Override public void onDrawerOpened(View drawerView) {}
            @Override public void onDrawerClosed(View drawerView) {}
            @Override public void onDrawerStateChanged(int newState) {}
        });



        questionText = (EditText) findViewById(R.id.etQuestion);

        option1Card = (CardView) findViewById(R.id.cvOption1);
        option2Card = (CardView) findViewById(R.id.cvOption2);
        option3Card = (CardView) findViewById(R.id.cvOption3);
        option4Card = (CardView) findViewById(R.id.cvOption4);
        option5Card = (CardView) findViewById(R.id.cvOption5);

        correctRadio1 = (RadioButton) findViewById(R.id.rbIsCorrect1);
        correctRadio2 = (RadioButton) findViewById(R.id.rbIsCorrect2);
        correctRadio3 = (RadioButton) findViewById(R.id.rbIsCorrect3);
        correctRadio4 = (RadioButton) findViewById(R.id.rbIsCorrect4);
        correctRadio5 = (RadioButton) findViewById(R.id.rbIsCorrect5);

        option1Text = (EditText) findViewById(R.id.etOption1);
        option2Text = (EditText) findViewById(R.id.etOption2);
        option3Text = (EditText) findViewById(R.id.etOption3);
        option4Text = (EditText) findViewById(R.id.etOption4);
        option5Text = (EditText) findViewById(R.id.etOption5);

        ocrClipboardText = (EditText) findViewById(R.id.etOCRClipBoard);

        optionBeans.add(new ActionResult());
        optionBeans.add(new ActionResult());
        optionBeans.add(new ActionResult());
        optionBeans.add(new ActionResult());
        optionBeans.add(new ActionResult());


        // Empties the temporary uploads and camera directories so files left from earlier sessions
        // do not pile up.
        if(savedInstanceState == null) fetchPopupAd();

        // Add mode preselects the first option as correct, so a new question always starts with
        // one radio checked.
        if(quizQuestion == null){
            setToolbarTitle(getString(R.string.add_quiz_question));
            onIsCorrectClick(correctRadio1);
        }
        else{
            setToolbarTitle(getString(R.string.edit_quiz_question));

            questionText.setText(quizQuestion.question);
            // Copies up to five server options into the five fields in order; any option beyond
            // the fifth is ignored. The radio of the question's correct option is checked, and
            // onIsCorrectClick unchecks the other radios.
            for(int i = 0; i < quizQuestion.options.size(); i++){
                switch (i){
                    case 0:
                        if (i == quizQuestion.correctOption) onIsCorrectClick(correctRadio1);
                        option1Text.setText(quizQuestion.options.get(i));
                        break;
                    case 1:
                        if (i == quizQuestion.correctOption) onIsCorrectClick(correctRadio2);
                        option2Text.setText(quizQuestion.options.get(i));
                        break;
                    case 2:
                        if (i == quizQuestion.correctOption) onIsCorrectClick(correctRadio3);
                        option3Text.setText(quizQuestion.options.get(i));
                        break;
                    case 3:
                        if (i == quizQuestion.correctOption) onIsCorrectClick(correctRadio4);
                        option4Text.setText(quizQuestion.options.get(i));
                        break;
                    case 4:
                        if (i == quizQuestion.correctOption) onIsCorrectClick(correctRadio5);
                        option5Text.setText(quizQuestion.options.get(i));
                        break;
                }
            }
        }


        /*Show the up button and hide the default title*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 82);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }


    /*********************************************
     * <p>Handle Back Button Pressed</p>
     *********************************************/
    @Override public void onBackPressed() {
        // The default back action runs only when neither drawer check, for RIGHT or for END,
        // holds.
        if ( (drawerLayout.isDrawerOpen(Gravity.RIGHT)) || (drawerLayout.isDrawerOpen(GravityCompat.END)) ){
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }


    /*********************************************
     * <p>Tool Bar Button Clicks</p>
     *********************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the send and delete branches break and fall through to the super call, so the
        // return value there comes from the base class.
        switch (item.getItemId()) {
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            case R.id.send:{

                // check for internet
                if(!AppUtils.isNetworkAvailable(getApplicationContext())){
                    AppUtils.showNoInternetToast(getApplicationContext());
                }

                else {
                    // Validation order: question text, then options 1 and 2 (only these two are
                    // required), then a checked radio, then a non-empty text for the checked
                    // option. Only the first failing rule is reported.
                    if (TextUtils.isEmpty(questionText.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), "Please enter the Question!", Toast.LENGTH_SHORT).show();
                    }
                    else if (TextUtils.isEmpty(option1Text.getText().toString().trim()) || TextUtils.isEmpty(option2Text.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), "Please enter at least two Options!", Toast.LENGTH_SHORT).show();
                    }
                    else if (!correctRadio1.isChecked() && !correctRadio2.isChecked() && !correctRadio3.isChecked() && !correctRadio3.isChecked() && !correctRadio4.isChecked() && !correctRadio5.isChecked()) {
                        Toast.makeText(getApplicationContext(), "Please choose one correct option!", Toast.LENGTH_SHORT).show();
                    }
                    else if (
                            (correctRadio1.isChecked() && TextUtils.isEmpty(option1Text.getText().toString().trim())) ||
                                    (correctRadio2.isChecked() && TextUtils.isEmpty(option2Text.getText().toString().trim())) ||
                                    (correctRadio3.isChecked() && TextUtils.isEmpty(option3Text.getText().toString().trim())) ||
                                    (correctRadio4.isChecked() && TextUtils.isEmpty(option4Text.getText().toString().trim())) ||
                                    (correctRadio5.isChecked() && TextUtils.isEmpty(option5Text.getText().toString().trim()))
                            ) {
                        Toast.makeText(getApplicationContext(), "Correct Option can't be empty!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Only reached once every rule above passes. Any exception while building
                        // the body, including a bad subCategoryIndex, ends in the generic toast
                        // without sending.
                        JSONObject json = new JSONObject();
                        RequestBody body=null;
                        try{
                            json.put("quiz_id", quizCategory.id);
                            json.put("difficulty",quizCategory.difficulty.get(subCategoryIndex).id);
                            json.put("question", questionText.getText().toString());
                            // Options whose trimmed text is empty are left out, but the kept ones
                            // are sent untrimmed.
                            List<String> options = new ArrayList<>();
                            if(!TextUtils.isEmpty(option1Text.getText().toString().trim()))
                                options.add(option1Text.getText().toString());
                            if(!TextUtils.isEmpty(option2Text.getText().toString().trim()))
                                options.add(option2Text.getText().toString());
                            if(!TextUtils.isEmpty(option3Text.getText().toString().trim()))
                                options.add(option3Text.getText().toString());
                            if(!TextUtils.isEmpty(option4Text.getText().toString().trim()))
                                options.add(option4Text.getText().toString());
                            if(!TextUtils.isEmpty(option5Text.getText().toString().trim()))
                                options.add(option5Text.getText().toString());
                            // Example: options "A", "B", "", "D", "" are sent as ["A","B","D"].
                            json.put("option", new JSONArray(options));

                            // right_option is the checked option's position in the sent (filtered)
                            // list, as a string.
                            EditText[] optionFields = {option1Text, option2Text, option3Text, option4Text, option5Text};
                            RadioButton[] correctRadios = {correctRadio1, correctRadio2, correctRadio3, correctRadio4, correctRadio5};
                            int rightOption = 0;
                            for (int k = 0; k < correctRadios.length; k++) {
                                if (correctRadios[k].isChecked()) {
                                    json.put("right_option", String.valueOf(rightOption));
                                    break;
                                }
                                if (!TextUtils.isEmpty(optionFields[k].getText().toString().trim()))
                                    rightOption++;
                            }

                            // The same endpoint handles add, edit and delete, chosen by the
                            // "action" field; edit also carries the existing question's id.
                            if(quizQuestion != null){
                                json.put("question_id", quizQuestion.id);
                                json.put("action", "edit");
                            }
                            else{
                                json.put("action", "add");
                            }
                            // The JSON is sent as UTF-8 bytes with an application/json media type.
                            body= RequestBody.create(MediaType.parse("application/json"),json.toString().getBytes("UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            return super.onOptionsItemSelected(item);
                        }

                        // hide keyboard
                        hideKeyboard();
                        // The dialog is shown before enqueueing; responseCallback dismisses it on
                        // response, and on failure unless a retry is under way.
                        progressDialog.show();
                        // send request
                        ApiClient.getInstance().getApiService().saveQuestion(currentUser.token, body).enqueue(responseCallback);
                    }
                }


                break;
            }
            // The delete item is only shown in edit mode (see onCreateOptionsMenu), but the id is
            // checked again before sending.
            case R.id.delete:{
                new AlertDialog.Builder(this)
                        .setTitle("Confirm Delete")
                        .setMessage("Are you sure you want to delete this Question?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // check for internet
                                if(!AppUtils.isNetworkAvailable(getApplicationContext())){
                                    AppUtils.showNoInternetToast(getApplicationContext());
                                }
                                else {

                                    // An id of 0 is treated as not saved on the server, so no
                                    // request is sent and "Invalid ID!" is shown.
                                    if(quizQuestion != null && quizQuestion.id != 0){
                                        JSONObject json = new JSONObject();
                                        RequestBody body=null;
                                        try{
                                            json.put("question_id", quizQuestion.id);
                                            json.put("action","delete");
                                            // The delete payload carries only the question id and
                                            // the action, with no quiz or option data.
                                            body= RequestBody.create(MediaType.parse("application/json"),json.toString().getBytes("UTF-8"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // hide keyboard
                                        hideKeyboard();
                                        progressDialog.show();
                                        // send request
                                        ApiClient.getInstance().getApiService().saveQuestion(currentUser.token, body).enqueue(responseCallback);
                                    }
                                    else Toast.makeText(getApplicationContext(), "Invalid ID!", Toast.LENGTH_SHORT).show();
                                }
                            }})
                        .setNegativeButton("No", null)
                        .create()
                        .show();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Deletes the uploads and camera scratch directories under the app's storage; called once from
     * onCreate before any capture can start.
     */
    private void fetchPopupAd(){
        // clear the temporary uploads directory
        FileUtils.deleteRecursively(new File(AppUtils.getUploadsDirectoryPath(getApplicationContext())));

        // clear the temporary camera directory
        FileUtils.deleteRecursively(new File(AppUtils.getCameraDirectoryPath(getApplicationContext())));
    }

    /*********************************************
     * <p>Set the toolbar menu for this activity</p>
     *********************************************/
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the send and delete items; this runs after onCreate has set quizQuestion.
        getMenuInflater().inflate(R.menu.menu_add_quiz_question, menu);
        // setting delete option visibility according to user profile
        menu.findItem(R.id.delete).setVisible( (quizQuestion != null) && (getUserProfile() != null) && (getUserProfile().quiz.delete == 1) );
        // The delete item is visible only in edit mode and when the user profile exists with
        // permissions.canDelete equal to 1.
        return true;
    }


    /*********************************************
     * <p>Radio Buttons allow single Selection Only</p>
     *********************************************/
    public void onIsCorrectClick(View v)
    {
        // Selects the radio by the tag of the tapped view ("1" to "5") and unchecks the other
        // four, so exactly one stays checked. A view with any other tag changes nothing. onCreate
        // relies on each radio's tag matching its position.
        switch (v.getTag().toString()){
            case "1":
                correctRadio1.setChecked(true);
                correctRadio2.setChecked(false);
                correctRadio3.setChecked(false);
                correctRadio4.setChecked(false);
                correctRadio5.setChecked(false);
                break;
            case "2":
                correctRadio2.setChecked(true);
                correctRadio1.setChecked(false);
                correctRadio3.setChecked(false);
                correctRadio4.setChecked(false);
                correctRadio5.setChecked(false);
                break;
            case "3":
                correctRadio3.setChecked(true);
                correctRadio2.setChecked(false);
                correctRadio1.setChecked(false);
                correctRadio4.setChecked(false);
                correctRadio5.setChecked(false);
                break;
            case "4":
                correctRadio4.setChecked(true);
                correctRadio2.setChecked(false);
                correctRadio3.setChecked(false);
                correctRadio1.setChecked(false);
                correctRadio5.setChecked(false);
                break;
            case "5":
                correctRadio5.setChecked(true);
                correctRadio2.setChecked(false);
                correctRadio3.setChecked(false);
                correctRadio4.setChecked(false);
                correctRadio1.setChecked(false);
                break;
        }
    }

    /**
     * Ensures the camera scratch directory exists and reserves a file path in it. It returns null
     * when the directory cannot be made; it does not create the file itself.
     */
    private File dismissPopupAd(){
        File appDirectory = new File(AppUtils.getCameraDirectoryPath(getApplicationContext()));
        if(!FileUtils.ensureDirectory(getApplicationContext(), AppUtils.getCameraDirectoryPath(getApplicationContext()))){
            Toast.makeText(getApplicationContext(), "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Names have one-second resolution in the pattern CamAttachment_yyyyMMdd_HHmmss.jpg.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File outputFile = new File(appDirectory, "CamAttachment_" + timeStamp + ".jpg");
        // This path is shared state: the camera writes here, and cropImage later writes its output
        // to the same path.
        cameraImagePath = outputFile.getAbsolutePath();
        return outputFile;
    }

    public void onClickOCRCamera(View v){
        hideKeyboard();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checking for a handler first avoids a crash from starting an intent that no installed
        // app can handle.
        if (i.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File imageFile = dismissPopupAd();
            if (imageFile == null) {
                // Error occurred while creating the File
                Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.brirotro.edu.provider", imageFile));
            else i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            // The camera result arrives in onActivityResult under cameraRequestCode and is read
            // from cameraImagePath, not from the returned intent.
            startActivityForResult(i, cameraRequestCode);
        }
        else Toast.makeText(getApplicationContext(), "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The gallery path still reserves a camera file, because cropImage writes its output to
     * cameraImagePath.
     */
    public void onClickOCRGallery(View v){
        hideKeyboard();
        // create the attachments directory if not created
        File imageFile = dismissPopupAd();
        if (imageFile == null) {
            // Error occurred while creating the File
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // open media gallery picker
        Intent i = new Intent(AddQuizQuestionsActivity.this, MyGalleryPickerActivity.class);
        // Limits the picker to one image, though the result is still read as an array.
        i.putExtra("maxSelectionLimit", 1);
        startActivityForResult(i, galleryRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_CANCELED, RESULT_OK and UCrop.RESULT_ERROR are handled; any other result
        // code is ignored.
        if(resultCode == RESULT_CANCELED){

            // A cancelled capture removes whatever the camera app may have left at the reserved
            // path. A cancelled gallery pick or crop needs no cleanup.
            if(requestCode == cameraRequestCode){
                // user cancelled camera capture
                // remove the temporarily created image file
                File imageFile = new File(cameraImagePath);
                if(imageFile.exists()) //noinspection ResultOfMethodCallIgnored
                    imageFile.delete();
            }

        } else if(resultCode == RESULT_OK || resultCode == UCrop.RESULT_ERROR){

            // only the camera result comes without data
            if(requestCode != cameraRequestCode && data == null){
                // The camera writes to EXTRA_OUTPUT and may return null data, so only the other
                // requests bail out on missing data.
                return;
            }

            switch (resultCode == UCrop.RESULT_ERROR ? UCrop.RESULT_ERROR : requestCode){
                case cameraRequestCode:
                    // A missing file after RESULT_OK means the camera app did not write to the
                    // reserved path.
                    if(!( new File( cameraImagePath).exists() )){
                        Toast.makeText(getApplicationContext(), R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        cropImage(new File(cameraImagePath));
                    }
                    break;

                // Each selected path is checked for an extension before cropping. "/x/photo.jpg"
                // gives "jpg" and is cropped, while "/x/IMG" or "/x/a." gives "" and is reported
                // as invalid.
                case galleryRequestCode:
                    // catch the selection result
                    String[] paths = data.getStringArrayExtra("selectedImagePathArray");
                    for (String path : paths) {
                        // FILE EXTENSION CHECK
                        String ext = "";
                        if (path.lastIndexOf(".") != -1) {
                            ext = path.substring(path.lastIndexOf("."));
                            ext = ext.replace(".", "");
                        }
                        if (ext.length() == 0) {
                            Toast.makeText(getApplicationContext(), "Invalid File: " + path, Toast.LENGTH_SHORT).show();
                        } else {
                            cropImage(new File(path));
                        }
                    }
                    break;

                // Both crop codes share one branch that reads the cropped file's URI from the
                // result intent.
                case cropRequestCode:
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);
                    // A URI without a path cannot be turned into a File, so the branch stops here
                    // with a toast.
                    if(resultUri.getPath() == null){
                        Toast.makeText(getApplicationContext(), "Unable to get image!", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    AppUtils.consumeMessage("CROPPED IMAGE: " + resultUri.getPath());
                    // The cropped file is normally cameraImagePath, since cropImage passes that
                    // path as its destination.
                    File file = new File(resultUri.getPath());
                    if(!file.exists()){
                        Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // ARGB_8888 is requested so the recognizer gets a full-colour bitmap. If
                    // decoding fails the bitmap is null and the branch ends silently.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if(bitmap != null){
                        // Recognition runs off the main thread. onPreExecute shows the progress
                        // dialog, and onPostExecute dismisses it and writes the result to the OCR
                        // field.
                        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            private StringBuffer recognizedText;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog.show();
                            }

                            @Override
                            protected Void doInBackground(Void... params) {

                                TextRecognizer textRecognizer = new TextRecognizer.Builder(AddQuizQuestionsActivity.this).build();
                                // When the recognizer is not operational, this only logs and
                                // checks storage; detection is still attempted below.
                                if (!textRecognizer.isOperational() ){
                                    Log.w("myTAG", "Detector dependencies are not yet available.");
                                    IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                                    // Registering a null receiver returns the current sticky
                                    // storage-low broadcast. A non-null result means the device is
                                    // flagged as low on storage.
                                    boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
                                    if (hasLowStorage) {
                                        // toasts must be shown on the main thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(),"Ocr dependencies cannot be downloaded due to low device storage",Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        Log.w("myTAG", "Ocr dependencies cannot be downloaded due to low device storage");
                                    }
                                }
                                // Detected blocks come back in a SparseArray keyed by id, so they
                                // are walked by position with keyAt.
                                SparseArray<TextBlock> textBlocks = textRecognizer.detect(new Frame.Builder().setBitmap(bitmap).build());
                                textRecognizer.release();
                                // Blocks are joined with no separator: "What is" and "2+2?" become
                                // "What is2+2?".
                                recognizedText = new StringBuffer("");
                                for (int i = 0; i < textBlocks.size(); i++) {
                                    TextBlock value = textBlocks.get(textBlocks.keyAt(i));
                                    Log.d("myTAG", "VALUE: " + value.getValue());
                                    recognizedText.append(value.getValue());
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // show the recognized text to the user
                                progressDialog.dismiss();
                                // Whitespace-only output counts as no text found, and the OCR
                                // field is left as it was.
                                if(TextUtils.isEmpty(recognizedText.toString().trim()))
                                    Toast.makeText(getApplicationContext(), "Unable to find any text on the image!", Toast.LENGTH_SHORT).show();
                                else{
                                    ocrClipboardText.setText(recognizedText);
                                }
                            }
                        };
                        task.execute();
                    }

                    break;
                // Shows the error message from the result intent, or the generic text when none is
                // given.
                case UCrop.RESULT_ERROR:
                    final Throwable cropError = UCrop.getError(data);
                    Toast.makeText(getApplicationContext(), cropError != null ? cropError.getMessage() : getString(R.string.toast_something_went_wrong), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    }

    /**
     * Opens the crop screen with a free-form frame, every gesture enabled on every tab, and the
     * bottom controls hidden; the result returns through onActivityResult.
     */
    private void cropImage(File file){
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(true);
        options.setStatusBarColor(getResources().getColor(R.color.purple));
        options.setToolbarColor(getResources().getColor(R.color.purple));
        options.setToolbarTitle("Crop Image");
        options.setHideBottomControls(true);
        options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL);

        // Source and destination may be the same file in the camera flow, so the crop replaces the
        // captured photo. cameraImagePath must already be set or this line throws.
        UCrop.of(Uri.fromFile(file), Uri.fromFile(new File(cameraImagePath)))
                .withOptions(options)
                .start(AddQuizQuestionsActivity.this);
    }




/*********************************************
 *  <p>API RESPONSE CALLBACK</p>
 ********************************************/
    private ApiCallback<ResponseBody> responseCallback = new ApiCallback<ResponseBody>(progressDialog) {
        // For a non-2xx response Retrofit's body() is null, so the parse throws and the generic
        // toast below is shown.
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // hide progress dialog
            if(AddQuizQuestionsActivity.this.progressDialog.isShowing()) AddQuizQuestionsActivity.this.progressDialog.dismiss();

            try {

                // attempt parsing
                JSONObject responseJson = new JSONObject(response.body().string());
                // The server's "messages" text is shown for both success and failure statuses.
                Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                // Only a status of "ok" (any case) closes the screen with RESULT_OK; otherwise the
                // form stays open for another try.
                if(responseJson.getString("status").equalsIgnoreCase("ok")){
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
            // The base class handles the failure first and may start a retry.
            super.onFailure(call, t);

            // While a retry is under way the progress dialog is left showing so the user keeps
            // waiting.
            if(isRetrying()) return;

            // hide progress dialog
            if(AddQuizQuestionsActivity.this.progressDialog.isShowing()) AddQuizQuestionsActivity.this.progressDialog.dismiss();
        }
    };
}
