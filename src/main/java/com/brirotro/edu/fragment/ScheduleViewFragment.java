/*
 * Shows schedule entries in a week grid and turns taps on them into read-only dialogs, assignment
 * lookups, attendance screens or edit requests to the parent fragment. The host passes the
 * entries, week start day, holiday name, date and parent fragment through one of the constructors.
 * onCreateView then hands these to the WeekView and registers this fragment as its click and month
 * listener. A tap reaches onEventClick, which picks a dialog by the entry's id and the session
 * role. The Assignment button runs openAssignment, which builds and stores the callback before
 * fetchAssignment enqueues the lookup that uses it.
 */
package com.brirotro.edu.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.AddPeriodTypeAttendanceRollNumberListActivity;
import com.brirotro.edu.utils.WeekView;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ScheduleEvent;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class ScheduleViewFragment extends BaseFragment implements WeekView.EventClickListener, WeekView.MonthChangeListener, WeekView.EventLongPressListener {

    /**
     * Set by a constructor, or taken from the host activity in onCreateView when no constructor
     * supplied it.
     */
    private Context context;
    /**
     * Returned unchanged by onMonthChange, so it is the whole set of entries the grid can draw.
     */
    private List<ScheduleEvent> periods;
    private String holidayName;
    /**
     * Must be assigned before fetchAssignment enqueues it; openAssignment builds it immediately
     * before that call.
     */
    private ApiCallback<ResponseBody> assignmentCall;
    /**
     * Expected in the API date format: it is parsed with inputFormat for display, and sent as is
     * for attendance and assignments.
     */
    private String periodDate;
    /**
     * Created in onCreateView, so the dialog and intent code relies on the view having been
     * created first.
     */
    private SimpleDateFormat displayFormat, inputFormat;
    /**
     * Dismissed in onDestroy whenever it has been set.
     */
    private Snackbar snackbar = null;
    /**
     * Passed to WeekView.setStartDay as the first day of the shown week.
     */
    private int startDay;
    /**
     * Given to the week view only for non-admin sessions; it stays null when the first or the
     * admin constructor is used.
     */
    private FacultyScheduleFragment facultyFragment;
    /**
     * Set only by the admin constructor. For admin sessions it replaces the entry's own standard
     * in the assignment intent.
     */
    private String selectedStandard;
    private String selectedDivision;
    private AdminScheduleListFragment adminFragment;
    /**
     * Forwarded untouched to WeekView.setFrom.
     */
    private String from;

    /**
     * Leaves every field null or zero: context is later taken from the activity, while periods,
     * periodDate and both parents stay null.
     */
    public ScheduleViewFragment(){}

    /**
     * Carries no date and no parent fragment, so the attendance and assignment screens receive a
     * null period date.
     */
    public ScheduleViewFragment(Context context, List<ScheduleEvent> periods, int weekStartDay, String holidayName, String from) {
        this.context=context;
        this.periods=periods;
        this.holidayName=holidayName;
        startDay=weekStartDay;
        this.from=from;
    }

    /**
     * Faculty variant. Here from comes before holidayName, the reverse of the first constructor,
     * so callers must keep that order.
     */
    public ScheduleViewFragment(Context context, List<ScheduleEvent> periods, int weekStartDay,String from, String holidayName, String periodDate, FacultyScheduleFragment facultyFragment) {
        this.context=context;
        this.periods=periods;
        startDay=weekStartDay;
        this.holidayName=holidayName;
        this.from=from;
        this.periodDate=periodDate;
        this.facultyFragment=facultyFragment;
    }

    /**
     * Admin variant, which also carries the standard and division chosen on the admin screen.
     */
    public ScheduleViewFragment(Context context, List<ScheduleEvent> periods, int startDay,String from, String holidayName, String selectedStandard, String selectedDivision, String periodDate, AdminScheduleListFragment adminFragment) {
        this.context=context;
        this.periods=periods;
        this.startDay=startDay;
        this.holidayName=holidayName;
        this.from=from;
        this.selectedStandard=selectedStandard;
        this.selectedDivision=selectedDivision;
        this.periodDate=periodDate;
        this.adminFragment=adminFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView= inflater.inflate(R.layout.fragment_schedule_view,container,false);

        // Covers the no-argument constructor, which leaves context null.
        if(context==null)
            context=getActivity();

        // Both formats must exist before any dialog or intent code formats a date.
        displayFormat = AppUtils.getDisplayDateFormat();
        inputFormat = AppUtils.getApiDateFormat();

        TextView holiday = (TextView) rootView.findViewById(R.id.holiday_name_textview);
        WeekView weekView = (WeekView) rootView.findViewById(R.id.weekView);
        weekView.setOnEventClickListener(this);
        weekView.setMonthChangeListener(this);
        weekView.setStartDay(startDay);
        weekView.setSwipeContext(context);
        // Admin sessions give the week view the admin parent and all others the faculty parent;
        // whichever one was not passed in is null.
        if(userSession.isAdmin())
            weekView.setAdminFragmentInstance(adminFragment);
        else
            weekView.setInstance(facultyFragment);
        weekView.setFrom(from);
        // The holiday label is shown only for a non-empty name; otherwise the layout's own
        // visibility is left as it is.
        if(holidayName!=null && !holidayName.isEmpty()) {
            holiday.setVisibility(View.VISIBLE);
            holiday.setText(holidayName);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onEventClick(ScheduleEvent event, RectF eventRect) {

        try {
            // id -1 marks a break, id -2 marks an event
            if (event.getId() == -1) {
                showBreakDialog(event, event.getStartTime() + " To " + event.getEndTime(), "[" + event.getStandard() + "-" + event.getDivision() + "]");
            } else if (event.getId() == -2) {
                showEventDialog(event.getName(), "[" + event.getStandard() + "-" + event.getDivision() + "]", event);
            } else if (userSession.isAdmin() || userSession.isFaculty()) {

                // Each detail entry is appended as a new paragraph, e.g. {Room=12} gives "\n\nRoom
                // - 12". An empty map leaves "", which the dialog then skips.
                String moreDetails = "";

                for (Map.Entry<String, String> entry : event.getDetails().entrySet()) {
                    moreDetails = moreDetails + "\n\n" + entry.getKey() + " - " + entry.getValue();
                }

                // Staff and admin sessions get the dialog with Assignment and Update or Attendance
                // buttons; the session type picks its layout. A null topic becomes "".
                showRoleDialog(userSession.type, event, event.getName().toUpperCase(), event.getTopic() != null ? event.getTopic().toUpperCase() : "", event.getTakenBy().toUpperCase(), event.getStartTime() + " to " + event.getEndTime(), moreDetails);
            }else{
                String moreDetails = "";

                for (Map.Entry<String, String> entry : event.getDetails().entrySet()) {
                    moreDetails = moreDetails + "\n\n" + entry.getKey() + " - " + entry.getValue();
                }

                // All other sessions get a read-only dialog that also shows the class in brackets.
                showPeriodDialog(event.getName().toUpperCase(), event.getTopic() != null ? event.getTopic().toUpperCase() : "", event.getTakenBy().toUpperCase(), event.getStartTime() + " to " + event.getEndTime(), moreDetails, "[" + event.getStandard() + "-" + event.getDivision() + "]", event);

            }
        }catch (Exception e){
            // Any exception while building the dialog, such as a null name or takenBy, is only
            // printed, and the tap shows nothing.
            e.printStackTrace();
        }

    }

    private void fetchAssignment(String periodId) {
        // The progress dialog shown here is dismissed by assignmentCall once a response arrives.
        progressDialog.show();
        ApiClient.getInstance().getApiService().getPeriodInfoFromPeriodId(userSession.token, periodId).enqueue(assignmentCall);
    }

    private void showPeriodDialog(String period, String topic, String takenByName, String time, String classes, String divStudent, ScheduleEvent event){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Schedule") ;
        // The bracket line is dropped when it reads "[0-0]", that is, when standard and division
        // are both "0". The topic and classroom lines appear only when they are non-empty.
        builder.setMessage((divStudent.equalsIgnoreCase("[0-0]")?"":divStudent) + "\n\nSubject - " + period + (topic.isEmpty()?"":"\n\nTopic - "+topic)+"\n\nTaken By - " + takenByName +(classes.isEmpty()?"":classes)+"\n\nTime - " + time +(TextUtils.isEmpty(event.getClassRoom())?"":"\n\nClass Room: "+event.getClassRoom()))    ;
        builder.setCancelable(true);

        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }) ;
        builder.show();
    }

    private void showRoleDialog(final String role, final ScheduleEvent event, String period, String topic, String takenByName, String time, String classes){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Schedule") ;
        // For the "staff" role the subject comes first, followed by "Taken By". Other roles start
        // with "Class - " plus takenByName. In both layouts that line is dropped when takenByName
        // equals "[0-0]".
        builder.setMessage(role.equalsIgnoreCase("staff")? "Subject - "+ period+
                (takenByName.equalsIgnoreCase("[0-0]")?"":"\n\nTaken By "+takenByName) +(classes.isEmpty()?"":classes)+(topic.isEmpty()?"":"\n\nTopic - "+topic) +"\n\nTime - " + time +(TextUtils.isEmpty(event.getClassRoom())?"":"\n\nClass Room: "+event.getClassRoom())      :
                (takenByName.equalsIgnoreCase("[0-0]")?"":"Class - "+takenByName)+"\n\nSubject - "+ period+(classes.isEmpty()?"":classes) +(topic.isEmpty()?"":"\n\nTopic - "+topic)+"\n\nTime - " + time +(TextUtils.isEmpty(event.getClassRoom())?"":"\n\nClass Room: "+event.getClassRoom())      );
        builder.setCancelable(true);

            // The Assignment button is added on every entry, whatever the user's rights; those
            // rights are checked only after the server replies.
            builder.setPositiveButton("Assignment", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openAssignment(event);
                }

            });

        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }) ;

        // Update needs a schedule edit right of 1 and takes the single neutral slot, so Attendance
        // is offered only to users who cannot edit. Any parent that is not the admin list is cast
        // to the faculty fragment.
        if(getUserDetails() != null && getUserDetails().schedule.edit == 1) {
            builder.setNeutralButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (getParentFragment() instanceof AdminScheduleListFragment)
                        ((AdminScheduleListFragment) getParentFragment()).updateSchedule(event);
                    else ((FacultyScheduleFragment) getParentFragment()).updateSchedule(event);
                }
            });
        } else if ("Period".equalsIgnoreCase(userSession.attendanceType) && !TextUtils.isEmpty(event.getPeriodId())) {
            // a school that takes attendance period by period takes it from the period
            builder.setNeutralButton("Attendance", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openAttendance(event);
                }
            });
        }
        builder.show();
    }

    private void openAttendance(ScheduleEvent event) {
        // Opens roll-number attendance for this entry's class and period on periodDate.
        Intent intent = new Intent(context, AddPeriodTypeAttendanceRollNumberListActivity.class);
        intent.putExtra("standard", event.getStandard());
        intent.putExtra("division", event.getDivision());
        intent.putExtra("attendance_date", periodDate);
        intent.putExtra("period_id", event.getPeriodId());
        intent.putExtra("period_name", event.getName().toUpperCase());
        try {
            // If periodDate is null or fails to parse, the raw value is sent as the display date
            // instead.
            intent.putExtra("display_date", displayFormat.format(inputFormat.parse(periodDate)));
        } catch (Exception e) {
            intent.putExtra("display_date", periodDate);
        }
        intent.putExtra("period_duration", event.getStartTime() + " to " + event.getEndTime());
        startActivity(intent);
    }

    private void showBreakDialog(final ScheduleEvent event, String time, String classes){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("BREAK TIME") ;
        // Same "[0-0]" rule: the class line and its blank gap are left out, so the message starts
        // with the time.
        builder.setMessage((classes.equalsIgnoreCase("[0-0]")?"":classes+"\n\n")+"Time - " + time )      ;
        builder.setCancelable(true);

        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }) ;

        // Same edit-right rule and parent dispatch as the role dialog, with no attendance
        // alternative.
        if (getUserDetails() != null && getUserDetails().schedule.edit == 1) {
            builder.setNeutralButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (getParentFragment() instanceof AdminScheduleListFragment)
                        ((AdminScheduleListFragment) getParentFragment()).updateSchedule(event);
                    else ((FacultyScheduleFragment) getParentFragment()).updateSchedule(event);
                }
            });
        }
        builder.show();
    }

    private void showEventDialog(String eventDescription, String students, ScheduleEvent event){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Event") ;
        // The event's name is shown as its details, and the class line follows the same "[0-0]"
        // rule.
        builder.setMessage((students.equalsIgnoreCase("[0-0]")?"":students+"\n\n")+ "Details: " + eventDescription
                +(TextUtils.isEmpty(event.getClassRoom())?"":"\n\nClass Room: "+event.getClassRoom()))      ;
        builder.setCancelable(true);

        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }) ;
        builder.show();
    }

    @Override
    public void onEventLongPress(ScheduleEvent event, RectF eventRect) {

    }

    @Override
    public List<ScheduleEvent> onMonthChange(int newYear, int newMonth) {
        // Populate the week view with some events.
        return periods;
    }


    private void openAssignment(final ScheduleEvent event) {

        // Sets up the API service before the callback and request that use it.
        ApiClient.getInstance().createServiceWithInterceptor();
        assignmentCall = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // The body is read once. A null body throws here and ends in the parsing-error
                    // toast.
                    JSONObject json = new JSONObject(response.body().string());

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // The intent is filled with period fields before the status check so that both
                    // branches share them.
                    Intent intent = new Intent(context, AddAssignmentActivity.class);
                    intent.putExtra("period_id", event.getPeriodId());
                    intent.putExtra("period_subject", event.getName().toUpperCase());
                    intent.putExtra("period_time", event.getStartTime()+" - "+event.getEndTime());
                    intent.putExtra("period_date",periodDate);
                    // Admins send the standard and division chosen on their screen; everyone else
                    // sends the entry's own.
                    if (userSession.isAdmin()) {
                        intent.putExtra("selectedStandard", selectedStandard);
                        intent.putExtra("selectedDivision",selectedDivision);
                    }
                    else{
                        intent.putExtra("selectedStandard",event.getStandard() );
                        intent.putExtra("selectedDivision", event.getDivision());
                    }

                    // An "ok" status means an assignment exists, so opening it needs an assignment
                    // edit right. Missing user details skip the check.
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        if(userSession.isFaculty()||userSession.isAdmin()) {
                            if(getUserDetails()!=null) {
                                if (getUserDetails().assignment.edit == 0) {
                                    Toast.makeText(context, R.string.toast_no_rights_edit_assignment, Toast.LENGTH_SHORT).show();
                                    return;     //exit so activity is not opened
                                }
                            }
                        }
                        JSONArray jArray = json.getJSONArray("data");

                        // Only the first element of data is used; an empty array throws and ends
                        // in the parsing-error toast.
                        JSONObject details = jArray.getJSONObject(0);
                        intent.putExtra("classwork_details", details.getString("classwork"));
                        intent.putExtra("homework_details", details.getString("homework"));
                        intent.putExtra("homework_id", details.getString("homework_id"));
                        // A "0000-00-00" due date is sent as empty; any other date is reformatted
                        // from the API format to the display format.
                        if (details.getString("due_date").equalsIgnoreCase("0000-00-00")) {
                            intent.putExtra("due_date", "");
                        } else {
                            String date = displayFormat.format(inputFormat.parse(details.getString("due_date")));
                            intent.putExtra("due_date", date);
                        }
                        intent.putExtra("attachments", details.getString("attachments"));
                    } else {
                        // Otherwise no assignment exists yet, so an add right is needed. The
                        // activity then opens with an empty homework id and due date.
                        if(userSession.isFaculty()||userSession.isAdmin()) {
                            if(getUserDetails()!=null) {
                                if (getUserDetails().assignment.add == 0) {
                                    Toast.makeText(context, R.string.toast_no_rights_add_assignment, Toast.LENGTH_SHORT).show();
                                    return;     //exit so activity is not opened
                                }
                            }
                        }
                        intent.putExtra("homework_id", "");
                        intent.putExtra("due_date", "");
                    }
                    startActivity(intent);

                } catch (Exception e) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failure handling is left to ApiCallback; when it reports a retry, this method
                // returns at once.
                super.onFailure(call, t);
                if (isRetrying())
                    return;
            }
        };
        fetchAssignment(event.getPeriodId());

    }
}
