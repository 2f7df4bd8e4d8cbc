/*
 * Loads the placement list for the session user and shows it in a RecyclerView. loadCompanies
 * picks the student or staff endpoint from userSession and parses the "data" array with Gson into
 * JobVacancy or Company objects. It flags the item whose id matches the "id" argument, then sets
 * the matching adapter with click handlers that open a detail or follow-up activity with that id.
 * A non-ok status, a failed request or no network shows a message in noRecordView instead of the
 * list.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.CompanyDetailStaffActivity;
import com.brirotro.edu.activity.CompanyDetailStudentActivity;
import com.brirotro.edu.activity.FollowUpPlacementActivity;
import com.brirotro.edu.adapter.CompanyStaffAdapter;
import com.brirotro.edu.adapter.CompanyStudentAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiService;
import com.brirotro.edu.beans.Company;
import com.brirotro.edu.beans.JobVacancy;
import com.brirotro.edu.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Placement (menu 32): staff see the companies that come to recruit (CompanyStaffAdapter), open a
 * company's detail or its follow-up thread; a student sees the vacancies (CompanyStudentAdapter)
 * and opens a vacancy's job descriptions. The int argument "id" (the company of a notification)
 * marks that row.
 */
public class CompanyListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView noRecordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_company_list, container, false);
        loadAd(view.findViewById(R.id.adView), 72);
        noRecordView = view.findViewById(R.id.noRecordTextView);
        recyclerView = view.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // One divider between rows, following the list's vertical orientation.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));

        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadCompanies();
        } else {
            // Sets only the image above the text, not the text itself.
            noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.text_dashboard_label_placement));
    }

    private void loadCompanies() {
        // Read once before the request, so the reply is parsed with the same choice of endpoint
        // and bean type.
        final boolean student = userSession.isStudent();
        // This is 0 when there are no arguments, and getInt also gives 0 when the key is missing;
        // in that case only an item with id 0 is flagged.
        final int highlightId = getArguments() == null ? 0 : getArguments().getInt("id");
        ApiService service = ApiClient.getInstance().getApiService();
        Call<ResponseBody> call = student ? service.getCompanyStudentApi(userSession.token) : service.getStaffCompanyApi(userSession.token);
        progressDialog.show();
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                // The reply can arrive after the fragment has left its activity; the toast and the
                // intents below need an activity.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // A non-ok status shows the server's "messages" text instead of a list; any
                    // exception from a missing key or a bad body ends in the parsing-error toast.
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        noRecordView.setText(json.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (student) {
                        List<JobVacancy> vacancies = new Gson().fromJson(json.getString("data"), new TypeToken<List<JobVacancy>>() {
                        }.getType());
                        for (JobVacancy vacancy : vacancies) {
                            // Each vacancy whose id equals highlightId is flagged; for example,
                            // with argument id 12 the vacancy with id 12 gets highlight true and
                            // the rest get false.
                            vacancy.highlight = vacancy.id == highlightId;
                        }
                        recyclerView.setAdapter(new CompanyStudentAdapter(getActivity(), vacancies, (vacancy, position) ->
                                startActivity(new Intent(getActivity(), CompanyDetailStudentActivity.class).putExtra("id", vacancy.id))));
                    } else {
                        List<Company> companies = new Gson().fromJson(json.getString("data"), new TypeToken<List<Company>>() {
                        }.getType());
                        for (Company company : companies) {
                            company.selected = company.id == highlightId;
                        }
                        recyclerView.setAdapter(new CompanyStaffAdapter(getActivity(), companies, new CompanyStaffAdapter.StaffClickListener() {
                            @Override
                            public void onStaffClick(Company company, int position) {
                                // Both handlers pass the company id under "id"; the follow-up
                                // screen also gets the company name as its "title".
                                startActivity(new Intent(getActivity(), CompanyDetailStaffActivity.class).putExtra("id", company.id));
                            }

                            @Override
                            public void onFollowUpClick(Company company, int position) {
                                startActivity(new Intent(getActivity(), FollowUpPlacementActivity.class)
                                        .putExtra("id", company.id).putExtra("title", company.name));
                            }
                        }));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While ApiCallback is retrying the request, the dialog stays up and no error is
                // shown; a detached fragment shows nothing either.
                if (isRetrying() || getActivity() == null) {
                    return;
                }
                AppUtils.dismissDialog(progressDialog);
                noRecordView.setText(R.string.server_error);
                noRecordView.setVisibility(View.VISIBLE);
            }
        });
    }
}
