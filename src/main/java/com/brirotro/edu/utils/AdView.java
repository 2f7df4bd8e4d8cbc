/*
 * A frame layout around a WebView that fetches an HTML ad, shows it and reports taps on it. loadAd
 * stores the token, user id and click URL, then posts a JSON body. On an ok reply it keeps adId,
 * adViewId, the ad type and any contact fields, then loads the HTML on the main looper and makes
 * the view visible. onTouch later relies on those stored fields. A release inside the web view
 * posts a click JSON to the click URL, and for inquiry ads it passes the contact fields to the
 * InquiryListener. The view starts GONE and stays hidden until an ad loads.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.brirotro.edu.BuildConfig;
import com.brirotro.edu.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends FrameLayout implements View.OnTouchListener {
    private Context context;
    private WebView webView;
    private boolean isInquiry = false;
    /**
     * token, userId and postClickUrl are set by loadAd, and adId and adViewId by the ad reply.
     * onTouch sends nothing until all four of token, userId, adId and adViewId are non-empty.
     */
    private String adId, adViewId, token, userId, postClickUrl;
    /**
     * Contact fields from the ad reply. Each keeps its previous value when its key is absent, and
     * all are handed to the InquiryListener on an inquiry tap.
     */
    private String userName, phone, email;
    private AdLoadListener onAdLoadListener;
    private InquiryListener inquiryListener;
    /**
     * Whether any activity can handle a view intent for an https link. It is checked once, in
     * init, and read in onTouch.
     */
    private boolean canOpenBrowser = false;
    /**
     * Built from the JSON content-type string and paired with every JSON string this view sends.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public interface AdLoadListener {
        void onAdLoaded();
    }
    public void setOnAdLoadListener(AdLoadListener listener) {
        this.onAdLoadListener = listener;
    }

    public AdView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public AdView(Context context, AttributeSet attrs, int defStyle,
                  int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
        init();
    }

    /**
     * Every constructor ends here. The WebView becomes the only child, and its cache, including
     * disk files, is cleared before any ad loads.
     */
    private void init() {
        try {
            webView = new WebView(context);
            webView.clearCache(true);
            LayoutParams parms = new LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(parms);
            webView.setVerticalScrollBarEnabled(false);
            addView(webView);
            setVisibility(GONE);
            webView.setOnTouchListener(this);
            // check if any browser is available to perform link operation
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.schoolapp.example/"));
            canOpenBrowser = intent.resolveActivity(context.getPackageManager()) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAd(String token, final String userId, int screenId, final String adPost, String adClickUrl, InquiryListener inquiryListener) {
        // load the banner ad only for live and staging servers
        if (!BuildConfig.FLAVOR.equals("edulive") && !BuildConfig.FLAVOR.equals("edustaging")) {
            return;
        }
        this.token = token;
        this.userId = userId;
        this.postClickUrl = adClickUrl;
        this.inquiryListener = inquiryListener;
        try {
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("token", token);
            jsonBody.put("user_id", userId);
            jsonBody.put("screen_id", screenId);
            final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString());

            logDebug("=AD= AD_POST_URL: " + adPost);
            logDebug("=AD= POST Data : " + jsonBody.toString());

            final OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder().url(adPost).post(body).build();
            // The override that takes an IOException does nothing, so on that path the view stays
            // hidden and onAdLoadListener is never called.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The whole reply is trimmed and parsed as JSON. A reply whose status is not
                    // ok is ignored, and a missing data, html, adId or adViewId key ends in the
                    // JSONException catch.
                    String res = response.body().string().trim();
                    logDebug("=AD= RESPONSE : " + res);

                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            final String html = dataObject.getString("html");
                            adId = dataObject.getString("adId");
                            adViewId = dataObject.getString("adViewId");
                            // isInquiry is set again on every ok reply. It is true only when
                            // ad_type is present and equals inquiry, ignoring case.
                            isInquiry = dataObject.has("ad_type") && dataObject.getString("ad_type").equalsIgnoreCase("inquiry");
                            if (dataObject.has("first_name")) {
                                // first_name "A" with last_name "B" gives "A B". An absent or
                                // empty last_name gives just "A".
                                userName = dataObject.getString("first_name") + (dataObject.has("last_name") && !TextUtils.isEmpty(dataObject.getString("last_name")) ? " " + dataObject.getString("last_name") : "");
                            }
                            if (dataObject.has("phone_no")) {
                                phone = dataObject.getString("phone_no");
                            }

                            if (dataObject.has("email")) {
                                email = dataObject.getString("email");
                            }

                            // The WebView update is posted to the context's main looper, so it
                            // runs on the UI thread whatever thread delivers this reply.
                            final Handler uiHandler = new Handler(context.getMainLooper());
                            uiHandler.post(new Runnable(){
                                @Override
                                public void run(){
                                    if (webView == null) {
                                        return;
                                    }
                                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                                    setVisibility(VISIBLE);
                                    if (onAdLoadListener != null) {
                                        onAdLoadListener.onAdLoaded();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes move events, so the ad cannot be dragged or scrolled.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // check if the click event is within my bounds
            Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                return true;
            }

            // no browser available to open http links
            if (!canOpenBrowser) {
                Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                return true;
            }
            try {
                // Nothing is sent until loadAd and a successful ad reply have filled all four
                // fields. Returning true swallows the tap.
                if (adId == null || adViewId == null || token == null || userId == null || adId.length() == 0 || adViewId.length() == 0 || token.length() == 0 || userId.length() == 0) {
                    return true;
                }
                final JSONObject jsonBody = new JSONObject();
                jsonBody.put("token", token);
                jsonBody.put("user_id", userId);
                jsonBody.put("ad_id", adId);
                jsonBody.put("ad_view_id", adViewId);
                // With no click URL the method returns false, so the WebView gets the event and no
                // click is posted.
                if (TextUtils.isEmpty(postClickUrl)) {
                    return false;
                }

                final OkHttpClient client = new OkHttpClient();
                // The failure override is empty and the reply is only closed, so the outcome of the
                // click post is not checked.
                final Request request = new Request.Builder().url(postClickUrl).post(RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString())).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        response.close();
                    }
                });
                // For inquiry ads the listener gets the stored contact fields and the tap is
                // consumed. Otherwise false lets the WebView handle the event.
                if (isInquiry && inquiryListener != null) {
                    inquiryListener.onInquirySubmitted(adId, userName, phone, email);
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }
    public interface InquiryListener {
        void onInquirySubmitted(String adId, String userName, String phone, String email);
    }

    public void logDebug(String message) {
    }
}
