package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.JdStudentAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Placement;
import com.brirotro.edu.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * One vacancy (the int extra "id", from the vacancy list or a notification): the company, its
 * openings and the last date to apply, and its job descriptions (JdStudentAdapter), which a tap
 * opens to their notes, process and attachments; an attachment is downloaded.
 */
public class CompanyDetailStudentActivity extends BaseAppCompatActivity {

    private TextView industryView, vacancyView, lastDateView, noRecordView;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_detail);
        setToolbarTitle(R.string.placement_detail_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadAd(findViewById(R.id.adView), 74);

        industryView = findViewById(R.id.tvIndustry);
        vacancyView = findViewById(R.id.tvTotalVacancy);
        lastDateView = findViewById(R.id.tvApplicationDeadline);
        noRecordView = findViewById(R.id.noRecordTextView);
        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (AppUtils.isNetworkAvailable(this)) {
            loadCompany();
        } else {
            AppUtils.showNoInternetToast(this);
        }
    }

    /** The company as the user may see it: a student the vacancy, staff the company. */
    protected Call<ResponseBody> companyCall(String id) {
        return ApiClient.getInstance().getApiService().getCompanyDetails(currentUser.token, id);
    }

    private void loadCompany() {
        progressDialog.show();
        companyCall(String.valueOf(getIntent().getIntExtra("id", 0))).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AppUtils.dismissDialog(progressDialog);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        noRecordView.setText(json.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONObject company = json.getJSONObject("data");
                    setToolbarTitle(company.getString("name"));
                    List<String> industries = new Gson().fromJson(company.getString("industry"), new TypeToken<List<String>>() {
                    }.getType());
                    industryView.setVisibility(industries.isEmpty() ? View.GONE : View.VISIBLE);
                    industryView.setText(Html.fromHtml("<b>Industry:</b> " + TextUtils.join(", ", industries)));
                    vacancyView.setText(Html.fromHtml("<b>Total Vacancy:</b> " + company.getInt("total_vacancy")));
                    lastDateView.setText(Html.fromHtml("<b>Last Date for Apply:</b> " + company.getString("application_last_date")));
                    List<Placement> jds = new Gson().fromJson(company.getString("jd"), new TypeToken<List<Placement>>() {
                    }.getType());
                    noRecordView.setVisibility(jds.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView.setAdapter(new JdStudentAdapter(CompanyDetailStudentActivity.this, jds, new JdStudentAdapter.JdActionListener() {
                        @Override
                        public void onJdStudentClick(Placement jdStudent, int position) {
                        }

                        @Override
                        public void onAttachmentClick(Placement jdStudent, AppCompatButton button) {
                            AppUtils.downloadAttachment(CompanyDetailStudentActivity.this, (String) button.getTag(),
                                    button.getText().toString(), currentUser.token);
                        }
                    }));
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
                AppUtils.dismissDialog(progressDialog);
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // opened from a notification, back goes on to the placement list
        if (getIntent().hasExtra("fromPush")) {
            startActivity(new Intent(getApplicationContext(), SuperActivity.class).putExtra("menu_name", 32).putExtra("showDashboard", true));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
