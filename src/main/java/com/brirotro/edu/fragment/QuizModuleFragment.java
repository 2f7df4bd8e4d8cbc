/*
 * Hosts a two-tab pager (Quiz and Exam) and fetches all quiz records from the server, splitting
 * them by type between the two child fragments. onCreateView calls loadData, and a swipe calls
 * onRefresh; when online, both reach fetchQuizzes. fetchQuizzes clears the shared lists and
 * enqueues quizCallback on either the staff endpoint or the per-user endpoint. The callback fills
 * quizItems and examItems and hands the exams to ExamListQuizModuleFragment. For students and
 * parents it saves the quizzes to SchoolDataAccess before the quiz tab reloads from there; the
 * Exam tab is dropped whenever no exam data comes back.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuizModuleFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Context context;
	private SchoolDataAccess database;
	private SwipeRefreshLayout swipeRefreshLayout;
	private QuizListModuleFragment quizListFragment;
	private TextView noRecordText;
	private String userId;
	private ExamListQuizModuleFragment examListFragment;

	public QuizModuleFragment() {
	}

	private QuizPagerAdapter pagerAdapter;
	private int[] tabIcons = {R.drawable.quiz, R.drawable.test};
	private List<Quiz> quizzes = new ArrayList<>();
	/**
	 * The same callback object serves every fetch and appends to quizItems and examItems, so those
	 * lists must be emptied before each request, as fetchQuizzes does.
	 */
	private ApiCallback<ResponseBody> quizCallback = new ApiCallback<ResponseBody>(progressDialog) {
		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
			try {
				String apiResponse = response.body().string();

				JSONObject jsonObject = new JSONObject(apiResponse);
				String status = jsonObject.getString("status");
				// A status other than ok drops the exam tab and leaves the quiz tab as it was.
				if (!status.equalsIgnoreCase("ok")) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();

					pagerAdapter.removeFragment(examListFragment, "Exams");
					pagerAdapter.notifyDataSetChanged();
					swipeRefreshLayout.setRefreshing(false);
					return;
				}

				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 29));

				quizzes = new ArrayList<>();
				quizzes = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<Quiz>>() {
				}.getType());
				if (quizzes == null)
					quizzes = new ArrayList<>();

				// A record whose type equals quiz, ignoring case, goes to the Quiz tab; every
				// other type goes to Exams. For example, the types quiz, Exam and QUIZ give two
				// quiz items and one exam item. A record with a null type throws and ends in the
				// parsing-error toast.
				for (int i = 0; i < quizzes.size(); i++) {
					if (quizzes.get(i).type.equalsIgnoreCase("quiz"))
						quizItems.add(quizzes.get(i));
					else
						examItems.add(quizzes.get(i));
				}
				if (examItems.isEmpty()) {
					pagerAdapter.removeFragment(examListFragment, "Exams");
					pagerAdapter.notifyDataSetChanged();
				} else {
					examListFragment.showQuizzes(examItems);
					// The pager holds two fragments only while the exam tab is present. Any other
					// size means the tab was removed earlier, so it is added back.
					if (pagerAdapter.getFragments().size() != 2) {
						pagerAdapter.addFragment(examListFragment, "Exams");
						pagerAdapter.notifyDataSetChanged();
					}
				}


				// Students and parents are cached under their numeric userId first, so loadQuizzes
				// reads the new data; staff lists are handed over directly.
				if (!userSession.isTeacher() && !userSession.isAdmin()) {
					database.saveQuizCategories(Integer.parseInt(userId), quizItems);

					quizListFragment.loadQuizzes();
				} else {
					quizListFragment.updateQuizzes(quizItems);
				}
			} catch (Exception e) {
				Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				if (quizzes.size() == 0) {
				}
			}
			// Reached after success and after a parse error alike; the non-ok branch returns early
			// and does its own cleanup.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			swipeRefreshLayout.setRefreshing(false);
		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t) {
			super.onFailure(call, t);
			// While a retry is pending, the progress dialog and the swipe spinner are both left
			// running.
			if (isRetrying())
				return;

			if (progressDialog.isShowing())
				progressDialog.dismiss();
			swipeRefreshLayout.setRefreshing(false);
			if (quizzes.size() == 0) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quiz_module, container, false);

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

		ApiClient.getInstance().createServiceWithInterceptor();


		database = new SchoolDataAccess(context);

		pagerAdapter = new QuizPagerAdapter(getFragmentManager());
		quizListFragment = new QuizListModuleFragment();
		examListFragment = new ExamListQuizModuleFragment();
		// Only students and parents get arguments, matching the child fragments, which read userID
		// only for those roles.
		if (userSession.isStudent() || userSession.isParent()) {
			Bundle bundle = new Bundle();
			bundle.putString("userID", userId);
			quizListFragment.setArguments(bundle);
			examListFragment.setArguments(bundle);
		}
		viewPager = (ViewPager) view.findViewById(R.id.viewpager_quiz);
		tabLayout = (TabLayout) view.findViewById(R.id.tabs_quiz);
		noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.purple);
		swipeRefreshLayout.setOnRefreshListener(this);


		// Adds both pages and links tabLayout to the pager before the custom tab views are built
		// for positions 0 and 1.
		setupViewPager(viewPager);


		TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
		textView.setText("Quiz");
		textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz, 0, 0, 0);
		textView.setPadding(10, 0, 0, 0);
		tabLayout.getTabAt(0).setCustomView(textView);
		textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
		textView.setText("Exam");
		textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.test, 0, 0, 0);
		tabLayout.getTabAt(1).setCustomView(textView);


		loadData();
		return view;
	}

	private void setupViewPager(ViewPager viewPager) {
		pagerAdapter.addFragment(quizListFragment, "Quiz");
		pagerAdapter.addFragment(examListFragment, "Exam");
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
	}

	private void fetchQuizzes() {
		examItems.clear();
		quizItems.clear();
		quizzes.clear();
		if (!swipeRefreshLayout.isRefreshing())
			progressDialog.show();
		// Staff fetch every quiz; other users fetch only those for their userId.
		if (userSession.isTeacher() || userSession.isAdmin()) {
			ApiClient.getInstance().getApiService().getAllQuiz(userSession.token).enqueue(quizCallback);
		} else {
			ApiClient.getInstance().getApiService().getUserQuizzes(userSession.token, userId).enqueue(quizCallback);
		}
	}

	/**
	 * Shared between fetchQuizzes, which clears them, and quizCallback, which refills them from
	 * each response.
	 */
	private List<Quiz> quizItems = new ArrayList<>(), examItems = new ArrayList<>();

	/**
	 * When offline, staff see only the no-connection text. Students and parents lose the Exam tab,
	 * and the quiz tab keeps showing what its own refresh read from the database.
	 */
	private void loadData() {
		if (AppUtils.isNetworkAvailable(context)) {
			fetchQuizzes();
		} else {
			if (userSession.isTeacher() || userSession.isAdmin()) {
				noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
				noRecordText.setVisibility(View.VISIBLE);
			} else {
				progressDialog.show();
				quizListFragment.setUserId(userId);
				pagerAdapter.removeFragment(examListFragment, "Exams");
				pagerAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onRefresh() {
		// When offline, this method stops the swipe spinner itself; when online, quizCallback
		// stops it.
		if (AppUtils.isNetworkAvailable(context))
			fetchQuizzes();
		else {
			if (userSession.isTeacher() || userSession.isAdmin()) {
				noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
				noRecordText.setVisibility(View.VISIBLE);
			} else {
				loadData();
			}
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * fragmentList and titleList are parallel, with a page's title at the same index as its
	 * fragment. removeFragment removes each entry by value, independently of the other list.
	 */
	private class QuizPagerAdapter extends FragmentStatePagerAdapter {
		private final List<Fragment> fragmentList = new ArrayList<>();
		private final List<String> titleList = new ArrayList<>();

		public List<Fragment> getFragments() {
			return fragmentList;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		public QuizPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		public void addFragment(Fragment fragment, String title) {
			fragmentList.add(fragment);
			titleList.add(title);
		}

		public void removeFragment(Fragment fragment, String title) {
			fragmentList.remove(fragment);
			titleList.remove(title);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titleList.get(position);
		}
	}

}
