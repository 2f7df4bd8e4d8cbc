/*
 * Shows one suggestion thread: a header with title, description, date and, for users allowed to
 * see it, who posted it, then a list of replies and a reply box. onCreate finds the views, builds
 * two response callbacks and starts the first details request. The details callback fills the
 * header and replaces the shared replies list that SuggestionAdapter reads. Sending a reply posts
 * JSON, and an "ok" answer triggers a fresh details request. studentEntries, classesAdded and
 * rollNumberView are filled by the details callback and read later by the header's long-click copy
 * handler.
 */
package com.brirotro.edu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.beans.SuggestionReply;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionDetailsActivity extends BaseAppCompatActivity {
    private Context context;
    private String suggestionId;
    private ApiCallback<ResponseBody> detailsCallback;
    private ApiCallback<ResponseBody> replyCallback;
    private ListView detailList;
    private FloatingActionButton sendButton;
    private ArrayList<SuggestionReply> replies;
    private SuggestionAdapter adapter;
    private InputMethodManager inputMethodManager;
    private SimpleDateFormat displayDateFormat, storageDateFormat;
    private String formattedDate;
    private TextView titleView, detailsView, dateView, rollNumberView;
    private TextView posterName;
    private LinearLayout childrenLayout, studentDetailLayout;
    private boolean classesAdded = false;
    private List<String> studentEntries = new ArrayList<>();
    private EditText replyEditText;
    private ImageView userPhotoView;
    private View footerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_detail);
        context = this;
        // Runs once here, before any request below asks ApiClient for its service.
        ApiClient.getInstance().createServiceWithInterceptor();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The same id is sent by both the details request and the reply post.
        suggestionId = getIntent().getStringExtra("suggestion_id");
        // Server dates arrive as yyyy-MM-dd HH:mm:ss and are shown in this format, then
        // uppercased; a time of 14:05 is shown as 02:05 PM followed by day, month abbreviation and
        // year.
        displayDateFormat = new SimpleDateFormat("hh:mm a dd MMM, yyyy", Locale.getDefault());
        storageDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        loadAd(findViewById(R.id.adView), 39);
        detailList = findViewById(R.id.suggestionDetailList);
        sendButton = findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a reply of only spaces or newlines counts as empty and
                // nothing is sent.
                String replyText = replyEditText.getText().toString().trim();
                if (replyText.length() == 0) {
                    Toast.makeText(context, "Please enter some text!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keyboard is hidden before the request so the progress dialog and toasts are
                // not covered.
                hideKeyboard();
                if (replyEditText.getText().toString().trim().equalsIgnoreCase(""))
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_reply), Toast.LENGTH_SHORT);
                else
                    sendReply();
            }
        });
        // The header is inflated without a parent because ListView takes ownership of it in
        // addHeaderView.
        @SuppressLint("InflateParams")
        View detailHeader = View.inflate(context, R.layout.suggestion_detail_header, null);

        // The poster views are only looked up for users with this permission; otherwise
        // childrenLayout, studentDetailLayout and posterName stay null. Every later use of them
        // sits behind the same check.
        if (currentUser.canViewPosterDetails()) {
            detailHeader.findViewById(R.id.posterLayout).setVisibility(View.VISIBLE);
            detailHeader.findViewById(R.id.suggestionPosterLabel).setVisibility(View.VISIBLE);
            childrenLayout = detailHeader.findViewById(R.id.childrenLayout);
            studentDetailLayout = detailHeader.findViewById(R.id.studentDetailLayout);
            posterName = detailHeader.findViewById(R.id.suggestionPoster);
        }
        titleView = detailHeader.findViewById(R.id.suggestion_title);
        detailsView = detailHeader.findViewById(R.id.suggestion_details);
        dateView = detailHeader.findViewById(R.id.suggestion_creation_date);
        footerLayout = findViewById(R.id.footerLayout);
        replyEditText = findViewById(R.id.reply_edittext);
        userPhotoView = findViewById(R.id.reply_user_photo);

        loadUserPhoto();
        replyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // The header is added once, before any adapter is set, so it stays at the top and reply
        // rows follow it.
        detailList.addHeaderView(detailHeader);

        // Long-pressing the header copies a plain-text summary, for example
        // "Title:\n<title>\nDetail:\n<text>\nDate & Time: <date>", with the poster lines added in
        // between for permitted users.
        detailHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                StringBuilder builder = new StringBuilder("Title:\n");
                builder.append(titleView.getText().toString().trim());
                builder.append("\nDetail:\n");
                builder.append(detailsView.getText().toString().trim());
                if (currentUser.canViewPosterDetails()) {
                    builder.append("\nPosted by:\n");
                    builder.append(posterName.getText().toString().trim());

                    // studentEntries is only filled for parent posters with children. When it is
                    // empty, the roll number line is used if a student poster set rollNumberView;
                    // otherwise no extra line is added.
                    if (studentEntries.size() == 0) {
                        if (rollNumberView != null)
                            builder.append("\n").append(rollNumberView.getText().toString().trim());
                    } else
                        for (String studentEntry : studentEntries) {
                            builder.append("\n").append(studentEntry);
                        }

                }
                builder.append("\nDate & Time: ").append(dateView.getText().toString().trim());
                AppUtils.copyToClipboard(context, builder.toString());
                return true;
            }
        });
        // Parses the details response. It runs on the first load and again after each successful
        // reply.
        detailsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    // A response without a body makes this throw, and the catch below treats it
                    // like a parse error.
                    String responseString = response.body().string();

                    JSONObject object = new JSONObject(responseString);
                    // Replies are collected separately and only replace the shown list once the
                    // whole response has been parsed, so a non-ok or failed parse keeps the
                    // current thread.
                    ArrayList<SuggestionReply> loadedReplies = new ArrayList<>();
                    // The reply box is cleared on every answer, including non-ok ones. This is how
                    // the text of a reply that was just sent disappears.
                    replyEditText.setText("");
                    if (object.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject dataObject = object.getJSONObject("data");
                        // Each element of "response" becomes one reply row. A date that fails to
                        // parse throws, so the shown replies are left unchanged.
                        JSONArray categoryResponseArray = dataObject.getJSONArray("response");
                        for (int i = 0; i < categoryResponseArray.length(); i++) {
                            JSONObject replyObject = categoryResponseArray.getJSONObject(i);
                            formattedDate = displayDateFormat.format(storageDateFormat.parse(replyObject.getString("created_date"))).toUpperCase();

                            // Escaped sequences in the text are undone: a backslash-quote becomes
                            // a quote, a literal backslash-n becomes a newline and a literal
                            // backslash-r is dropped.
                            loadedReplies.add(new SuggestionReply(replyObject.getString("user_name"), formattedDate,
                                    replyObject.getString("response_text").replace("\\'", "'").replace("\\n", "\n").replace("\\r", ""), replyObject.getString("image_username")));
                        }
                        // Only the first element of the "suggestion" array is used for the header.
                        JSONObject detailObject = dataObject.getJSONArray("suggestion").getJSONObject(0);
                        // The regex matches a single backslash, so every backslash is removed from
                        // the subject.
                        titleView.setText(detailObject.getString("subject").replaceAll("\\\\", ""));
                        String description = detailObject.getString("description")
                                .replace("\\'", "'")
                                .replace("\\n", "\n")
                                .replace("\\r", "");
                        detailsView.setText(description);
                        dateView.setText(displayDateFormat.format(storageDateFormat.parse(detailObject.getString("created_date"))).toUpperCase());

                        if (currentUser.canViewPosterDetails()) {
                            String posterFullName = detailObject.getString("first_name") + " " + detailObject.getString("last_name");
                            if (detailObject.getString("user_type").equalsIgnoreCase("student")) {
                                // Each class becomes "[standard-division] " with a trailing space;
                                // standard 5 and division A give "[5-A] ".
                                List<ClassSection> classSectionList = AppUtils.parseClassList(detailObject.getJSONArray("classes").toString());
                                String classes = "";
                                for (ClassSection classSection : classSectionList) {
                                    classes += "[" + classSection.standard + "-" + classSection.division + "] ";
                                }
                                // The class list follows the role tag directly, for example "First
                                // Last [Student][5-A] ".
                                posterName.setText(posterFullName + " [Student]" + classes);
                                studentDetailLayout.setVisibility(View.VISIBLE);
                                // rollNumberView is only assigned for student posters and stays
                                // null for parents. This is why the copy handler checks it for
                                // null.
                                rollNumberView = detailHeader.findViewById(R.id.roll_number);
                                // The label comes from a stored preference string, and the
                                // poster's number is appended after " - ".
                                rollNumberView.setText(getPrefString("roll_no") + " - " + detailObject.getString("rollNumber"));
                            } else {
                                posterName.setText(posterFullName + " [Parent]");
                                if (detailObject.has("student")) {
                                    childrenLayout.setVisibility(View.VISIBLE);
                                    // The entries are rebuilt on every load, so a refresh after a
                                    // reply does not duplicate them in the copied text.
                                    studentEntries.clear();
                                    JSONArray students = detailObject.getJSONArray("student");
                                    for (int i = 0; i < students.length(); i++) {
                                        JSONObject studentObject = students.getJSONObject(i);
                                        List<ClassSection> classSectionList = AppUtils.parseClassList(studentObject.getJSONArray("classes").toString());
                                        String classes = "";
                                        for (ClassSection classSection : classSectionList) {
                                            classes += "[" + classSection.standard + "-" + classSection.division + "] ";
                                        }
                                        studentEntries.add(studentObject.getString("first_name") + " " + studentObject.getString("last_name") +
                                                " [" + studentObject.getString("rollNumber") + "] " + classes);
                                    }
                                    // The student rows are added to the header only on the first load
                                    if (!classesAdded) {
                                        // The flag is set before the rows are added, so later
                                        // loads never append a second set. The visible rows keep
                                        // the text from the first load, while studentEntries is
                                        // refreshed.
                                        classesAdded = true;
                                        for (int i = 0; i < studentEntries.size(); i++) {
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams.gravity = Gravity.BOTTOM;

                                            TextView textView = new TextView(context);
                                            textView.setLayoutParams(layoutParams);
                                            textView.setTextColor(ContextCompat.getColor(context, R.color.listview_cell_text_color));
                                            // getDimension returns pixels; dividing by density
                                            // turns it back into a scale-independent size,
                                            // truncated to an int. For example, 24px at density 2
                                            // gives 12.
                                            textView.setTextSize((int) (getResources()
                                                    .getDimension(R.dimen.sp_row_sub_title_mini) / getResources().getDisplayMetrics().density));

                                            textView.setText(studentEntries.get(i));
                                            childrenLayout.addView(textView);
                                        }
                                    }
                                }
                            }
                        }
                        // The reply footer only becomes visible after a successful load, so a user
                        // cannot reply to a thread that failed to load.
                        footerLayout.setVisibility(View.VISIBLE);
                        // The list is replaced in place because the adapter reads this same field.
                        // A new adapter is set on each load.
                        replies.clear();
                        replies.addAll(loadedReplies);
                        adapter = new SuggestionAdapter();
                        detailList.setAdapter(adapter);
                    } else {
                        // Hiding the footer blocks replies while the details are unavailable.
                        footerLayout.setVisibility(View.GONE);
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_suggestion_details), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    // The dialog is dismissed here too, because the exception may come before the
                    // dismissal at the top of the try block.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    footerLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base callback may start a retry. While isRetrying is true, the UI is left
                // alone until the retry reports back.
                super.onFailure(call, t);
                if (isRetrying())
                    return;

                footerLayout.setVisibility(View.GONE);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // Handles the answer to a posted reply. On success it reloads the whole thread rather than
        // appending the reply locally.
        replyCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    String responseString = response.body().string();

                    JSONObject object = new JSONObject(responseString);
                    if (object.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, context.getResources().getString(R.string.successfull_suggestion_reply), Toast.LENGTH_SHORT).show();
                        // The reload shows the progress dialog again and clears the reply box when
                        // it returns.
                        loadSuggestionDetails();
                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_upload_suggestion_reply), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    // The dialog was already dismissed before the try block, so only the toast is
                    // needed here.
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // The list is created before the first request is enqueued, so detailsCallback always
        // finds it non-null.
        replies = new ArrayList<>();

        // Without a network nothing is requested. The header stays empty and the footer keeps its
        // layout visibility.
        if (AppUtils.isNetworkAvailable(context))
            loadSuggestionDetails();
        else
            AppUtils.showNoInternetToast(context);

        setToolbarTitle(getString(R.string.suggestion_details_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Loads the current user's photo next to the reply box, cropped to a circle. The default
     * drawable is shown while loading and on error.
     */
    private void loadUserPhoto() {
        Picasso.with(context)
                .load(AppUtils.getProfileImageUrl(currentUser.name))
                .placeholder(R.drawable.ic_default_user_photo)
                .error(R.drawable.ic_default_user_photo)
                .transform(new CircleTransform())
                .into(userPhotoView);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the activity is torn down, so one still showing for a
        // pending request is not left on a destroyed window.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow hides the keyboard and then takes the same path as the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // When opened with this extra, the activity starts SuperActivity with the given extras
        // before finishing. Otherwise it just finishes.
        if (getIntent().hasExtra("startMainActivity")) {
            Intent intent = new Intent(context, SuperActivity.class);
            intent.putExtra("menu_name", 17);
            intent.putExtra("showDashboard", true);
            startActivity(intent);
            finish();
        } else
            finish();
    }

    /**
     * Builds a JSON body with suggestion_id and the trimmed reply text and sends it as UTF-8. A
     * failure while building it is printed before the dialog is shown, so no dialog is left open.
     */
    private void sendReply() {
        try {
            JSONObject object = new JSONObject();
            object.put("suggestion_id", suggestionId);
            object.put("response_text", replyEditText.getText().toString().trim());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
            progressDialog.show();
            // The current user's token goes with the request, and replyCallback handles the
            // answer.
            ApiClient.getInstance().getApiService().postReply(currentUser.token, requestBody).enqueue(replyCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call shows the progress dialog, and detailsCallback dismisses it on success, parse
     * error or final failure.
     */
    private void loadSuggestionDetails() {
        progressDialog.show();
        ApiClient.getInstance().getApiService().getSuggestionsSingle(currentUser.token, suggestionId).enqueue(detailsCallback);
    }

    /**
     * Reads the activity's replies list directly. The row count and contents follow that list, and
     * the header is not counted among them.
     */
    private class SuggestionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since replies carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when ListView has none to recycle. Its views are cached
            // in a ViewHolder tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_row_suggestion_details, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.photo = convertView.findViewById(R.id.user_photo);
                viewHolder.username = convertView.findViewById(R.id.replay_username);
                viewHolder.date = convertView.findViewById(R.id.suggestion_replay_date);
                viewHolder.detail = convertView.findViewById(R.id.suggestion_replay_detail);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            // The image is reset first so a recycled row does not show the previous reply's photo
            // while Picasso loads the new one.
            viewHolder.photo.setImageResource(R.drawable.ic_default_user_photo);
            viewHolder.username.setText(replies.get(position).getUserName());
            viewHolder.date.setText(replies.get(position).getDate());
            viewHolder.detail.setText(replies.get(position).getDetail());

            // Picasso loads the replier's photo from its image_username value, cropped to a
            // circle, and falls back to the default drawable on error.
            Picasso.with(context)
                    .load(AppUtils.getProfileImageUrl(replies.get(position).getPhoto()))
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into(viewHolder.photo);
            return convertView;
        }

        /**
         * Holds one row's views, stored as the row's tag and reused whenever the row is recycled.
         */
        private class ViewHolder {
            ImageView photo;
            TextView username, date, detail;
        }
    }
}
