/*
 * Lets a teacher or staff member pick a standard, a division and a day, then view and mark each
 * student's attendance in a three-column grid. onCreateView wires a chain of requests:
 * getStandards fills the standard spinner, choosing a standard fetches its divisions, and choosing
 * a division or changing the day calls loadAttendance, whose callback builds an
 * AddAttendanceAdapter over the shared students list. The day shown in dayTitle is the single
 * source of the date: every request and adapter parses that text back into a Date and reformats it
 * for the API. Toggling, saving and the first-run help tour are driven from the options menu.
 */
package com.brirotro.edu.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.AddAttendanceAdapter;
import com.brirotro.edu.beans.StudentSummary;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class AddDailyTypeAttendanceFragment extends BaseFragment {

  private View rootView;
  private RecyclerView attendanceList;
  private AddAttendanceAdapter adapter;
  private TextView messageText, dayTitle;
  private AddAttendanceAdapter.AttendanceSavedListener listener;
  private View previousDayButton, nextDayButton, dateContainer, statusContainer;

  /**
   * selectedDate is kept in the display format, but requests and adapters never read it; they
   * re-parse dayTitle instead.
   */
  private String selectedDate, selectedStandard, selectedDivision;

  /**
   * One format both writes and parses dayTitle, so the displayed text must always come from this
   * same formatter to stay parseable.
   */
  private SimpleDateFormat dateFormat;
  /**
   * Holds the displayed day so the date picker opens on it; it is replaced by the picker and by
   * both day-step methods.
   */
  private Calendar calendar;

  private CustomSpinner standardSpinner, divisionSpinner;
  private Context context;

  /**
   * The one list handed to every AddAttendanceAdapter; it is cleared and refilled in place, so the
   * adapter and updateSummary count the same entries.
   */
  private ArrayList<StudentSummary> students = new ArrayList<>();

  /**
   * Built once in onCreateView and reused for every request of each kind.
   */
  private ApiCallback<ResponseBody> standardCallback, divisionCallback, attendanceCallback;

  /**
   * Assigned in onCreateOptionsMenu and passed to each adapter built afterwards.
   */
  private MenuItem sendMenuItem;

  /**
   * Entry 0 of each list is the placeholder label from getPreference; a spinner at position 0
   * means nothing is chosen yet.
   */
  private ArrayList<String> standardItems, divisionItems;
  private SpinnerListAdapter standardAdapter, divisionAdapter;

  private TextView presentText, absentText, totalText;

  private boolean canTakeAttendance = false;

  private GuideView.Builder guideBuilder;
  private GuideView guideView;
  /**
   * Kept as a field so showHelp can find the first fully visible student tile.
   */
  private GridLayoutManager layoutManager;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host activity, later cast to SuperActivity in onResume.
    context = getActivity();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_add_dailytype_attendance, container, false);

    setHasOptionsMenu(true);
    ApiClient.getInstance().createServiceWithInterceptor();

    // This is worked out once per view creation. It needs a teacher or staff session, non-null
    // user details, and an Attendance add right of 1. It is passed to every adapter built below.
    canTakeAttendance =
        (userSession.isTeacher() || userSession.isStaff()) && getUserDetails() != null
            && getUserDetails().attendance.add == 1;

    loadAd(rootView.findViewById(R.id.adView), 16);

    messageText = (TextView) rootView.findViewById(R.id.noRecordTextView);

    standardSpinner = (CustomSpinner) rootView.findViewById(R.id.standard_select_spinner);
    divisionSpinner = (CustomSpinner) rootView.findViewById(R.id.division_select_spinner);

    attendanceList = (RecyclerView) rootView.findViewById(R.id.rvAttendance);
    // Student tiles are laid out three per row.
    layoutManager = new GridLayoutManager(context, 3);
    attendanceList.setLayoutManager(layoutManager);

    // The message stays visible and the grid hidden until an attendance response arrives.
    messageText.setVisibility(View.VISIBLE);
    attendanceList.setVisibility(View.GONE);

    standardItems = new ArrayList<>();
    divisionItems = new ArrayList<>();

    // Both lists were just created, so each always gets its placeholder label as entry 0 here.
    if (standardItems.isEmpty()) {
      standardItems.add(getPreference("standard"));
    }

    if (divisionItems.isEmpty()) {
      divisionItems.add(getPreference("division"));
    }

    dateContainer = rootView.findViewById(R.id.containerDate);
    dayTitle = (TextView) rootView.findViewById(R.id.day_title);

    previousDayButton = rootView.findViewById(R.id.previous_day);
    nextDayButton = rootView.findViewById(R.id.next_day);

    dateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
    // selectedDate, calendar and dayTitle all start on the current day.
    selectedDate = dateFormat.format(Calendar.getInstance().getTime());
    calendar = Calendar.getInstance();
    dayTitle.setText(dateFormat.format(calendar.getTime()));

    dateContainer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The picker opens on the stored calendar; its zero-based month goes straight into
        // GregorianCalendar, which uses the same base.
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
          @Override public void onDateSet(DatePicker pDatePicker, int pYear, int pMonth, int pDay) {
            try {
              calendar = new GregorianCalendar(pYear, pMonth, pDay);
              selectedDate = dateFormat.format(calendar.getTime());
              dayTitle.setText(selectedDate);
              // loadAttendance returns at once unless both spinners are past their placeholders,
              // so changing the day before choosing a class only updates the title.
              loadAttendance();
            } catch (Exception e) {
              e.printStackTrace();
            }

          }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show();
      }
    });

    previousDayButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        try {
          // The step starts from the displayed text, not the calendar field; the day method
          // rewrites dayTitle before loadAttendance parses it again.
          moveToPreviousDay(dateFormat.parse(dayTitle.getText().toString()));
          loadAttendance();
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    });

    nextDayButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        try {
          moveToNextDay(dateFormat.parse(dayTitle.getText().toString()));
          loadAttendance();
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    });

    statusContainer = rootView.findViewById(R.id.statusContainer);
    presentText = (TextView) rootView.findViewById(R.id.tvPresent);
    absentText = (TextView) rootView.findViewById(R.id.tvAbsent);
    totalText = (TextView) rootView.findViewById(R.id.tvTotal);

    // The adapter reports a save through this listener, which recounts present and absent from
    // students.
    listener = new AddAttendanceAdapter.AttendanceSavedListener() {
      @Override public void onAttendanceSaved() {
        updateSummary();
      }
    };

    standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A new adapter is installed on each standard change, still holding the old students
        // entries and the previously chosen division until a division is picked again.
        selectedStandard = standardSpinner.getSelectedItem().toString();

        try {
          adapter = new AddAttendanceAdapter(context, students, selectedStandard, selectedDivision,
              AppUtils.getApiDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime()),
              userSession.token, "", false, sendMenuItem, canTakeAttendance, listener);
        } catch (ParseException e) {
          e.printStackTrace();
          Toast.makeText(getActivity(), R.string.error_date_parsing, Toast.LENGTH_SHORT).show();
          return;
        }

        attendanceList.setAdapter(adapter);

        // The grid is hidden again until a division is chosen for the new standard.
        messageText.setText(
            "Please Select " + getPreference("standard") + " and " + getPreference("division"));
        messageText.setVisibility(View.VISIBLE);
        attendanceList.setVisibility(View.GONE);

        // Offline or placeholder selections stop here, so no division request is sent.
        if (!AppUtils.isNetworkAvailable(context)) {
          AppUtils.showNoInternetToast(context);
          return;
        } else if (standardSpinner.getSelectedItemPosition() == 0) {
          return;
        }

        // This dialog is dismissed by divisionCallback on success, parse error or final failure.
        progressDialog.show();
        ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token, selectedStandard).enqueue(divisionCallback);
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The summary is hidden on every division change; attendanceCallback shows it again only
        // when attendance was already taken.
        statusContainer.setVisibility(View.GONE);
        selectedDivision = divisionSpinner.getSelectedItem().toString();

        // The placeholder is detected by its label text rather than by position. A real division
        // clears students and loads attendance only when online, leaving everything as is offline.
        if (!selectedDivision.equalsIgnoreCase(getPreference("division"))) {
          if (AppUtils.isNetworkAvailable(context)) {
            students.clear();
            loadAttendance();
          }
        } else {
          students.clear();

          // If parsing fails, the previous adapter stays in place and is set again below.
          try {
            adapter = new AddAttendanceAdapter(context, students, selectedStandard,
                selectedDivision,
                AppUtils.getApiDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime()),
                userSession.token, "", false, sendMenuItem, canTakeAttendance, listener);
          } catch (ParseException e) {
            Toast.makeText(getActivity(), R.string.error_date_parsing, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }

          messageText.setVisibility(View.VISIBLE);
          attendanceList.setVisibility(View.GONE);

          attendanceList.setAdapter(adapter);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // ApiCallback receives the progress dialog; its own onFailure decides whether to retry,
    // reported by isRetrying.
    standardCallback = new ApiCallback<ResponseBody>(progressDialog) {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          messageText.setVisibility(View.VISIBLE);
          attendanceList.setVisibility(View.GONE);

          String responseString = response.body().string();
          JSONArray jsonArray = new JSONArray(responseString);

          // An empty JSON array serializes to exactly "[]", so this detects an empty result; the
          // spinner is then reduced to its placeholder and disabled.
          if (jsonArray.toString().equalsIgnoreCase("[]")) {
            standardItems.clear();
            AppUtils.showToast(context,
                getPreference("standard") + "s not available", Toast.LENGTH_LONG);

            messageText.setText(getPreference("standard") + "s not available");
            standardItems.add(getPreference("standard"));
            // Re-setting the adapter makes the spinner redraw from the mutated standardItems.
            // Retrofit delivers this response on a later main-thread pass, after standardAdapter
            // is assigned further down.
            standardSpinner.setAdapter(standardAdapter);
            standardSpinner.setEnabled(false);
          } else {
            messageText.setText(
                "Please Select " + getPreference("standard") + " and " + getPreference("division"));
            standardSpinner.setEnabled(true);

            standardItems.clear();
            standardItems.add(getPreference("standard"));

            // The placeholder keeps index 0, so response element i lands at spinner position i +
            // 1.
            for (int i = 0; i < jsonArray.length(); i++) {
              standardItems.add(jsonArray.get(i).toString());
            }

            standardSpinner.setAdapter(standardAdapter);
          }
        } catch (Exception e) {
          Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
      }

      @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);

        // A true value means a retry is already under way, so the current message is left
        // unchanged.
        if (isRetrying()) {
          return;
        }

        messageText.setText(context.getResources().getString(R.string.server_error));
        messageText.setVisibility(View.VISIBLE);
        attendanceList.setVisibility(View.GONE);
      }
    };

    divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          String responseString = response.body().string();
          JSONArray jsonArray = new JSONArray(responseString);

          // The dialog opened by the standard listener is closed before the result is examined.
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }

          // With no divisions, the spinner keeps only its placeholder and is disabled, so
          // loadAttendance can never pass its position check.
          if (jsonArray.toString().equalsIgnoreCase("[]")) {
            divisionItems.clear();
            messageText.setText(
                getPreference("division") + " not available for this " + getPreference("standard"));

            messageText.setVisibility(View.VISIBLE);
            attendanceList.setVisibility(View.GONE);

            divisionItems.add(getPreference("division"));
            divisionSpinner.setAdapter(divisionAdapter);
            divisionSpinner.setEnabled(false);
          } else {
            divisionSpinner.setEnabled(true);

            divisionItems.clear();
            divisionItems.add(getPreference("division"));

            // Each JSON value is added by its string form after the placeholder.
            for (int i = 0; i < jsonArray.length(); i++) {
              divisionItems.add(jsonArray.get(i).toString());
            }

            divisionSpinner.setAdapter(divisionAdapter);
            messageText.setText("Please Select " + getPreference("division"));

            messageText.setVisibility(View.VISIBLE);
            attendanceList.setVisibility(View.GONE);
          }
        } catch (Exception e) {
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
      }

      @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);

        if (isRetrying()) {
          return;
        }

        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        AppUtils.showToast(context, context.getResources().getString(R.string.server_error),
            Toast.LENGTH_LONG);
      }
    };

    if (AppUtils.isNetworkAvailable(context)) {
      messageText.setText(
          "Please Select " + getPreference("standard") + " and " + getPreference("division"));

      ApiClient.getInstance().getApiService().getStandards(userSession.token).enqueue(standardCallback);
    } else {
      messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0,
          0);
      messageText.setVisibility(View.VISIBLE);
    }

    standardAdapter = new SpinnerListAdapter(context, standardItems);
    divisionAdapter = new SpinnerListAdapter(context, divisionItems);

    standardSpinner.setAdapter(standardAdapter);
    divisionSpinner.setAdapter(divisionAdapter);

    // Assigned after getStandards is enqueued; only loadAttendance uses it, and that needs both
    // spinners to have real selections.
    attendanceCallback = new ApiCallback<ResponseBody>(progressDialog) {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        try {
          String serverResponse = response.body().string();

          JSONObject jsonObject = new JSONObject(serverResponse);
          // On status "ok" in any case, data.student_data is read as a string and parsed by Gson
          // into StudentSummary objects.
          if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
            JSONObject data = jsonObject.getJSONObject("data");

            // Refilled in place so the listener, updateSummary and any older adapter keep seeing
            // the same list object.
            students.clear();
            List<StudentSummary> list =
                new Gson().fromJson(data.getString("student_data"),
                    new TypeToken<List<StudentSummary>>() {}.getType());
            students.addAll(list);

            // A fresh adapter is built for each load, dated from the title text at the moment the
            // response arrives.
            adapter = new AddAttendanceAdapter(context, students, selectedStandard, selectedDivision,
                AppUtils.getApiDateFormat()
                    .format(dateFormat.parse(dayTitle.getText().toString()).getTime()),
                userSession.token, "", false, sendMenuItem, canTakeAttendance, listener);

            messageText.setVisibility(View.GONE);
            attendanceList.setVisibility(View.VISIBLE);
            attendanceList.setAdapter(adapter);

            // Counts appear only when the server reports attendance as already taken.
            if (data.getBoolean("attendance_taken")) {
              updateSummary();
            } else {
              statusContainer.setVisibility(View.GONE);
            }
          } else {
            statusContainer.setVisibility(View.GONE);
            // The server's "messages" text is shown as-is.
            messageText.setText(jsonObject.getString("messages"));
            messageText.setVisibility(View.VISIBLE);
            attendanceList.setVisibility(View.GONE);
          }

          // The flag defaults to true and is cleared before the tour starts, so the automatic tour
          // runs only once per preference store.
          if (loginPreferences.getBoolean("firstTimeNewAttendanceScreen", true)) {
            loginPreferences.edit().putBoolean("firstTimeNewAttendanceScreen", false).apply();

            showHelp();
          }
        } catch (Exception e) {
          Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
      }

      @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);

        if (isRetrying()) {
          return;
        }

        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        messageText.setText(context.getResources().getString(R.string.server_error));
        messageText.setVisibility(View.VISIBLE);
        attendanceList.setVisibility(View.GONE);
      }
    };

    return rootView;
  }

  private void showHelp() {
    // A fragment no longer attached to an activity has no menu views to point at.
    if (getActivity() == null) {
      return;
    }

    // Each dismissed step shows the next one: help, toggle, save, student tile
    guideBuilder =
        new GuideView.Builder(getActivity()).setTitle("Help").setContentText("Displays this help screen").setGravity(GuideView.Gravity.auto)
            .setDismissType(GuideView.DismissType.outside).setTargetView(getActivity().findViewById(R.id.help))
            .setGuideListener(new GuideView.GuideListener() {
              @Override public void onDismiss(View pView) {
                // Each case reconfigures the shared builder for the next step by the dismissed
                // view's id. The tile step is skipped when there are no students, and any other id
                // ends the tour.
                switch (pView.getId()) {
                  case R.id.help:
                    guideBuilder.setTitle("Toggle")
                        .setContentText("This will invert the current selection")
                        .setTargetView(getActivity().findViewById(R.id.toggle_selection))
                        .build();
                    break;
                  case R.id.toggle_selection:
                    guideBuilder.setTitle("Save")
                        .setContentText("This will submit the attendance")
                        .setTargetView(getActivity().findViewById(R.id.atttendance_send))
                        .build();
                    break;
                  case R.id.atttendance_send:
                    if (students.isEmpty()) {
                      return;
                    }

                    // getColor returns a packed ARGB int; masking with 0x00FFFFFF drops the alpha
                    // byte, so an opaque 0xFF4CAF50 becomes 0x4CAF50 and prints as "4caf50" for
                    // the HTML font tag.
                    guideBuilder.setTitle("Student Tile").setContentSpan((Spannable) Html.fromHtml("Represents roll-number and name of student<br/><br/>"
                        + "<b><font color='#"
                        + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.attendance_present) & 0x00FFFFFF)
                        + "'>GREEN</font></b> means Present<br/>"
                        + "<b><font color='#"
                        + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.attendance_absent) & 0x00FFFFFF)
                        + "'>RED</font></b> means Absent<br/><br/><b>SINGLE TAP</b>: toggle the status"
                        + "<br/><b>LONG PRESS</b>: reveal detailed information"))
                        .setTargetView(layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()))
                        .build();
                    break;
                  default:
                    return;
                }

                guideView = guideBuilder.build();
                guideView.show();
              }
            });

    guideView = guideBuilder.build();
    guideView.show();
  }

  /**
   * On an empty list the summary's visibility is left as it was.
   */
  private void updateSummary() {
    if (students.isEmpty()) {
      return;
    }

    int presentCount = 0, absentCount = 0;

    for (StudentSummary summary : students) {
      // Only status "p" in any case counts as present; every other value counts as absent. For
      // statuses p, P, a this gives Present 2, Absent 1, Total 3.
      if (summary.status.equalsIgnoreCase("p")) {
        presentCount++;
      } else {
        absentCount++;
      }
    }

    statusContainer.setVisibility(View.VISIBLE);
    presentText.setText("Present: " + presentCount);
    absentText.setText("Absent: " + absentCount);
    totalText.setText("Total: " + students.size());
  }

  @Override public void onResume() {
    super.onResume();

    ((SuperActivity) context).setToolbarTitle(getString(R.string.attendance_title));
  }

  /**
   * Calendar.add rolls across month and year limits, so stepping back from the first of a month
   * lands on the last day of the previous month.
   */
  private void moveToPreviousDay(Date currentDate) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(currentDate);
    calendar.add(Calendar.DAY_OF_MONTH, -1);

    // The field is replaced so the date picker next opens on the new day.
    this.calendar = calendar;

    this.selectedDate = dateFormat.format(calendar.getTime());
    dayTitle.setText(selectedDate);
  }

  /**
   * Mirrors moveToPreviousDay; stepping forward from a month's last day lands on the first of the
   * next.
   */
  private void moveToNextDay(Date currentDate) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(currentDate);
    calendar.add(Calendar.DAY_OF_MONTH, 1);

    this.calendar = calendar;

    this.selectedDate = dateFormat.format(calendar.getTime());
    dayTitle.setText(selectedDate);
  }

  private void loadAttendance() {
    // Position 0 is the placeholder in both spinners, so a real standard and a real division are
    // both required.
    if (standardSpinner.getSelectedItemPosition() == 0
        || divisionSpinner.getSelectedItemPosition() == 0) {
      return;
    }

    progressDialog.show();

    try {
      // The service takes the token, the division, the standard and then the API-formatted date,
      // in that order.
      ApiClient.getInstance()
          .getApiService()
          .getattendanceListwithId(userSession.token, selectedDivision, selectedStandard, AppUtils.getApiDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime()))
          .enqueue(attendanceCallback);
    } catch (ParseException e) {
      // The request never went out, so the dialog is closed here rather than in
      // attendanceCallback.
      Toast.makeText(context, R.string.error_date_parsing, Toast.LENGTH_SHORT).show();

      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      e.printStackTrace();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Toggling and submitting go through whichever adapter was installed last.
    switch (item.getItemId()) {
      case R.id.toggle_selection:
        adapter.toggleAll();
        break;
      case R.id.help:
        showHelp();
        break;
      case R.id.atttendance_send:
        adapter.validateAndSubmit();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_add_attendance, menu);
    // Kept so adapters built later can reach the send action.
    sendMenuItem = menu.findItem(R.id.atttendance_send);

    // Only an Attendance add right of 0 hides the send action. Other values, or missing details,
    // leave it visible, while canTakeAttendance needs exactly 1.
    if ((userSession.isTeacher() || userSession.isStaff()) && getUserDetails() != null
        && getUserDetails().attendance.add == 0) {
      sendMenuItem.setVisible(false);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // The progress dialog is dismissed as the fragment is destroyed so it does not outlive the
    // fragment's activity.
    AppUtils.dismissDialog(progressDialog);
    AppUtils.dismissDialog(progressDialog);
  }
}
