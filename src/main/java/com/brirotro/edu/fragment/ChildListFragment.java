/*
 * Shows the logged-in parent's children and, when one is tapped, opens the screen for that child
 * that matches the "childListScreenType" argument. onCreate reads the screen type and builds the
 * tap handler. onCreateView sets the toolbar title, loads the ad and fills the list from the local
 * database. When the database has no children and the device is online, it fetches them from the
 * server, stores any new ones and rebuilds the list from the database. The tap handler either
 * starts an activity with the child's id and name as extras, or swaps in a child fragment on the
 * back stack.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.ResultExamListActivity;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.activity.ViewPeriodAttendanceActivity;
import com.brirotro.edu.adapter.ChildListAdapter;
import com.brirotro.edu.beans.Child;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildListFragment extends BaseFragment {
    TextView noRecordTextView;
    ListView childListView;
    TextView selectChildTextView;
    private SchoolDataAccess database;
    private Context context;
    /**
     * Case-insensitive key that selects the title in onCreateView and the destination in the tap
     * handler: schedule, attendance, assignment, transportation, result, fees, quiz,
     * syllabus_planner or digital_diary.
     */
    private String screenType;
    /**
     * Built in onCreate and attached at the end of onCreateView, so taps work whichever way the
     * list was filled.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments Bundle must contain "childListScreenType", because both the title and the
        // destination depend on it.
        context = getActivity();
        screenType = getArguments().getString("childListScreenType");

        // The child's id and name are read from the tapped row's R.id.student_id and
        // R.id.student_name TextViews, not from adapter data.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent intent = null;

                // Schedule, attendance, result and fees only choose an activity here; the shared
                // code at the end adds the extras and starts it.
                if (screenType.equalsIgnoreCase("schedule")) {
                    intent = new Intent(context, ScheduleDetailsActivity.class);
                } else if (screenType.equalsIgnoreCase("attendance")) {
                    // Compared case-insensitively with "Daily": a match opens the daily attendance
                    // view, and any other value opens the per-period view.
                    if (userSession.attendanceType.equalsIgnoreCase("Daily")) {
                        intent = new Intent(context,
                                ViewDailyAttendanceActivity.class);
                    } else {
                        intent = new Intent(context,
                                ViewPeriodAttendanceActivity.class);
                    }
                } else if (screenType.equalsIgnoreCase("assignment")) {
                    // Fragment destinations replace fragment_container and return early, so they
                    // skip the intent code below.
                    Fragment fragment = new AssignmentListFragment();
                    Bundle args = new Bundle();
                    args.putString("Student_id",
                            ((TextView) arg1.findViewById(R.id.student_id))
                                    .getText().toString().trim());
                    args.putString("Student_name",
                            ((TextView) arg1.findViewById(R.id.student_name))
                                    .getText().toString().trim());
                    fragment.setArguments(args);
                    FragmentTransaction ft = ((SuperActivity) context)
                            .getSupportFragmentManager().beginTransaction();
                    // The back stack lets Back return to this list. commitAllowingStateLoss
                    // commits even after the activity has saved its state, accepting that the
                    // change may be lost on restore.
                    ft.addToBackStack(null);
                    ft.setCustomAnimations(R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left, R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right);
                    ft.replace(R.id.fragment_container, fragment)
                            .commitAllowingStateLoss();
                    return;
                } else if (screenType.equalsIgnoreCase("transportation")) {
                    // Transportation passes the child's name and id under "childName" and
                    // "userID", keys that differ from the assignment branch.
                    Fragment fragment = new RouteChoiceSelectionFragment();
                    Bundle args = new Bundle();
                    args.putInt("isPickup", -1);
                    args.putString("childName", ((TextView) arg1.findViewById(R.id.student_name))
                            .getText().toString().trim());
                    args.putString("userID", ((TextView) arg1.findViewById(R.id.student_id))
                            .getText().toString().trim());
                    fragment.setArguments(args);
                    FragmentTransaction ft = ((SuperActivity) context)
                            .getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.setCustomAnimations(R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left, R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right);
                    ft.replace(R.id.fragment_container, fragment)
                            .commitAllowingStateLoss();
                    return;
                } else if (screenType.equalsIgnoreCase("result")) {
                    intent = new Intent(context, ResultExamListActivity.class);
                } else if (screenType.equalsIgnoreCase("fees")) {
                    intent = new Intent(context, FeesDetailActivity.class);
                } else if (screenType.equalsIgnoreCase("quiz")) {
                    // The quiz fragment gets only the trimmed child id under "userID".
                    Fragment fragment = new QuizModuleFragment();
                    Bundle args = new Bundle();
                    args.putString("userID", ((TextView) arg1.findViewById(R.id.student_id))
                            .getText().toString().trim());
                    fragment.setArguments(args);
                    FragmentTransaction ft = ((SuperActivity) context)
                            .getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.setCustomAnimations(R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left, R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right);
                    ft.replace(R.id.fragment_container, fragment)
                            .commitAllowingStateLoss();
                    return;

                } else if (screenType.equalsIgnoreCase("syllabus_planner")) {
                    // The syllabus planner and digital diary branches trim the id but pass the
                    // name as displayed under "studentName".
                    Fragment fragment = new SyllabusPlannerSubjectListListFragment();
                    Bundle args = new Bundle();
                    args.putString("userID", (((TextView) arg1.findViewById(R.id.student_id))
                            .getText().toString().trim()));
                    args.putString("studentName", (((TextView) arg1.findViewById(R.id.student_name))
                            .getText().toString()));
                    fragment.setArguments(args);
                    FragmentTransaction ft = ((SuperActivity) context)
                            .getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.setCustomAnimations(R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left, R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right);
                    ft.replace(R.id.fragment_container, fragment)
                            .commitAllowingStateLoss();
                    return;

                } else if (screenType.equalsIgnoreCase("digital_diary")) {
                    Fragment fragment = new DigitalDiaryNoteListingFragment();
                    Bundle args = new Bundle();
                    args.putString("userID", (((TextView) arg1.findViewById(R.id.student_id))
                            .getText().toString().trim()));
                    args.putString("studentName", (((TextView) arg1.findViewById(R.id.student_name))
                            .getText().toString()));
                    fragment.setArguments(args);
                    FragmentTransaction ft = ((SuperActivity) context)
                            .getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.setCustomAnimations(R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left, R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right);
                    ft.replace(R.id.fragment_container, fragment)
                            .commitAllowingStateLoss();
                    return;
                }

                // Only activity branches reach this point; the id and name are passed as shown,
                // without trimming, under "Student_id" and "Student_name".
                intent.putExtra("Student_id", ((TextView) arg1
                        .findViewById(R.id.student_id)).getText().toString());
                intent.putExtra("Student_name", ((TextView) arg1
                        .findViewById(R.id.student_name)).getText().toString());

                startActivity(intent);

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_child_list, container,
                false);

        // The toolbar title follows screenType; an unknown value leaves the current title
        // unchanged.
        if (screenType.equalsIgnoreCase("schedule")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.timetable_title));
        } else if (screenType.equalsIgnoreCase("attendance")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.attendance_title));
        } else if (screenType.equalsIgnoreCase("assignment")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.assignment_title));
        } else if (screenType.equalsIgnoreCase("transportation")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.transportation_title));
        } else if (screenType.equalsIgnoreCase("result")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.result_title));
        } else if (screenType.equalsIgnoreCase("fees")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.fragment_fees_title));
        } else if (screenType.equalsIgnoreCase("quiz")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.fragment_quiz_title));
        } else if (screenType.equalsIgnoreCase("syllabus_planner")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.fragment_syllabus_planner_title));
        } else if (screenType.equalsIgnoreCase("digital_diary")) {
            ((SuperActivity) context)
                    .setToolbarTitle(getString(R.string.digital_diary_title));
        }

        // Ad slot for this screen; loadAd skips it when the slot id is in the user's opt-out list.
        loadAd(view.findViewById(R.id.adView), 48);

        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        selectChildTextView = (TextView) view.findViewById(R.id.select_child);
        childListView = (ListView) view.findViewById(R.id.child_listview);

        database = new SchoolDataAccess(context);
        // The local database is read first; a non-empty result is shown at once and no network
        // request is made.
        ArrayList<Child> childList = database.getChildren(userSession.masterUid);

        if (!childList.isEmpty()) {
            ChildListAdapter adapter = new ChildListAdapter(context, childList);
            childListView.setAdapter(adapter);
        } else if (AppUtils.isNetworkAvailable(context)) {

            // Created here and applied after a successful load, but no values are put into it.
            final SharedPreferences.Editor editor = loginPreferences.edit();

            ApiCallback<ResponseBody> callback = new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Runs on a successful HTTP response; a null body throws and falls to the
                        // parsing-error toast below.
                        String respData = response.body().string();

                        JSONObject jObj = new JSONObject(respData);
                        String status = jObj.getString("status");
                        // Only status "ok" changes the screen; any other status just dismisses the
                        // spinner and leaves the list empty.
                        if (status.equalsIgnoreCase("ok")) {
                            JSONArray jsonArray = jObj.getJSONArray("data");
                            if (jsonArray.length() != 0) {
                                SchoolDataAccess childrenDatabase = new SchoolDataAccess(context);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    // A child is inserted only if its user_id is not already in
                                    // the children table, so repeated fetches do not store
                                    // duplicates; each row is linked to the parent's masterUid.
                                    if (!childrenDatabase.recordExists("children",
                                            "children_userid", jsonObject.getString("user_id"))) {
                                        childrenDatabase.insertChild(userSession.masterUid,
                                                jsonObject.getString("user_id"),
                                                jsonObject.getString("first_name"),
                                                jsonObject.getString("user_name"));

                                    }

                                }

                                // The list is rebuilt from the database rather than from the JSON,
                                // so it shows every stored child for this parent.
                                ArrayList<Child> childArrayList = childrenDatabase.getChildren(userSession.masterUid);
                                ChildListAdapter adapter = new ChildListAdapter(context,
                                        childArrayList);
                                childListView.setAdapter(adapter);
                                editor.apply();

                            } else {
                                // An empty data array shows the no-children message in place of
                                // the list and hides the "select child" prompt.
                                noRecordTextView.setText(context.getResources().getString(
                                        R.string.children_no_data));
                                selectChildTextView.setVisibility(View.GONE);
                                AppUtils.setListEmptyView(childListView, noRecordTextView);
                            }
                        }
                    } catch (Exception e) {
                        // A parse error leaves the list as it was; the spinner is still dismissed
                        // below, because this block is outside the try.
                        Toast.makeText(context, R.string.toast_parsing_error,
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    // Runs after success, empty data or a parse error alike, so the spinner never
                    // stays up after a response.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // While the base callback retries, the spinner and the list stay as they are;
                    // only the final failure shows the server-error message.
                    super.onFailure(call, t);
                    if (isRetrying()) {
                        return;
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    noRecordTextView.setText(context.getResources().getString(
                            R.string.server_error));
                    selectChildTextView.setVisibility(View.GONE);
                    AppUtils.setListEmptyView(childListView, noRecordTextView);
                }
            };

            // Shown before enqueueing and closed in either callback; the request sends the session
            // token and the parent's masterUid.
            progressDialog.show();
            ApiClient.getInstance().getApiService().getStudentList(userSession.token, userSession.masterUid).enqueue(callback);

        } else {
            // Offline with no stored children: a "No Connection" message with an icon replaces the
            // list, and nothing is fetched.
            noRecordTextView.setText("No Connection");
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_no_connection_image, 0, 0);
            AppUtils.setListEmptyView(childListView, noRecordTextView);
        }

        try {
            // Attached on every path, including the empty and offline ones; any error while
            // attaching is only logged.
            childListView.setOnItemClickListener(itemClickListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }
}
