/*
 * Shows the follow-up comment thread for one placement and lets users who have the right add or
 * edit comments. onCreate reads the placement id from the launching intent and wires the list, the
 * input bar and the keyboard and scroll listeners. It then calls loadComments, which posts a "get"
 * request and refills the shared comments list that the adapter renders. dismissPopupAd posts an
 * "add" request for the typed text, and editComment posts an "edit" request from the edit dialog;
 * both reload through loadComments on success. The keyboardOpen and scrollToBottom flags, kept
 * current by listeners, steer back navigation and whether the list jumps to its last row.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.adapter.FollowUpCommentAdapter;
import com.brirotro.edu.beans.Comment;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.ImageUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener, so onRefresh reloads the thread without jumping to the
 * end of the list.
 */
public class FollowUpPlacementActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefreshLayout;

    RecyclerView recyclerView;
    FollowUpCommentAdapter adapter;
    /**
     * loadComments clears and refills this same list object rather than assigning a new one, and
     * then notifies the adapter that was built from it.
     */
    List<Comment> comments = new ArrayList<>();
    View bottomBar;
    TextView noRightsTextView;
    private LinearLayoutManager layoutManager;

    EditText messageEditText;
    ImageView sendButton;
    /**
     * Held as a field so that the success path of editComment can dismiss it once the server
     * accepts the change.
     */
    AlertDialog editDialog;

    /**
     * Stays 0 when the intent has no "id" extra, and is sent as placement_id in every request this
     * screen makes.
     */
    private int placementId = 0;

    /**
     * Set by the global-layout listener. onBackPressed takes the push-notification route to
     * SuperActivity only while this is false.
     */
    private boolean keyboardOpen = false;
    /**
     * True while the last row is visible, measured each time the scroll state changes. When the
     * list shrinks in height it re-scrolls to the newest comment only in that case. It starts true
     * so the first layout follows the end of the thread.
     */
    private boolean scrollToBottom = true;

    View containerMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_up_placement);
        // Prepares the shared API client before any request below is built.
        ApiClient.getInstance().createServiceWithInterceptor();

        loadAd(findViewById(R.id.adView), 73);

        Intent i = getIntent();
        // With no intent the activity shows an error and stops setup here, so the views, the
        // adapter and the first load are never set up.
        if (i == null) {
            Toast.makeText(FollowUpPlacementActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        placementId = i.getIntExtra("id", 0);
        setToolbarTitle(i.getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        containerMain = findViewById(R.id.containerMain);
        containerMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large gap between root and content height means the soft keyboard is shown
                int heightDiff = containerMain.getRootView().getHeight() - containerMain.getHeight();
                // The gap is compared with 200dp converted by ImageUtils.dpToPixelsFloat. If that comes to
                // 600 px, a 700 px gap sets the flag, while a 150 px gap from system bars does
                // not.
                keyboardOpen = heightDiff > ImageUtils.dpToPixelsFloat(getResources(), 200f);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        bottomBar = findViewById(R.id.bottomBar);
        messageEditText = (EditText) findViewById(R.id.etMessage);
        noRightsTextView = (TextView) findViewById(R.id.tvNoRightsToAdd);

        messageEditText = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageView) findViewById(R.id.ivSend);

        // A placementFollowUp right of 0 hides the input and send controls and shows the no-rights
        // notice. The typing, sending and keyboard-scroll listeners are attached only in the other
        // branch.
        if (getUserProfile().placement.add == 0) {
            noRightsTextView.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A smaller bottom edge means the list was squeezed, for example by the soft
                    // keyboard opening. The scroll is posted so that it runs after this layout
                    // pass finishes.
                    if (bottom < oldBottom) {

                        if (scrollToBottom && !comments.isEmpty()) {
                            recyclerView.post(new Runnable() {


                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(comments.size() - 1);
                                }
                            });
                        }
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
                    // Dims the send icon to half opacity until the trimmed text reaches 10
                    // characters, matching the check in the click handler. The icon stays
                    // clickable either way.
                    sendButton.setAlpha(s.toString().trim().length() < 10 ? 0.5f : 1f);


                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed length decides here: "  hello  " trims to 5 characters, so it is
                    // rejected with a toast and no request is sent.
                    if (messageEditText.getText().toString().trim().length() < 10) {
                        Toast.makeText(getApplicationContext(), "Comment should be at least 10 character long", Toast.LENGTH_SHORT).show();

                        return;
                    }
                    // Sends the typed comment as an "add" request. On success the field is cleared
                    // and the list reloads and scrolls to the end.
                    dismissPopupAd();
                }
            });
        }

        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 8 comments this is true only when position 7 is the last visible row once
                // scrolling changes state.
                scrollToBottom = layoutManager.findLastVisibleItemPosition() == comments.size() - 1;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The third argument is true only when the right equals exactly 1, whereas the input bar
        // above is shown for any non-zero value.
        adapter = new FollowUpCommentAdapter(getApplicationContext(), comments, getUserProfile().placement.add == 1, new FollowUpCommentAdapter.CommentActionListener() {
            @Override
            public void onEditClick(final Comment comment, int position) {
                final EditText editText = new EditText(getApplicationContext());
                editText.setText(comment.comment);

                editText.setTextSize(2.1311654E09F);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_row_title));
                // Puts the cursor after the existing text so that editing continues from the end.
                editText.setSelection(editText.getText().length());
                editText.setTextColor(Color.BLACK);
                editText.setHintTextColor(Color.GRAY);
                // Caps edits at 500 characters. The field accepts several lines but shows at most
                // 4 before it scrolls.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
                editText.setHint("Edit your comment here");
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setMaxLines(4);


                // The positive button gets a null listener here and its real handler in onShow.
                // This way a too-short entry keeps the dialog open instead of AlertDialog closing
                // on every click.
                editDialog = new AlertDialog.Builder(FollowUpPlacementActivity.this)
                        .setTitle("Edit Comment")
                        .setView(editText)
                        .setPositiveButton("Update", null)
                        .setNegativeButton("Cancel", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                hideKeyboard();
                            }
                        })
                        .create();
                // Any exception from forcing the keyboard visible is only logged, and the dialog
                // still opens.
                try {
                    editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String text = editText.getText().toString();
                                // Counts the untrimmed text, so leading and trailing spaces count
                                // toward the 10-character minimum here.
                                if (text.length() < 10) {
                                    Toast.makeText(getApplicationContext(), "Comment should be at least 10 character long", Toast.LENGTH_SHORT).show();

                                    return;
                                }
                                // On success editComment dismisses editDialog and reloads without
                                // scrolling to the end.
                                editComment(comment.id, text);
                            }
                        });
                    }
                });

                editDialog.show();

            }

            @Override
            public void onItemClick(Comment comment, int position) {
            }
        });

        recyclerView.setAdapter(adapter);
        // The first load scrolls to the newest comment.
        loadComments(true);
    }

    /**
     * Fetches the whole thread with an "action_type": "get" request and replaces the list
     * contents. The parameter shadows the field and only decides whether a successful load jumps
     * to the last row. With no network the activity closes instead of showing an empty list.
     */
    private void loadComments(final boolean scrollToBottom) {
        boolean networkAvailable = AppUtils.isNetworkAvailable(FollowUpPlacementActivity.this);
        if (!networkAvailable) {
            AppUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }
        JSONObject jObj = new JSONObject();

        RequestBody body;
        try {
            jObj.put("action_type", "get");
            jObj.put("placement_id", placementId);
            // Sent as UTF-8 bytes with an application/json media type. The add and edit requests
            // reuse this body shape with a different action_type.
            body = RequestBody.create(MediaType.parse("application/json"), jObj.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // Skips the blocking dialog during pull-to-refresh, because the swipe spinner already
        // shows progress. When add or edit calls in, the dialog is already showing, so it is not
        // shown a second time.
        if (!swipeRefreshLayout.isRefreshing() && !progressDialog.isShowing())
            progressDialog.show();
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().followUpApi(currentUser.token, body);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Both progress indicators are cleared before parsing, so they close on every
                // outcome, including error statuses and parse failures.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    String status = jsonObject.getString("status");
                    // Any status other than "ok", compared case-insensitively, shows the server's
                    // "messages" text and leaves the current list untouched.
                    if (!status.equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!comments.isEmpty())
                        comments.clear();
                    String data = jsonObject.getString("data");
                    // Gson reads the "data" string as a JSON array of Comment. Anything it cannot
                    // parse goes to the catch below, which closes the activity.
                    List<Comment> temp = new Gson().fromJson(data, new TypeToken<List<Comment>>() {
                    }.getType());
                    comments.addAll(temp);

                    // The adapter is notified every time, as the list was cleared; it is scrolled
                    // only when at least one comment came back.
                    adapter.notifyDataSetChanged();
                    if (!comments.isEmpty()) {
                        if (scrollToBottom)
                            recyclerView.scrollToPosition(comments.size() - 1);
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
                // When isRetrying() reports true the callback returns early, leaving the dialog up
                // and showing no error yet.
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();


            }
        });

    }

    /**
     * Posts the trimmed message text as an "add" request for this placement and relies on the
     * click handler having checked the 10-character minimum. On success the progress dialog stays
     * up because loadComments keeps it and dismisses it when the reload answers.
     */
    private void dismissPopupAd() {
        boolean networkAvailable = AppUtils.isNetworkAvailable(FollowUpPlacementActivity.this);
        if (!networkAvailable) {
            AppUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }
        JSONObject jObj = new JSONObject();

        RequestBody body;
        try {
            jObj.put("action_type", "add");
            jObj.put("placement_id", placementId);
            jObj.put("comment", messageEditText.getText().toString().trim());
            body = RequestBody.create(MediaType.parse("application/json"), jObj.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().followUpApi(currentUser.token, body);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    String status = jsonObject.getString("status");
                    if (!status.equalsIgnoreCase("ok")) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Clearing the field fires the text watcher, which dims the send icon again.
                    messageEditText.setText("");
                    loadComments(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    hideKeyboard();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();


            }
        });

    }

    /**
     * Sends an "edit" request that carries the comment id and the text exactly as typed, without
     * trimming. On an error status the dialog stays open so the user can try again.
     */
    private void editComment(int id, String message) {
        boolean networkAvailable = AppUtils.isNetworkAvailable(FollowUpPlacementActivity.this);
        if (!networkAvailable) {
            AppUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }
        JSONObject jObj = new JSONObject();

        RequestBody body;
        try {
            jObj.put("action_type", "edit");
            jObj.put("id", id);

            jObj.put("placement_id", placementId);
            jObj.put("comment", message);
            body = RequestBody.create(MediaType.parse("application/json"), jObj.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().followUpApi(currentUser.token, body);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    String status = jsonObject.getString("status");
                    if (!status.equalsIgnoreCase("ok")) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Dismissing the dialog runs its dismiss listener, which hides the keyboard.
                    // The reload then keeps the current scroll position.
                    editDialog.dismiss();
                    loadComments(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    hideKeyboard();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();


            }
        });

    }

    @Override
    public void onRefresh() {
        loadComments(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Hides the keyboard first, then routes through onBackPressed so that the
            // push-notification branch also applies to the toolbar up button.
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Only when the activity was opened with a "fromPush" extra and the keyboard is closed
        // does it start SuperActivity with the extras below and finish. Otherwise it goes back
        // normally.
        if (!keyboardOpen && getIntent() != null && getIntent().hasExtra("fromPush")) {
            Intent i = new Intent(getApplicationContext(), SuperActivity.class);
            i.putExtra("menu_name", 32);
            i.putExtra("showDashboard", true);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
