package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient for ad and info pages: the progress dialog that the caller shows before the load
 * is dismissed when the page has finished.
 */
public class AdWebViewClient extends WebViewClient {
    private final ProgressDialog progressDialog;
    private final Activity activity;

    public AdWebViewClient(ProgressDialog progressDialog, Activity activity) {
        this.progressDialog = progressDialog;
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
    }
}
