/*
 * Shows one feedback thread: the subject, description, creation time and an optional image
 * attachment, followed by the replies, with a reply box while the thread is open. onCreate needs a
 * feedback_id extra. It builds the views with the header, footer and reply box hidden, then calls
 * loadConversation when the network is available. loadConversation fetches the thread, fills the
 * header, rebuilds the messages list with a new adapter, and shows either the reply box or the
 * footer depending on the thread status. onClickSend posts a reply and, on an ok status, reloads
 * the whole thread and scrolls to the end. An image loader that adds the auth header is built once
 * when first needed and shut down in onDestroy.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.FeedbackConversationAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ApiResponse;
import com.brirotro.edu.beans.FeedbackResponse;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedbackDetailActivity extends BaseAppCompatActivity
{

    private Context context;
    private NestedScrollView scrollView;
    private EditText     messageEditText;
    private RecyclerView conversationView;
    private FloatingActionButton sendButton;
    /**
     * A trimmed reply longer than this many characters is refused before anything is sent.
     */
    private final int maxMessageLength = 2000;
    /**
     * Server times are parsed with serverDateFormat, re-formatted with this one, then upper-cased
     * so the AM/PM marker and month abbreviation show in capitals.
     */
    private SimpleDateFormat displayDateFormat;
    private SimpleDateFormat serverDateFormat;
    private LinearLayoutManager  layoutManager;

    /**
     * Every request on this screen is keyed by this id, read from the feedback_id extra.
     */
    private String feedbackId;


    private ImageView headerImage;
    private TextView  titleView, descriptionView, timestampView;

    /**
     * Cleared at the start of each conversation response and then rebuilt from its reply items.
     */
    private List<ApiResponse> messages = new ArrayList<>();

    private View messageWriterBox, headerLayout, footerLayout;

    /**
     * Built the first time an attachment has to load, reused on later reloads, and released in
     * onDestroy.
     */
    private Picasso attachmentPicasso;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);

        context = this;
        ApiClient.getInstance().createServiceWithInterceptor();

        // finish only schedules closing, so the rest of onCreate still runs, with feedbackId left
        // null.
        if (getIntent().hasExtra("feedback_id")) {
            feedbackId = getIntent().getStringExtra("feedback_id");
        } else {
            Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Both formats use the device's default locale.
        displayDateFormat = new SimpleDateFormat("hh:mm a dd MMM, yyyy", java.util.Locale.getDefault());
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

        // Despite its name, fetchPopupAd here only sets up the action bar.
        fetchPopupAd();
        loadAd(findViewById(R.id.adView), 46);

        headerLayout = findViewById(R.id.headerLayout);
        footerLayout = findViewById(R.id.footerLayout);
        // The header and footer stay hidden until a conversation response fills them in.
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);

        // title view initialization
        titleView = findViewById(R.id.tvHeaderTitle);
        descriptionView = findViewById(R.id.tvHeaderDescription);
        timestampView = findViewById(R.id.tvHeaderTimestamp);
        headerImage = findViewById(R.id.ivHeaderImage);

        scrollView = findViewById(R.id.nestedScrollView);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        messageWriterBox = findViewById(R.id.llMessageWriterBox);

        // recycler view initialization
        conversationView = findViewById(R.id.rvConversation);
        // With nested scrolling off, the outer NestedScrollView scrolls the header and replies as
        // one page.
        conversationView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        conversationView.addItemDecoration(new DividerItemDecoration(conversationView.getContext(),
                layoutManager.getOrientation()));
        conversationView.setLayoutManager(layoutManager);
        conversationView.setNestedScrollingEnabled(false);

        // message writer initialization
        messageEditText = (EditText) findViewById(R.id.etMessage);
        sendButton = (FloatingActionButton) findViewById(R.id.buttonSend);

        // Stays hidden until a response shows the thread is open.
        messageWriterBox.setVisibility(View.GONE);

        // Without network, only a toast appears and the header, footer and reply box stay hidden.
        if (AppUtils.isNetworkAvailable(context)) loadConversation(false);
        else AppUtils.showNoInternetToast(context);

    }

    /**
     * Sets the toolbar title, turns on the up arrow and hides the action bar's built-in title.
     */
    private void fetchPopupAd()
    {
        setToolbarTitle("Feedback Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Checks the trimmed reply before sending: empty text shows a prompt, text over
     * maxMessageLength shows a toast with the limit, and anything else is posted with feedback_id
     * and response_text.
     */
    public void onClickSend(View view)
    {
        String replyMessage = messageEditText.getText().toString().trim();

        if (replyMessage.length() == 0) {
            Toast.makeText(context, "Please enter text", Toast.LENGTH_SHORT).show();
        } else if (replyMessage.length() > maxMessageLength) {
            // The format string is filled with the limit, 2000.
            Toast.makeText(context,
                    String.format(getString(R.string.toast_feedback_detail_reply_max_limit), maxMessageLength),
                    Toast.LENGTH_SHORT).show();
        } else {

            if (AppUtils.isNetworkAvailable(context)) { // if internet connection exists

                try {

                    progressDialog.show();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("feedback_id", feedbackId);
                    jsonObject.put("response_text", replyMessage);

                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                            jsonObject.toString().getBytes("UTF-8"));

                    Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().postReply(currentUser.token, requestBody);
                    apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                        {

                            try {

                                String res = response.body().string();

                                JSONObject jsonRootObject = new JSONObject(res);
                                String status = jsonRootObject.getString("status");
                                // On ok the thread reloads with scrollAtLast true, which brings
                                // the new reply into view and also empties the input box.
                                if (status.equalsIgnoreCase("ok")) {
                                    loadConversation(true);
                                } else {
                                    AppUtils.showToast(context, "Something went wrong while sending message", Toast.LENGTH_SHORT);
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            }

                            if (progressDialog.isShowing()) progressDialog.dismiss();

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            if( isRetrying() ) return;
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressDialog.show();
            } else {
                AppUtils.showNoInternetToast(context);
            }

        }
    }

    /**
     * Fetches the thread for feedbackId and redraws the screen from it. The first feedback entry
     * fills the header. Each reply item becomes one row, labelled with the current user's name
     * when userType is "user" and with the support team string otherwise. scrollAtLast asks for a
     * scroll to the bottom once the rows are set.
     */
    private void loadConversation(final boolean scrollAtLast) {
        hideKeyboard();
        progressDialog.show();
        ApiClient.getInstance().getApiService().getIndividualFeedback(currentUser.token, feedbackId).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {

                try {

                    String res = response.body().string();
                    // The list and input are cleared before parsing, so an error below leaves both
                    // empty.
                    messages.clear();
                    messageEditText.setText("");

                    FeedbackResponse feedbackResponse = new Gson().fromJson(res,
                            FeedbackResponse.class);
                    if (feedbackResponse.status.equalsIgnoreCase("ok")) {
                        // A blank attachmentId gives an empty URL, and the header image is then
                        // hidden. Otherwise the URL is built from the API host and the attachment
                        // id.
                        final String attachmentUrl = (feedbackResponse.data.feedback.get(0).attachmentId.trim().length() == 0)
                                ? "" : ApiClient.host("https://api.school-app.example") + "/V2.16.1/getfeedbackattachment/" +
                         feedbackResponse.data.feedback.get(0).attachmentId;

                        titleView.setText(feedbackResponse.data.feedback.get(0).subject);
                        descriptionView.setText(feedbackResponse.data.feedback.get(0).description);
                        // An unparseable date throws here and falls to the catch below, leaving
                        // the rest of the screen unfilled.
                        timestampView.setText(displayDateFormat.format(serverDateFormat.parse(feedbackResponse.data.feedback.get(0).feedbackCreatedDate)).toUpperCase());

                        if (attachmentUrl.trim().length() != 0) {
                            // the attachment is protected, so image requests carry the auth token
                            if (attachmentPicasso == null) {
                            OkHttpClient okTTPClient = new OkHttpClient.Builder()
                                    .addInterceptor(new Interceptor() {
                                        @Override
                                        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException
                                        {
                                            // Each image request carries the AUTH header with the
                                            // token read from currentUser when the request is
                                            // made.
                                            return chain.proceed(chain.request()
                                                    .newBuilder()
                                                    .addHeader("AUTH", currentUser.token)
                                                    .build());
                                        }
                                    }).build();
                            Picasso.Builder okTTPBuilder = new Picasso.Builder(context)
                                    .downloader(new OkHttp3Downloader(okTTPClient));
                            attachmentPicasso = okTTPBuilder.build();
                            }
                            Picasso picasso = attachmentPicasso;

                            // Resized to fit inside 600 by 400 while keeping its aspect ratio.
                            picasso.load(attachmentUrl)
                                    .resize(600, 400)
                                    .centerInside()
                                    .placeholder(R.drawable.ic_image)
                                    .error(R.drawable.ic_image)
                                    .into(headerImage);
                        } else {
                            headerImage.setVisibility(View.GONE);
                        }

                        for (FeedbackResponse.ResponseItem feedResponse : feedbackResponse.data.response) {
                            messages.add(new ApiResponse(
                                    feedResponse.userType.equalsIgnoreCase("user") ? currentUser.name : getString(R.string.text_edu_support_team),
                                    feedResponse.responseText,
                                    displayDateFormat.format(serverDateFormat.parse(feedResponse.responseCreatedDate)).toUpperCase(),
                                    (feedResponse.userType.equalsIgnoreCase("user")) ? currentUser.name : ""));
                        }
                        headerLayout.setVisibility(View.VISIBLE);
                        // Only a thread whose status is "open" gets the reply box; any other
                        // status shows the footer instead.
                        if(feedbackResponse.data.feedback.get(0).status.equalsIgnoreCase("open")) {
                            footerLayout.setVisibility(View.GONE);
                            messageWriterBox.setVisibility(View.VISIBLE);
                        }else {
                            footerLayout.setVisibility(View.VISIBLE);
                            messageWriterBox.setVisibility(View.GONE);
                        }


                        if (messages.size() != 0) {
                            // A new adapter is set over messages on each load that has replies;
                            // when there are none, the adapter stays as it was.
                            FeedbackConversationAdapter adapter = new FeedbackConversationAdapter(context, messages);
                            conversationView.setAdapter(adapter);
                            if(scrollAtLast) {
                                try {
                                    // scroll the window to bottom
                                    scrollView.postDelayed(new Runnable() {
                                        @Override public void run() {
                                            scrollView.fullScroll(View.FOCUS_DOWN);
                                        }
                                    }, 500L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else {
                        // A non-ok status hides the reply box so no reply can be sent to a thread
                        // that failed to load.
                        messageWriterBox.setVisibility(View.GONE);
                        Toast.makeText(context, "Error while getting data", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }

                if (progressDialog.isShowing()) progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                super.onFailure(call, t);
                // While isRetrying reports true, the callback returns early and leaves the reply
                // box and dialog as they are.
                if( isRetrying() ) return;
                messageWriterBox.setVisibility(View.GONE);
                if (progressDialog.isShowing()) progressDialog.dismiss();
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Releases the loader built in loadConversation; it is null if no attachment was ever
        // shown.
        if (attachmentPicasso != null) {
            attachmentPicasso.shutdown();
            attachmentPicasso = null;
        }
        super.onDestroy();
    }

    /**
     * The up arrow closes the screen directly; every item is still passed on to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                hideKeyboard();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
