/*
 * Lists the user's feedback entries and opens screens to view one or add one. loadFeedbacks
 * fetches all entries in one request and turns each into a Category holding its id, subject and
 * reformatted creation date. It then binds a new adapter to the refilled list. A feedbackID in the
 * arguments opens that entry's detail screen straight away, and a successful return from the add
 * screen reloads the list.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddFeedbackActivity;
import com.brirotro.edu.activity.FeedbackDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.FeedbackAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Category;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

	private Context context;
	private LinearLayoutManager layoutManager;
	private FeedbackAdapter adapter;
	private FloatingActionButton addButton;
	/**
	 * Request code matched against the add screen's result in onActivityResult.
	 */
	private final int requestCode = 17;
	private RecyclerView feedbackList;
	private TextView noRecordView;
	private List<Category> feedbacks = new ArrayList<>();
	private SimpleDateFormat displayDateFormat, apiDateFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context is the host activity. It is cast to SuperActivity in onCreateView to set the
		// toolbar, so the fragment must be attached to one.
		this.context = getActivity();
		ApiClient.getInstance().createServiceWithInterceptor();
		// The server sends 24-hour timestamps. The display shows a 12-hour time with AM/PM on the
		// first line and the day, short month and year on the second, so 14:05:00 becomes 02:05
		// PM.
		this.displayDateFormat = new SimpleDateFormat("hh:mm a\ndd MMM, yyyy", Locale.getDefault());
		apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);

		loadAd(view.findViewById(R.id.adView), 44);
		noRecordView = (TextView) view.findViewById(R.id.noRecordTextView);


		((SuperActivity) context).getSupportActionBar().setDisplayShowTitleEnabled(false);
		((SuperActivity) context).setToolbarTitle(getString(R.string.feedback_title));

		// The id is removed once read, so a later onCreateView on the same arguments does not open
		// the detail screen again.
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("feedbackID")) {
			String feedbackID = arguments.getString("feedbackID");
			arguments.remove("feedbackID");
			if (!AppUtils.isNetworkAvailable(context)) {
				AppUtils.showNoInternetToast(context);
			} else {
				Intent intent = new Intent(context, FeedbackDetailActivity.class);
				intent.putExtra("feedback_id", feedbackID);
				context.startActivity(intent);
			}
		}

		feedbackList = (RecyclerView) view.findViewById(R.id.rvFeedbackList);
		feedbackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getActivity());
		feedbackList.setLayoutManager(layoutManager);
		feedbackList.addItemDecoration(new DividerItemDecoration(feedbackList.getContext(), layoutManager.getOrientation()));

		addButton = (FloatingActionButton) view.findViewById(R.id.fabAddFeedback);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, AddFeedbackActivity.class);
				startActivityForResult(intent, requestCode);
			}
		});

		loadFeedbacks();
		return view;
	}

	private void loadFeedbacks() {
		// When offline, only the no-connection placeholder is shown and nothing is requested.
		if (AppUtils.isNetworkAvailable(context)) {
			progressDialog.show();
			ApiClient.getInstance().getApiService().getFeedback(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try {
						String jsonData = response.body().string();
						JSONObject rootJsonObject = new JSONObject(jsonData);

						if (rootJsonObject.getString("status").equalsIgnoreCase("ok")) {
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 23));

							noRecordView.setVisibility(View.GONE);
							// Entries are rebuilt from scratch on each successful load.
							feedbacks.clear();

							JSONArray feedbacksJsonArray = rootJsonObject.getJSONArray("data");
							for (int i = 0; i < feedbacksJsonArray.length(); i++) {
								JSONObject feedbackJsonObject = feedbacksJsonArray.getJSONObject(i);
								// The creation date is parsed with apiDateFormat, reformatted and
								// uppercased. A single malformed date breaks out of the loop into
								// the catch, and no new adapter is attached.
								feedbacks.add(new Category(feedbackJsonObject.getString("feedback_id"), feedbackJsonObject.getString("subject"),
										displayDateFormat.format(apiDateFormat.parse(feedbackJsonObject.getString("created_date"))).toUpperCase()));
							}

							// Each load creates a new adapter rather than notifying the old one.
							adapter = new FeedbackAdapter(context, feedbacks);
							feedbackList.setAdapter(adapter);
						} else {
							// A non-ok status shows the server's messages text without clearing
							// entries already listed.
							noRecordView.setText(rootJsonObject.getString("messages"));
							noRecordView.setVisibility(View.VISIBLE);
						}
					} catch (Exception exception) {
						Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
						exception.printStackTrace();
					}

					// The dialog is closed after both a success and a parse failure.
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					super.onFailure(call, t);

					// While the base callback is retrying, the dialog and the list stay as they
					// are.
					if (isRetrying())
						return;

					if (progressDialog.isShowing())
						progressDialog.dismiss();

					noRecordView.setText(context.getResources().getString(R.string.server_error));
					noRecordView.setVisibility(View.VISIBLE);
				}
			});
		} else {
			noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
			noRecordView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful add reloads the list.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == this.requestCode) {
			loadFeedbacks();
		}
	}
}
