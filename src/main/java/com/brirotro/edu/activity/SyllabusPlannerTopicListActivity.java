/*
 * A syllabus subject's topics with their status, and each topic's sub-topics. The subject comes as
 * the "syllabusPlannerSubjectBean" JSON extra; with "showContentList" the menu offers its content
 * list. A tap on a topic lists its sub-topics in its place, and back returns to the topics. Users
 * with the syllabus rights add topics and sub-topics (the + button), edit and delete them (a row's
 * options), and swipe a row right to mark it completed or left to mark it to do. Each change goes
 * to the server, the list and the subject's progress are read again, and the screen's result
 * becomes RESULT_OK, so the subject list reloads.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.SyllabusSubTopicAdapter;
import com.brirotro.edu.adapter.SyllabusTopicAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.SyllabusSubject;
import com.brirotro.edu.beans.TopicAssignment;
import com.brirotro.edu.beans.TopicProgress;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.edu.utils.ViewAnimationUtils2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Switches one RecyclerView between two adapters. A null openTopic means topics in topicAdapter,
 * and any other value means that topic's sub-topics in subTopicAdapter. showList is the one place
 * that does the switch. load and change pick their request from openTopic, so it must be set
 * before either is called.
 */
public class SyllabusPlannerTopicListActivity extends BaseAppCompatActivity {

    /**
     * Parsed once in onCreate and never replaced. Its syllabusSubjectId goes into every list and
     * change request, and it is passed on to the content list.
     */
    private SyllabusSubject subject;
    /**
     * The topic whose sub-topics are listed; null while the topics are.
     */
    private TopicProgress openTopic;
    /**
     * The adapters hold these lists by reference, so they are cleared and refilled in place, never
     * replaced. A switch of view clears both, so only the list on show holds rows.
     */
    private final List<TopicProgress> topics = new ArrayList<>();
    private final List<TopicAssignment> subTopics = new ArrayList<>();
    private SyllabusTopicAdapter topicAdapter;
    private SyllabusSubTopicAdapter subTopicAdapter;
    /**
     * Both helpers are created together, and only with edit rights, so showList checks topicSwipe
     * alone for null before it touches both.
     */
    private ItemTouchHelper topicSwipe, subTopicSwipe;
    private RecyclerView recyclerView;
    private TextView noRecordText;
    /**
     * The next page to request. load(true) resets it to 1, and each reply page that brings at
     * least one row raises it by one.
     */
    private int pageNumber = 1;
    /**
     * The user's syllabus rights; null (nothing may change) for parents, students and staff.
     */
    private ModulePermissions.ModulePermission rights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus_planner_topic_list);
        // The extra is required: when it is missing, Gson returns null and the next line throws.
        subject = new Gson().fromJson(getIntent().getStringExtra("syllabusPlannerSubjectBean"), SyllabusSubject.class);
        setToolbarTitle(subject.subjectName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With no profile the rights stay null. The screen is then read-only, with no swipe and no
        // add button.
        rights = getUserProfile() == null ? null : getUserProfile().syllabus;
        // readOnly goes to both adapters. A user with add rights but edit and delete both 0 still
        // counts as read-only here, even though the + button below is shown.
        boolean readOnly = rights == null || (rights.edit == 0 && rights.delete == 0);

        ((TextView) findViewById(R.id.tvSubjectName)).setText(subject.subjectName);
        ((TextView) findViewById(R.id.tvClass)).setText("[" + subject.standard + "-" + subject.division + "]");
        ((TextView) findViewById(R.id.tvFacultyName)).setText(subject.staffName);
        ((TextView) findViewById(R.id.tvLectureCount)).setText("Lecture: " + subject.totalLecture);
        // The progress that came with the subject; any later list reply that carries "progress"
        // replaces it.
        showProgress(subject.progress);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        // load(false) keeps pageNumber, so each scroll near the end asks for the page the last
        // reply left. The network check here keeps offline scrolling from raising load's
        // no-internet toast on every call.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (AppUtils.isNetworkAvailable(getApplicationContext())) load(false);
            }
        });

        // A tap opens the topic's sub-topics in the same RecyclerView. The row's options button
        // opens edit and delete with the topic's id and name.
        topicAdapter = new SyllabusTopicAdapter(this, topics, new SyllabusTopicAdapter.OnTopicActionListener() {
            @Override
            public void onItemClick(TopicProgress topic, int position) {
                openTopic = topic;
                showList();
            }

            @Override
            public void onEditClick(TopicProgress topic, int position, View view) {
                showOptions(view, topic.topicId, topic.topic);
            }
        }, readOnly);
        // A tap on a sub-topic does nothing; only its options button acts, and its id reaches
        // change as sub_topic_id.
        subTopicAdapter = new SyllabusSubTopicAdapter(this, subTopics, new SyllabusSubTopicAdapter.OnSubTopicActionListener() {
            @Override
            public void onItemClick(TopicAssignment subTopic, int position) {
            }

            @Override
            public void onEditClick(TopicAssignment subTopic, int position, View view) {
                showOptions(view, subTopic.subTopicId, subTopic.topicSub);
            }
        }, readOnly);

        // Swiping needs edit == 1; otherwise both helpers stay null and no row can be swiped.
        if (rights != null && rights.edit == 1) {
            int completed = getResources().getColor(R.color.topic_status_completed);
            int todo = getResources().getColor(R.color.topic_status_todo);
            topicSwipe = new ItemTouchHelper(new SyllabusTopicAdapter.TopicSwipeCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                    new SyllabusTopicAdapter.TopicSwipeCallback.OnTopicSwipeListener() {
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                            // NO_POSITION means the row has already left the adapter, so there is
                            // nothing to change.
                            if (position == RecyclerView.NO_POSITION) return;
                            // The swipe leaves the row moved off screen, and this rebinds it in
                            // place. The new status shows once the list is read again after a
                            // successful change.
                            topicAdapter.notifyItemChanged(position);
                            change("change_status", topics.get(position).topicId, null, direction == ItemTouchHelper.RIGHT ? "COMPLETED" : "TODO");
                        }
                    }, completed, todo));
            subTopicSwipe = new ItemTouchHelper(new SyllabusSubTopicAdapter.SubTopicSwipeCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                    new SyllabusSubTopicAdapter.SubTopicSwipeCallback.OnSubTopicSwipeListener() {
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                            if (position == RecyclerView.NO_POSITION) return;
                            subTopicAdapter.notifyItemChanged(position);
                            // Works as for topics, but change puts this id in sub_topic_id and the
                            // open topic's id in topic_id.
                            change("change_status", subTopics.get(position).subTopicId, null, direction == ItemTouchHelper.RIGHT ? "COMPLETED" : "TODO");
                        }
                    }, completed, todo));
        }

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.add_work);
        // Adding needs add == 1. The button then hides and shows with scrolling, and a null id
        // makes askName add to whichever list is on show.
        if (rights != null && rights.add == 1) {
            AppUtils.attachScrollFabBehavior(recyclerView, addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askName(null, null);
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }
        // The first load shows the topics, since openTopic starts null.
        showList();
    }

    /**
     * Shows the topics, or the open topic's sub-topics, with the swipe that fits them, and loads
     * them from the first page.
     */
    private void showList() {
        // For example, subject "Maths" with topic "Algebra" open gives the title "Maths -
        // Algebra".
        setToolbarTitle(openTopic == null ? subject.subjectName : subject.subjectName + " - " + openTopic.topic);
        // Both helpers are detached before one is attached, so only one swipe acts on the shared
        // RecyclerView. If both were attached, topic swipes would index the sub-topic positions.
        if (topicSwipe != null) {
            topicSwipe.attachToRecyclerView(null);
            subTopicSwipe.attachToRecyclerView(null);
            (openTopic == null ? topicSwipe : subTopicSwipe).attachToRecyclerView(recyclerView);
        }
        // Clearing before the adapter swap keeps the other list's rows from flashing while the
        // first page loads.
        topics.clear();
        subTopics.clear();
        recyclerView.setAdapter(openTopic == null ? topicAdapter : subTopicAdapter);
        // reset makes the new list start at page 1.
        load(true);
    }

    private void showProgress(float progress) {
        ((TextView) findViewById(R.id.tvProgress)).setText(String.valueOf(progress) + "%");
        // The bar takes whole numbers: 62.5 fills it to 62 while the text reads "62.5%".
        ViewAnimationUtils2.setProgress((ProgressBar) findViewById(R.id.progress), (int) progress);
    }

    private static RequestBody json(JSONObject o) throws Exception {
        // The body is the object's JSON text as UTF-8 bytes, typed application/json. The throws
        // clause covers the charset lookup and the put calls of the callers.
        return RequestBody.create(MediaType.parse("application/json"), o.toString().getBytes("UTF-8"));
    }

    private void load(boolean reset) {
        // The reset happens before the network check, so the next scroll starts from page 1 even
        // when this call is dropped.
        if (reset) pageNumber = 1;
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        // Captured so it can be compared with openTopic when the reply comes, because the user may
        // open or leave a topic meanwhile.
        final boolean showingTopics = openTopic == null;
        Call<ResponseBody> call;
        try {
            JSONObject o = new JSONObject();
            if (showingTopics) {
                o.put("syllabus_subject_id", subject.syllabusSubjectId);
                // Topics are paged by syllabus_subject_id, and sub-topics, with action "list", by
                // topic_id. pageNumber goes as a separate argument in both cases.
                call = ApiClient.getInstance().getApiService().postSyllabusDetailsListApis(currentUser.token, json(o), pageNumber);
            } else {
                o.put("action", "list");
                o.put("topic_id", openTopic.topicId);
                call = ApiClient.getInstance().getApiService().listSubTopics(currentUser.token, json(o), pageNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // Paging loads can overlap with each other or with a change, so the shared dialog is shown
        // only when it is not already up.
        if (!progressDialog.isShowing()) progressDialog.show();
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // a reply for the list that is no longer shown is dropped
                if (showingTopics != (openTopic == null)) return;
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    // A non-ok status keeps the current rows and shows the server's messages.
                    if (!reply.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), reply.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // "progress" is optional; when present it moves both the text and the bar.
                    if (reply.has("progress")) showProgress((float) reply.getDouble("progress"));
                    // The first page replaces the rows and later pages append to them. Both lists
                    // are cleared, but only the one on show is filled.
                    if (pageNumber == 1) {
                        topics.clear();
                        subTopics.clear();
                    }
                    int added;
                    if (showingTopics) {
                        List<TopicProgress> page = new Gson().fromJson(reply.getString("data"), new TypeToken<List<TopicProgress>>() {
                        }.getType());
                        topics.addAll(page);
                        added = page.size();
                    } else {
                        List<TopicAssignment> page = new Gson().fromJson(reply.getString("data"), new TypeToken<List<TopicAssignment>>() {
                        }.getType());
                        subTopics.addAll(page);
                        added = page.size();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Example: two pages of 10 rows leave pageNumber at 3. An empty third page
                    // leaves it at 3 as well, so the next scroll asks for page 3 again.
                    if (added > 0) pageNumber++;
                    // Emptiness is judged on the whole list, not on this page, so an empty page
                    // after 20 rows keeps the list visible. "messages" is set every time but only
                    // seen when nothing is listed.
                    boolean empty = recyclerView.getAdapter().getItemCount() == 0;
                    noRecordText.setText(reply.getString("messages"));
                    noRecordText.setVisibility(empty ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When ApiCallback reports isRetrying after its own handling, the dialog stays up
                // and no error toast is shown.
                if (isRetrying()) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends one change of a topic (while the topics are listed) or of a sub-topic of the open
     * topic: "add", "edit" and "delete" (made "add_topic", "add_sub_topic", ...) or
     * "change_status". The server's message is shown; on "ok" the list is read again.
     */
    private void change(String action, String id, String name, String status) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        Call<ResponseBody> call;
        try {
            JSONObject o = new JSONObject();
            // Example: "add" while sub-topics are shown becomes "add_sub_topic", and "delete"
            // while topics are shown becomes "delete_topic".
            o.put("action", action.equals("change_status") ? action : action + (openTopic == null ? "_topic" : "_sub_topic"));
            o.put("syllabus_subject_id", subject.syllabusSubjectId);
            // status is null except for change_status. org.json's put with a null value removes
            // the key, so null status, id and name fields are left out of the body.
            o.put("status", status);
            // Topic changes go to one endpoint with the topic's id. Sub-topic changes go to
            // another, with the open topic's id beside the sub-topic's.
            if (openTopic == null) {
                o.put("topic_id", id);
                o.put("topic", name);
                call = ApiClient.getInstance().getApiService().callApiOnTopicAdd(currentUser.token, json(o));
            } else {
                o.put("topic_id", openTopic.topicId);
                o.put("sub_topic_id", id);
                o.put("topic_sub", name);
                call = ApiClient.getInstance().getApiService().createSubtopic(currentUser.token, json(o));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    // The server's "messages" shows on success and failure alike.
                    Toast.makeText(getApplicationContext(), reply.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (reply.getString("status").equalsIgnoreCase("ok")) {
                        // One successful change is enough to mark the result RESULT_OK, whatever
                        // later changes do.
                        setResult(RESULT_OK);
                        // Reads the shown list again from page 1, and with it the subject's new
                        // progress.
                        load(true);
                    }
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
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for a topic's (or sub-topic's) name: a new one when id is null, else the row's new name.
     */
    private void askName(final String id, String name) {
        View view = getLayoutInflater().inflate(R.layout.custom_dialog_syllabus_name, null);
        final EditText nameInput = (EditText) view.findViewById(R.id.etName);
        // When adding, name is null and the field starts empty; when editing, it holds the row's
        // current name.
        nameInput.setText(name);
        new AlertDialog.Builder(this)
                .setTitle(getString(id == null ? R.string.syllabus_add : R.string.syllabus_edit)
                        + " " + getString(openTopic == null ? R.string.syllabus_topic : R.string.syllabus_sub_topic))
                .setView(view)
                .setPositiveButton(R.string.syllabus_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is sent as entered, empty or not. A null id makes it an
                        // add, and any id makes it an edit.
                        change(id == null ? "add" : "edit", id, nameInput.getText().toString().trim(), null);
                    }
                })
                .setNegativeButton(R.string.syllabus_cancel, null)
                .show();
    }

    /**
     * A row's options: edit and delete, as the user's rights allow.
     */
    private void showOptions(View anchor, final String id, final String name) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.popup_menu_syllabusplanner_topic, popup.getMenu());
        // Each item shows only when its right is 1, so with edit but not delete, only Edit
        // appears.
        popup.getMenu().findItem(R.id.edit).setVisible(rights.edit == 1);
        popup.getMenu().findItem(R.id.delete).setVisible(rights.delete == 1);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.edit) {
                    askName(id, name);
                } else if (item.getItemId() == R.id.delete) {
                    // Deleting asks first, with the row's name as the message, and only "yes"
                    // sends the delete.
                    new AlertDialog.Builder(SyllabusPlannerTopicListActivity.this)
                            .setTitle(R.string.syllabus_delete_title)
                            .setMessage(name)
                            .setPositiveButton(R.string.syllabus_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    change("delete", id, null, null);
                                }
                            })
                            .setNegativeButton(R.string.syllabus_no, null)
                            .show();
                }
                // Returns true for every item, which marks the click handled.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_syllabusplanner_topic_list, menu);
        // The content entry shows only when the caller passed showContentList as true; when the
        // extra is absent, the entry stays hidden.
        menu.findItem(R.id.menuContent).setVisible(getIntent().getBooleanExtra("showContentList", false));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so from sub-topics it returns to the topics
                // instead of closing the screen.
                onBackPressed();
                return true;
            case R.id.menuContent:
                // the open topic's content, else the subject's
                Intent intent = new Intent(this, SyllabusPlannerContentListActivity.class);
                intent.putExtra("syllabusPlannerSubjectBean", new Gson().toJson(subject));
                // With a topic open, its JSON goes along as well; without one, only the subject is
                // sent.
                if (openTopic != null) intent.putExtra("syllabusPlannerTopicBean", new Gson().toJson(openTopic));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from sub-topics clears openTopic and reloads the topics. Only back from the topics
        // closes the screen, with any RESULT_OK that change set.
        if (openTopic != null) {
            openTopic = null;
            showList();
            return;
        }
        super.onBackPressed();
    }
}
