/*
 * Shows a refreshable list of quiz categories whose source depends on the user's role. Admins and
 * staff always fetch every quiz from the server. Other users fetch the quizzes for their own user
 * ID, cache them in the local database and display them from that cache, which also serves them
 * when offline. Both fetches share one response callback, and each load replaces the category list
 * and builds a new QuizAdapter around it. Tapping a category opens a sub-category dialog that
 * starts either a play session or the staff question list. Screens started for a result with
 * request codes 55 or 88 reload the list when they return OK.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.QuizAdapter;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.Difficulty;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the refresh listener, so a pull-to-refresh calls onRefresh. userSession,
 * progressDialog, getUserDetails() and loadAd are not declared here and are inherited.
 */
public class QuizCategoryListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate from getActivity(), so it is null before then. onResume casts it to
     * SuperActivity.
     */
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * One instance serves both the staff request and the per-user request in fetchFromServer, so
     * its empty-state and error handling covers both.
     */
    private ApiCallback<ResponseBody> categoryCallback;
    private QuizAdapter adapter;
    private TextView noRecordTextView;
    /**
     * Replaced with a new list on each load rather than cleared, and each adapter built below is
     * handed whichever list is current at that moment.
     */
    private List<Quiz> quizCategories = new ArrayList<>();
    private QuizAdapter.QuizListener categoryClickListener;
    /**
     * Filled only for parents and students. Every place that parses it runs only outside the
     * admin/staff branches.
     */
    private String userId;
    private SchoolDataAccess database;
    /**
     * Hold the most recent sub-category dialog. Each showSubCategoryDialog call overwrites both,
     * and a row click dismisses whichever dialog is current.
     */
    AlertDialog dialog;
    View dialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_category_list, container, false);
        // Parents and students must arrive with a "userID" argument. Without it a toast shows and
        // null is returned, so no view is created and none of the setup below runs. getArguments()
        // must be non-null on this path.
        if (userSession.isParent() || userSession.isStudent()) {
            if (!getArguments().containsKey("userID")) {
                Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
                return null;
            } else {
                userId = getArguments().getString("userID");
            }
        }

        // Runs before any getApiService() request that this fragment builds later.
        ApiClient.getInstance().createServiceWithInterceptor();
        database = new SchoolDataAccess(context);

        loadAd(view.findViewById(R.id.adView), 67);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation()));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this);

        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);

        // Built before loadData runs at the end of this method, because every adapter created
        // later captures this listener.
        categoryClickListener = new QuizAdapter.QuizListener() {
            @Override
            public void onQuizClick(Quiz quiz, int position) {
                if ("edulive".equals("munimji") && (userSession.isParent() || userSession.isStudent()) && quiz.difficulty.size() == 1) {
                    Intent intent = new Intent(getActivity(), QuizPlayActivity.class);
                    intent.putExtra("categoryTitle", quiz.title);
                    intent.putExtra("userID", userId);
                    intent.putExtra("subCategoryTitle", quiz.difficulty.get(0).title);
                    intent.putExtra("categoryID", quiz.id);
                    intent.putExtra("subCategoryID", quiz.difficulty.get(0).id);
                    startActivityForResult(intent, 88);
                } else {
                    // Passes the category's difficulties as the sub-category list. An empty list
                    // only produces a toast inside showSubCategoryDialog.
                    showSubCategoryDialog(quiz.difficulty, quiz.id, quiz.title, quiz);
                }
            }

            @Override
            public void onMoreClick(final Quiz quiz, final int position, View moreView) {
                // Parents and students get no overflow menu at all.
                if (userSession.isParent() || userSession.isStudent()) {
                    return;
                }

                PopupMenu popupMenu = new PopupMenu(getActivity(), moreView);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_quiz_more_option, popupMenu.getMenu());

                // Edit is hidden only when canEdit is exactly 0. getUserDetails() must not be null
                // here, and staff must have rights loaded before they open this menu.
                if (getUserDetails().quiz.edit == 0) {
                    popupMenu.getMenu().findItem(R.id.edit).setVisible(false);
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit:
                                Intent intent = new Intent(getActivity(), AddQuizActivity.class);
                                // Edit, score and the staff question list all receive the whole
                                // quiz as Gson JSON under the same "quizCategoryBean" key. Request
                                // code 55 makes onActivityResult reload after an OK return.
                                intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                                startActivityForResult(intent, 55);
                                break;
                            case R.id.score:
                                intent = new Intent(getActivity(), QuizScoreListStaffActivity.class);
                                intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                                startActivity(intent);
                                break;
                            case R.id.delete:
                                new AlertDialog.Builder(getActivity()).setTitle("Delete Quiz?")
                                        .setMessage("Are you sure you want to delete this Quiz?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The network check runs only after the user
                                                // confirms, so an offline user still sees the dialog
                                                // and then gets a toast.
                                                if (!AppUtils.isNetworkAvailable((getActivity()))) {
                                                    AppUtils.showNoInternetToast(getActivity());
                                                    return;
                                                }
                                                progressDialog.show();
                                                ApiClient.getInstance().getApiService().deleteQuiz(userSession.token, String.valueOf(quiz.id)).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        try {
                                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                                            // Retrofit's body() is null for a non-2xx response,
                                                            // so such replies land in the catch and show the
                                                            // generic toast.
                                                            JSONObject obj = new JSONObject(response.body().string());
                                                            Toast.makeText(getActivity(), obj.getString("messages"), Toast.LENGTH_SHORT).show();
                                                            // Only an "ok" status removes the row locally.
                                                            // fetchFromServer then reloads so that the list
                                                            // matches the server.
                                                            if (obj.getString("status").equalsIgnoreCase("ok")) {
                                                                adapter.notifyItemRemoved(position);
                                                                quizCategories.remove(quiz);
                                                                fetchFromServer();
                                                            }
                                                        } catch (Exception e) {
                                                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                        super.onFailure(call, t);
                                                        // While the base callback reports a retry, the
                                                        // progress dialog stays up for the next attempt;
                                                        // only a final failure dismisses it.
                                                        if (isRetrying()) return;

                                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton("No", null).show();
                                break;
                        }
                        // Returning false reports the click to PopupMenu as not consumed.
                        return false;
                    }
                });
            }

            @Override
            public void onNotifyClick(final Quiz quiz, int adapterPosition, View v) {
                // No role check is made before this confirmation, unlike onMoreClick.
                new AlertDialog.Builder(getActivity()).setTitle("Notify Users?")
                        .setMessage("Are you sure you want to notify users about this Quiz?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!AppUtils.isNetworkAvailable((getActivity()))) {
                                    AppUtils.showNoInternetToast(getActivity());
                                    return;
                                }
                                JSONObject jsonObject = new JSONObject();
                                RequestBody requestBody;
                                try {
                                    // Sends {"quiz_id": <id>, "notify": 1} as UTF-8 JSON. getBytes
                                    // can throw a checked UnsupportedEncodingException, which is
                                    // why the body is built inside try/catch; on failure the
                                    // method returns before any request is sent.
                                    jsonObject.put("quiz_id", quiz.id);
                                    jsonObject.put("notify", 1);
                                    requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                    return;
                                }

                                progressDialog.show();
                                ApiClient.getInstance().getApiService().postNotification(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        try {
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                            JSONObject object = new JSONObject(response.body().string());
                                            Toast.makeText(getActivity(), object.getString("messages"), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            // Errors in this response are only logged, and no
                                            // toast tells the user.
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        super.onFailure(call, t);
                                        if (isRetrying()) return;

                                        if (progressDialog.isShowing()) progressDialog.dismiss();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        };

        FloatingActionButton fabAdd = (FloatingActionButton) view.findViewById(R.id.fabAdd);
        // The null check must stay ahead of .quiz.add, because || short-circuits. The add button
        // appears only for a user who is neither parent nor student, whose details are loaded, and
        // whose quiz.add is exactly 1.
        if (userSession.isParent() || userSession.isStudent() || getUserDetails() == null || getUserDetails().quiz.add != 1) {
            fabAdd.setVisibility(View.GONE);
        } else {
            AppUtils.attachScrollFabBehavior(recyclerView, fabAdd);
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddQuizActivity.class);
                    // Request code 55 ties this launch to the reload in onActivityResult.
                    startActivityForResult(intent, 55);
                }
            });
        }

        categoryCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String jsonResponse = response.body().string();
                    JSONObject object = new JSONObject(jsonResponse);
                    // A non-ok status puts the server's "messages" text in place of the list. It
                    // also clears the dialog and the spinner here, because the early return skips
                    // the cleanup at the end of onResponse.
                    if (!object.getString("status").equalsIgnoreCase("ok")) {
                        noRecordTextView.setText(object.getString("messages"));
                        noRecordTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // Sent only after an ok status, before the data is parsed.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 29));

                    // Resetting to an empty list first means that if fromJson throws, the catch
                    // sees size 0 and replaces the old rows with the parsing-error text.
                    quizCategories = new ArrayList<>();
                    quizCategories = new Gson().fromJson(object.getString("data"),
                            new TypeToken<List<Quiz>>() {
                            }.getType());
                    // Gson returns null when "data" is JSON null, so this guard keeps isEmpty()
                    // from throwing.
                    if (quizCategories == null) quizCategories = new ArrayList<>();
                    if (quizCategories.isEmpty()) {
                        noRecordTextView.setVisibility(View.VISIBLE);
                        noRecordTextView.setText(R.string.no_record);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        if (userSession.isAdmin() || userSession.isStaff()) {
                            // Admins and staff see the server list directly, and nothing is cached
                            // for them.
                            adapter = new QuizAdapter(quizCategories, categoryClickListener, getUserDetails());
                            recyclerView.setAdapter(adapter);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            // Cache the user's categories for offline use, then show them from the cache
                            database.saveQuizCategories(Integer.parseInt(userId), quizCategories);
                            loadFromDatabase();
                        }
                        noRecordTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    // The error text replaces the list only when nothing is loaded. If the failure
                    // happens before the list is reset, for example when the body is null, the
                    // previous rows stay visible.
                    if (quizCategories.size() == 0) {
                        noRecordTextView.setText(R.string.toast_parsing_error);
                        noRecordTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
                // Reached after both a successful parse and a caught exception, so both of those
                // paths clear the dialog and the spinner.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;

                if (progressDialog.isShowing()) progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                // Follows the same rule as the parse-error case: an existing list stays on screen,
                // and only an empty one is swapped for the server-error text.
                if (quizCategories.size() == 0) {
                    noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                    noRecordTextView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        };

        loadData();
        return view;
    }

    /**
     * Offline admins and staff get the no-connection image. Offline users of any other role get
     * the cached list, and every online user goes to the server.
     */
    private void loadData() {
        if (!AppUtils.isNetworkAvailable(context)) {
            if (userSession.isAdmin() || userSession.isStaff()) {
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordTextView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // The dialog wraps a synchronous database read, so it is shown and dismissed
                // within the same call.
                progressDialog.show();
                loadFromDatabase();
                progressDialog.dismiss();
            }
        } else {
            fetchFromServer();
        }
    }

    /**
     * Builds a new dialog on every call. subCategories must be non-null, because isEmpty() is
     * called on it first.
     */
    private void showSubCategoryDialog(final List<Difficulty> subCategories, final int categoryId, final String categoryTitle, final Quiz quiz) {
        if (subCategories.isEmpty()) {
            Toast.makeText(context, "Oops!! No sub-category found for this Quiz!", Toast.LENGTH_SHORT).show();
            return;
        }
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
        dialog = new AlertDialog.Builder(context).setView(dialogView).create();

        TextView tvDialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tvDialogTitle.setText("Sub-categories");
        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog != null) dialog.dismiss();
                // Staff receive the whole quiz plus the tapped index under
                // "selectedSubCategoryIndex". Everyone else starts a play session keyed by
                // category and sub-category IDs, with request code 88 so that an OK return reloads
                // the list.
                if (userSession.isAdmin() || userSession.isStaff()) {
                    Intent intent = new Intent(getActivity(), QuizQuestionListStaffActivity.class);
                    intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                    intent.putExtra("selectedSubCategoryIndex", position);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), QuizPlayActivity.class);
                    intent.putExtra("categoryTitle", categoryTitle);
                    intent.putExtra("userID", userId);
                    intent.putExtra("subCategoryTitle", subCategories.get(position).title);
                    intent.putExtra("categoryID", categoryId);
                    intent.putExtra("subCategoryID", subCategories.get(position).id);
                    startActivityForResult(intent, 88);
                }
            }
        });
        listView.setAdapter(new BaseAdapter() {
            private LayoutInflater inflater = LayoutInflater.from(context);

            @Override
            public int getCount() {
                return subCategories.size();
            }

            @Override
            public Object getItem(int position) {
                return subCategories.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0, so the click listener relies on position alone.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A newly inflated row stores its ViewHolder as the view tag, and a recycled row
                // reads it back instead of repeating the findViewById lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_quiz_sub_category, parent, false);
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else
                    viewHolder = (ViewHolder) convertView.getTag();

                viewHolder.titleView.setText(subCategories.get(position).title);
                if (userSession.isAdmin() || userSession.isStaff()) {
                    viewHolder.scoreView.setVisibility(View.GONE);
                } else {
                    // Locale.ENGLISH fixes the decimal point regardless of the device locale. For
                    // example, a score of 7.5 renders as "Score: 7.50".
                    viewHolder.scoreView.setText("Score: "+String.format(Locale.ENGLISH, "%.2f", subCategories.get(position).score));
                }
                return convertView;
            }

            class ViewHolder {
                TextView titleView, scoreView;

                ViewHolder(View view) {
                    titleView = (TextView) view.findViewById(R.id.tvTitle);
                    scoreView = (TextView) view.findViewById(R.id.tvScore);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onRefresh() {
        if (!AppUtils.isNetworkAvailable(context)) {
            if (userSession.isAdmin() || userSession.isStaff()) {
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordTextView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else
                loadFromDatabase();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            fetchFromServer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_quiz_title));
    }

    private void fetchFromServer() {
        // During a pull-to-refresh the swipe spinner is the only indicator, so the progress dialog
        // is skipped.
        if (!swipeRefreshLayout.isRefreshing())
            progressDialog.show();
        // Admins and staff load every quiz, and anyone else loads the quizzes for userId. Both
        // requests report to the same categoryCallback.
        if (userSession.isAdmin() || userSession.isStaff()) {
            ApiClient.getInstance().getApiService().getAllQuiz(userSession.token).enqueue(categoryCallback);
        } else {
            ApiClient.getInstance().getApiService().getUserQuizzes(userSession.token, userId).enqueue(categoryCallback);
        }
    }

    private void loadFromDatabase() {
        // Replaces the list with the cached copy for this user, and userId must be numeric or
        // parseInt throws. An empty cache shows the no-connection image instead of the list.
        quizCategories = database.getQuizCategories(Integer.parseInt(userId));
        if (quizCategories.isEmpty()) {
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // A new adapter is built on every load, so the list and the click listener are
            // attached together.
            adapter = new QuizAdapter(quizCategories, categoryClickListener, getUserDetails());
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 88 comes from the play screens and code 55 from add and edit, and a RESULT_OK from
        // either reruns loadData. The score and question-list screens are started without a
        // request code, so they never trigger a reload.
        if ((requestCode == 88 || requestCode == 55) && resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }
}
