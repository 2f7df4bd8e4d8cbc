package com.brirotro.edu.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;

/**
 * Fills a spinner from a reply that is a bare JSON array of names (standards, divisions): the list
 * gets its placeholder at index 0, then the names, and the spinner gets its adapter again.
 */
public class NameListCallback extends ApiCallback<ResponseBody> {
    private final Context context;
    private final Spinner spinner;
    private final SpinnerAdapter adapter;
    private final List<String> items;
    private final String placeholder;

    public NameListCallback(ProgressDialog progressDialog, Context context, Spinner spinner, SpinnerAdapter adapter,
                            List<String> items, String placeholder) {
        super(progressDialog);
        this.context = context;
        this.spinner = spinner;
        this.adapter = adapter;
        this.items = items;
        this.placeholder = placeholder;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            JSONArray names = new JSONArray(response.body().string());
            items.clear();
            items.add(placeholder);
            for (int i = 0; i < names.length(); i++) {
                items.add(names.get(i).toString());
            }
            spinner.setAdapter(adapter);
            onLoaded(names.length());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called once the spinner shows the names that came in.
     */
    protected void onLoaded(int count) {
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);
        if (isRetrying())
            return;
        AppUtils.showToast(context, context.getString(R.string.server_error), Toast.LENGTH_LONG);
    }
}
