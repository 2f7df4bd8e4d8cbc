package com.brirotro.edu.fragment;

import com.brirotro.edu.api.ApiClient;

/**
 * Shows which parents have seen one homework (the "homework_id" argument): the announcement's
 * parent tab over the homework's seen-by report.
 */
public class ViewAssignmentStatusParentFragment extends ViewAnnouncementStatusParentFragment {

    @Override
    void loadStatus() {
        if (isInitialLoad) {
            progressDialog.show();
        }
        ApiClient.getInstance().getApiService().getHomeworkSeenReport(userSession.token,
                getArguments().getString("homework_id"), "parent", String.valueOf(page)).enqueue(callback);
    }
}
