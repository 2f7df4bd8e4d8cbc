package com.brirotro.edu.activity;

import com.brirotro.edu.api.ApiClient;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * One company for the placement staff (the int extra "id", from the company list or a
 * notification), inactive ones too: shown as a student sees a vacancy.
 */
public class CompanyDetailStaffActivity extends CompanyDetailStudentActivity {

    @Override
    protected Call<ResponseBody> companyCall(String id) {
        return ApiClient.getInstance().getApiService().getStaffCompanyDetails(currentUser.token, id);
    }
}
