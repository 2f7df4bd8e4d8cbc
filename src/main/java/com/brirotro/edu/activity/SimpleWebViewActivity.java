/*
 * Shows a single web page in a WebView with JavaScript enabled. The toolbar title and URL come
 * from the optional "activityTitle" and "loadUrl" extras, falling back to the app name and a fixed
 * default address. Page loading goes through AdWebViewClient, which receives the activity's
 * progress dialog.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brirotro.edu.R;
import com.brirotro.edu.utils.AdWebViewClient;

public class SimpleWebViewActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_view);

        WebView webView = (WebView) findViewById(R.id.webView);

        String activityTitle = getIntent().hasExtra("activityTitle") ? getIntent().getStringExtra("activityTitle") : getString(R.string.app_name);
        setToolbarTitle(activityTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        AdWebViewClient webViewClient = new AdWebViewClient(progressDialog, this);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().hasExtra("loadUrl") ? getIntent().getStringExtra("loadUrl") : "https://www.schoolapp.example/";
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is routed through onBackPressed, and the call still continues to super,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
