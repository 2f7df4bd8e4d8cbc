package com.brirotro.edu.fragment;

import com.brirotro.edu.api.ApiClient;

/**
 * Shows which students have seen one homework (the "homework_id" argument): the announcement's
 * student tab over the homework's seen-by report.
 */
public class ViewAssignmentStatusStudentFragment extends ViewAnnouncementStatusStudentFragment {

    @Override
    void loadStatus() {
        ApiClient.getInstance().getApiService().getHomeworkSeenReport(userSession.token,
                getArguments().getString("homework_id"), "student", String.valueOf(page)).enqueue(callback);
    }
}
