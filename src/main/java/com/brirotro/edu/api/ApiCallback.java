/*
 * Base Retrofit callback that quietly re-sends a call after a socket timeout. Through isRetrying
 * it tells subclasses whether to skip their own error handling. While a retry is pending, it
 * changes a showing progress dialog's text to a longer-wait message.
 */
package com.brirotro.edu.api;

import android.app.ProgressDialog;

import com.brirotro.edu.R;

import retrofit2.Call;
import retrofit2.Callback;

import java.net.SocketTimeoutException;

public abstract class ApiCallback<T> implements Callback<T> {
    private ProgressDialog progressDialog;
    private int retryCount = 0;
    private boolean retrying = false;

    public ApiCallback(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    // Retries the call up to three times when it times out.
    @Override
    public void onFailure(Call<T> apiCallbackResponse, Throwable th) {
        if (!(th instanceof SocketTimeoutException)) {
            this.retrying = false;
        } else if (this.retryCount++ < 3) {
            // A Call can run only once, so a clone is queued with this same callback. retryCount
            // is never reset: timeouts one to three each queue a clone, and the fourth, even
            // across separate calls, sets retrying false.
            apiCallbackResponse.clone().enqueue(this);
            ProgressDialog progressDialog = this.progressDialog;
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.setMessage(this.progressDialog.getContext().getString(R.string.please_long_wait));
            }
            this.retrying = true;
        } else {
            this.retrying = false;
        }
    }

    protected boolean isRetrying() {
        return this.retrying;
    }
}
