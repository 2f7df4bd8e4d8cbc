/*
 * Shows a student's monthly period attendance on a calendar and opens a per-day detail screen when
 * a date is tapped. The student id comes from the logged-in student session or, for other users,
 * from the launching intent, and every request and the detail screen use it. Each month shown, at
 * start or after a month change, triggers a network request whose present and absent counts fill a
 * counter panel. That panel stays hidden until a request succeeds. A help menu item starts a
 * chained tour of guide popups over the screen.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.calender.TodayDecorator;
import com.brirotro.edu.utils.AppUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class ViewPeriodAttendanceActivity extends BaseAppCompatActivity implements OnDateSelectedListener {

	MaterialCalendarView calendarView;
	private String studentId;
	private TextView presentCountView;
	private TextView absentCountView;
	private TextView totalCountView;
	/**
	 * Container of the three counters; hidden while a month loads, shown only after an ok
	 * response, and its visibility also decides whether the help tour reaches its last step.
	 */
	private View monthlyCounterView;
	private Call<ResponseBody> monthCall;
	private GuideView guideView;
	/**
	 * One builder reused by every step of the help tour; each step retargets it and rebuilds
	 * guideView from it.
	 */
	private GuideView.Builder guideBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_periodtype_attendance_detail);
		ApiClient.getInstance().createServiceWithInterceptor();

		absentCountView = (TextView) findViewById(R.id.tvAbsentCount);
		presentCountView = (TextView) findViewById(R.id.tvPresentCount);
		totalCountView = (TextView) findViewById(R.id.tvTotalCount);
		monthlyCounterView = findViewById(R.id.containerMonthlyCounter);
		loadAd(findViewById(R.id.adView), 17);

		calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
		try {
			// A logged-in student sees their own record; any other user must arrive with
			// Student_id and Student_name extras.
			if (currentUser.isStudent()) {
				studentId = currentUser.masterUid;
				setToolbarTitle(getString(R.string.attendance_title));
			} else {
				Intent intent = getIntent();
				studentId = intent.getStringExtra("Student_id");
				String studentName = intent.getStringExtra("Student_name");

				// Upper-cases only the first letter of the name; an empty or missing name throws
				// here, and the catch below then skips the remaining calendar setup.
				setToolbarTitle("Attendance - " + studentName.substring(0, 1).toUpperCase(Locale.getDefault()) + studentName.substring(1));
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			// Every month the user pages to refetches the counts for that month.
			calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
				@Override
				public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
					loadMonthlyAttendance(date);
				}
			});

			calendarView.setOnDateChangedListener(this);

			calendarView.setShowOtherDates(7);
			calendarView.setSelectionColor(ContextCompat.getColor(this, R.color.white));

			calendarView.addDecorators(new DayViewDecorator[]{new TodayDecorator(this)});
			// Loads the month displayed at start; later months load through the listener above.
			loadMonthlyAttendance(calendarView.getCurrentDate());
		} catch (Exception e) {
			// Any failure during setup is only logged, leaving the screen partly configured.
			e.printStackTrace();
		}
	}

	/**
	 * Fetches present and absent counts for the month containing date and fills the counter panel.
	 * The panel is hidden first so counts from a previous month never stay on screen while this
	 * one loads or after it fails.
	 */
	private void loadMonthlyAttendance(CalendarDay date) {
		monthlyCounterView.setVisibility(View.GONE);
		// Without a network the method stops after a toast, with the panel hidden and no progress
		// dialog shown.
		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			AppUtils.showNoInternetToast(getApplicationContext());
			return;
		}
		RequestBody payload;
		try {
			// The body is JSON with student_id, month and year, sent as UTF-8 bytes; a failure
			// building it ends the method before the progress dialog appears.
			JSONObject json = new JSONObject();
			json.put("student_id", studentId);
			json.put("month", date.getMonth() + 1);
			json.put("year", date.getYear());
            payload = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		progressDialog.show();

		if (monthCall != null) {
			monthCall.cancel();
		}
		Call<ResponseBody> webCall = ApiClient.getInstance().getApiService().getMonthWiseAttendance(currentUser.token, payload);
		monthCall = webCall;
		// The callback is handed the dialog, and every path below dismisses it except a failure
		// the callback is retrying or a request replaced by a newer month's.
		webCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					JSONObject result = new JSONObject(response.body().string());

					// Status is compared ignoring case; any other status shows the server's
					// messages text and leaves the panel hidden.
					if (result.getString("status").equalsIgnoreCase("ok")) {

						// After each successful load, local listeners for on_app_foreground are
						// notified with dashboard_item 8.
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 8));

						monthlyCounterView.setVisibility(View.VISIBLE);
						int presentCount = result.getJSONObject("data").getInt("present");
						int absentCount = result.getJSONObject("data").getInt("absent");
						presentCountView.setText(String.valueOf(presentCount));
						absentCountView.setText(String.valueOf(absentCount));
						// The total is the sum of the two counts, e.g. 18 present and 2 absent
						// shows 20.
						totalCountView.setText(String.valueOf((presentCount + absentCount)));
					} else
						Toast.makeText(getApplicationContext(), result.getString("messages"), Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					// A non-JSON body or a missing field lands here; if only the counts are
					// missing, the panel has already been made visible.
					Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// A request replaced by a newer month's request ends quietly.
				if (call.isCanceled())
					return;
				// The base handler runs first and decides whether to retry; while it retries, the
				// dialog stays up and no error toast is shown.
				super.onFailure(call, t);
				if (isRetrying())
					return;

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onBackPressed() {
		// Back closes this screen directly.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.help:
				fetchPopupAd();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Starts the help tour at the help menu icon. Each callback picks the next target from the id
	 * of the view it receives: help icon, then the calendar's first child, then its second child,
	 * then the counter panel.
	 */
	private void fetchPopupAd() {
		guideBuilder = new GuideView.Builder(this)
				.setTitle("Help")
				.setContentText("Displays this help screen")
				.setGravity(GuideView.Gravity.center)
				.setDismissType(GuideView.DismissType.outside)
				.setTargetView((findViewById(R.id.help)))
				.setGuideListener(new GuideView.GuideListener() {
					@Override
					public void onDismiss(View view) {
						switch (view.getId()) {
							case R.id.help:
								guideBuilder
										.setTitle(null)
										.setContentText("Change Month by tapping on arrows or by swiping right or left")
										.setTargetView(calendarView.getChildAt(0))
										.build();
								break;
							default:
								if (view.getId() == calendarView.getChildAt(0).getId()) {
									guideBuilder
											.setTitle(null)
											.setContentText("Tapping on the date will show all periods of that particular day along with attendance.\nThe ring represents today's date")
											.setTargetView(calendarView.getChildAt(1))
											.build();
								} else if (view.getId() == calendarView.getChildAt(1).getId() && monthlyCounterView.getVisibility() == View.VISIBLE) {
									guideBuilder
											.setTitle(null)
											.setContentText("This will display monthly attendance count")
											.setTargetView(monthlyCounterView)
											.build();
								} else {
									// When the panel is hidden, for example because the month
									// failed to load, the tour ends after the calendar step.
									return;
								}
						}
						// Every branch that did not return rebuilds the guide from the retargeted
						// builder and shows it.
						guideView = guideBuilder.build();
						guideView.show();
					}
				});
		guideView = guideBuilder.build();
		guideView.show();
	}

	@Override
	public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
		String dd, mm, yy, dateString;
		// The selected day is turned into a Calendar only to read its weekday.
		Date dateObject = date.getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateObject);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		// Sundays are treated as holidays
		if (day == Calendar.SUNDAY) {
			// Selecting a Sunday opens nothing; only a long toast is shown.
			AppUtils.showToast(getApplicationContext(), "You have selected Holiday", Toast.LENGTH_LONG);
		} else {
			mm = (String) DateFormat.format("MM", dateObject);
			yy = (String) DateFormat.format("yyyy", dateObject);
			dd = (String) DateFormat.format("dd", dateObject);
			// Builds a year-month-day string with a zero-padded month and day, so month 3 and day
			// 5 appear as -03-05 after the four-digit year.
			dateString = yy + "-" + mm + "-" + dd;
			// The detail screen receives the same student id that the monthly counts use.
			Intent intent = new Intent(getApplicationContext(), AttendancePeriodDetailActivity.class);
			intent.putExtra("Student_id", studentId);
			intent.putExtra("Attendance_date", dateString);
			startActivity(intent);
		}
	}


}
