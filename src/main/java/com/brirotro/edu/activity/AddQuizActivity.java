/*
 * Lets a user create a quiz or edit an existing one, and sends it to the server as JSON. A
 * non-empty "quizCategoryBean" extra, parsed with Gson into quizBean, switches the screen into
 * edit mode. In edit mode the fields are prefilled and most are locked; only the classes and the
 * active and notify switches stay editable. Standards, divisions and difficulties are fetched on
 * demand and cached in the list fields; the pick dialogs turn choices into tokens in two token
 * views. On the send menu item the inputs are checked in order, one JSON body is built, and
 * quizSaveCallback handles the reply for both the add and update calls.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.beans.Difficulty;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.utils.AnnouncementUserCompletionView1;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.SimpleTokenStringView;
import com.tokenautocomplete.TokenCompleteTextView;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * quizBean doubles as the mode flag. Null means add mode; non-null means edit mode, and it
 * supplies quiz_id on send.
 */
public class AddQuizActivity extends BaseAppCompatActivity {

    private EditText quizNameInput;
    private SimpleTokenStringView difficultiesView;
    private AnnouncementUserCompletionView1 classesView;

    private EditText timeInput;
    private EditText marksInput;
    private ImageView addClassesButton;

    /**
     * Assigned only in onCreate, from the intent extra, and never reassigned, so the mode is fixed
     * for the life of the activity.
     */
    private Quiz quizBean;

    /**
     * This same list instance backs standardAdapter. It is cleared and refilled in place and never
     * replaced, so the dialog always shows the latest names.
     */
    private List<String> standardNames = new ArrayList<>();
    /**
     * Refilled for each standard the user picks. When it is non-empty, index 0 is always the "ALL"
     * entry, and SelectableItemAdapter depends on that position.
     */
    private List<SelectableItem> divisionItems = new ArrayList<>();
    /**
     * Cached after the first successful fetch, so later taps on the difficulty button reopen the
     * dialog without a network call. Each entry's selected flag is rebuilt from the tokens
     * whenever the dialog opens.
     */
    private List<SelectableItem> difficultyItems = new ArrayList<>();

    private ArrayAdapter standardAdapter;
    /**
     * Kept in a field so the OK handler in showDifficultyDialog can read the selections from the
     * adapter that was actually shown.
     */
    SelectableItemAdapter difficultyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quiz);

        if (getIntent().hasExtra("quizCategoryBean") && !TextUtils.isEmpty(getIntent().getStringExtra("quizCategoryBean"))) {
            quizBean = new Gson().fromJson(getIntent().getStringExtra("quizCategoryBean"), Quiz.class);
        }

        quizNameInput = (EditText) findViewById(R.id.etQuizName);
        timeInput = (EditText) findViewById(R.id.etTimePerQuestion);
        marksInput = (EditText) findViewById(R.id.etMarksPerQuestion);
        addClassesButton = (ImageView) findViewById(R.id.ivAddClasses);

        difficultiesView = (SimpleTokenStringView) findViewById(R.id.tokenViewDifficulties);
        difficultiesView.allowCollapse(false);
        difficultiesView.allowDuplicates(false);
        difficultiesView.setThreshold(0);
        difficultiesView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // Returning true consumes every key event, so nothing can be typed into the field.
        // Difficulty tokens can only come from the dialog.
        difficultiesView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });
        difficultiesView.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object o) {
                selectDifficulty((SimpleTokenStringView.TokenItem) o);
            }

            public void selectDifficulty(SimpleTokenStringView.TokenItem tokenItem) {
            }

            @Override
            public void onTokenRemoved(Object o) {
                deselectDifficulty((SimpleTokenStringView.TokenItem) o);
            }

            // Clears the selected flag of each cached item whose id matches the token's tokenId.
            // Without this, the next showDifficultyDialog would still see the item as chosen,
            // although that method also resyncs the flags from the tokens.
            public void deselectDifficulty(SimpleTokenStringView.TokenItem tokenItem) {
                for (SelectableItem difficultyItem : difficultyItems) {
                    if (tokenItem.tokenId.equals(difficultyItem.id)) {
                        difficultyItem.selected = false;
                    }
                }
            }
        });

        classesView = (AnnouncementUserCompletionView1) findViewById(R.id.tokenViewSelectedClasses);
        classesView.allowCollapse(false);
        classesView.allowDuplicates(false);
        classesView.setThreshold(0);
        classesView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        classesView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });

        // The handlers below compare the standard and division of the class tokens. In both views,
        // tokens are only added or removed, or removed from getObjects().
        classesView.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object o) {
                applyAllClassRule((ClassSection) o);
            }

            // An "ALL" division excludes single divisions of the same standard, and the empty placeholder goes once a real class is picked
            public void applyAllClassRule(ClassSection store) {
                if (store.division.equals("ALL")) {
                    for (ClassSection item : classesView.getObjects()) {
                        if (item.standard.length() == 0) {
                            classesView.removeObject(item);
                        } else if (item.standard.equals(store.standard) && !item.division.equals("ALL")) {
                            classesView.removeObject(item);
                        }
                    }
                } else if (store.standard.length() != 0) {
                    // For a token with a standard whose division is not "ALL", every token with an
                    // empty standard is removed, and so is a token of the same standard whose
                    // division is "ALL". For example, picking ("5", "A") while ("5", "ALL") is
                    // present removes ("5", "ALL").
                    for (ClassSection sc2Store : classesView.getObjects()) {
                        if (sc2Store.standard.length() == 0) {
                            classesView.removeObject(sc2Store);
                        } else {
                            if (sc2Store.standard.equals(store.standard)) {
                                if (sc2Store.division.equals("ALL")) {
                                    classesView.removeObject(sc2Store);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onTokenRemoved(Object o) {
                ensurePlaceholderClass((ClassSection) o);
            }

            // If the view has no objects left, a new ("", "") token is added. Otherwise the
            // given object is removed from the list that getObjects() returns.
            public void ensurePlaceholderClass(ClassSection sc2Store) {
                if (classesView.getObjects().size() == 0) classesView.addObject(new ClassSection("", ""));
                else
                    classesView.getObjects().remove(sc2Store);
            }
        });


        // The adapter is built once, over standardNames, so it reflects whatever the list holds
        // when showStandardDialog runs.
        standardAdapter = new ArrayAdapter(getApplicationContext(), R.layout.row_dialog_spinner, standardNames);

        addClassesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Standards are fetched only while the cache is empty. After one successful,
                // non-empty load, taps go straight to the dialog.
                if (standardNames.size() == 0) {
                    if (!AppUtils.isNetworkAvailable(AddQuizActivity.this)) {
                        AppUtils.showNoInternetToast(getApplicationContext());
                        return;
                    }
                    progressDialog.show();
                    ApiClient.getInstance().getApiService().getStandards(currentUser.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // The progress dialog is dismissed first, so it also closes when
                                // parsing below throws into the catch block.
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                String jsonResponse = response.body().string();

                                JSONArray jsonArray = new JSONArray(jsonResponse);

                                standardNames.clear();

                                // An empty array ends with a toast built from the "standard"
                                // preference string plus "s not available". The list stays empty,
                                // so the next tap fetches again.
                                if (jsonArray.toString().equalsIgnoreCase("[]")) {
                                    AppUtils.showToast(getApplicationContext(), getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
                                } else {

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        standardNames.add(jsonArray.get(i).toString());
                                    }

                                    showStandardDialog();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            if (isRetrying()) {
                                return;
                            }
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                        }
                    });
                } else {
                    showStandardDialog();
                }
            }
        });

        // Fetches quiz difficulties on first use and expects an object with "status", "messages"
        // and a "data" array of difficulty_name/difficulty_id pairs.
        findViewById(R.id.ivAddDifficulty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the difficulty view is disabled, and this early return also stops
                // the dialog from opening.
                if (quizBean != null)
                    return;
                if (difficultyItems.isEmpty()) {
                    if (!AppUtils.isNetworkAvailable(AddQuizActivity.this)) {
                        AppUtils.showNoInternetToast(getApplicationContext());
                        return;
                    }
                    progressDialog.show();
                    ApiClient.getInstance().getApiService().getDifficulty(currentUser.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                // A status other than "ok" shows the server's "messages" text and
                                // leaves the cache untouched, so the next tap tries again.
                                if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                    Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                difficultyItems.clear();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each item stores the display name as name and difficulty_id
                                    // as id. The id is what later becomes the token's tokenId and
                                    // what is sent to the server.
                                    difficultyItems.add(new SelectableItem(jsonArray.getJSONObject(i).getString("difficulty_name"), jsonArray.getJSONObject(i).getString("difficulty_id")));
                                }

                                showDifficultyDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            if (isRetrying()) {
                                return;
                            }
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                        }
                    });
                } else {
                    showDifficultyDialog();
                }
            }
        });

        // Add mode starts the class view with one ("", "") placeholder token. On send, an empty standard
        // in the first token means "ALL" classes.
        if (quizBean == null) {
            setToolbarTitle(getString(R.string.add_quiz));
            classesView.addObject(new ClassSection("", ""));
        } else {
            setToolbarTitle(getString(R.string.edit_quiz));
            quizNameInput.setText(quizBean.title);
            // The (int) cast drops any fractional part of the stored value before it is shown in
            // the text box.
            timeInput.setText(String.valueOf((int) quizBean.time));
            marksInput.setText(String.valueOf((int) quizBean.marks));
            // The difficulty id is converted to a string, so it matches the string ids that the
            // fetched SelectableItems carry.
            for (Difficulty difficulty : quizBean.difficulty) {
                difficultiesView.addObject(new SimpleTokenStringView.TokenItem(String.valueOf(difficulty.id), difficulty.title));
            }
            if (quizBean.classes != null) {

                // A stored class list of exactly one entry, with standard "ALL" and an empty
                // division, is shown as the placeholder token. The send path turns that token back
                // into ["ALL"], so the two paths match.
                if (quizBean.classes.size() == 1 && quizBean.classes.get(0).standard.equals("ALL") && TextUtils.isEmpty(quizBean.classes.get(0).division))
                    classesView.addObject(new ClassSection("", ""));
                else
                    for (Quiz.QuizClass aClass : quizBean.classes) {
                        classesView.addObject(new ClassSection(aClass.standard, aClass.division));
                    }

            }

            // Name, time, marks and difficulties are locked in edit mode and their containers are
            // dimmed to 0.3 alpha. The send path still reads these fields and sends their
            // prefilled values.
            quizNameInput.setEnabled(false);
            timeInput.setEnabled(false);
            marksInput.setEnabled(false);
            difficultiesView.setEnabled(false);
            // TokenClickStyle.None replaces the Delete style set earlier, so tapping a difficulty
            // token no longer removes it.
            difficultiesView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);
            findViewById(R.id.containerQuizName).setAlpha(.3f);
            findViewById(R.id.containerQuizDifficulty).setAlpha(.3f);
            findViewById(R.id.containerQuizTimePerQuestion).setAlpha(.3f);
            findViewById(R.id.containerQuizMarksPerQuestion).setAlpha(.3f);

            findViewById(R.id.containerQuizUpdateFields).setVisibility(View.VISIBLE);
            SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switchIsActive);
            // The listener is attached before setChecked below, so the initial state also fires
            // it. The notify switch is only visible while the quiz is active.
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    findViewById(R.id.switchNotifyUsers).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
            switchCompat.setChecked(quizBean.isActive);
            // Visibility is also set directly. If isActive is false, setChecked(false) on a switch
            // that is already off fires no change, so the listener would not hide the notify
            // switch.
            findViewById(R.id.switchNotifyUsers).setVisibility(quizBean.isActive ? View.VISIBLE : View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loadAd(findViewById(R.id.adView), 83);

        ApiClient.getInstance().createServiceWithInterceptor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                return true;
            // Validation runs in this order: name, classes, difficulties, time, then marks. The
            // first failure shows a toast and returns without sending.
            case R.id.send:
                if (!AppUtils.isNetworkAvailable(this)) {
                    AppUtils.showNoInternetToast(getApplicationContext());
                } else {
                    if (TextUtils.isEmpty(quizNameInput.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), "Please enter the Quiz Name!", Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }
                    // The ("", "") placeholder counts as a selection here, so "all classes" passes
                    // this check.
                    List<ClassSection> stores = classesView.getObjects();
                    if (stores == null || stores.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Please select Classes", Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }
                    List<SimpleTokenStringView.TokenItem> difficulties = difficultiesView.getObjects();
                    if (difficulties == null || difficulties.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Please select at least one Difficulty level!", Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }
                    if (TextUtils.isEmpty(timeInput.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), "Please set the value for Time per Question!", Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }

                    if (TextUtils.isEmpty(marksInput.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), "Please set the value for Marks per Question!", Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }

                    JSONObject jsonObject = new JSONObject();
                    RequestBody requestBody;
                    try {
                        jsonObject.put("quiz_name", quizNameInput.getText().toString());

                        // The values sent under "difficulty_name" are the tokens' tokenId values,
                        // meaning the difficulty ids, not the display names.
                        List<String> difficultyNames = new ArrayList<>();
                        for (SimpleTokenStringView.TokenItem tokenItem : difficultiesView.getObjects()) {
                            difficultyNames.add(tokenItem.tokenId);
                        }

                        jsonObject.put("difficulty_name", new JSONArray(difficultyNames));

                        // The empty placeholder token stands for all classes
                        if (stores.get(0).standard.length() == 0) {
                            jsonObject.put("classes", new JSONArray().put("ALL"));
                        } else {
                            // Otherwise Gson serializes the token objects. The JSON keys follow
                            // the field names of that token class, and the result is parsed back
                            // into a JSONArray so it nests as an array and not as a string.
                            jsonObject.put("classes", new JSONArray(new Gson().toJson(stores)));
                        }

                        jsonObject.put("time", timeInput.getText().toString());
                        jsonObject.put("marks", marksInput.getText().toString());

                        if (quizBean != null) {
                            // Only updates carry quiz_id, status and notify. Status is 1 when the
                            // active switch is on and 0 otherwise.
                            jsonObject.put("quiz_id", quizBean.id);
                            jsonObject.put("status", ((SwitchCompat) findViewById(R.id.switchIsActive)).isChecked() ? 1 : 0);
                            // Notify is 1 only when both switches are on. For example, active on
                            // with notify off gives 0, and active off gives 0 whatever the notify
                            // switch shows.
                            jsonObject.put("notify", !((SwitchCompat) findViewById(R.id.switchIsActive)).isChecked() || !((SwitchCompat) findViewById(R.id.switchNotifyUsers)).isChecked() ? 0 : 1);
                        }

                        // The body is encoded as UTF-8 bytes with the application/json media type.
                        // A failure while building the JSON shows a toast and sends nothing.
                        requestBody = RequestBody.create(MediaType.parse("application/json"),
                                jsonObject.toString().getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }

                    hideKeyboard();
                    progressDialog.show();
                    // The same body and callback serve both calls; only the endpoint differs by
                    // mode.
                    if (quizBean != null) {
                        ApiClient.getInstance().getApiService().updateQuizClass(currentUser.token, requestBody).enqueue(quizSaveCallback);
                    } else {
                        ApiClient.getInstance().getApiService().saveQuizInfo(currentUser.token, requestBody).enqueue(quizSaveCallback);
                    }

                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by addQuiz and updateQuiz. It is created as the field is initialised, so it receives
     * the progressDialog value the activity holds at that moment.
     */
    private ApiCallback<ResponseBody> quizSaveCallback = new ApiCallback<ResponseBody>(progressDialog) {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // Dismissed before parsing, so the dialog closes even if the body cannot be read.
            if (progressDialog.isShowing()) progressDialog.dismiss();

            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                // The server's "messages" text is always shown. Only a status of "ok" sets
                // RESULT_OK and closes the screen; any other status leaves the form open for
                // another try.
                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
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
            // When isRetrying() is true, the return keeps the progress dialog up. Otherwise the
            // dialog is closed without a toast.
            super.onFailure(call, t);
            if (isRetrying()) {
                return;
            }
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    };

    /**
     * Shows the cached standards with no row preselected (index -1). Picking one fetches its
     * divisions and then opens showDivisionDialog.
     */
    private void showStandardDialog() {
        new AlertDialog.Builder(AddQuizActivity.this)
                .setTitle("Standard")
                .setSingleChoiceItems(standardAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Final, so the async callback can pass the chosen standard on to
                        // showDivisionDialog.
                        final String standardName = standardNames.get(which);
                        if (AppUtils.isNetworkAvailable(AddQuizActivity.this)) {
                            progressDialog.show();

                            ApiClient.getInstance().getApiService().getAttendanceDivision(currentUser.token, standardName).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {
                                        // The dialog is dismissed before the JSON is parsed, so a
                                        // parse error does not leave it up behind the toast.
                                        if (progressDialog.isShowing()) progressDialog.dismiss();

                                        String jsonResponse = response.body().string();

                                        JSONArray jsonArray = new JSONArray(jsonResponse);
                                        divisionItems.clear();
                                        // "ALL" is added at index 0 only when real divisions
                                        // exist. An empty result clears the list and still opens
                                        // an empty division dialog.
                                        if (!jsonArray.toString().equalsIgnoreCase("[]")) {
                                            divisionItems.add(new SelectableItem("ALL"));
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                divisionItems.add(new SelectableItem(jsonArray.get(i).toString()));
                                            }
                                        }
                                        // The standard dialog closes only on a parsed reply. On a
                                        // network failure or a parse error it stays open, so the
                                        // user can pick again.
                                        dialog.dismiss();
                                        showDivisionDialog(standardName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    super.onFailure(call, t);
                                    if (isRetrying()) {
                                        return;
                                    }
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                }
                            });
                        } else {
                            AppUtils.showNoInternetToast(getApplicationContext());
                        }
                    }
                })
                .show();
    }

    /**
     * A multi-select list of divisionItems in the mode where "ALL" and the single divisions
     * exclude each other. OK adds one (standard, name) token to classesView for each checked
     * row, in list order.
     */
    private void showDivisionDialog(final String standard) {
        final SelectableItemAdapter adapter = new SelectableItemAdapter(divisionItems, false);
        new AlertDialog.Builder(AddQuizActivity.this)
                .setTitle("Division")
                .setAdapter(adapter, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A checked "ALL" row comes through as the name "ALL", giving a (standard,
                        // "ALL") token.
                        List<String> names = adapter.getSelectedNames();
                        for (String name : names) {
                            classesView.addObject(new ClassSection(standard, name));
                        }
                    }
                })
                .show();
    }

    /**
     * Rebuilds each cached item's selected flag from the tokens now in the view, so the dialog
     * opens showing exactly what is already chosen, even after token deletions.
     */
    private void showDifficultyDialog() {
        for (final SelectableItem difficultyItem : difficultyItems) {
            difficultyItem.selected = false;
            for (final SimpleTokenStringView.TokenItem tokenItem : difficultiesView.getObjects()) {
                if (tokenItem.tokenId.equals(difficultyItem.id)) {
                    difficultyItem.selected = true;
                }
            }
        }
        // A new adapter is made each time, in plain-toggle mode, since any mix of difficulties is
        // allowed.
        difficultyAdapter = new SelectableItemAdapter(difficultyItems, true);
        new AlertDialog.Builder(AddQuizActivity.this)
                .setTitle("Select Difficulties")
                .setAdapter(difficultyAdapter, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // difficultiesView is cleared before the selected items are added, so the
                        // tokens are rebuilt from the dialog's checked rows.
                        difficultiesView.clear();
                        List<SelectableItem> selectedNames = difficultyAdapter.getSelectedItems();
                        for (SelectableItem selectedName : selectedNames) {
                            difficultiesView.addObject(new SimpleTokenStringView.TokenItem(selectedName.id, selectedName.name));
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_quiz, menu);
        return true;
    }

    /**
     * One checkable row in the division or difficulty dialogs. The one-argument constructor leaves
     * id null and is used for divisions; difficulties need an id so they can be matched to tokens.
     */
    public class SelectableItem {
        public String name;
        public String id;
        /**
         * Package-private and changed in place by the adapter and the token listener. The shared
         * item objects carry the selection between the dialog and the rest of the activity.
         */
        boolean selected;

        SelectableItem(String name) {
            this.name = name;
            this.selected = false;
        }

        SelectableItem(String name, String id) {
            this.name = name;
            this.id = id;
            this.selected = false;
        }
    }

    /**
     * Shows SelectableItems as checkboxes over the caller's list, not a copy, so the toggles
     * change the caller's items directly.
     */
    class SelectableItemAdapter extends BaseAdapter {
        private final List<SelectableItem> items;
        private LayoutInflater inflater;
        /**
         * True means rows toggle on their own. False enables the "ALL" rule, which assumes the
         * item at index 0 is "ALL".
         */
        private boolean plainToggle;

        SelectableItemAdapter(List<SelectableItem> items, boolean plainToggle) {
            this.items = items;
            this.plainToggle = plainToggle;
            inflater = getLayoutInflater();
        }

        /**
         * Returns the names of the checked items in list order, or an empty list if none is
         * checked.
         */
        List<String> getSelectedNames() {
            List<String> selectedNames = new ArrayList<String>();
            for (SelectableItem item : items) {
                if (item.selected)
                    selectedNames.add(item.name);
            }
            return selectedNames;
        }

        List<SelectableItem> getSelectedItems() {
            List<SelectableItem> selectedItems = new ArrayList<>();
            for (SelectableItem item : items) {
                if (item.selected)
                    selectedItems.add(item);
            }
            return selectedItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            RowHolder holder;
            // Uses the view-holder pattern: a recycled row keeps its RowHolder in its tag, so
            // findViewById runs only once per inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.row_dialog_division, parent, false);
                holder = new RowHolder(view);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            // Text and checked state are set from the item on every bind, because a recycled row
            // may still show another position's values.
            holder.checkBox.setText(items.get(position).name);
            holder.checkBox.setChecked(items.get(position).selected);


            // The listener is replaced on every bind, so a recycled row always acts on its current
            // position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!plainToggle) {
                        // "ALL" and single divisions exclude each other
                        items.get(position).selected = !items.get(position).selected;
                        ((AppCompatCheckBox) view).setChecked(items.get(position).selected);
                        // Checking "ALL" clears every other row and refreshes the list. Unchecking
                        // "ALL" leaves the others as they are.
                        if (items.get(position).name.equals("ALL")) {
                            if (items.get(position).selected) {
                                for (SelectableItem item : items) {
                                    if (item.name.equals("ALL"))
                                        continue;
                                    item.selected = false;
                                }
                                notifyDataSetChanged();
                            }
                        } else {
                            // Checking a single division while "ALL" at index 0 is checked clears
                            // "ALL". For example, with [ALL✓, A, B], tapping B gives [ALL, A, B✓].
                            if (items.get(0).selected) {
                                if (items.get(position).selected) {
                                    items.get(0).selected = false;
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        // The checkbox toggles itself on click, so flipping the flag keeps the
                        // item and the checkbox in step without calling setChecked.
                        items.get(position).selected = !items.get(position).selected;
                    }
                }
            });
            return view;
        }

        /**
         * Caches the row's checkbox, which is looked up by R.id.cb.
         */
        private class RowHolder {

            AppCompatCheckBox checkBox;

            RowHolder(View row) {
                checkBox = (AppCompatCheckBox) row.findViewById(R.id.cb);
            }
        }
    }
}
