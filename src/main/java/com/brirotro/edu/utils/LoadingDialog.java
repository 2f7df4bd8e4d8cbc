package com.brirotro.edu.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prints an HTML page through the system print dialog (Android 4.4 and up): the page is laid out in
 * an off-screen WebView and handed to the PrintManager once it has loaded.
 */
public class LoadingDialog {

    /**
     * Held until printing starts, so the WebView is not collected while the page loads.
     */
    private WebView webView;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void print(final Activity activity, String html) {
        final WebView view = new WebView(activity);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                String jobName = activity.getTitle() + " Document";
                PrintDocumentAdapter printAdapter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? v.createPrintDocumentAdapter(jobName) : v.createPrintDocumentAdapter();
                printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                webView = null;
            }
        });
        view.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        webView = view;
    }
}
