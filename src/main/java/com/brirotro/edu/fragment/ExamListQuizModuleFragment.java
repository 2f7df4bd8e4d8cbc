/*
 * Lists quiz categories in a RecyclerView and routes taps by user role: for parents and students a
 * sub-category picker starts a play screen, and for staff it opens the question list. Staff also
 * get a popup menu to edit a quiz, view its scores or delete it, and a dialog to notify users
 * about it. onCreateView builds the views and listeners, but rows appear only when the public
 * showQuizzes is given a list; the quizzes field it fills is the same list the delete callback
 * removes from. The add, edit and play screens are started for a result, and a RESULT_OK return
 * with request code 55 or 88 runs checkConnection. Delete and notify each send one request through
 * a callback of their own that dismisses the shared progress dialog.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.ExamPlayActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.QuizCategoryAdapter;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.Difficulty;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ExamListQuizModuleFragment extends BaseFragment {
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView emptyView;
    private QuizCategoryAdapter quizAdapter;
    private QuizCategoryAdapter.OnCategoryClickListener quizListener;
    /**
     * showQuizzes refills this list in place and hands it to each new adapter, and a successful
     * delete removes the quiz from it.
     */
    private List<Quiz> quizzes = new ArrayList<>();
    /**
     * Set only for parents and students from the userID argument; for staff it stays null. It is
     * passed to play screens as the userID extra.
     */
    private String userId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_exam_list_quiz_module, container, false);

        // Parents and students must arrive with a userID argument; without it a toast is shown and
        // onCreateView returns a null view, so nothing is laid out.
        if(userSession.isParent() || userSession.isStudent()){
            if(!getArguments().containsKey("userID")){
                Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
                return null;
            }
            userId=getArguments().getString("userID");
        }

        ApiClient.getInstance().createServiceWithInterceptor();
        loadAd(view.findViewById(R.id.adView), 67);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvExam);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default for
        // LinearLayoutManager.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        emptyView = (TextView) view.findViewById(R.id.noRecordTextView);

        // Handles a row tap, the row's more button and its notify button; the same listener goes
        // to every adapter showQuizzes creates.
        quizListener = new QuizCategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(Quiz quiz, int position) {
                if ("edulive"=="munimji") {
                    if ((userSession.isParent() || userSession.isStudent()) && quiz.difficulty.size() == 1) {
                        Intent intent = new Intent(getActivity(), QuizPlayActivity.class);
                        intent.putExtra("categoryTitle", quiz.title);
                        intent.putExtra("userID", userId);
                        intent.putExtra("subCategoryTitle", quiz.difficulty.get(0).title);
                        intent.putExtra("categoryID", quiz.id);
                        intent.putExtra("subCategoryID", quiz.difficulty.get(0).id);
                        startActivityForResult(intent, 88);
                        return;
                    }
                }
                // The quiz's difficulty list is shown as sub-categories, and the chosen entry
                // decides which screen opens.
                showSubCategoryDialog(quiz.difficulty, quiz.id, quiz.title,quiz);
            }

            @Override
            public void onCategoryMoreClick(final Quiz quiz, final int position, View itemView) {
                // Only non-parent, non-student users get the popup; for parents and students the
                // more button does nothing.
                if (!userSession.isParent() && !userSession.isStudent()) {
                    PopupMenu popup = new PopupMenu(getActivity(), itemView);
                    popup.getMenuInflater()
                            .inflate(R.menu.popup_menu_quiz_more_option, popup.getMenu());

                    // Only the edit item is ever hidden here, when the user's quiz edit permission
                    // is 0; getUserDetails() is read without a null check at this point.
                    if (getUserDetails().quiz.edit == 0)
                        popup.getMenu().findItem(R.id.edit).setVisible(false);

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.edit:
                                    Intent addIntent = new Intent(getActivity(), AddQuizActivity.class);
                                    // The whole quiz goes as Gson JSON under quizCategoryBean;
                                    // request code 55 makes a RESULT_OK return run
                                    // checkConnection.
                                    addIntent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                                    startActivityForResult(addIntent, 55);
                                    break;
                                case R.id.score:
                                    Intent scoreIntent = new Intent(getActivity(), QuizScoreListStaffActivity.class);
                                    // The score screen gets the same JSON form of the quiz and is
                                    // not started for a result.
                                    scoreIntent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                                    startActivity(scoreIntent);
                                    break;
                                case R.id.delete:
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Delete Quiz?")
                                            .setMessage("Are you sure you want to delete this Quiz?")
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Connectivity is checked when Yes is pressed, not
                                                    // when the menu opens, and without it no request is
                                                    // made.
                                                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                                                        AppUtils.showNoInternetToast(getActivity());
                                                        return;
                                                    }
                                                    progressDialog.show();
                                                    ApiClient.getInstance().getApiService().deleteQuiz(userSession.token, String.valueOf(quiz.id))
                                                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                                @Override
                                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                                    try {
                                                                        if (progressDialog.isShowing())
                                                                            progressDialog.dismiss();
                                                                        // The server's messages text is shown whatever the
                                                                        // status; only an ok status removes the row.
                                                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                                                        Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

                                                                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                                            // The adapter is told to remove the row at the
                                                                            // position captured when the menu was opened, and
                                                                            // the quiz is removed from quizzes by object.
                                                                            quizAdapter.notifyItemRemoved(position);
                                                                            quizzes.remove(quiz);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        // getActivity() is null once the fragment has left
                                                                        // its activity, so the toast is skipped then.
                                                                        if (getActivity() != null)
                                                                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                                    super.onFailure(call, t);
                                                                    // During a retry the dialog stays up for the next
                                                                    // attempt.
                                                                    if (isRetrying()) return;
                                                                    if (progressDialog.isShowing())
                                                                        progressDialog.dismiss();
                                                                }
                                                            });
                                                }
                                            })
                                            .setNegativeButton("No", null)
                                            .show();
                                    break;
                            }
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onCategoryNotifyClick(final Quiz quiz, int position, View itemView) {
                // Asks for confirmation first; only Yes builds and sends the request, and No just
                // closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Notify Users?")
                        .setMessage("Are you sure you want to notify users about this Quiz?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!AppUtils.isNetworkAvailable(getActivity())) {
                                    AppUtils.showNoInternetToast(getActivity());
                                    return;
                                }

                                // Building the body can fail only in JSONObject.put or getBytes;
                                // then a toast is shown and no request is sent.
                                RequestBody requestBody = null;
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("quiz_id", quiz.id);
                                    jsonObject.put("notify", 1);
                                    // For a quiz with id 12 the body is {"quiz_id":12,"notify":1},
                                    // sent as UTF-8 bytes with media type application/json.
                                    requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                    return;
                                }

                                progressDialog.show();
                                ApiClient.getInstance().getApiService().postNotification(userSession.token, requestBody)
                                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                try {
                                                    if (progressDialog.isShowing())
                                                        progressDialog.dismiss();
                                                    // Only the messages text is shown; the status field
                                                    // is not checked, so success and refusal look the
                                                    // same apart from the message.
                                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                                    Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                } catch (Exception e) {
                                                    if (getActivity() != null)
                                                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                super.onFailure(call, t);
                                                if (isRetrying()) return;
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                            }
                                        });
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        };

        FloatingActionButton addFab = (FloatingActionButton) view.findViewById(R.id.fabAddExam);
        // The add button shows only for users who are neither parent nor student, whose details
        // exist and whose quiz add permission is exactly 1; the null check on getUserDetails()
        // runs before .quiz is read.
        if ((userSession.isParent() || userSession.isStudent()) || (getUserDetails() == null || getUserDetails().quiz.add != 1))
            addFab.setVisibility(View.GONE);
        else {
            AppUtils.attachScrollFabBehavior(recyclerView, addFab);
            addFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddQuizActivity.class);
                    // Uses request code 55, as edit does, so a RESULT_OK return runs
                    // checkConnection.
                    startActivityForResult(intent, 55);
                }
            });
        }
        return view;
    }

    // Shows the offline state when there is no network connection
    private void checkConnection() {
        // Online, nothing happens. Offline, admins and teachers see the no-connection image on the
        // empty view in place of the list, while other roles see no change in the list.
        if (!AppUtils.isNetworkAvailable(context)) {
            if (!userSession.isAdmin() && !userSession.isTeacher()) {
                progressDialog.show();
                progressDialog.dismiss();
            } else {
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current sub-category dialog and its content view; each showSubCategoryDialog call
     * replaces both, and the row click dismisses whichever dialog is current.
     */
    AlertDialog dialog;
    View dialogView;

    /**
     * Needs at least one difficulty entry; an empty list only shows a toast. Dialog rows map one
     * to one onto subCategories, since the adapter below reads the same list.
     */
    private void showSubCategoryDialog(final List<Difficulty> subCategories, final int categoryId, final String title, final Quiz quiz) {
        if (subCategories.isEmpty()) {
            Toast.makeText(context, "Oops!! No sub-category found for this Quiz!", Toast.LENGTH_SHORT).show();
            return;
        }

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
        dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        ((TextView) dialogView.findViewById(R.id.tv_dialog_title)).setText("Sub-categories");
        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (dialog != null)
                    dialog.dismiss();
                // Users who are neither admin nor teacher play the chosen sub-category: tapping
                // row 1 sends subCategories.get(1).title and id with the quiz's id and title.
                // Admins and teachers open the question list with the whole quiz and the row
                // index.
                if (!userSession.isAdmin() && !userSession.isTeacher()) {
                    Intent intent = new Intent(getActivity(), ExamPlayActivity.class);
                    intent.putExtra("categoryTitle", title);
                    intent.putExtra("userID", userId);
                    intent.putExtra("subCategoryTitle", subCategories.get(position).title);
                    intent.putExtra("categoryID", categoryId);
                    intent.putExtra("subCategoryID", subCategories.get(position).id);
                    // Request code 88 makes a RESULT_OK return from the play screen run
                    // checkConnection.
                    startActivityForResult(intent, 88);
                } else {
                    Intent intent = new Intent(getActivity(), QuizQuestionListStaffActivity.class);
                    intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                    intent.putExtra("selectedSubCategoryIndex", position);
                    startActivity(intent);
                }
            }
        });
        // Adapter over subCategories for the dialog list; rows are reused through a ViewHolder
        // kept in each view's tag.
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = LayoutInflater.from(context);

            @Override
            public int getCount() {
                return subCategories.size();
            }

            @Override
            public Object getItem(int i) {
                return subCategories.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View itemView, ViewGroup parent) {
                ViewHolder holder;
                // A new row is inflated only when no recycled view is offered; otherwise its
                // stored holder is reused.
                if (itemView == null) {
                    itemView = inflater.inflate(R.layout.list_row_quiz_sub_category, parent, false);
                    holder = new ViewHolder(itemView);
                    itemView.setTag(holder);
                } else {
                    holder = (ViewHolder) itemView.getTag();
                }

                holder.titleView.setText(subCategories.get(i).title);
                // Rows for users who are neither admin nor teacher show the score with two
                // decimals in English format, so 7.5 becomes Score: 7.50; admin and teacher rows
                // hide the score.
                if (!userSession.isAdmin() && !userSession.isTeacher())
                    holder.scoreView.setText("Score: " + String.format(Locale.ENGLISH, "%.2f", subCategories.get(i).score));
                else
                    holder.scoreView.setVisibility(View.GONE);
                return itemView;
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
    public void onResume() {
        // The cast needs the host activity to be a SuperActivity, otherwise it throws on every
        // resume.
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_quiz_title));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns from add or edit (55) and play (88) are handled, and they only
        // run the offline check; the list itself is not reloaded here.
        if ((requestCode == 88 || requestCode == 55) && resultCode == Activity.RESULT_OK) {
            checkConnection();
        }
    }

    /**
     * Replaces the shown quizzes with a new adapter built on the quizzes field, refilled from
     * quizList, so a delete removes the row from what the adapter shows. An empty list shows the
     * no-record text.
     */
    public void showQuizzes(List<Quiz> quizList){
        quizzes.clear();
        quizzes.addAll(quizList);
        // Emptiness is tested on quizList, which quizzes now matches; on an empty list no adapter
        // is made and the RecyclerView is only hidden.
        if (quizList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.no_record);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            // A new adapter is made on every call, built on the shared quizzes list, the same
            // quizListener and the current user details.
            quizAdapter = new QuizCategoryAdapter(quizzes, quizListener, getUserDetails());
            recyclerView.setAdapter(quizAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
}
