/*
 * Tells the user an app update exists and either sends them to the store or, when allowed, lets
 * them skip ahead to LauncherActivity. dismissPopupAd calls checkAppUpdate and stores the reply in
 * PreferenceStore. It uses key "2" for the lifetime in days, "3" for the version and "4" for the
 * change log. Offline, those saved values are shown again if all three are present. The retry view
 * reruns dismissPopupAd. showUpdateInfo renders only from the preferences. Both the update and the
 * skip actions store the current time under key "1".
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.PreferenceStore;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class ApplicationUpdateActivity extends BaseAppCompatActivity {
	public static String extraValidityDays="extra_validity_days";
	private Context context;
	private PreferenceStore prefs;
	View mainContainer,skipContainer,contentContainer;
	TextView noRecordView,retryView;

	@Override
	   public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
	    ApiClient.getInstance().createServiceWithInterceptor();

		context = this;
			loadAd(findViewById(R.id.adView), 4);
			fetchPopupAd();
			prefs = new PreferenceStore(context, "MyAppPref", "AnyRandomKey",true);
			mainContainer=findViewById(R.id.exam_mainContainer);
			contentContainer=findViewById(R.id.containerContent);
			skipContainer=findViewById(R.id.containerSkip);
			noRecordView=(TextView)findViewById(R.id.noRecordTextView);
			retryView=(TextView)findViewById(R.id.tvRetry);
			dismissPopupAd();
	}

	private void fetchPopupAd() {
		setToolbarTitle(getString(R.string.app_update_available));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the time as epoch milliseconds in text before opening the store, the same value the
	 * skip path writes.
	 */
	public void onClickUpdate(View view){
		// record current time and save
		prefs.put("1",String.valueOf(AppUtils.getTodayDate().getTime()));
		AppUtils.openPlayStore(context);
	}

	public void onClickSkipContainer(View view){
		// record current time and save
		prefs.put("1",String.valueOf(AppUtils.getTodayDate().getTime()));
		// Starts LauncherActivity with fromAppSoftUpdate set to true, then finishes so back does
		// not return to this screen.
		Intent intent = new Intent(context, LauncherActivity.class);
		intent.putExtra("fromAppSoftUpdate", true);
		startActivity(intent);
		finish();
	}

	public void onClickRetry(View view) {
		// retry again
		dismissPopupAd();
	}

	private void dismissPopupAd(){
		// Offline, values saved by an earlier successful check are shown again, but only when
		// version, details and lifetime are all non-empty. Otherwise the no-connection text and
		// the retry view appear.
		if(!AppUtils.isNetworkAvailable(context)){
			if(!TextUtils.isEmpty(prefs.getString("3")) &&
					!TextUtils.isEmpty(prefs.getString("4")) &&
					!TextUtils.isEmpty(prefs.getString("2")))
				showUpdateInfo();
			else {
				noRecordView.setText(R.string.no_record_tv_no_connection);
				noRecordView.setVisibility(View.VISIBLE);
				retryView.setVisibility(View.VISIBLE);
				mainContainer.setVisibility(View.VISIBLE);
			}
			return;
		}

		progressDialog.show();
		Call<ResponseBody> mService= ApiClient.getInstance().getApiService().checkAndroidVersion(String.valueOf(190));

		mService.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					progressDialog.dismiss();
					String data = response.body().string();
					JSONObject jsonObject = new JSONObject(data);
					// A status other than "ok" shows the server's message but neither the content
					// nor the retry view.
					if(!jsonObject.getString("status").equalsIgnoreCase("ok")){
						noRecordView.setText(jsonObject.getString("messages"));
						noRecordView.setVisibility(View.VISIBLE);
						return;
					}

					JSONObject data1 = new JSONObject(jsonObject.getString("data"));
					// A reply without app_lifetime is stored as "-1", which showUpdateInfo treats
					// as no skip deadline. A missing version or update_details throws into the
					// catch, which shows the parse error with retry.
					prefs.put("2",data1.has("app_lifetime")?data1.getString("app_lifetime"):"-1");
					prefs.put("3",data1.getString("version"));
					prefs.put("4",data1.getString("update_details"));
					showUpdateInfo();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
					noRecordView.setText(R.string.toast_parsing_error);
					noRecordView.setVisibility(View.VISIBLE);
					retryView.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);
				// When isRetrying() reports true, this handler stops after the base call.
				// Otherwise the dialog closes, a server-error toast appears and retry becomes
				// visible.
				if (isRetrying()) return;

				progressDialog.dismiss();
				String errorMessage = context.getResources().getString(R.string.server_error);
				AppUtils.showToast(context, errorMessage, 1);
				retryView.setVisibility(View.VISIBLE);
			}
		});

	}

	// shows the update details stored in the preferences
	private void showUpdateInfo(){
		((TextView)findViewById(R.id.tvVersionAvailable)).setText(String.format("Version Available: %s", prefs.getString("3")));
		((TextView)findViewById(R.id.tvChangeLog)).setText(prefs.getString("4"));

		// The stored lifetime decides the skip option. "-1" shows skip with no day count, and "0"
		// hides skip. Any other value, such as "5", shows skip plus "Remaining Days: 5". A
		// non-numeric value makes parseInt throw.
		switch (Integer.parseInt(prefs.getString("2"))){ // no of remaining days
			case -1: // no limit
				findViewById(R.id.tvSkip).setVisibility(View.VISIBLE);
				skipContainer.setVisibility(View.VISIBLE);
				break;
			case 0: // lifetime is over, no skip
				skipContainer.setVisibility(View.GONE);
				break;
			default: // x days left
				findViewById(R.id.tvSkip).setVisibility(View.VISIBLE);
				skipContainer.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvremainingDays)).setText(String.format("Remaining Days: %s", prefs.getString("2")));
				findViewById(R.id.tvremainingDays).setVisibility(View.VISIBLE);
				break;
		}

		// Reveals the content and hides the error and retry views, which also clears any message
		// left by an earlier failed attempt.
		mainContainer.setVisibility(View.VISIBLE);
		noRecordView.setVisibility(View.GONE);
		contentContainer.setVisibility(View.VISIBLE);
		retryView.setVisibility(View.GONE);
	}
}
