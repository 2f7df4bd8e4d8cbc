/*
 * Lets the user pick announcement recipients, either students and their parents or faculty
 * members, and hands the picks back to the caller as JSON. The "selected_list" extra seeds
 * selectedUsers. The action-bar list switches between student and faculty mode, and the
 * standard/division spinners and a debounced search field all call showInquiryDialog. That method
 * posts a search whose callback refills displayedUsers and installs a fresh UserAdapter. Icon taps
 * in the adapter change each row's selection state, and updateUserSelection copies that into
 * selectedUsers and selectedCount, which the menu counter shows. The done item returns
 * selectedUsers, and leaving with changes asks for confirmation first.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.beans.StudentInfo;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleAnnouncementUserSelectionActivity extends BaseAppCompatActivity implements ActionBar.OnNavigationListener{

    /**
     * Selection states stored in StudentInfo.selected. Student and parent combine into
     * bothSelectedState, while facultySelectedState is set only by the faculty icon. Because they
     * are final and given constant values, they can serve as switch case labels below.
     */
    public final int unselectedState = 0;
    public final int studentSelectedState = 1;
    public final int parentSelectedState = 2;
    public final int bothSelectedState = 3;
    public final int facultySelectedState = 4;

    private Context context;
    private InputMethodManager inputMethodManager;

    /**
     * Becomes true when the second navigation entry is chosen. It decides which search
     * showInquiryDialog sends, which callback fills the list, what the empty search field does and
     * which row layout new view holders show.
     */
    private boolean facultyMode = false;

    private EditText searchEditText;
    private View divisionContainer;
    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    private TextView emptyText;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private UserAdapter userAdapter;
    private LinearLayoutManager layoutManager;

    private ActionBar actionBar;
    private Toolbar toolbar;

    /**
     * Set by every icon tap through updateUserSelection; onBackPressed asks for confirmation only
     * when it is true.
     */
    private boolean hasChanges;
    /**
     * Rows currently listed. The search callbacks clear and refill this same list in place, and it
     * is handed by reference to each new UserAdapter.
     */
    private ArrayList<StudentInfo> displayedUsers = new ArrayList<>();
    /**
     * Chosen recipients, seeded from the intent JSON and returned on done. updateUserSelection
     * keeps one entry per id, and that entry's selected field holds the chosen state.
     */
    private ArrayList<StudentInfo> selectedUsers;

    /**
     * Recipient count for the menu counter: one per entry in selectedUsers plus one more for each
     * entry in bothSelectedState. For example, two entries with one of them in bothSelectedState
     * give 3.
     */
    private int selectedCount = 0;

    private SpinnerListAdapter standardAdapter;
    /**
     * Index 0 always holds the placeholder label from getPrefString("standard"), and the values
     * from the server follow it; divisionItems below is built the same way.
     */
    private ArrayList<String> standardItems = new ArrayList<>();
    private SpinnerListAdapter divisionAdapter;
    private ArrayList<String> divisionItems = new ArrayList<>();

    /**
     * Trimmed text of the search field, rewritten on every edit and read later by the delayed
     * search runnable.
     */
    private String searchText = "";
    /**
     * Current spinner choices. A value equal to the placeholder label means no filter, and
     * showInquiryDialog sends an empty string for it.
     */
    private String selectedStandard = "";
    private String selectedDivision = "";

    private ApiCallback<ResponseBody> standardCallback;
    private ApiCallback<ResponseBody> divisionCallback;
    private ApiCallback<ResponseBody> studentCallback;
    private ApiCallback<ResponseBody> facultyCallback;

    /**
     * Request code that onActivityResult compares against before finishing on "cameFromList".
     */
    private int requestCode = 17;
    /**
     * Shortest search term showInquiryDialog accepts; the toast text there states the same number,
     * 3.
     */
    private int minSearchLength = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_parent_faculty_multiple_selection);
        context=this;
        ApiClient.getInstance().createServiceWithInterceptor();
        context.getSharedPreferences("LoginPref", MODE_PRIVATE);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle bundle = getIntent().getExtras();
        Type type = new TypeToken<List<StudentInfo>>(){}.getType();
        // The caller must supply "selected_list" as a JSON array of StudentInfo, because
        // fetchPopupAd iterates the parsed list straight away.
        selectedUsers = new Gson().fromJson(bundle.getString("selected_list"),type);

        // Recounts the incoming selections into selectedCount before the options menu reads it.
        fetchPopupAd();
        loadAd(findViewById(R.id.adView), 13);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchEditText=(EditText) findViewById(R.id.search_edittext);
        divisionContainer = findViewById(R.id.container_std_div);
        standardSpinner=(CustomSpinner)findViewById(R.id.standard_select_spinner);
        divisionSpinner=(CustomSpinner)findViewById(R.id.division_select_spinner);
        emptyText=(TextView)findViewById(R.id.noRecordTextView);
        progressBar=(ProgressBar)findViewById(R.id.loading);
        recyclerView=(RecyclerView) findViewById(R.id.rv_multiple_list);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        // The adapter starts on the empty displayedUsers list and is replaced after every search
        // or mode switch.
        userAdapter = new UserAdapter(displayedUsers);
        recyclerView.setAdapter(userAdapter);

        //set action bar
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // The dropdown entries come from a string array resource; onNavigationItemSelected
            // treats position 0 as student mode and position 1 as faculty mode.
            ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(context, R.array.multiple_announcement_selection_navigation, android.R.layout.simple_dropdown_item_1line);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.row_multiple_user_selection_dropdown_item);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(spinnerArrayAdapter, this);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Each spinner starts with only its placeholder, so picking index 0 later means no filter.
        standardItems.add(getPrefString("standard"));
        divisionItems.add(getPrefString("division"));
        standardAdapter = new SpinnerListAdapter(context, standardItems);
        divisionAdapter = new SpinnerListAdapter(context, divisionItems);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the placeholder does nothing. A real standard requests that standard's
                // divisions and, at the same time, searches students of that standard using
                // whatever division is currently selected.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                if(AppUtils.isNetworkAvailable(context) && !selectedStandard.equalsIgnoreCase(getPrefString("standard"))) {
                    ApiClient.getInstance().getApiService().getAttendanceDivision(currentUser.token, selectedStandard).enqueue(divisionCallback);
                    showInquiryDialog(selectedStandard, selectedDivision,"");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDivision = divisionSpinner.getSelectedItem().toString();
                // A division change only reruns the search; it loads nothing else.
                if(!selectedDivision.equalsIgnoreCase(getPrefString("division"))) {
                    if(AppUtils.isNetworkAvailable(context)) {
                        showInquiryDialog(selectedStandard, selectedDivision,"");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fills the standard spinner from a JSON array reply. For example, ["1","2"] becomes
        // [placeholder, "1", "2"]. An empty array leaves only the placeholder, disables the
        // spinner and shows the not-available text.
        standardCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // parsing json array response
                    JSONArray jsonResponse = new JSONArray(response.body().string());

                    // An empty reply is detected by comparing the re-serialised array with "[]".
                    if (jsonResponse.toString().equalsIgnoreCase("[]")) {
                        standardItems.clear();
                        AppUtils.showToast(context, getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
                        emptyText.setText(getPrefString("standard") + "s not available");
                        standardItems.add(getPrefString("standard"));
                        // The same adapter is set again so the spinner redraws from the list that
                        // was just changed in place.
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standardItems.clear();
                        standardItems.add(getPrefString("standard"));
                        for (int i = 0; i < jsonResponse.length(); i++) {
                            standardItems.add(jsonResponse.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While the base callback reports that it is retrying, the error text is not set,
                // so only a final failure shows it.
                if (isRetrying()) return;
                emptyText.setText(context.getResources().getString(R.string.server_error));
            }
        };

        // Same shape as standardCallback, but for the divisions of the chosen standard; an empty
        // reply disables the division spinner.
        divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // parsing json array response
                    JSONArray jsonResponse = new JSONArray(response.body().string());

                    if (jsonResponse.toString().equalsIgnoreCase("[]")) {
                        divisionItems.clear();
                        AppUtils.showToast(context, getPrefString("division") + " not available for this " + getPrefString("standard"), Toast.LENGTH_LONG);

                        divisionItems.add(getPrefString("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionItems.clear();
                        divisionItems.add(getPrefString("division"));
                        for (int i = 0; i < jsonResponse.length(); i++) {
                            divisionItems.add(jsonResponse.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                emptyText.setText(context.getResources().getString(R.string.server_error));
            }
        };

        // Handles the student search reply, an object with "status", "data" and "messages". Each
        // data item becomes one StudentInfo row.
        studentCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string();
                    // The progress bar is hidden before parsing starts, so it is cleared even when
                    // the JSON turns out to be bad.
                    progressBar.setVisibility(View.GONE);

                    JSONObject jsonResponse = new JSONObject(data);

                    // The list is cleared before the status check, so a reply that is not "ok"
                    // also leaves the list empty.
                    displayedUsers.clear();
                    if(jsonResponse.getString("status").equalsIgnoreCase("ok"))
                    {
                        JSONArray jsonNotifArray = jsonResponse.getJSONArray("data");
                        StringBuilder sb;
                        for (int i = 0; i < jsonNotifArray.length(); i++) {
                            JSONObject notifObj = (JSONObject) jsonNotifArray.getJSONObject(i);
                            // Builds the class summary from the "classes" array. For example,
                            // classes 5/A and 6/B give "[5-A] [6-B] " with a trailing space.
                            List<ClassSection> tempUsers = AppUtils.parseClassList(notifObj.getJSONArray("classes").toString());
                            sb=new StringBuilder();
                            for(ClassSection user:tempUsers){
                                sb.append("[" + user.standard + "-" + user.division + "] " );
                            }
                            // The arguments are the student uid, parent uid, capitalised full
                            // name, class summary, and roll label such as "<roll_no label>: 12".
                            displayedUsers.add(new StudentInfo(
                                    notifObj.getString("student_uid"),
                                    notifObj.getString("parent_uid"),
                                    AppUtils.capitalize(notifObj.getString("first_name")+" "+notifObj.getString("last_name")),
                                    (sb.toString()),
                                    getPrefString("roll_no")+": "+notifObj.getString("rollNumber")
                            ));
                        }
                        // A new adapter is installed instead of notifying the old one. Its rows
                        // are bound from scratch, and each row's state is restored from
                        // selectedUsers.
                        userAdapter=new UserAdapter(displayedUsers);
                        recyclerView.setAdapter(userAdapter);
                        emptyText.setVisibility(View.GONE);
                    }
                    else{
                        userAdapter=new UserAdapter(displayedUsers);
                        recyclerView.setAdapter(userAdapter);
                        // When the status is not "ok", the server's "messages" text is shown over
                        // the empty list.
                        emptyText.setText(jsonResponse.getString("messages"));
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                progressBar.setVisibility(View.GONE);
                emptyText.setText(context.getResources().getString(R.string.server_error));
            }
        };

        // Handles the faculty search reply in the same way, but each row carries only user_id, the
        // capitalised name and phone_no.
        facultyCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string();
                    progressBar.setVisibility(View.GONE);

                    JSONObject jsonResponse = new JSONObject(data);

                    displayedUsers.clear();
                    if(jsonResponse.getString("status").equalsIgnoreCase("ok"))
                    {
                        JSONArray jsonNotifArray = jsonResponse.getJSONArray("data");

                        for (int i = 0; i < jsonNotifArray.length(); i++) {
                            JSONObject notifObj = (JSONObject) jsonNotifArray.getJSONObject(i);

                            displayedUsers.add(new StudentInfo(
                                    notifObj.getString("user_id"),
                                    AppUtils.capitalize(notifObj.getString("first_name")+" "+notifObj.getString("last_name")),
                                    notifObj.getString("phone_no")
                            ));
                        }
                        userAdapter=new UserAdapter(displayedUsers);
                        recyclerView.setAdapter(userAdapter);
                        emptyText.setVisibility(View.GONE);
                    }
                    else{
                        userAdapter=new UserAdapter(displayedUsers);
                        recyclerView.setAdapter(userAdapter);
                        emptyText.setText(jsonResponse.getString("messages"));
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                progressBar.setVisibility(View.GONE);
                emptyText.setText(context.getResources().getString(R.string.server_error));
            }
        };


        // On start, shows the selection prompt and loads the standards. Offline, it shows the
        // no-connection image instead and sends no request.
        if (AppUtils.isNetworkAvailable(context)) {
            // making json array request
            emptyText.setText("Please Select "+getPrefString("standard")+" and "+getPrefString("division")+" or Enter name of Student in Search field");
            emptyText.setVisibility(View.VISIBLE);
            ApiClient.getInstance().getApiService().getStandards(currentUser.token).enqueue(standardCallback);
        } else {
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            emptyText.setVisibility(View.VISIBLE);
        }

        // Debounces the search field. Each edit cancels the pending runnable and schedules a new
        // one 1000 ms later, so only the text present after a one-second pause is acted on.
        searchEditText.addTextChangedListener(new TextWatcher() {
            private Handler handler = new Handler();
            private Runnable searchRunnable = null;

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    searchText = s.toString().trim();
                    if (searchRunnable != null) {
                        handler.removeCallbacks(searchRunnable);
                    }
                    searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (searchText.length() > 0) {
                                if (AppUtils.isNetworkAvailable(context)) {
                                    // The term is URL-encoded before it goes into the JSON body,
                                    // so the length check sees the encoded form; for example, "a
                                    // b" becomes "a+b", 3 characters.
                                    showInquiryDialog(selectedStandard, selectedDivision, URLEncoder.encode(searchText));
                                } else {
                                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                                }
                            }else if (searchText.length() == 0) {
                                if (!facultyMode) {
                                    if (selectedStandard.equalsIgnoreCase(getPrefString("standard"))&&
                                            selectedDivision.equalsIgnoreCase(getPrefString("division"))){
                                        displayedUsers.clear();
                                        userAdapter=new UserAdapter(displayedUsers);
                                        recyclerView.setAdapter(userAdapter);
                                        emptyText.setText("Please Select "+getPrefString("standard")+" and "+getPrefString("division")+" or Enter name of Student in Search field");
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                    else{
                                        showInquiryDialog(selectedStandard, selectedDivision,"");
                                    }
                                } else {
                                    displayedUsers.clear();
                                    userAdapter=new UserAdapter(displayedUsers);
                                    recyclerView.setAdapter(userAdapter);
                                    emptyText.setText("Please enter the name of Faculty in Search field");
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    };
                    handler.postDelayed(searchRunnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });

    }

    /**
     * Sends a user search for the current mode, after turning placeholder spinner values into
     * empty strings. For example, standard "5", the division placeholder and term "" send term "",
     * standard "5", division "" and user "student" to studentCallback.
     */
    private void showInquiryDialog(String standard, String division, String term){
        try {
            // When both spinners are on their placeholders and there is no term, no request is
            // sent and the list is left as it is.
            if (standard.equalsIgnoreCase(getPrefString("standard")) &&
                    division.equalsIgnoreCase(getPrefString("division")) && term.isEmpty()) {
            } else {
                if (!facultyMode) {
                    if (standard.equalsIgnoreCase(getPrefString("standard"))) {
                        standard = "";
                    }
                    if (division.equalsIgnoreCase(getPrefString("division"))) {
                        division = "";
                    }
                    // In student mode an empty term is allowed and searches by class only. A term
                    // of one or two characters shows a toast and returns before any request or
                    // progress bar.
                    if (term.isEmpty()) {
                        term = "";
                    } else if (term.length() < minSearchLength) {
                        Toast.makeText(context, "Please enter minimum 3 characters to search", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // The body is the Gson JSON of a SearchRequest, sent as UTF-8 bytes. getBytes
                    // declares the UnsupportedEncodingException caught at the end.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(new SearchRequest(term, standard, division, "student")).getBytes("UTF-8"));
                    ApiClient.getInstance().getApiService().searchUser(currentUser.token, body).enqueue(studentCallback);
                } else {
                    // Faculty search needs a term. Standard and division are passed as null, and
                    // Gson's default settings leave null fields out of the JSON.
                    if (term.isEmpty() || term.length() == 0) {
                        emptyText.setText("Please enter the name of Faculty in Search field");
                        emptyText.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (term.length() < minSearchLength) {
                        Toast.makeText(context, "Please enter minimum 3 characters to search", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(new SearchRequest(term, null, null, "staff")).getBytes("UTF-8"));
                    ApiClient.getInstance().getApiService().searchUser(currentUser.token, body).enqueue(facultyCallback);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between student mode (position 0) and faculty mode (position 1) and empties the
     * list. Because setText("") fires the search watcher, its runnable handles the empty field for
     * the new mode one second later.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id)
    {
        displayedUsers.clear();
        userAdapter=new UserAdapter(displayedUsers);
        recyclerView.setAdapter(userAdapter);

        switch (position)
        {
            case 0:
                divisionContainer.setVisibility(View.VISIBLE);
                searchEditText.setHint("Student Search");
                facultyMode = false;
                searchEditText.setText("");
                emptyText.setText("Please Select "+getPrefString("standard")+" and "+getPrefString("division")+" or Enter name of Student in Search field");
                emptyText.setVisibility(View.VISIBLE);
                break;

            case 1:
                divisionContainer.setVisibility(View.GONE);
                searchEditText.setHint("Faculty Search");
                facultyMode = true;
                searchEditText.setText("");
                emptyText.setText("Please enter the name of Faculty in Search field");
                emptyText.setVisibility(View.VISIBLE);

                break;
        }
        // Hides the keyboard after the switch so the prompt text stays visible.
        AppUtils.hideKeyboard(inputMethodManager,searchEditText);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_multiple_announcement_selection, menu);
        // Gives the counter item a custom action view whose TextView onPrepareOptionsMenu fills
        // in.
        MenuItemCompat.setActionView(menu.findItem(R.id.counter),R.layout.multiple_user_selection_menu_counter_layout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // This runs again each time updateUserSelection calls invalidateOptionsMenu, so the
        // counter follows selectedCount.
        View menuItem = menu.findItem(R.id.counter).getActionView();
        TextView tvCounter = (TextView) menuItem.findViewById(R.id.tv_counter);
        tvCounter.setText(""+selectedCount);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Recounts selectedCount from selectedUsers, adding 2 for each bothSelectedState entry and 1
     * for any other. For example, entries in student, both and faculty states give 1 + 2 + 1 = 4.
     */
    private void fetchPopupAd(){
        selectedCount = 0;
        for(StudentInfo user:selectedUsers){
            selectedCount++;
            if(user.selected == bothSelectedState){
                selectedCount++;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // Returns the selections under the same "selected_list" key that onCreate reads, with
            // RESULT_OK.
            case R.id.done:
                AppUtils.hideKeyboard(inputMethodManager,searchEditText);
                Intent intent = new Intent();
                intent.putExtra("selected_list", new Gson().toJson(selectedUsers));
                setResult(RESULT_OK , intent);
                finish();
                return true;
            // Up navigation goes through onBackPressed so the unsaved-changes confirmation applies
            // here too.
            case android.R.id.home:
                AppUtils.hideKeyboard(inputMethodManager,searchEditText);
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Linear scan by id; returns the first matching index or -1 when the id is not in
     * selectedUsers.
     */
    private int findSelectedUserIndex(String id){
        for(int i=0; i<selectedUsers.size(); i++){
            if(selectedUsers.get(i).id.equals(id)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Called after a tap has already changed user.selected. It brings selectedUsers and
     * selectedCount in line with the new state. For example, a student-only pick (count 1) tapped
     * on the parent icon becomes bothSelectedState: the entry is found and replaced, and the count
     * becomes 2.
     */
    private void updateUserSelection(StudentInfo user){
        hasChanges = true;
        int index = findSelectedUserIndex(user.id);
        switch(user.selected){
            // Reached from studentSelectedState or parentSelectedState, so removing the entry
            // takes away its single counted recipient.
            case unselectedState:
                if(index != -1){
                    selectedUsers.remove(index);
                    selectedCount--;
                }
                break;
            // If the entry already exists, the row came from bothSelectedState, so the entry is
            // replaced and one recipient is dropped. Otherwise this is a new pick and adds one.
            case studentSelectedState:
                if(index != -1){
                    selectedUsers.remove(index);
                    selectedUsers.add(user);
                    selectedCount--;
                }else{
                    selectedUsers.add(user);
                    selectedCount++;
                }
                break;
            case parentSelectedState:
                if(index != -1){
                    selectedUsers.remove(index);
                    selectedUsers.add(user);
                    selectedCount--;
                }else{
                    selectedUsers.add(user);
                    selectedCount++;
                }
                break;
            // Reached only from studentSelectedState or parentSelectedState, so the entry already
            // exists; it is replaced and gains one recipient.
            case bothSelectedState:
                if(index != -1){
                    selectedUsers.remove(index);
                    selectedUsers.add(user);
                    selectedCount++;
                }
                break;
            // Faculty picks toggle only between this state and unselectedState, so they are added
            // only when absent.
            case facultySelectedState:
                if(index == -1){
                    selectedUsers.add(user);
                    selectedCount++;
                }
                break;
        }
        // Rebuilds the menu so the counter shows the new selectedCount.
        invalidateOptionsMenu();
    }

    /**
     * Ignores cancelled results and results without data. A result for this.requestCode that
     * carries "cameFromList" true closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK){
            return;
        } else if(data == null){
            return;
        }else if (requestCode == this.requestCode && data.getBooleanExtra("cameFromList", false)) {
            finish();
        }
    }

    /**
     * With changes pending, asks before leaving; otherwise it behaves like the default back
     * action, which sets no result.
     */
    @Override
    public void onBackPressed(){
        if(hasChanges){
            dismissPopupAd();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Shows the exit confirmation. Cancel keeps the screen open, and "Yes" finishes without
     * setting a result, so the caller gets no new list.
     */
    private void dismissPopupAd(){
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.dialog_title_exit_confirmation))
                .setMessage(getString(R.string.dialog_message_selected_users_lost))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i){
                        finish();
                    }
                }).create().show();
    }

    /**
     * Binds the search results to rows. It keeps a reference to the list it is given, so icon taps
     * change the same StudentInfo objects that updateUserSelection stores.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        private List<StudentInfo> users;

        public UserAdapter(List<StudentInfo> users){
            this.users = users;
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_multiple_announcement, parent, false);
            return new UserViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            StudentInfo user = users.get(position);

            holder.nameText.setText(user.name);

            // Restores each row's state from selectedUsers by id, so rows fetched by a later
            // search still show earlier picks. A row with no entry is reset to unselectedState.
            int index = findSelectedUserIndex(user.id);
            if(index != -1){
                user.selected = selectedUsers.get(index).selected;
            }else{
                user.selected = unselectedState;
            }

            // Faculty rows have one icon with two states; student rows colour the student and
            // parent icons separately for the four combinations.
            if (facultyMode) {
                holder.contactText.setText(user.contactNo);
                switch(user.selected){
                    case unselectedState:
                        holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    case facultySelectedState:
                        holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                }
            }else{
                holder.stdDivText.setText(user.standardDivision);
                holder.rollNoText.setText(user.rollNo);
                switch(user.selected){
                    case unselectedState:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    case studentSelectedState:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    case parentSelectedState:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                    case bothSelectedState:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * Holds one row's views. Which icons and texts are shown is fixed from facultyMode when
         * the holder is created.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {

            public TextView nameText;
            public ImageView userAvatar;
            public ImageView studentIcon;
            public ImageView parentIcon;
            public ImageView facultyIcon;
            public TextView stdDivText;
            public TextView rollNoText;
            public TextView contactText;

            public UserViewHolder(View view) {
                super(view);
                userAvatar = (ImageView) view.findViewById(R.id.iv_user);
                studentIcon = (ImageView) view.findViewById(R.id.iv_student);
                parentIcon = (ImageView) view.findViewById(R.id.iv_parent);
                facultyIcon = (ImageView) view.findViewById(R.id.iv_faculty);
                nameText = (TextView) view.findViewById(R.id.user_name);
                stdDivText = (TextView) view.findViewById(R.id.std_div);
                rollNoText = (TextView) view.findViewById(R.id.roll_no);
                contactText = (TextView) view.findViewById(R.id.contact_no);
                if (facultyMode) {
                    userAvatar.setImageResource(R.drawable.ic_teacher_announcement);
                    stdDivText.setVisibility(View.GONE);
                    rollNoText.setVisibility(View.GONE);
                    studentIcon.setVisibility(View.GONE);
                    parentIcon.setVisibility(View.GONE);
                }else{
                    userAvatar.setImageResource(R.drawable.ic_student);
                    contactText.setVisibility(View.GONE);
                    facultyIcon.setVisibility(View.GONE);
                }

                studentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Student icon taps: unselected becomes student, student becomes
                        // unselected, parent becomes both, and both becomes parent. Only this icon
                        // is recoloured.
                        switch(users.get(getAdapterPosition()).selected){
                            case unselectedState:
                                users.get(getAdapterPosition()).selected = studentSelectedState;
                                ImageView icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_student);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case studentSelectedState:
                                users.get(getAdapterPosition()).selected = unselectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_student);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            case parentSelectedState:
                                users.get(getAdapterPosition()).selected = bothSelectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_student);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case bothSelectedState:
                                users.get(getAdapterPosition()).selected = parentSelectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_student);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                        }
                        // Passes the row's new state to selectedUsers and the counter.
                        updateUserSelection(users.get(getAdapterPosition()));
                    }
                });

                parentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Parent icon taps: unselected becomes parent, student becomes both,
                        // parent becomes unselected, and both becomes student.
                        switch(users.get(getAdapterPosition()).selected){
                            case unselectedState:
                                // Looks for another chosen entry with the same parentId that
                                // already includes the parent. If one is found, a toast is shown
                                // once and the scan stops. The row's state is then changed below
                                // whether or not a match was found.
                                for(int i=0; i<selectedUsers.size(); i++){
                                    if(selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) &&
                                            (selectedUsers.get(i).selected == parentSelectedState || selectedUsers.get(i).selected == bothSelectedState))
                                    {
                                        Toast.makeText(context, "This parent is already selected with another children", Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                                users.get(getAdapterPosition()).selected = parentSelectedState;
                                ImageView icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_parent);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case studentSelectedState:
                                for(int i=0; i<selectedUsers.size(); i++){
                                    if(selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) &&
                                            (selectedUsers.get(i).selected == parentSelectedState || selectedUsers.get(i).selected == bothSelectedState))
                                    {
                                        Toast.makeText(context, "This parent is already selected with another children", Toast.LENGTH_LONG).show();

                                        break;
                                    }
                                }
                                users.get(getAdapterPosition()).selected = bothSelectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_parent);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case parentSelectedState:
                                users.get(getAdapterPosition()).selected = unselectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_parent);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            case bothSelectedState:
                                users.get(getAdapterPosition()).selected = studentSelectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_parent);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                        }
                        updateUserSelection(users.get(getAdapterPosition()));
                    }
                });

                facultyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Faculty icon taps toggle the row between unselectedState and
                        // facultySelectedState.
                        switch(users.get(getAdapterPosition()).selected){
                            case unselectedState:
                                users.get(getAdapterPosition()).selected = facultySelectedState;
                                ImageView icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_teacher_announcement);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case facultySelectedState:
                                users.get(getAdapterPosition()).selected = unselectedState;
                                icon = (ImageView) v;
                                icon.setImageResource(R.drawable.ic_teacher_announcement);
                                icon.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                        }
                        updateUserSelection(users.get(getAdapterPosition()));
                    }
                });
            }
        }
    }

    /**
     * JSON body of the search request. Its keys are "term", "standard", "division" and "user", and
     * showInquiryDialog sets the last one to "student" or "staff".
     */
    private class SearchRequest {

        @SerializedName("term")
        public String term;

        @SerializedName("standard")
        public String standard;

        @SerializedName("division")
        public String division;

        @SerializedName("user")
        public String userType;

        public SearchRequest(String term, String standard, String division, String userType){
            this.term = term;
            this.standard = standard;
            this.division = division;
            this.userType = userType;
        }
    }
}
