package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddTodoActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.TodoReminderActivity;
import com.brirotro.edu.beans.TodoItem;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * progressDialog, userSession and loadAd are not declared in this class, so they are inherited
 * from BaseFragment; every request path shows progressDialog before sending and the callbacks
 * dismiss it.
 */
public class TodoFragment extends BaseFragment {
    private View rootView;
    private TextView emptyTextView;
    private ListView listView;
    /**
     * Ids of the rows checked in the contextual action mode, kept in check order; a second check
     * event on the same id removes it again, and selectedIdsCsv is built from this list just
     * before a bulk request.
     */
    private ArrayList<String> selectedIds;
    /**
     * Comma-joined form of selectedIds sent as the "id" field of bulk requests, e.g. ids "12" and
     * "15" give "12,15"; reset to an empty string by clearSelection.
     */
    private String selectedIdsCsv;
    /**
     * Non-null once onCreateActionMode has run; the back key, the tab clicks and onDestroy check
     * it to end selection mode, and the bulk callbacks call finish on it.
     */
    private ActionMode actionMode = null;
    /**
     * Filled by a row's edit button from the parallel string lists and sent to the edit screen;
     * selectedDueDate is also reused as a scratch variable while the load callback formats each
     * due date.
     */
    private String selectedId;
    private String selectedSubject;
    private String selectedDueDate;
    private Context context;
    /**
     * Replaced by a fresh adapter each time populateList receives a non-empty list; the check
     * listener and both bulk callbacks read the checked positions through it, so it must belong to
     * the list currently shown.
     */
    private TodoAdapter listAdapter;
    /**
     * These two hold the layouts of the row most recently swiped, reassigned on every swipe by
     * SwipeListener.
     */
    private LinearLayout statusConfirmLayout;
    private LinearLayout defaultBackgroundLayout;
    private Animation flipAnimation;
    private AlertDialog statusDialog;
    private String currentTab;
    private ArrayList<TodoItem> todoItems;
    private ArrayList<TodoItem> inProgressItems;
    private ArrayList<TodoItem> completedItems;
    private ArrayList<String> todoIds;
    private ArrayList<String> todoSubjects;
    private ArrayList<String> todoDueDates;
    private ArrayList<String> inProgressIds;
    private ArrayList<String> inProgressSubjects;
    private ArrayList<String> inProgressDueDates;
    private ArrayList<String> completedIds;
    private ArrayList<String> completedSubjects;
    private ArrayList<String> completedDueDates;
    /**
     * Index of the current tab within the status dialog choices: 0 to do, 1 in progress, 2
     * completed.
     */
    private int statusIndex;
    /**
     * inputDateFormat parses the API's due_date values and displayDateFormat formats them for the
     * rows and the edit screen.
     */
    private SimpleDateFormat inputDateFormat;
    private SimpleDateFormat displayDateFormat;
    private MenuItem reminderMenuItem;
    /**
     * Reminder count string from the last successful load; null before any response, "0" after a
     * response with an empty or zero count, which keeps the badge hidden.
     */
    private String reminderCount;
    /**
     * Current day in API date format, computed once in onCreateView; sent with every getTodos
     * request and passed to the reminder screen.
     */
    private String todayDate;
    private String targetStatus;
    /**
     * Reminder entries from the last response with a non-zero count; only that case assigns it,
     * and it is sent as a JSON string to the reminder screen.
     */
    private JSONArray reminderData;
    /**
     * The same builder is reused for every step of the help sequence, each step changing its
     * title, text and target before building a new GuideView.
     */
    private GuideView.Builder guideBuilder;
    private GuideView guideView;
    /**
     * Created once in onCreate and reused by every request of the matching kind, so each response
     * is handled with the fragment's current fields.
     */
    private ApiCallback<ResponseBody> loadCallback;
    private ApiCallback<ResponseBody> changeStatusCallback;
    private ApiCallback<ResponseBody> bulkStatusCallback;
    private ApiCallback<ResponseBody> bulkDeleteCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Without this call onCreateOptionsMenu never runs, and reminderMenuItem, which the load
        // callback toggles, would never be assigned.
        setHasOptionsMenu(true);

        // Runs once per fragment creation, before loadTodos or any status request reaches
        // getApiService.
        ApiClient.getInstance().createServiceWithInterceptor();

        // Handles the list response: it rebuilds all twelve lists, updates the reminder badge,
        // redraws the current tab, and for a non-"ok" status shows the server's message in the
        // empty view.
        loadCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = response.body().string();
                    String todoStatus;

                    // Every list is cleared before parsing, so repeated reloads never duplicate
                    // items; an exception partway through leaves only the items parsed before it.
                    todoItems.clear();
                    inProgressItems.clear();
                    completedItems.clear();
                    completedIds.clear();
                    completedSubjects.clear();
                    completedDueDates.clear();
                    inProgressIds.clear();
                    inProgressSubjects.clear();
                    inProgressDueDates.clear();
                    todoIds.clear();
                    todoSubjects.clear();
                    todoDueDates.clear();

                    JSONObject response1 = new JSONObject(responseBody);
                    JSONArray dataList;
                    JSONObject todoObject;
                    String todoSubject;

                    // The comparison ignores case, so "OK" also counts as success; any other value
                    // falls through to the messages branch.
                    if (response1.getString("status").equalsIgnoreCase("ok")) {

                        // This intent is sent on every "ok" response, before any item is parsed
                        // and whether or not any items came back.
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent("on_app_foreground")
                                        .putExtra("dashboard_item", 16));

                        // Handle the reminder count
                        if (!response1.getString("count").equalsIgnoreCase("") &&
                                !response1.getString("count").equalsIgnoreCase("0")) {
                            // A count such as "3" shows the badge; invalidateOptionsMenu makes
                            // onCreateOptionsMenu run again so the badge button picks up the new
                            // reminderCount and reminderData.
                            reminderMenuItem.setVisible(true);
                            reminderCount = response1.getString("count");
                            getActivity().invalidateOptionsMenu();

                            reminderData = response1.getJSONArray("reminder_data");
                        } else {
                            // An empty or "0" count both end up stored as "0", which
                            // onCreateOptionsMenu also treats as hidden.
                            reminderMenuItem.setVisible(false);
                            reminderCount = "0";
                        }

                        // Each entry must carry "id", "subject", "status" and "due_date"; a
                        // missing key or an unparseable date throws, and the catch below shows the
                        // parsing-error toast.
                        dataList = response1.getJSONArray("data");
                        for (int i = 0; i < dataList.length(); i++) {
                            todoObject = dataList.getJSONObject(i);

                            // The date is parsed with the API format and stored already in display
                            // format, so both the rows and the edit screen receive the display
                            // form.
                            selectedDueDate = displayDateFormat.format(
                                    inputDateFormat.parse(todoObject.getString("due_date")));
                            todoSubject = todoObject.getString("subject");
                            if (todoObject.getString("status").equalsIgnoreCase(
                                    "COMPLETED")) {
                                completedIds.add(todoObject.getString("id"));
                                completedSubjects.add(todoObject.getString("subject"));
                                completedDueDates.add(selectedDueDate);
                                completedItems.add(new TodoItem(
                                        todoObject.getString("id"),
                                        todoSubject.replaceAll("\\\\", ""),
                                        selectedDueDate));
                            } else if (todoObject.getString("status")
                                    .equalsIgnoreCase("INPROCESS")) {
                                inProgressIds.add(todoObject.getString("id"));
                                inProgressSubjects.add(todoObject.getString("subject"));
                                inProgressDueDates.add(selectedDueDate);
                                inProgressItems.add(new TodoItem(
                                        todoObject.getString("id"),
                                        todoSubject.replaceAll("\\\\", ""),
                                        selectedDueDate));
                            } else {
                                todoIds.add(todoObject.getString("id"));
                                todoSubjects.add(todoObject.getString("subject"));
                                todoDueDates.add(selectedDueDate);
                                todoItems.add(new TodoItem(
                                        todoObject.getString("id"),
                                        todoSubject.replaceAll("\\\\", ""),
                                        selectedDueDate));
                            }
                        }

                        // The tab that was active before the reload is drawn again, so a status
                        // change made on the in-progress tab reloads into that same tab.
                        if (currentTab.equalsIgnoreCase("todo")) {
                            selectTodoTab();
                            populateList(todoItems, "todoView");
                        } else if (currentTab.equalsIgnoreCase("inprogress")) {
                            selectInProgressTab();
                            populateList(inProgressItems, "inProgressView");
                        } else {
                            selectCompletedTab();
                            populateList(completedItems, "CompletedView");
                        }

                        // This uses the total item count across all statuses; an empty current tab
                        // with other tabs non-empty is handled by populateList's own empty text.
                        if (dataList.length() == 0) {
                            AppUtils.setListEmptyView(listView, emptyTextView);
                        }
                    } else {
                        // The server's "messages" text replaces the empty-view text, and the lists
                        // stay cleared.
                        todoStatus = response1.getString("messages");
                        emptyTextView.setText(todoStatus);
                        AppUtils.setListEmptyView(listView, emptyTextView);
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if ("todo".equalsIgnoreCase(currentTab)) {
                        populateList(todoItems, "todoView");
                    } else if ("inprogress".equalsIgnoreCase(currentTab)) {
                        populateList(inProgressItems, "inProgressView");
                    } else {
                        populateList(completedItems, "CompletedView");
                    }
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // Failure handler: the superclass runs first, and while isRetrying() reports true the
            // dialog and views are left alone for the retry.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // After a final failure the list is replaced by the server-error text in the empty
                // view.
                emptyTextView.setText(
                        context.getResources().getString(R.string.server_error));
                AppUtils.setListEmptyView(listView, emptyTextView);
            }
        };

        // Handles the single-row update sent by a swipe button: on "ok" it shows a success toast
        // and reloads everything, otherwise it shows an error toast and leaves the lists
        // unchanged.
        changeStatusCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = response.body().string();

                    JSONObject response1 = new JSONObject(responseBody);

                    if (response1.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, R.string.successful_todo_update,
                                Toast.LENGTH_SHORT).show();
                        loadTodos();
                    } else {
                        Toast.makeText(context, R.string.error_problem_data,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AppUtils.showToast(context, context.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // Handles a bulk status update: on "ok" it drops the checked rows from the adapter at
        // once, ends selection mode, then reloads all lists from the server.
        bulkStatusCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = response.body().string();
                    JSONObject response1 = new JSONObject(responseBody);

                    if (response1.getString("status").equalsIgnoreCase("ok")) {
                        Object todoItem;

                        SparseBooleanArray checkedItems = listAdapter.getCheckedStates();
                        // The loop runs from the highest checked position down so earlier removals
                        // do not shift later ones. For checked positions 1 and 3 in five rows, the
                        // row at 3 goes first, then the row at 1. A forward loop would remove 1
                        // first, and getItem(3) would then return the row that was at 4.
                        for (int i = checkedItems.size() - 1; i >= 0; i--) {
                            if (checkedItems.valueAt(i)) {
                                // get to do item
                                todoItem = listAdapter.getItem(checkedItems.keyAt(i));
                                listAdapter.removeItem(todoItem);
                            }
                        }
                        // finish() runs onDestroyActionMode, which clears the adapter's checked
                        // states and selectedIds.
                        actionMode.finish();

                        Toast.makeText(context, R.string.successful_todo_update,
                                Toast.LENGTH_SHORT).show();

                        loadTodos();
                    } else {
                        AppUtils.showToast(context, context.getResources()
                                .getString(R.string.error_problem_data), Toast.LENGTH_SHORT);
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AppUtils.showToast(context, context.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // Handles a bulk delete: on "ok" it removes the checked rows the same way the status
        // callback does, clears the selection, ends selection mode and reloads; otherwise it shows
        // the delete-error toast.
        bulkDeleteCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = response.body().string();
                    JSONObject response1 = new JSONObject(responseBody);

                    if (response1.getString("status").equalsIgnoreCase("ok")) {
                        Object todoItem;

                        SparseBooleanArray checkedItems = listAdapter.getCheckedStates();
                        for (int i = checkedItems.size() - 1; i >= 0; i--) {
                            if (checkedItems.valueAt(i)) {
                                // get to do item
                                todoItem = listAdapter.getItem(checkedItems.keyAt(i));
                                listAdapter.removeItem(todoItem);
                            }
                        }

                        // The selection is cleared before finish(); onDestroyActionMode clears it
                        // again, which is harmless.
                        clearSelection();
                        actionMode.finish();

                        Toast.makeText(context, R.string.successful_todo_delete, Toast.LENGTH_SHORT).show();

                        loadTodos();
                    } else {
                        AppUtils.showToast(context, context.getResources()
                                .getString(R.string.error_problem_delete_todo), Toast.LENGTH_SHORT);
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AppUtils.showToast(context, context.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_todo, container, false);

        loadAd(rootView.findViewById(R.id.adView), 34);

        emptyTextView = (TextView) rootView.findViewById(R.id.noRecordTextView);

        // Cancel the todo notification
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("todoNotification", Integer.parseInt(userSession.masterUid));

        // Today's date
        todayDate = AppUtils.getApiDateFormat().format(System.currentTimeMillis());

        selectedIds = new ArrayList<>();

        // Reference to tabs
        TextView todoTab = (TextView) rootView.findViewById(R.id.todo_tab);
        TextView inProgressTab = (TextView) rootView.findViewById(R.id.inprogress_tab);
        TextView completedTab = (TextView) rootView.findViewById(R.id.completed_tab);

        // Init the todo list view
        listView = (ListView) rootView.findViewById(R.id.todoList);
        // In this mode a long-press starts the contextual action mode below, and further taps
        // toggle row checks until the mode ends.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // SwipeListener always returns false, so the list still receives every touch for
        // scrolling, taps and long-presses.
        listView.setOnTouchListener(new SwipeListener());
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                String rowId = "";

                switch (currentTab) {
                    case "todo":
                        rowId = todoIds.get(position);
                        break;
                    case "inprogress":
                        rowId = inProgressIds.get(position);
                        break;
                    case "completed":
                        rowId = completedIds.get(position);
                        break;
                }

                if (!selectedIds.contains(rowId)) {
                    selectedIds.add(rowId);
                } else if (selectedIds.contains(rowId)) {
                    selectedIds.remove(rowId);
                }
                mode.setTitle("" + listView.getCheckedItemCount() + " Selected");
                listAdapter.toggleItemChecked(position);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }


            // Runs both on finish() and on user dismissal; it tells the activity selection ended
            // and wipes the adapter checks and selectedIds, but it leaves actionMode set.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();
                listAdapter.clearCheckedStates();
                clearSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((SuperActivity) getActivity()).dismissPopupAd();
                // Keeping the mode lets the bulk callbacks, the tab clicks and the back key end it
                // later.
                actionMode = mode;
                getActivity().getMenuInflater().inflate(R.menu.contextual_menu_todo, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_status_change:
                        // The CSV is frozen when the menu item is tapped; the status dialog then
                        // sends it as it stands.
                        selectedIdsCsv = TextUtils.join(",", selectedIds);
                        showStatusDialog();
                        break;

                    case R.id.item_delete:

                        // The CSV is built only when "Yes" is pressed; "No" leaves the selection
                        // and the action mode as they were.
                        new android.support.v7.app.AlertDialog.Builder(context)
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to delete ToDo(s)?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        selectedIdsCsv = TextUtils.join(",", selectedIds);
                                        deleteSelected();
                                    }
                                })
                                .setNegativeButton("No", null).create().show();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        // The lists are created before the first load because the load callback clears them;
        // recreating the view replaces them with new, empty lists.
        todoItems = new ArrayList<>();
        inProgressItems = new ArrayList<>();
        completedItems = new ArrayList<>();

        todoIds = new ArrayList<>();
        todoSubjects = new ArrayList<>();
        todoDueDates = new ArrayList<>();

        inProgressIds = new ArrayList<>();
        inProgressSubjects = new ArrayList<>();
        inProgressDueDates = new ArrayList<>();

        completedIds = new ArrayList<>();
        completedSubjects = new ArrayList<>();
        completedDueDates = new ArrayList<>();

        // When offline no request is sent; the empty view gets the no-connection image and only
        // "Yes" on a later reload path fills the lists.
        if (AppUtils.isNetworkAvailable(context)) {
            currentTab = "todo";
            loadTodos();
        } else {
            emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0,
                    0);
            AppUtils.setListEmptyView(listView, emptyTextView);
        }

        // Now date format stuff
        inputDateFormat = AppUtils.getApiDateFormat();
        displayDateFormat = AppUtils.getDisplayDateFormat();

        // Click events of the tabs
        todoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = "todo";
                selectTodoTab();
                populateList(todoItems, "todoView");
                if (actionMode != null) {
                    actionMode.finish();
                    clearSelection();
                }
            }
        });

        inProgressTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = "inprogress";
                selectInProgressTab();
                populateList(inProgressItems, "inProgressView");
                if (actionMode != null) {
                    actionMode.finish();
                    clearSelection();
                }
            }
        });

        completedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = "completed";
                selectCompletedTab();
                populateList(completedItems, "CompletedView");
                if (actionMode != null) {
                    actionMode.finish();
                    clearSelection();
                }
            }
        });

        // Two non-selectable 130-pixel footers give 260 pixels of empty scroll space below the
        // last row.
        addFooterSpacer();
        addFooterSpacer();

        // Handle the floating button
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.add_todo);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addTodoIntent = new Intent(context, AddTodoActivity.class);
                // Request code 1 marks the add screen; onActivityResult reloads on RESULT_OK.
                startActivityForResult(addTodoIntent, 1);

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set the title
        try {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.todo_title));

            // The root view takes focus so that its key listener, not the activity, sees the back
            // key first.
            if (getView() != null) {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();

                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the release of back is handled: with selection mode open it ends
                        // the mode and nulls actionMode, otherwise it delegates to the activity.
                        // Either way it returns true, so the key is consumed.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            if (actionMode != null) {
                                actionMode.finish();
                                clearSelection();
                                actionMode = null;
                            } else {
                                ((SuperActivity) context).onBackPressed();
                            }

                            return true;
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            // Any exception here, such as a host activity that is not a SuperActivity, is printed
            // and the title and back handling are skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // An open selection mode is ended so the activity's onSelectionModeFinished runs before
        // the fragment goes away.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the help item is handled here; every other item goes to the superclass.
            case R.id.help:
                showHelp();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a chained help tour whose first step targets the help menu item. The listener
     * receives a view, and its id decides the next step: the help view leads to a step on the add
     * button, and the add button leads to a swipe hint on the first visible row. Any other id ends
     * the tour.
     */
    private void showHelp() {
        if (getActivity() == null) return;
        guideBuilder = new GuideView.Builder(getActivity())
                .setTitle("Help")
                .setContentText("Displays this help screen")
                .setGravity(GuideView.Gravity.auto)
                .setDismissType(GuideView.DismissType.outside)
                .setTargetView(getActivity().findViewById(R.id.help))
                .setGuideListener(new GuideView.GuideListener() {

                    @Override
                    public void onDismiss(View view) {
                        switch (view.getId()) {
                            case R.id.add_todo:
                                // The swipe hint is offered only on the to-do and in-progress tabs
                                // when that tab has items; the completed tab or an empty list ends
                                // the tour.
                                if ((currentTab.equals("todo") && !todoIds.isEmpty()) ||
                                        (currentTab.equals("inprogress") && !inProgressIds.isEmpty())) {

                                    // If no row view is laid out yet, there is nothing to point
                                    // at, so the tour stops.
                                    if (listView.getChildCount() <= 0 ||
                                            listView.getChildAt(0) == null) {
                                        return;
                                    }

                                    guideBuilder.setTitle("TODO Task")
                                            .setContentSpan((Spannable) Html.fromHtml("Swipe <b>LEFT</b> to change the status"))
                                            .setTargetView(listView.getChildAt(0))
                                            .build();
                                } else {
                                    return;
                                }
                                break;
                            case R.id.help:
                                guideBuilder.setTitle("Add TODO")
                                        .setContentText("User can add new TODOs")
                                        .setTargetView(getActivity()
                                                .findViewById(R.id.add_todo))
                                        .build();
                                break;
                            default:
                                return;
                        }

                        // Each step builds a new GuideView from the reconfigured builder and
                        // displays it.
                        guideView = guideBuilder.build();
                        guideView.show();
                    }

                });

        guideView = guideBuilder.build();
        guideView.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 (add), 2 (row edit) and 3 (reminder screen) all lead to a reload on
        // RESULT_OK. That reload switches back to the to-do tab, but only when a network is
        // available; offline, the tab and lists stay as they were.
        if ((requestCode == 1 || requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
            if (AppUtils.isNetworkAvailable(context)) {
                currentTab = "todo";
                loadTodos();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs when the menu is first created and again after each invalidateOptionsMenu from the
        // load callback, so the badge is rebuilt with the latest count.
        super.onCreateOptionsMenu(menu, inflater);

        try {
            inflater.inflate(R.menu.menu_add_item, menu);

            reminderMenuItem = menu.findItem(R.id.reminder_badge);

            MenuItemCompat.setActionView(reminderMenuItem, R.layout.todo_remainder_count);

            // reminderCount is null until the first response, so on the first menu pass the badge
            // keeps its inflated visibility and gets no click handler.
            if (reminderCount != null) { // Check for null
                if (reminderCount.equalsIgnoreCase("") || reminderCount
                        .equalsIgnoreCase("0")) {
                    reminderMenuItem.setVisible(false);
                } else {
                    reminderMenuItem.setVisible(true);
                    // The cast assumes the view attached to the reminder item is a Button; any
                    // exception in this block is printed and the menu keeps whatever was set up
                    // before it.
                    Button reminderButton = (Button) MenuItemCompat.getActionView(reminderMenuItem);
                    reminderButton.setText(reminderCount);
                    reminderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, TodoReminderActivity.class);
                            i.putExtra("todayReminderDate", todayDate);
                            i.putExtra("reminderJSONArray", reminderData.toString());
                            // Request code 3 marks the reminder screen; a RESULT_OK return reloads
                            // the list.
                            startActivityForResult(i, 3);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addFooterSpacer() {
        LinearLayout spacer = new LinearLayout(context);
        spacer.setOrientation(LinearLayout.HORIZONTAL);
        spacer.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 130));
        // Passing false makes the footer non-selectable, so tapping the spacer does nothing.
        listView.addFooterView(spacer, null, false);
    }

    /**
     * The parameter shadows the field of the same name and is whichever list the caller passes. An
     * empty list only swaps visibility and leaves listAdapter pointing at the last adapter set,
     * while a non-empty list gets a new adapter whose checked states start empty.
     */
    private void populateList(ArrayList<TodoItem> todoItems, String listType) {
        if (todoItems.size() == 0) {
            emptyTextView.setText(getString(R.string.todo_empty_list));
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else { // Populate the list
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listAdapter = new TodoAdapter(context, todoItems, listType);
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Empties both selection fields; called after bulk deletes, tab switches, back presses and
     * whenever selection mode ends.
     */
    private void clearSelection() {
        selectedIds.clear();
        selectedIds = new ArrayList<>();
        selectedIdsCsv = "";
    }

    /**
     * The dialog is shown before the request, and loadCallback later handles the reply using the
     * auth key and todayDate sent here.
     */
    private void loadTodos() {
        progressDialog.show();

        ApiClient.getInstance()
                .getApiService()
                .getToDoList(userSession.token, todayDate)
                .enqueue(loadCallback);
    }

    /**
     * Sends one status change as JSON, e.g. {"status":"COMPLETED","id":"42"}, reading targetStatus
     * from the field. The JSON is sent as UTF-8 bytes tagged application/json, and JSON or
     * encoding exceptions are only printed.
     */
    private void changeStatus(String todoId) {
        try {
            progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", targetStatus);
            jsonObject.put("id", todoId);

            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));

            ApiClient.getInstance()
                    .getApiService()
                    .updateTodoStatus(userSession.token, requestBody)
                    .enqueue(changeStatusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same update endpoint as changeStatus, but the "id" field carries the comma-joined
     * selection, e.g. "12,15", and bulkStatusCallback handles the reply.
     */
    private void changeStatusForSelected() {
        try {
            progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", targetStatus);
            jsonObject.put("id", selectedIdsCsv);

            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));

            ApiClient.getInstance()
                    .getApiService()
                    .updateTodoStatus(userSession.token, requestBody)
                    .enqueue(bulkStatusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body holds only the comma-joined ids, e.g. {"id":"12,15"}, and bulkDeleteCallback
     * handles the reply.
     */
    private void deleteSelected() {
        try {
            progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", selectedIdsCsv);

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                    jsonObject.toString().getBytes("UTF-8"));

            ApiClient.getInstance()
                    .getApiService()
                    .deleteTodo(userSession.token, requestBody)
                    .enqueue(bulkDeleteCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Swiping a row left shows its status buttons, swiping right hides them
    private class SwipeListener implements View.OnTouchListener {
        /**
         * Minimum distance in pixels between the press and release points for a move to count as a
         * swipe along that axis.
         */
        private final int swipeThreshold = 100;
        /**
         * Scratch state shared by both swipe methods: the adapter position, the first visible
         * position adjusted for headers, and the resulting child index among the laid-out rows.
         */
        private int position, firstVisibleIndex, childIndex;
        private View rowView;
        private float downX, downY, upX, upY;

        // Show the status buttons of the row
        private void showStatusButtons(int index) {
            try {
                // Adapter positions are turned into child indexes: if the first visible position
                // is 7 with no headers, position 9 is child 2. INVALID_POSITION (-1) from a
                // release between rows gives a negative index and is ignored.
                position = index;
                firstVisibleIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                childIndex = position - firstVisibleIndex;

                if ((childIndex >= 0) && (childIndex < listView.getChildCount())) {
                    rowView = listView.getChildAt(childIndex);

                    if (rowView != null) {
                        defaultBackgroundLayout = (LinearLayout) rowView.findViewById(R.id.todo_default_background);

                        statusConfirmLayout = (LinearLayout) rowView.findViewById(R.id.todo_status_confirm);

                        ImageView todoButton = (ImageView) rowView.findViewById(R.id.btn_todo);
                        ImageView inProgressButton = (ImageView) rowView.findViewById(R.id.btn_inprogress);
                        ImageView completedButton = (ImageView) rowView.findViewById(R.id.btn_complete);
                        final View swipedRow = rowView;
                        final LinearLayout swipedConfirmLayout = statusConfirmLayout;
                        final LinearLayout swipedBackgroundLayout = defaultBackgroundLayout;

                        // based on the current view hide the button
                        if (currentTab.equalsIgnoreCase("todo")) {
                            todoButton.setVisibility(View.GONE);
                            inProgressButton.setVisibility(View.VISIBLE);
                            completedButton.setVisibility(View.VISIBLE);
                        } else if (currentTab.equalsIgnoreCase("inprogress")) {
                            inProgressButton.setVisibility(View.GONE);
                            todoButton.setVisibility(View.VISIBLE);
                            completedButton.setVisibility(View.VISIBLE);
                        } else if (currentTab.equalsIgnoreCase("completed")) {
                            // On the completed tab the in-progress button is pinned to the
                            // parent's right edge to take the hidden complete button's place.
                            completedButton.setVisibility(View.GONE);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inProgressButton.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            inProgressButton.setLayoutParams(params);

                            todoButton.setVisibility(View.VISIBLE);
                            inProgressButton.setVisibility(View.VISIBLE);
                        }

                        // The flip plays only when the row is showing its normal face; swiping an
                        // already open row just rebinds the button listeners.
                        if (statusConfirmLayout.getVisibility() == View.GONE) {
                            flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin);
                            rowView.startAnimation(flipAnimation);

                            defaultBackgroundLayout.setVisibility(View.GONE);
                            statusConfirmLayout.setVisibility(View.VISIBLE);
                        }

                        // Each listener captures the adapter position from the swipe and looks up
                        // the id in the current tab's list at click time. The to-do button is
                        // hidden on the to-do tab, so only the in-progress and completed branches
                        // apply.
                        todoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String todoId = "";

                                if (currentTab.equalsIgnoreCase("inprogress")) {
                                    todoId = inProgressIds.get(index);
                                } else if (currentTab.equalsIgnoreCase("completed")) {
                                    todoId = completedIds.get(index);
                                }

                                targetStatus = "TODO";

                                // Offline, a toast is shown instead of a request, and the row
                                // still flips back below.
                                if (AppUtils.isNetworkAvailable(context)) {
                                    changeStatus(todoId);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }

                                // hide the buttons again
                                if (swipedConfirmLayout.getVisibility() == View.VISIBLE) {
                                    flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                                    swipedRow.startAnimation(flipAnimation);

                                    swipedConfirmLayout.setVisibility(View.GONE);
                                    swipedBackgroundLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // Same flow as the to-do button with target "INPROCESS"; this button is
                        // hidden on the in-progress tab.
                        inProgressButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String todoId = "";

                                if (currentTab.equalsIgnoreCase("todo")) {
                                    todoId = todoIds.get(index);
                                } else if (currentTab.equalsIgnoreCase("completed")) {
                                    todoId = completedIds.get(index);
                                }

                                targetStatus = "INPROCESS";

                                if (AppUtils.isNetworkAvailable(context)) {
                                    changeStatus(todoId);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }

                                // hide the buttons again
                                if (swipedConfirmLayout.getVisibility() == View.VISIBLE) {
                                    flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                                    swipedRow.startAnimation(flipAnimation);

                                    swipedConfirmLayout.setVisibility(View.GONE);
                                    swipedBackgroundLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // Same flow with target "COMPLETED"; this button is hidden on the
                        // completed tab.
                        completedButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String todoId = "";

                                if (currentTab.equalsIgnoreCase("inprogress")) {
                                    todoId = inProgressIds.get(index);
                                } else if (currentTab.equalsIgnoreCase("todo")) {
                                    todoId = todoIds.get(index);
                                }

                                targetStatus = "COMPLETED";

                                if (AppUtils.isNetworkAvailable(context)) {
                                    changeStatus(todoId);
                                } else {
                                    AppUtils.showNoInternetToast(context);
                                }

                                // hide the buttons again
                                if (swipedConfirmLayout.getVisibility() == View.VISIBLE) {
                                    flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                                    swipedRow.startAnimation(flipAnimation);

                                    swipedConfirmLayout.setVisibility(View.GONE);
                                    swipedBackgroundLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Hide the buttons
        private void hideConfirmButtons(int index) {
            try {
                position = index;
                firstVisibleIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                childIndex = position - firstVisibleIndex;

                if ((childIndex >= 0) && (childIndex < listView.getChildCount())) {
                    rowView = listView.getChildAt(childIndex);

                    // get the reference to the background and confirm layout
                    defaultBackgroundLayout = (LinearLayout) rowView.findViewById(R.id.todo_default_background);
                    statusConfirmLayout = (LinearLayout) rowView.findViewById(R.id.todo_status_confirm);

                    // hide the buttons again
                    if (statusConfirmLayout.getVisibility() == View.VISIBLE) {
                        flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                        rowView.startAnimation(flipAnimation);

                        statusConfirmLayout.setVisibility(View.GONE);
                        defaultBackgroundLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the press and the release are inspected, and the rows are resolved from the release
         * point; move and cancel events are ignored.
         */
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();

                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // deltaX is positive when the finger moved left. A press at x=400 released at
                    // x=250 gives 150, more than 100, so the status buttons open. A press at 100
                    // released at 300 gives -200, so they close.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    int touchedPosition = listView.pointToPosition((int) upX, (int) upY);

                    // swipe horizontal
                    if (Math.abs(deltaX) > swipeThreshold) {
                        if (deltaX < 0) { // left to right
                            hideConfirmButtons(touchedPosition);
                            return false;
                        }
                        if (deltaX > 0) { // right to left
                            showStatusButtons(touchedPosition);
                            return false;
                        }
                    } else if (Math.abs(deltaY) > swipeThreshold) { // swipe vertical
                        if (deltaY < 0) {
                            return false;
                        }
                        if (deltaY > 0) {
                            return false;
                        }
                    }

                    return false;
                }
            }

            return false;
        }
    }

    private class TodoAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<TodoItem> items;
        private LayoutInflater inflater;
        private int clickedPosition;
        /**
         * Holds only true entries, since unchecking deletes the key, so every stored key is a
         * checked position.
         */
        private SparseBooleanArray checkedStates;
        private String listType;

        public TodoAdapter(Context context, ArrayList<TodoItem> values, String listType) {
            this.context = context;
            this.items = values;
            this.listType = listType;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.checkedStates = new SparseBooleanArray();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every position gets its own view type, so the list only hands back a recycled row for
         * the same position it came from. With 3 items there are 4 types, and position 2 is type
         * 2, so a row's swiped face and layout rules stay with that position.
         */
        @Override
        public int getViewTypeCount() {
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * ArrayList.remove(Object) drops the first element that equals the item; the list is then
         * redrawn.
         */
        public void removeItem(Object item) {
            items.remove(item);
            notifyDataSetChanged();
        }

        /**
         * A position with no entry reads as false, so the first toggle checks it.
         */
        public void toggleItemChecked(int position) {
            setItemChecked(position, !checkedStates.get(position));
        }

        /**
         * A fresh array replaces the old one, so a reference obtained earlier through
         * getCheckedStates keeps the old checks.
         */
        public void clearCheckedStates() {
            checkedStates = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public void setItemChecked(int position, boolean value) {
            if (value)
                checkedStates.put(position, true);
            else
                checkedStates.delete(position);

            notifyDataSetChanged();
        }

        public SparseBooleanArray getCheckedStates() {
            return checkedStates;
        }

        /**
         * Rows reuse a ViewHolder stored in the view tag. Each bind writes the name, id and date
         * and hides the edit button for an empty id. It also stores the position in the button tag
         * so the click handler knows which row it came from.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_todo, parent, false);

                // Init the view holder
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.todoName);
                holder.idText = (TextView) convertView.findViewById(R.id.todoId);
                holder.dateText = (TextView) convertView.findViewById(R.id.todoDate);
                holder.editButton = (ImageView) convertView.findViewById(R.id.todo_edit);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(items.get(position).getName());
            holder.idText.setText(items.get(position).getId());
            holder.dateText.setText(items.get(position).getDate());

            if (items.get(position).getId().equalsIgnoreCase("")) { // Hide the button as it contains no record
                holder.editButton.setVisibility(View.GONE);
            } else {
                holder.editButton.setVisibility(View.VISIBLE);
            }

            holder.editButton.setTag(position);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the tag set at bind time, not from a captured
                    // variable, because the same button view is rebound on every getView call.
                    clickedPosition = Integer.parseInt(view.getTag().toString());

                    // The strings are chosen by the adapter's listType, while the STATUS extra
                    // below follows currentTab; both are set together when a tab is shown.
                    if (listType.equalsIgnoreCase("todoView")) {
                        selectedId = todoIds.get(clickedPosition);
                        selectedSubject = todoSubjects.get(clickedPosition);
                        selectedDueDate = todoDueDates.get(clickedPosition);
                    } else if (listType.equalsIgnoreCase("inProgressView")) {
                        selectedId = inProgressIds.get(clickedPosition);
                        selectedSubject = inProgressSubjects.get(clickedPosition);
                        selectedDueDate = inProgressDueDates.get(clickedPosition);
                    } else { // completed
                        selectedId = completedIds.get(clickedPosition);
                        selectedSubject = completedSubjects.get(clickedPosition);
                        selectedDueDate = completedDueDates.get(clickedPosition);
                    }

                    Intent addTodoIntent = new Intent(context, AddTodoActivity.class);
                    addTodoIntent.putExtra("EDIT", true);
                    // The raw subject is stripped of backslashes here, matching the text shown in
                    // the row.
                    addTodoIntent.putExtra("TODO", selectedSubject.replaceAll("\\\\", ""));

                    switch (currentTab) {
                        case "todo":
                            addTodoIntent.putExtra("STATUS", "TODO");
                            break;
                        case "inprogress":
                            addTodoIntent.putExtra("STATUS", "INPROCESS");
                            break;
                        case "completed":
                            addTodoIntent.putExtra("STATUS", "COMPLETED");
                            break;
                    }

                    addTodoIntent.putExtra("DUE_DATE", selectedDueDate);
                    addTodoIntent.putExtra("ID", selectedId);

                    // Request code 2 marks the edit screen; onActivityResult reloads on RESULT_OK.
                    startActivityForResult(addTodoIntent, 2);
                }
            });

            return convertView;
        }

        // View holder
        private class ViewHolder {
            private TextView nameText;
            private TextView idText;
            private TextView dateText;
            private ImageView editButton;
        }
    }

    /**
     * Shows a single-choice dialog with the current tab's status preselected. Tapping the
     * preselected entry does nothing and leaves the dialog open. Any other choice dismisses it,
     * sets targetStatus, and sends a bulk update for the frozen selectedIdsCsv, or shows a toast
     * when offline.
     */
    private void showStatusDialog() {
        final CharSequence[] todoStatusItems = new CharSequence[]{"To Do", "In Progress", "Completed"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the status index
        if (currentTab.equalsIgnoreCase("todo")) {
            statusIndex = 0;
        } else if (currentTab.equalsIgnoreCase("inprogress")) {
            statusIndex = 1;
        } else {
            statusIndex = 2;
        }

        builder.setSingleChoiceItems(todoStatusItems, statusIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {

                if (statusIndex != index) {
                    switch (index) {
                        case 0:
                            // statusDialog is assigned below before show(), so it is always set by
                            // the time a choice can be tapped.
                            statusDialog.dismiss();
                            targetStatus = "TODO";

                            if (AppUtils.isNetworkAvailable(context)) {
                                changeStatusForSelected();
                            } else {
                                AppUtils.showNoInternetToast(context);
                            }
                            break;

                        case 1:
                            statusDialog.dismiss();
                            targetStatus = "INPROCESS";

                            if (AppUtils.isNetworkAvailable(context)) {
                                changeStatusForSelected();
                            } else {
                                AppUtils.showNoInternetToast(context);
                            }
                            break;

                        case 2:
                            statusDialog.dismiss();
                            targetStatus = "COMPLETED";

                            if (AppUtils.isNetworkAvailable(context)) {
                                changeStatusForSelected();
                            } else {
                                AppUtils.showNoInternetToast(context);
                            }
                            break;
                    }
                }
            }
        });

        statusDialog = builder.create();
        statusDialog.show();
    }

    // Tab manager
    private void selectTodoTab() {
        rootView.findViewById(R.id.todo_tab).setBackgroundResource(R.drawable.todo_tab);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_todo_white, 0, 0, 0);

        rootView.findViewById(R.id.inprogress_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inprogress_grey, 0, 0, 0);

        rootView.findViewById(R.id.completed_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed_grey, 0, 0, 0);

        ((TextView) rootView.findViewById(R.id.todo_tab)).setTextColor(Color.WHITE);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
        ((TextView) rootView.findViewById(R.id.completed_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
    }

    /**
     * Marks the in-progress tab active the same way the to-do tab method does, resetting the to-do
     * and completed tabs.
     */
    private void selectInProgressTab() {
        rootView.findViewById(R.id.inprogress_tab).setBackgroundResource(R.drawable.todo_tab);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inprogress_white, 0, 0, 0);

        rootView.findViewById(R.id.todo_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_todo_grey, 0, 0, 0);

        rootView.findViewById(R.id.completed_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed_grey, 0, 0, 0);

        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setTextColor(Color.WHITE);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
        ((TextView) rootView.findViewById(R.id.completed_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
    }

    /**
     * Marks the completed tab active the same way, resetting the to-do and in-progress tabs.
     */
    private void selectCompletedTab() {
        rootView.findViewById(R.id.completed_tab).setBackgroundResource(R.drawable.todo_tab);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed_white, 0, 0, 0);

        rootView.findViewById(R.id.todo_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_todo_grey, 0, 0, 0);

        rootView.findViewById(R.id.inprogress_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inprogress_grey, 0, 0, 0);

        ((TextView) rootView.findViewById(R.id.completed_tab)).setTextColor(Color.WHITE);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
        ((TextView) rootView.findViewById(R.id.todo_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
    }
}
