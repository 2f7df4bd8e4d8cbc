/*
 * Shows one digital-diary note with its comment thread and lets the user add comments, close the
 * note, send a notification or download its attachment. onCreate wires the views and reads the
 * note from a JSON intent extra. If that extra gives nothing, loadChat fetches the note by id and
 * fills the header through dismissPopupAd. Every server action posts a small JSON body carrying
 * "action" and "id" and reads back JSON with "status" and "messages". chatList is shared by the
 * adapter and the scroll and layout listeners, and menu items exist only after
 * onCreateOptionsMenu, so updateMenuItems runs both there and after the note is bound.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.DiaryCommentAdapter;
import com.brirotro.edu.beans.ChatMessage;
import com.brirotro.edu.beans.Remark;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * Implements the refresh listener so that a pull-to-refresh reloads the thread through
 * loadChat(false), which keeps the current scroll position.
 */
public class DigitalDiaryNoteDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    View bottomBar;

    DiaryCommentAdapter chatAdapter;
    /**
     * The adapter gets this same list instance, so it is always cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old entries.
     */
    List<ChatMessage> chatList = new ArrayList<>();

    EditText messageEditText;
    ImageView sendButton;
    TextView noteClosedText;

    /**
     * Null when the intent carried no parsable note; it then stays null until the first successful
     * list response supplies it, and it is never set back to null afterwards.
     */
    Remark digitalDiaryNote;

    View containerView;
    /**
     * Written by the global layout listener on every layout pass and read by onBackPressed to
     * decide whether the push-return path applies.
     */
    private boolean keyboardVisible = false;
    private LinearLayoutManager layoutManager;

    /**
     * Starts true so that the first keyboard opening on a freshly loaded thread keeps the newest
     * comment in view; after that it changes only when the scroll state changes.
     */
    private boolean atBottom = true;

    /**
     * These three stay null until onCreateOptionsMenu runs, which is why updateMenuItems bails out
     * while attachmentItem is null.
     */
    private MenuItem closeNoteItem;
    private MenuItem notifyItem;
    private MenuItem attachmentItem;
    /**
     * The builder is kept in a field so that the dismiss listener can reconfigure it for the next
     * help step and build a new GuideView from it.
     */
    private GuideView helpGuideView;
    private GuideView.Builder helpBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_digital_diary_note_detail);

        // Runs before loadChat enqueues the first request at the end of onCreate.
        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 89);

        // With a "title" extra such as "Maths", the toolbar reads "<screen name> - Maths"; a null
        // or empty extra falls back to the screen name alone, because TextUtils.isEmpty treats
        // both the same.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title")))
            setToolbarTitle(getString(R.string.digital_diary_detail_screen) + " - " + getIntent().getStringExtra("title"));
        else
            setToolbarTitle(R.string.digital_diary_detail_screen);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        containerView = findViewById(R.id.containerMain);

        // Fires on every layout pass, so keyboardVisible follows the keyboard as it opens and
        // closes instead of being computed only once.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // the keyboard is taken as shown when the root view exceeds the container by more than 200dp
                int heightDiff = containerView.getRootView().getHeight() - containerView.getHeight();
                keyboardVisible = heightDiff > AppUtils.dpToPx(getApplicationContext(), 200);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        bottomBar = findViewById(R.id.bottomBar);
        messageEditText = (EditText) findViewById(R.id.etMessage);
        noteClosedText = (TextView) findViewById(R.id.tvNoteClosed);

        messageEditText = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageView) findViewById(R.id.ivSend);

        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Recomputed only when the scroll state changes, not on every pixel scrolled. With
                // 10 comments it is true only when position 9 is the last visible item; with an
                // empty list both sides are -1, because the layout manager reports NO_POSITION, so
                // it stays true.
                atBottom = layoutManager.findLastVisibleItemPosition() == chatList.size() - 1;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The click callback is empty, so tapping a comment does nothing.
        chatAdapter = new DiaryCommentAdapter(getApplicationContext(), chatList, new DiaryCommentAdapter.OnCommentClickListener() {
            @Override
            public void onCommentClick(ChatMessage diaryComment, int position) {

            }

        }, currentUser);
        recyclerView.setAdapter(chatAdapter);

        // Gson returns null for a missing (null) extra, so the note stays null here and header
        // binding waits for loadChat's response.
        digitalDiaryNote = new Gson().fromJson(getIntent().getStringExtra("digitalDiaryNoteBean"), Remark.class);

        // Binds the header only if a note was parsed above; otherwise it returns at once and the
        // list response calls it later.
        dismissPopupAd();

        // Scrolls to the newest comment once the first load arrives.
        loadChat(true);

    }

    /**
     * Fills the header views from the note, picks the "from" text and arrow by role, then either
     * locks input for a closed note or installs the keyboard, text and send listeners. Its body
     * runs at most once: from onCreate when the extra held a note, otherwise from the first list
     * response, because loadChat calls it only while the note is still null.
     */
    private void dismissPopupAd() {
        if (digitalDiaryNote == null) return;
        ((TextView) findViewById(R.id.tvDate)).setText(digitalDiaryNote.date);
        ((TextView) findViewById(R.id.tvDescription)).setText(digitalDiaryNote.description);
        ((TextView) findViewById(R.id.tvStatus)).setVisibility(TextUtils.isEmpty(digitalDiaryNote.closedBy) ? View.GONE : View.VISIBLE);

        // Staff see typeText in the "from" slot with the type line hidden, and a parent-written
        // note gets the outgoing arrow. Other users see the student name and type, with the arrows
        // swapped.
        if (currentUser.isStaff()) {
            ((TextView) findViewById(R.id.tvFrom)).setText(digitalDiaryNote.typeText);
            ((TextView) findViewById(R.id.tvType)).setVisibility(View.GONE);
            if (digitalDiaryNote.isFromParent)
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            else
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_incoming_arrow_24dp);
        } else {
            ((TextView) findViewById(R.id.tvFrom)).setText(digitalDiaryNote.studentName);
            ((TextView) findViewById(R.id.tvType)).setText(digitalDiaryNote.typeText);
            if (digitalDiaryNote.isFromParent)
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_incoming_arrow_24dp);
            else
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_outgoing_arrow_24dp);
        }

        // The profile image is fetched by the author's username and cropped to a circle; the
        // default photo shows while loading, on error, and when no username is present.
        if (!TextUtils.isEmpty(digitalDiaryNote.addedByUsername))
            Picasso.with(getApplicationContext()).load(AppUtils.getProfileImageUrl(digitalDiaryNote.addedByUsername)).placeholder(R.drawable.ic_default_user_photo).error(R.drawable.ic_default_user_photo).transform(new CircleTransform()).into((ImageView) findViewById(R.id.ivIcon));
        else
            ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_default_user_photo);

        // A closed note hides the input and send button and shows the closed notice; none of the
        // listeners below are installed, so nothing can be sent.
        if (!TextUtils.isEmpty(digitalDiaryNote.closedBy)) {
            noteClosedText.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            // When the list's bottom edge moves up (bottom < oldBottom, as when the keyboard
            // opens) and the user was at the last comment, the list scrolls back to it. The scroll
            // is posted so that it runs after the current layout pass completes.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (bottom < oldBottom && atBottom && !chatList.isEmpty()) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(chatList.size() - 1);
                            }
                        });
                    }
                }
            });

            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Whitespace-only text dims the send button to half opacity, for example "   "
                    // gives 0.5 and " hi " gives 1.
                    sendButton.setAlpha(s.toString().trim().length() == 0 ? .5f : 1);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same trim test as the dimming, so a dimmed button also ignores taps.
                    if (messageEditText.getText().toString().trim().length() == 0) return;
                    sendMessage();
                }
            });

        }

        // Has no effect if the menu has not been inflated yet; onCreateOptionsMenu repeats the
        // call once the items exist.
        updateMenuItems();
    }

    /**
     * Posts action "list" and replaces chatList with the server's "chat" array; scroll decides
     * whether to jump to the last comment afterwards. With no network, or when the response cannot
     * be read, the screen is closed rather than left empty.
     */
    private void loadChat(boolean scroll) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        RequestBody requestBody;
        try {
            jsonObject.put("action", "list");
            // Uses the note's id when the note is known, otherwise the int "id" extra turned into
            // a string, for example 42 becomes "42"; a missing extra gives "0".
            jsonObject.put("id", digitalDiaryNote != null ? digitalDiaryNote.id : getIntent().getIntExtra("id", 0) + "");
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }


        // Skips the dialog during pull-to-refresh, since the swipe indicator already shows
        // progress. It also skips a second show when sendMessage left the dialog open before
        // calling loadChat(true).
        if (!swipeRefreshLayout.isRefreshing() && !progressDialog.isShowing())
            progressDialog.show();

        //creating the api call with parameters and enqueueing it
        Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().getDdChat(currentUser.token, requestBody);
        apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDialog.isShowing()) progressDialog.dismiss();

                                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                                try {
                                    // Any failure while reading or parsing, including a missing
                                    // body or a missing key, falls into the catch, which closes
                                    // the screen.
                                    String body = response.body().string();
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                        JSONObject dataObject = jsonObject.getJSONObject("data");
                                        // The note is taken from "data.message" only when none
                                        // came through the intent, and dismissPopupAd then binds
                                        // the header for the first time.
                                        if (digitalDiaryNote == null) {
                                            digitalDiaryNote = new Gson().fromJson(dataObject.getString("message"), Remark.class);
                                            dismissPopupAd();
                                        }

                                        // Clearing before addAll makes a reload replace the thread
                                        // instead of appending duplicates.
                                        chatList.clear();
                                        List<ChatMessage> list = new Gson().fromJson(dataObject.getString("chat"), new TypeToken<List<ChatMessage>>() {
                                        }.getType());
                                        chatList.addAll(list);
                                        chatAdapter.notifyDataSetChanged();

                                        if (!chatList.isEmpty()) {
                                            // With 5 comments this scrolls to position 4;
                                            // onRefresh passes false so that a manual refresh
                                            // keeps its place.
                                            if (scroll) recyclerView.scrollToPosition(chatList.size() - 1);
                                        }

                                    } else {
                                        // Server errors carry their text under the plural key
                                        // "messages".
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    hideKeyboard();
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                super.onFailure(call, t);
                                // When isRetrying() is true, it returns before touching the dialog
                                // or showing a toast.
                                if (isRetrying()) return;
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                                //if anything goes wrong we will reach here
                                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();

                            }
                        }

        );

    }

    /**
     * Posts action "add" with the trimmed text. On success it clears the input and reloads with
     * scrolling, leaving the progress dialog open for loadChat to dismiss; on error it dismisses
     * the dialog itself.
     */
    private void sendMessage() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        RequestBody requestBody;
        try {
            jsonObject.put("action", "add");
            jsonObject.put("id", digitalDiaryNote.id);
            // Trimmed before sending, so " hi " is stored as "hi"; the click guard has already
            // rejected text that is only whitespace.
            jsonObject.put("message", messageEditText.getText().toString().trim());
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!progressDialog.isShowing())
            progressDialog.show();

        //creating the api call with parameters and enqueueing it
        Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().getDdChat(currentUser.token, requestBody);
        apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String body = response.body().string();
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                        // Clearing the text runs afterTextChanged, which dims the
                                        // send button again.
                                        messageEditText.setText("");
                                        // The dialog is still showing at this point, so loadChat
                                        // does not show it again and dismisses it when its own
                                        // response arrives.
                                        loadChat(true);
                                    } else {
                                        // No reload follows on this path, so the dialog has to be
                                        // dismissed here.
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    hideKeyboard();
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                super.onFailure(call, t);
                                if (isRetrying()) return;
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                //if anything goes wrong we will reach here
                                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();

                            }
                        }

        );
    }

    @Override
    public void onRefresh() {
        loadChat(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are captured before updateMenuItems runs, because that method needs them to be
        // non-null.
        getMenuInflater().inflate(R.menu.menu_digital_diary_note_detail, menu);
        closeNoteItem = menu.findItem(R.id.menuItemCloseNote);
        notifyItem = menu.findItem(R.id.menuItemNotify);
        attachmentItem = menu.findItem(R.id.menuItemAttachment);
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The attachment item is shown only when attachmentId is non-zero. For an open note exactly
     * one of Close and Notify is shown: the side that wrote the note gets Close and the other side
     * gets Notify. A closed note returns early and leaves both as inflated.
     */
    private void updateMenuItems() {
        // Returns until both the note and the menu exist; whichever of them arrives last triggers
        // the real update.
        if (digitalDiaryNote == null || attachmentItem == null) return;
        attachmentItem.setVisible(digitalDiaryNote.attachmentId != 0);


        if (digitalDiaryNote == null || !TextUtils.isEmpty(digitalDiaryNote.closedBy)) return;

        if (digitalDiaryNote.isFromParent) {
            if (currentUser.isStaff() || currentUser.isTeacher()) {
                closeNoteItem.setVisible(false);
                notifyItem.setVisible(true);
            } else {
                closeNoteItem.setVisible(true);
                notifyItem.setVisible(false);
            }
        } else {
            if (currentUser.isStaff() || currentUser.isTeacher()) {
                closeNoteItem.setVisible(true);
                notifyItem.setVisible(false);
            } else {
                closeNoteItem.setVisible(false);
                notifyItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each case breaks and then falls through to the super call, whose result is returned.
        switch (id) {
            case R.id.help:
                showHelp();
                break;
            case android.R.id.home: {
                hideKeyboard();
                onBackPressed();
                break;
            }
            case R.id.menuItemAttachment: {
                // The download needs the user's token; the numeric attachment id is passed as a string
                // along with the note's file name.
                if (!TextUtils.isEmpty(currentUser.token))
                    AppUtils.downloadAttachment(this, String.valueOf(digitalDiaryNote.attachmentId), digitalDiaryNote.fileName, currentUser.token);
                else
                    Toast.makeText(getApplicationContext(), "Invalid User!", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.menuItemCloseNote: {
                // The "No" button has no listener, so it only dismisses the dialog and nothing is
                // sent.
                new android.support.v7.app.AlertDialog.Builder(this).setTitle("Are you sure?").setMessage("You want to Close this note")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                JSONObject jsonObject = new JSONObject();
                                RequestBody requestBody;
                                try {
                                    jsonObject.put("action", "close");
                                    jsonObject.put("id", digitalDiaryNote.id);
                                    requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                                } catch (JSONException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Shown unconditionally here, unlike loadChat, because no swipe
                                // refresh can be running from this dialog.
                                progressDialog.show();

                                //creating the api call with parameters and enqueueing it
                                Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().getDdChatQuery(currentUser.token, requestBody);
                                apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                                        try {
                                                            String body = response.body().string();
                                                            JSONObject jsonObject = new JSONObject(body);
                                                            // The server's message is shown whatever the status
                                                            // is. Only on "ok" does the activity set RESULT_OK
                                                            // and finish, so the launching screen receives that
                                                            // result.
                                                            Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                               return;
                                                            }
                                                            setResult(RESULT_OK);
                                                            finish();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                        super.onFailure(call, t);
                                                        // Unlike loading and sending, a failed close shows
                                                        // no toast; it only dismisses the dialog once no
                                                        // retry is pending.
                                                        if (isRetrying()) return;
                                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                                    }
                                                }

                                );

                            }
                        }).setNegativeButton("No", null).show();
                break;
            }
            case R.id.menuItemNotify: {
                // Notify is sent straight away with no confirmation; if building the body fails,
                // the break still reaches the super call below.
                JSONObject jsonObject = new JSONObject();
                RequestBody requestBody;
                try {
                    jsonObject.put("action", "notification");
                    jsonObject.put("id", digitalDiaryNote.id);
                    requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    break;
                }

                progressDialog.show();

                //creating the api call with parameters and enqueueing it
                Call<ResponseBody> apiCall = ApiClient.getInstance().getApiService().sendMessageGroup(currentUser.token, requestBody);
                apiCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                        try {
                                            String body = response.body().string();
                                            JSONObject jsonObject = new JSONObject(body);
                                            // The server's message is shown whether the status is
                                            // "ok" or not, and nothing else changes on screen.
                                            Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        super.onFailure(call, t);
                                        if (isRetrying()) return;
                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                    }
                                }

                );

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Opened from a push (the "fromPush" extra is present), back opens SuperActivity on its
        // dashboard and finishes this screen instead of popping it. While the keyboard is visible,
        // the default back handling runs instead.
        if (!keyboardVisible && getIntent() != null && getIntent().hasExtra("fromPush")) {
            Intent homeIntent = new Intent(getApplicationContext(), SuperActivity.class);
            homeIntent.putExtra("menu_name", 35);
            homeIntent.putExtra("showDashboard", true);
            startActivity(homeIntent);
            finish();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Shows a chain of guides: help icon, then attachment, notify and close, skipping hidden
     * items. Each dismissal reconfigures the shared builder and shows the next one, and the chain
     * stops when no later item is visible or the dismissed target is not recognised.
     */
    private void showHelp() {
        // Staff users read the "faculty or staff" wording; everyone else reads "parent".
        final String notifyText = "This will send a notification to the respective " + (currentUser.isStaff() ? "faculty or staff" : "parent") + " user.";
        helpBuilder = new GuideView.Builder(this)
                .setTitle("Help")
                .setContentText("Displays this help screen")
                .setGravity(GuideView.Gravity.center)
                .setDismissType(GuideView.DismissType.outside)
                .setTargetView(findViewById(R.id.help))
                .setGuideListener(new GuideView.GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // The chain follows the id of the view just dismissed. For example, with
                        // the attachment hidden and notify visible the order is help, then notify,
                        // then close if it is visible; dismissing close hits default and the chain
                        // ends.
                        switch (view.getId()) {
                            case R.id.menuItemAttachment:
                                if (notifyItem.isVisible()) {
                                    helpBuilder.setTitle("Notify")
                                            .setContentText(notifyText)
                                            .setTargetView(findViewById(R.id.menuItemNotify));
                                } else if (closeNoteItem.isVisible()) {
                                    helpBuilder.setTitle("Close Note")
                                            .setContentText("Touch this icon to resolve this note and this will prevent the further threading communication")
                                            .setTargetView(findViewById(R.id.menuItemCloseNote));
                                } else
                                    return;
                                break;
                            case R.id.menuItemNotify:
                                if (closeNoteItem.isVisible()) {
                                    helpBuilder.setTitle("Close Note")
                                            .setContentText("Touch this icon to resolve this note and this will prevent the further threading communication")
                                            .setTargetView(findViewById(R.id.menuItemCloseNote));
                                } else
                                    return;
                                break;
                            case R.id.help:
                                if (attachmentItem.isVisible()) {
                                    helpBuilder.setTitle("Attachments")
                                            .setContentText("User can download the attachment file by touching this attachment icon")
                                            .setTargetView(findViewById(R.id.menuItemAttachment));
                                } else if (notifyItem.isVisible()) {
                                    helpBuilder.setTitle("Notify")
                                            .setContentText(notifyText)
                                            .setTargetView(findViewById(R.id.menuItemNotify));
                                } else if (closeNoteItem.isVisible()) {
                                    helpBuilder.setTitle("Close Note")
                                            .setContentText("Touch this icon to resolve this note and this will prevent the further threading communication")
                                            .setTargetView(findViewById(R.id.menuItemCloseNote));
                                } else
                                    return;
                                break;
                            default:
                                return;
                        }
                        // A fresh GuideView is built from the reconfigured builder for every step
                        // after the first.
                        helpGuideView = helpBuilder.build();
                        helpGuideView.show();
                    }
                });
        // The first step always targets the help icon itself.
        helpGuideView = helpBuilder.build();
        helpGuideView.show();
    }

}
