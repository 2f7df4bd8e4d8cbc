/*
 * Lets an admin pick a standard and then a division from two spinners, and shows that class's
 * timetable for the chosen date. It reuses the day navigation, reply handling and paging of
 * FacultyScheduleFragment. The standard list is requested when the view is built. Picking a
 * standard clears the division list and requests that standard's divisions, and a change in either
 * spinner reloads the day. fetch and page override the base class so that requests go to the admin
 * timetable endpoint and pages carry the picked standard and division.
 */
package com.brirotro.edu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.NameListCallback;
import com.brirotro.edu.utils.ScheduleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * An admin's schedule (menu 5): the day of the standard and division picked in the spinners, a
 * date at a time, as FacultyScheduleFragment shows a faculty member's own.
 */
public class AdminScheduleListFragment extends FacultyScheduleFragment {

    /**
     * Index 0 of each list is the prompt entry from getPreference, so position 0 in a spinner
     * means nothing is picked.
     */
    private final List<String> standards = new ArrayList<>(), divisions = new ArrayList<>();
    private String selectedStandard, selectedDivision;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates rootView and already calls loadDay, which reaches the fetch
        // below; with no class picked yet, that call only shows the select-class message.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.containerScheduleClass).setVisibility(View.VISIBLE);
        final Spinner standardSpinner = (Spinner) rootView.findViewById(R.id.standard_select_spinner);
        final Spinner divisionSpinner = (Spinner) rootView.findViewById(R.id.division_select_spinner);
        standards.clear();
        divisions.clear();
        standards.add(getPreference("standard"));
        divisions.add(getPreference("division"));
        final SpinnerListAdapter standardAdapter = new SpinnerListAdapter(getActivity(), standards);
        final SpinnerListAdapter divisionAdapter = new SpinnerListAdapter(getActivity(), divisions);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // a new standard asks for its divisions, and the day waits for one of them
                selectedStandard = position == 0 ? null : standards.get(position);
                selectedDivision = null;
                // Keeps only the prompt entry, so [prompt, A, B] becomes [prompt] before the new
                // standard's divisions arrive.
                divisions.subList(1, divisions.size()).clear();
                // Setting the adapter again makes the spinner redraw the shortened list from its
                // first position.
                divisionSpinner.setAdapter(divisionAdapter);
                // With the division cleared, this reload only shows the prompt and removes any
                // page of the previous class.
                loadDay();
                if (selectedStandard != null) {
                    ApiClient.getInstance().getApiService().getAttendanceDivision(userSession.token, selectedStandard)
                            .enqueue(new NameListCallback(progressDialog, getActivity(), divisionSpinner, divisionAdapter, divisions, getPreference("division")));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDivision = position == 0 ? null : divisions.get(position);
                loadDay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ApiClient.getInstance().getApiService().getStandards(userSession.token)
                .enqueue(new NameListCallback(progressDialog, getActivity(), standardSpinner, standardAdapter, standards, getPreference("standard")));
        return rootView;
    }

    /** Asks for the picked class's timetable around the date; without a class, asks for one. */
    @Override
    void fetch(String date) {
        // Both values stay null until their spinners leave position 0.
        if (selectedStandard == null || selectedDivision == null) {
            showMessage(getString(R.string.schedule_select_class));
            return;
        }
        progressDialog.show();
        ApiClient.getInstance().getApiService().getTtForAdmin(userSession.token, date, selectedStandard, selectedDivision).enqueue(dayCallback);
    }

    @Override
    ScheduleViewFragment page(List<ScheduleEvent> events, int startHour, String holidayName, String date) {
        return new ScheduleViewFragment(getActivity(), events, startHour, "admin", holidayName, selectedStandard, selectedDivision, date, this);
    }
}
