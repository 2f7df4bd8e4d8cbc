/*
 * Loads the signed-in user's suggestions from the API into a RecyclerView and falls back to a text
 * view for empty, error or offline states. onCreate builds one reusable load callback and one
 * reusable action-mode callback. onCreateView creates the list and adapter, then starts the first
 * load through onRefresh. The callback clears and refills the same `suggestions` list the adapter
 * holds. A long press stores the started mode in `actionMode`, and onRefresh and onDestroy finish
 * it. A confirmed delete posts the selected ids to moveToTrash, finishes the mode and reloads.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddSuggestionActivity;
import com.brirotro.edu.activity.SuggestionDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.Suggestion;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists suggestions with pull-to-refresh. Admins get multi-select delete through a contextual
 * action mode, and non-admins get a button to add a suggestion. onRefresh() is the refresh entry point for
 * both the swipe gesture and the code paths that reload after a change.
 */
public class SuggestionFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The hosting activity, captured in onCreate. It is used for toasts and resources, and it is
     * cast to SuperActivity for the action mode and drawer.
     */
    private Context context;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private SuggestionAdapter adapter;
    private TextView noRecordTextView;
    /**
     * The list the current adapter displays. The load callback mutates it in place, so it must
     * always be the same instance that was passed to the adapter; onActivityResult replaces both
     * together.
     */
    private ArrayList<Suggestion> suggestions;
    private ApiCallback<ResponseBody> callback;
    /**
     * Replaced on every successful parse, and used only to fill `suggestions` and to decide the
     * empty state.
     */
    private ArrayList<Suggestion> fetchedSuggestions = new ArrayList<>();
    private ActionMode.Callback actionModeCallback;
    /**
     * Set by the view holder's onLongClick when selection starts. onRefresh and onDestroy call
     * finish() on it.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Runs before any getApiService() call, which onRefresh makes later in onCreateView.
        ApiClient.getInstance().createServiceWithInterceptor();

        setHasOptionsMenu(true);

        // One callback instance is reused for every getSuggestions request that onRefresh
        // enqueues. It passes null where the delete call passes progressDialog, because this load
        // shows progress through the swipe spinner.
        callback = new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Placed before the try block, so the spinner stops on the ok path, the non-ok
                // path and the parse-error path alike.
                swipeRefresh.setRefreshing(false);
                try {
                    String body = response.body().string();
                    JSONObject jsonObj = new JSONObject(body);

                    String status = jsonObj.getString("status");
                    // The status is compared case-insensitively. On any value other than "ok", the
                    // server's "messages" text replaces the list, and the old items stay in
                    // `suggestions`, hidden.
                    if (!status.equalsIgnoreCase("ok")) {
                        String message = jsonObj.getString("messages");
                        noRecordTextView.setText(message);
                        recyclerView.setVisibility(View.GONE);
                        noRecordTextView.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Broadcast to the dashboard with this item's id
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 17));

                    fetchedSuggestions.clear();
                    // Cleared in place rather than reassigned, because the adapter keeps a
                    // reference to this list; a new list would leave the adapter drawing stale
                    // rows.
                    suggestions.clear();
                    // Gson maps data.suggestion into Suggestion objects. If "data" or "suggestion"
                    // is missing, a JSONException jumps to the catch block after the list was
                    // already cleared.
                    fetchedSuggestions = new Gson().fromJson(jsonObj.getJSONObject("data").getJSONArray("suggestion").toString(),
                            new TypeToken<List<Suggestion>>() {
                            }.getType());

                    suggestions.addAll(fetchedSuggestions);
                    adapter.notifyDataSetChanged();

                    // Example: a response with 0 suggestions hides the RecyclerView and shows
                    // noRecordTextView with its current text; 3 suggestions do the reverse.
                    recyclerView.setVisibility(fetchedSuggestions.size() == 0 ? View.GONE : View.VISIBLE);
                    noRecordTextView.setVisibility(fetchedSuggestions.size() == 0 ? View.VISIBLE : View.GONE);

                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // super.onFailure decides whether a retry is under way. While it is, the spinner
                // stays on and the retry's own callback settles the UI.
                super.onFailure(call, t);

                if (isRetrying()) {
                    return;
                }

                swipeRefresh.setRefreshing(false);

                noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                recyclerView.setVisibility(View.GONE);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        };

        // Created once and reused for every selection session that a long press starts.
        actionModeCallback = new ActionMode.Callback() {
            MenuItem deleteItem;
            int selectedCount = 0;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.contextual_menu_suggestion, menu);
                // Cached so that onPrepareActionMode can show or hide it without searching the
                // menu each time.
                deleteItem = menu.findItem(R.id.item_delete);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Runs after each actionMode.invalidate() from a row tap, so the count is
                // recomputed from the items' selected flags. Example: with two rows selected the
                // title reads "Selected : 2" and Delete is visible; after both are deselected it
                // reads "Selected : 0" and Delete is hidden.
                selectedCount = adapter.getSelectedSuggestions().size();
                mode.setTitle("Selected : " + selectedCount);

                ((SuperActivity) getActivity()).dismissPopupAd();

                if (selectedCount == 0) {
                    deleteItem.setVisible(false);
                } else {
                    deleteItem.setVisible(true);
                }

                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        // Nothing is sent until the user confirms with "Yes". "No" just closes the
                        // dialog and keeps the selection.
                        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context);

                        deleteDialog
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to delete selected items?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!AppUtils.isNetworkAvailable(context)) {
                                            AppUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        // Ids are collected in display order from the items whose
                                        // selected flag is set.
                                        List<Suggestion> selectedSuggestions = adapter.getSelectedSuggestions();
                                        List<String> suggestionIds = new ArrayList<>();
                                        for (Suggestion suggestion : selectedSuggestions) {
                                            suggestionIds.add(suggestion.suggestionId);
                                        }

                                        // With nothing selected, the dialog closes and no request
                                        // is made.
                                        if (suggestionIds.size() == 0) {
                                            return;
                                        }

                                        if (!AppUtils.isNetworkAvailable(context)) {
                                            AppUtils.showNoInternetToast(context);
                                        } else {
                                            JSONObject temp = new JSONObject();
                                            byte[] data;
                                            RequestBody body;
                                            try {
                                                // The body is a JSON object holding the id array,
                                                // encoded as UTF-8. Example: ids "4" and "9" give
                                                // {"ids":["4","9"]}.
                                                temp.put("ids", new JSONArray(suggestionIds));
                                                data = temp.toString().getBytes("UTF-8");
                                                body = RequestBody.create(MediaType.parse("application/json"), data);
                                            } catch (JSONException | UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            // progressDialog comes from BaseFragment. It is also
                                            // handed to this call's ApiCallback.
                                            progressDialog.show();
                                            ApiClient.getInstance().getApiService().moveToTrash(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                @Override
                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                    try {
                                                        // Dismissed first so the dialog closes on the ok
                                                        // path, the non-ok path and the parse-error path
                                                        // alike.
                                                        if (progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }

                                                        String body = response.body().string();
                                                        JSONObject jsonObj = new JSONObject(body);
                                                        String status = jsonObj.getString("status");
                                                        if (!status.equalsIgnoreCase("ok")) {
                                                            String message = jsonObj.getString("messages");
                                                            AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
                                                            return;
                                                        }

                                                        Toast.makeText(context, jsonObj.getString("messages"), Toast.LENGTH_SHORT).show();
                                                        // Finishing the mode runs onDestroyActionMode, which
                                                        // clears the selection before the reload. The
                                                        // spinner is then turned on by hand, because
                                                        // onRefresh does not start it.
                                                        mode.finish();
                                                        swipeRefresh.setRefreshing(true);
                                                        SuggestionFragment.this.onRefresh();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                    super.onFailure(call, t);

                                                    if (isRetrying()) {
                                                        return;
                                                    }

                                                    AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                                }
                                            });
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create()
                                .show();
                        break;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();
                if (adapter != null) {
                    adapter.clearSelection();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Ending an open mode here unlocks the drawer and clears the selection before the fragment
        // goes away.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 is the one the add button uses to launch AddSuggestionActivity.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Admins have the add button hidden, so a result here is ignored for them.
                    if (userSession.isAdmin()) {
                        return;
                    }

                    if (AppUtils.isNetworkAvailable(context)) {
                        // A new list and adapter are installed together before the reload, keeping
                        // the callback's `suggestions` field in step with what the RecyclerView
                        // shows.
                        suggestions = new ArrayList<>();
                        adapter = new SuggestionAdapter(suggestions);
                        recyclerView.setAdapter(adapter);
                        swipeRefresh.setRefreshing(true);

                        onRefresh();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suggestions, container, false);
        loadAd(view.findViewById(R.id.adView), 37);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation()));
        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);

        // The adapter must exist before onRefresh() runs, because the callback clears and fills this list.
        suggestions = new ArrayList<>();
        // Creating the adapter also reads colors through `context`, which onCreate has already
        // set.
        adapter = new SuggestionAdapter(suggestions);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        // When offline, no request is made, and the empty view shows a no-connection image instead
        // of the list.
        if (AppUtils.isNetworkAvailable(context)) {
            swipeRefresh.setRefreshing(true);

            onRefresh();
        } else {
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        }

        FloatingActionButton addSuggestion = (FloatingActionButton) view.findViewById(R.id.add_suggestion);
        // Only the button's visibility depends on the role; the click listener is still attached.
        if (userSession.isAdmin()) {
            addSuggestion.setVisibility(View.GONE);
        }

        addSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(new Intent(context, AddSuggestionActivity.class), 1);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.suggestion_title));
    }

    @Override
    public void onRefresh() {
        // The swipe gesture may already have started the spinner, so it is stopped here before
        // returning.
        if (!AppUtils.isNetworkAvailable(context)) {
            swipeRefresh.setRefreshing(false);
            AppUtils.showNoInternetToast(context);
            return;
        }

        // An open selection is ended before reloading, because the callback replaces every
        // Suggestion object and the old selected flags would point at items no longer shown.
        if (actionMode != null) {
            actionMode.finish();
        }

        // Returns at once; the result arrives later in `callback`.
        ApiClient.getInstance().getApiService().getSuggestions(userSession.token).enqueue(callback);
    }

    /**
     * An inner class, because it reads the fragment's context, userSession, actionMode and
     * actionModeCallback.
     */
    public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

        private List<Suggestion> suggestions;
        /**
         * True from the long press that starts a mode until clearSelection runs when the mode
         * ends.
         */
        private boolean inSelectionMode = false;
        private int selectedColor;
        private int normalColor;

        SuggestionAdapter(List<Suggestion> suggestions) {
            this.suggestions = suggestions;

            // Resolved once per adapter. onBindViewHolder picks between them using each item's
            // selected flag.
            selectedColor = context.getResources().getColor(R.color.orange);
            normalColor = context.getResources().getColor(R.color.white);
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_suggestion_list, viewGroup, false);
            return new SuggestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int i) {
            Suggestion suggestion = suggestions.get(i);

            holder.nameView.setText(suggestion.subject);
            holder.cardView.setCardBackgroundColor(suggestion.selected ? selectedColor : normalColor);
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        /**
         * Returns a new list, empty when nothing is selected, so callers can iterate it freely.
         */
        List<Suggestion> getSelectedSuggestions() {
            List<Suggestion> temp = new ArrayList<>();

            for (Suggestion item : suggestions) {
                if (item.selected) {
                    temp.add(item);
                }
            }

            return temp;
        }

        /**
         * Resets every flag and redraws all rows, because any of them may be showing the selected
         * color.
         */
        void clearSelection() {
            for (Suggestion item : suggestions) {
                if (item.selected) {
                    item.selected = false;
                }
            }

            notifyDataSetChanged();
            inSelectionMode = false;
        }

        public class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            TextView nameView;
            CardView cardView;

            public SuggestionViewHolder(View v) {
                super(v);

                nameView = (TextView) v.findViewById(R.id.suggestionName);
                cardView = (CardView) v.findViewById(R.id.cvContainer);

                v.setOnClickListener(this);

                // Only admins get a long-press listener, so only they can enter selection mode.
                if (userSession.isAdmin()) {
                    v.setOnLongClickListener(this);
                }
            }

            @Override
            public void onClick(View v) {
                // Ignore clicks on items without an adapter position
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (inSelectionMode) {
                    // The row's flag is toggled first. invalidate() then refreshes the title and
                    // Delete visibility through onPrepareActionMode, and only this row is redrawn.
                    suggestions.get(getAdapterPosition()).selected = !suggestions.get(getAdapterPosition()).selected;
                    actionMode.invalidate();
                    notifyItemChanged(getAdapterPosition());

                } else {
                    // Outside selection mode, a tap opens the details screen and passes the
                    // suggestion's id and subject.
                    Intent intent = new Intent(context, SuggestionDetailsActivity.class);
                    intent.putExtra("suggestion_id", suggestions.get(getAdapterPosition()).suggestionId);
                    intent.putExtra("suggestion_name", suggestions.get(getAdapterPosition()).subject);
                    context.startActivity(intent);
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (!inSelectionMode) {
                    // Starting the action mode stores it in the fragment field, so onRefresh() and
                    // onDestroy can later finish it.
                    actionMode = ((SuperActivity) context).startSupportActionMode(actionModeCallback);
                    inSelectionMode = true;
                }
                // Returning false leaves the long press unconsumed, so the View still performs a
                // click when the finger lifts. onClick then sees inSelectionMode set to true and
                // selects the pressed row.
                return false;
            }
        }
    }
}
