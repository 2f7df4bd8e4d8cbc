/*
 * Shows the current user's quiz categories in a RecyclerView and routes taps on them. Students and
 * parents get their list from the local SchoolDataAccess store, keyed by the numeric userId,
 * through loadQuizzes. Staff get theirs pushed in through updateQuizzes by QuizModuleFragment,
 * which for other roles saves the data before calling loadQuizzes. The QuizAdapter.QuizListener
 * built in onCreateView handles row taps (a sub-category dialog, then play or the question list),
 * the staff overflow menu (edit, delete, scores) and notify. Activities started with request codes
 * 55 and 88 call refresh() when they return RESULT_OK.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.QuizAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Difficulty;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class QuizListModuleFragment extends BaseFragment {

	/**
	 * Rebuilt on every showSubCategoryDialog call; the list's click listener dismisses whichever
	 * dialog this field holds at that moment.
	 */
	View dialogView;
	AlertDialog dialog;
	private Context context;
	private RecyclerView recyclerView;
	private TextView noRecordText;
	private SchoolDataAccess database;
	/**
	 * loadQuizzes replaces this with the database result, and the delete handler removes entries
	 * from it.
	 */
	private List<Quiz> quizzes = new ArrayList<>();
	private QuizAdapter quizAdapter;
	/**
	 * Both loadQuizzes and updateQuizzes parse this with Integer.parseInt, so for students and
	 * parents it must hold a numeric string.
	 */
	private String userId;
	private QuizAdapter.QuizListener quizListener;

	public QuizListModuleFragment() {
	}

	/**
	 * Lets the hosting fragment supply the id directly; for students and parents, onCreateView
	 * overwrites it from the userID argument.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quiz_list_module, container, false);

		// getArguments() is read without a null check, so students and parents must be given a
		// Bundle. Without a userID key the method returns null, so the fragment has no view and
		// none of the setup below runs.
		if (userSession.isStudent()) {
			if (!getArguments().containsKey("userID")) {
				Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
				return null;
			}
			userId = getArguments().getString("userID");
		} else if (userSession.isParent()) {
			if (!getArguments().containsKey("userID")) {
				Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
				return null;
			}
			userId = getArguments().getString("userID");
		}


		// Runs before any request below is enqueued through
		// ApiClient.getInstance().getApiService().
		ApiClient.getInstance().createServiceWithInterceptor();


		database = new SchoolDataAccess(context);

		loadAd(view.findViewById(R.id.adView), 67);


		recyclerView = (RecyclerView) view.findViewById(R.id.rvQuiz);
		LinearLayoutManager llm = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(llm);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
				llm.getOrientation()));
		noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);



		// The listener is built before refresh() runs, because loadQuizzes passes it into every
		// new QuizAdapter.
		quizListener = new QuizAdapter.QuizListener() {
			@Override
			public void onQuizClick(Quiz quiz, int position) {
				// Constant build check: a single sub-category would open the quiz directly
				if ("edulive".equals("munimji") && (userSession.isStudent() || userSession.isParent()) && quiz.difficulty.size() == 1) {
					Intent quizIntent = new Intent(getActivity(), QuizPlayActivity.class);
					quizIntent.putExtra("categoryTitle", quiz.title);
					quizIntent.putExtra("userID", userId);
					quizIntent.putExtra("subCategoryTitle", quiz.difficulty.get(0).title);
					quizIntent.putExtra("categoryID", quiz.id);
					quizIntent.putExtra("subCategoryID", quiz.difficulty.get(0).id);
					// Request code 88 makes onActivityResult reload the list when the play screen
					// finishes with RESULT_OK.
					startActivityForResult(quizIntent, 88);
				} else {
					showSubCategoryDialog(quiz.difficulty, quiz.id, quiz.title, quiz);
				}
			}

			@Override
			public void onMoreClick(final Quiz quiz, final int position, View view) {
				// Only staff get the overflow menu; for students and parents the tap does nothing.
				if (userSession.isStudent() || userSession.isParent()) return;
				PopupMenu popup = new PopupMenu(getActivity(), view);
				//inflating menu from xml resource
				popup.getMenuInflater().inflate(R.menu.popup_menu_quiz_more_option, popup.getMenu());


				// When canEdit is 0, only Edit is hidden; Delete and Score stay in the menu.
				if (getUserDetails().quiz.edit == 0) {
					popup.getMenu().findItem(R.id.edit).setVisible(false);
				}


				popup.show();
				//adding click listener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.edit: {
								Intent intent = new Intent(getActivity(), AddQuizActivity.class);
								intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
								// Request code 55 is also used by the add button, so a saved edit
								// refreshes the list the same way a new quiz does.
								startActivityForResult(intent, 55);
								return false;
							}
							case R.id.delete: {
								new AlertDialog.Builder(getActivity()).setTitle("Delete Quiz?").setMessage("Are you sure you want to delete this Quiz?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {


										// The network check comes before the progress dialog is
										// shown, so an offline tap only shows a toast.
										if (!AppUtils.isNetworkAvailable(getActivity())) {
											AppUtils.showNoInternetToast(getActivity());
											return;
										}


										progressDialog.show();
										// quiz.id is sent as a string. The progress dialog is
										// dismissed in onFailure only when isRetrying() is false,
										// so a retried call keeps it on screen.
										ApiClient.getInstance().getApiService().deleteQuiz(userSession.token, "" + quiz.id).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
											@Override
											public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
												try {
													if (progressDialog.isShowing())
														progressDialog.dismiss();

													// The server's messages text is shown whatever the
													// status; a parse error, a missing key or a missing
													// body shows a generic error toast, and the list
													// stays as it was.
													JSONObject jsonObject = new JSONObject(response.body().string());

													Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
													if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
														// The row is removed only on an ok status, at the
														// adapter position captured when the menu was
														// opened.
														quizAdapter.notifyItemRemoved(position);
														quizzes.remove(quiz);
													}
												} catch (Exception e) {
													Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
													e.printStackTrace();
												}

											}

											@Override
											public void onFailure(Call<ResponseBody> call, Throwable t) {
												super.onFailure(call, t);
												if (isRetrying())
													return;

												if (progressDialog.isShowing())
													progressDialog.dismiss();
											}
										});
									}
								}).setNegativeButton("No", null).show();
								return false;
							}
							case R.id.score: {
								// Started without a request code, so returning from the score list
								// doesn't reload this list.
								Intent intent = new Intent(getActivity(), QuizScoreListStaffActivity.class);
								intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
								startActivity(intent);
							}
						}
						return false;
					}
				});

			}

			@Override
			public void onNotifyClick(final Quiz quiz, final int position, View view) {
				new AlertDialog.Builder(getActivity()).setTitle("Notify Users?").setMessage("Are you sure you want to notify users about this Quiz?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!AppUtils.isNetworkAvailable(getActivity())) {
							AppUtils.showNoInternetToast(getActivity());
							return;
						}

						RequestBody requestBody;
						try {
							// The body is a JSON object with quiz_id and notify set to 1, sent as
							// UTF-8 bytes. If building it fails, the method stops with a toast
							// before any progress dialog or request.
							JSONObject jsonObject = new JSONObject();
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
									if (progressDialog.isShowing())
										progressDialog.dismiss();

									JSONObject jsonObject = new JSONObject(response.body().string());

									// Only the server's message is shown; the status isn't checked
									// and the list isn't touched.
									Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onFailure(Call<ResponseBody> call, Throwable t) {
								super.onFailure(call, t);
								if (isRetrying())
									return;

								if (progressDialog.isShowing())
									progressDialog.dismiss();
							}
						});
					}
				}).setNegativeButton("No", null).show();
			}
		};
		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fabAddQuiz);

		//noinspection ConstantConditions
		if (userSession.isStudent() || userSession.isParent() || getUserDetails() == null || getUserDetails().quiz.add != 1) {
			fab.setVisibility(View.GONE);
		} else {
			AppUtils.attachScrollFabBehavior(recyclerView, fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), AddQuizActivity.class);
					startActivityForResult(intent, 55);
				}
			});
		}


		// Called last because loadQuizzes needs recyclerView, noRecordText and quizListener, which
		// are all set above.
		refresh();
		return view;
	}

	/**
	 * Staff keep no local copy here, so they see the no-connection image until updateQuizzes
	 * supplies data. Students and parents reload from the database; the progress dialog is shown
	 * and dismissed around that synchronous call.
	 */
	private void refresh() {
		if (userSession.isTeacher() || userSession.isAdmin()) {
			noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
			noRecordText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			progressDialog.show();
			loadQuizzes();
			progressDialog.dismiss();
		}

	}

	private void showSubCategoryDialog(final List<Difficulty> difficulties, final int categoryId, final String categoryTitle, final Quiz quiz) {
		// An empty difficulty list only shows a toast and never builds the dialog.
		if (difficulties.isEmpty()) {
			Toast.makeText(context, "Oops!! No sub-category found for this Quiz!", Toast.LENGTH_SHORT).show();
			return;
		}

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
		dialog = new AlertDialog.Builder(context).setView(dialogView).create();
		((TextView) dialogView.findViewById(R.id.tv_dialog_title)).setText("Sub-categories");
		final ListView listView = (ListView) dialogView.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (dialog != null)
					dialog.dismiss();
				// Staff get the whole quiz plus the tapped index in the question list. Other users
				// get the tapped difficulty's title and id in QuizPlayActivity, started with code
				// 88 so the list refreshes afterwards.
				if (userSession.isTeacher() || userSession.isAdmin()) {


					Intent intent = new Intent(getActivity(), QuizQuestionListStaffActivity.class);
					intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
					intent.putExtra("selectedSubCategoryIndex", position);
					startActivity(intent);
				} else {

					Intent quizIntent = new Intent(getActivity(), QuizPlayActivity.class);
					quizIntent.putExtra("categoryTitle", categoryTitle);
					quizIntent.putExtra("userID", userId);
					quizIntent.putExtra("subCategoryTitle", difficulties.get(position).title);
					quizIntent.putExtra("categoryID", categoryId);
					quizIntent.putExtra("subCategoryID", difficulties.get(position).id);
					startActivityForResult(quizIntent, 88);
				}
			}
		});
		listView.setAdapter(new BaseAdapter() {
			LayoutInflater inflater = LayoutInflater.from(context);

			@Override
			public int getCount() {
				return difficulties.size();
			}

			@Override
			public Object getItem(int position) {
				return difficulties.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The ids aren't used; the click listener picks the difficulty by position.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_row_quiz_sub_category, parent, false);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}


				holder.titleView.setText(difficulties.get(position).title);
				// Staff don't see scores. Other users see the score with two decimals: a score of
				// 7.5 shows as "Score: 7.50". Locale.ENGLISH keeps a dot as the decimal separator
				// on every device locale.
				if (userSession.isTeacher() || userSession.isAdmin()) {
					holder.scoreView.setVisibility(View.GONE);

				} else {
					holder.scoreView.setText("Score: " + String.format(Locale.ENGLISH, "%.2f", difficulties.get(position).score));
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
	public void onResume() {
		super.onResume();
		((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_quiz_title));
	}

	/**
	 * Package-private so that QuizModuleFragment can call it after caching. A new QuizAdapter is
	 * built on every load instead of the existing one being notified. An empty result swaps in the
	 * no-data image and text.
	 */
	void loadQuizzes() {
		quizzes = database.getQuizCategories(Integer.parseInt(userId));
		if (quizzes.isEmpty()) {
			noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_data_image, 0, 0);
			noRecordText.setVisibility(View.VISIBLE);
			noRecordText.setText(R.string.no_record);
			recyclerView.setVisibility(View.GONE);
		} else {
			quizAdapter = new QuizAdapter(quizzes, quizListener, getUserDetails());
			recyclerView.setAdapter(quizAdapter);
			recyclerView.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 88 || requestCode == 55) && resultCode == Activity.RESULT_OK)
			refresh();
	}

	public void updateQuizzes(List<Quiz> items) {

		// Empties the previously held list before the new items are shown.
		quizzes.clear();
		// An empty items list only switches to the no-record text and saves nothing to the
		// database.
		if (items.isEmpty()) {
			noRecordText.setVisibility(View.VISIBLE);
			noRecordText.setText(R.string.no_record);
			recyclerView.setVisibility(View.GONE);
		} else {
			// Students' and parents' items are saved and then read back, so the screen shows the
			// stored copy. Staff items go into quizzes, which a new adapter shows and a delete
			// removes from, and are never stored.
			if (!userSession.isTeacher() && !userSession.isAdmin()) {
				database.saveQuizCategories(Integer.parseInt(userId), items);
				loadQuizzes();
			} else {
				quizzes.addAll(items);
				quizAdapter = new QuizAdapter(quizzes, quizListener, getUserDetails());
				recyclerView.setAdapter(quizAdapter);
				recyclerView.setVisibility(View.VISIBLE);
			}
			noRecordText.setVisibility(View.GONE);
		}
	}

}
