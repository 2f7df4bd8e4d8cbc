/*
 * Shows the timetable of the session's staff member one date at a time. The shared Calendar day is
 * the shown date. The previous and next buttons move it by one day and call loadDay, which sets
 * the header and calls fetch. The reply reaches dayCallback, which picks the entry for that date
 * and has showDay turn it into ScheduleEvent objects inside a ScheduleViewFragment page. fetch and
 * page are package-private hooks that AdminScheduleListFragment overrides, and updateSchedule
 * posts a new topic for a period and reloads the day when the server accepts it.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ScheduleEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A faculty member's own periods, a day at a time (menu 5). The day header and a swipe of the
 * week view move to the next or previous date; each date's periods, breaks and events are shown
 * in a ScheduleViewFragment page. AdminScheduleListFragment is this screen for a standard and
 * division that an admin picks.
 */
public class FacultyScheduleFragment extends BaseFragment {

    /**
     * Package-private so the admin subclass can find its class spinners in the same layout.
     */
    View rootView;
    private TextView dayTitle, noRecordText;
    /**
     * Moved in place by goToNextDay and goToPreviousDay; requests, the title, event times from
     * time() and topic updates all read it.
     */
    private final Calendar day = Calendar.getInstance();
    private final SimpleDateFormat titleFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
    /**
     * Formats dates the way the API expects; it is used both to build requests and to find the
     * matching entry in a reply.
     */
    final SimpleDateFormat apiFormat = AppUtils.getApiDateFormat();
    /**
     * Package-private so the subclass's fetch can enqueue the same reply handling.
     */
    ApiCallback<ResponseBody> dayCallback;
    private ApiCallback<ResponseBody> updateCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        setActionBarTitle(getString(R.string.dash_tile_schedule));
        dayTitle = (TextView) rootView.findViewById(R.id.day_title);
        noRecordText = (TextView) rootView.findViewById(R.id.noRecordTextView);
        rootView.findViewById(R.id.previous_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousDay();
            }
        });
        rootView.findViewById(R.id.next_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextDay();
            }
        });

        // Both callbacks must exist before the loadDay call below, because fetch enqueues
        // dayCallback.
        dayCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(json.getString("messages"));
                        return;
                    }
                    // the reply holds the dates around the one asked for
                    String date = apiFormat.format(day.getTime());
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // Compares against the date shown when the reply arrives; an entry whose
                        // "date" equals it is shown, and a reply with no such entry leaves the
                        // screen unchanged.
                        if (data.getJSONObject(i).getString("date").equals(date)) {
                            showDay(data.getJSONObject(i), date);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying() || getActivity() == null) {
                    return;
                }
                AppUtils.dismissDialog(progressDialog);
                showMessage(getString(R.string.server_error));
            }
        };
        updateCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The server's message is toasted whatever the status; only an ok status refetches
                // the shown date so the new topic appears.
                AppUtils.dismissDialog(progressDialog);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Toast.makeText(getActivity(), json.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        loadDay();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        loadDay();
        return rootView;
    }

    public void goToNextDay() {
        // Calendar.add rolls months and years over, so 31 Dec plus one day gives 1 Jan of the next
        // year.
        day.add(Calendar.DAY_OF_MONTH, 1);
        loadDay();
    }

    public void goToPreviousDay() {
        day.add(Calendar.DAY_OF_MONTH, -1);
        loadDay();
    }

    void loadDay() {
        dayTitle.setText(titleFormat.format(day.getTime()));
        // Without a network, no request is made and the message view replaces any page.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetch(apiFormat.format(day.getTime()));
        } else {
            showMessage(getString(R.string.server_error));
        }
    }

    /** Asks for the timetable around the date. */
    void fetch(String date) {
        progressDialog.show();
        ApiClient.getInstance().getApiService().getTtForStaff(userSession.token, date).enqueue(dayCallback);
    }

    /** The page that shows a date's entries. */
    ScheduleViewFragment page(List<ScheduleEvent> events, int startHour, String holidayName, String date) {
        // Passes "faculty" and this fragment; the admin subclass passes "admin" and its picked
        // class instead.
        return new ScheduleViewFragment(getActivity(), events, startHour, "faculty", holidayName, date, this);
    }

    void showMessage(String message) {
        noRecordText.setText(message);
        noRecordText.setVisibility(View.VISIBLE);
        // Removes the previous date's page so a message is not shown beside the page of another
        // date.
        Fragment page = getChildFragmentManager().findFragmentById(R.id.weekFrameLayout);
        if (page != null) {
            getChildFragmentManager().beginTransaction().remove(page).commit();
        }
    }

    /**
     * A date's entries ("H:MM" times) become the page's events: a break keeps its id as its name,
     * an event is EVENT_TYPE and a period its index with its period id. The class is shown where
     * the student's timetable shows the teacher. The day opens at the hour of its first period or
     * event (7 when there is none); the names of its date information (a holiday) go above it.
     */
    private void showDay(JSONObject entry, String date) throws Exception {
        List<ScheduleEvent> events = new ArrayList<>();
        // -1 means no period or event has been seen yet, and breaks do not set it; a break at 8:00
        // followed by a period at 9:15 gives a start hour of 9.
        int startHour = -1;
        JSONArray rows = entry.getJSONArray("events");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String standard = row.getString("standard"), division = row.getString("division");
            String from = row.getString("start_time").trim(), to = row.getString("end_time").trim();
            Calendar start = time(from), end = time(to);
            if (row.getString("type").equalsIgnoreCase("break")) {
                // A break row needs only the id, times and class; its subject, topic, classroom
                // and other_details are not read.
                events.add(new ScheduleEvent(row.getString("id"), ScheduleEvent.BREAK_TYPE, start, end, from, to, standard, division));
                continue;
            }
            if (startHour < 0) {
                startHour = start.get(Calendar.HOUR_OF_DAY);
            }
            boolean isEvent = row.getString("type").equalsIgnoreCase("event");
            LinkedHashMap<String, String> details = new LinkedHashMap<>();
            // optJSONObject returns null when other_details is absent or is not an object, so such
            // rows get an empty map; the LinkedHashMap keeps keys in the order the JSON iterator
            // gives them.
            JSONObject other = row.optJSONObject("other_details");
            if (other != null) {
                Iterator<String> keys = other.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    details.put(key, other.getString(key));
                }
            }
            // The index i counts breaks too, so a period that follows one break sits at index 1
            // and is stored with 1.
            ScheduleEvent event = new ScheduleEvent(isEvent ? ScheduleEvent.EVENT_TYPE : i, row.getString(isEvent ? "event_name" : "subject"),
                    row.getString("topic"), start, end, from, to, "[" + standard + "-" + division + "]", "", details, standard, division,
                    row.getString("classroom"));
            // optString gives an empty string when period_id is missing.
            event.setPeriodId(row.optString("period_id"));
            events.add(event);
        }
        String holidayName = "";
        JSONArray dateInfo = entry.getJSONArray("dateinfo");
        for (int i = 0; i < dateInfo.length(); i++) {
            String name = dateInfo.getJSONObject(i).getString("name");
            // Several names join as the first name followed by each later one in brackets, so A,
            // B, C gives "A ( B ) ( C )"; with no date info the name stays empty.
            holidayName = i == 0 ? name : holidayName + " ( " + name + " )";
        }
        // Hides any earlier message before the new page replaces the old one in weekFrameLayout.
        noRecordText.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.weekFrameLayout, page(events, startHour < 0 ? 7 : startHour, holidayName, date)).commit();
    }

    private Calendar time(String hoursAndMinutes) {
        // Cloned from day so each time falls on the shown date, and only the hour and minute are
        // set; "9:05" gives 9 and 5. A string without a colon throws, and dayCallback turns that
        // into the parsing-error toast.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursAndMinutes.substring(0, hoursAndMinutes.indexOf(":"))));
        time.set(Calendar.MINUTE, Integer.parseInt(hoursAndMinutes.substring(hoursAndMinutes.indexOf(":") + 1)));
        return time;
    }

    /**
     * The Update of a period's dialog (for those with the Schedule edit right): sets the topic of
     * the period on the shown date.
     */
    public void updateSchedule(final ScheduleEvent event) {
        final EditText topic = new EditText(getActivity());
        topic.setId(R.id.etScheduleTopic);
        topic.setText(event.getTopic());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.schedule_topic)
                .setView(topic)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.schedule_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject json = new JSONObject();
                            // The request body is JSON holding action update, the period id from
                            // the shown row, the shown date and the trimmed topic; an empty topic
                            // is sent as it is.
                            json.put("action", "update");
                            json.put("period_id", event.getPeriodId());
                            json.put("date", apiFormat.format(day.getTime()));
                            json.put("topic", topic.getText().toString().trim());
                            progressDialog.show();
                            ApiClient.getInstance().getApiService().performScheduleAction(userSession.token,
                                    RequestBody.create(MediaType.parse("application/json"), json.toString())).enqueue(updateCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }
}
