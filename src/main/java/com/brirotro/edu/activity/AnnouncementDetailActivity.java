/*
 * Shows one announcement, identified by the "announcementID" intent extra. When the network is up
 * the record comes from the server, and otherwise from the local SchoolDataAccess cache.
 * fetchFromServer parses the JSON reply into the shared announcement field and saves it to the
 * cache. showCachedAnnouncement instead reads the field from the cache. Both then call
 * dismissPopupAd, which fills every view from that field. Pulling the swipe layout runs
 * fetchFromServer again. Admins and faculty also get read counts that open
 * AnnouncementStatusViewActivity and an edit action that opens AddAnnouncementActivity. A
 * successful edit closes this screen with RESULT_OK.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.Notice;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AdWebViewClient;
import com.brirotro.edu.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The class is registered as the swipe layout's refresh listener in onCreate, and its a() method
 * re-fetches the announcement.
 */
public class AnnouncementDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	TextView noRecordView,titleView,senderView,dateView,unpublishedView;
	ImageView iconView;
	WebView webView;
	View mainContainer,webViewContainer,countStatusContainer;
	String announcementId;
   /**
    * Holds the record on screen. It is null until a cache read or a server parse succeeds, and the
    * failure handler uses it to choose between a full error screen and a toast.
    */
   Notice announcement;
   /**
    * Captured in onCreateOptionsMenu and possibly still null when dismissPopupAd first runs, which
    * is why that method checks it before use.
    */
   MenuItem editMenuItem;
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * Kept so onStop removes the same listener instance that dismissPopupAd last added.
    */
   private ViewTreeObserver.OnScrollChangedListener scrollListener;
   /**
    * Set just before the description is loaded, so the first URL callback lets the WebView handle
    * it and clears the flag; every later URL goes to an external app.
    */
   private boolean ignoreNextUrl2;
   private SchoolDataAccess announcementDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_detail);
		loadAd(findViewById(R.id.adView),63);
		ApiClient.getInstance().createServiceWithInterceptor();

		noRecordView=(TextView)findViewById(R.id.noRecordTextView);
		iconView=(ImageView)findViewById(R.id.ivIcon);
		titleView=(TextView)findViewById(R.id.tvTitle);
		senderView=(TextView)findViewById(R.id.tvSender);
		dateView=(TextView)findViewById(R.id.tvDate);
		unpublishedView=(TextView)findViewById(R.id.tvUnpublished);
		mainContainer=findViewById(R.id.exam_mainContainer);
		webViewContainer=findViewById(R.id.containerWebView);
		webView=(WebView) findViewById(R.id.webView);
		countStatusContainer=findViewById(R.id.containerCountStatus);
		swipeRefreshLayout= (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.purple);
		swipeRefreshLayout.setOnRefreshListener(this);
		setToolbarTitle(getString(R.string.title_activity_announcement_detail));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Without an id there is nothing to fetch or look up, so the screen closes at once. The
		// return keeps the DAO setup and loading below from running.
		if(getIntent().getStringExtra("announcementID")==null){
			Toast.makeText(this,R.string.toast_something_went_wrong,Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else announcementId=getIntent().getStringExtra("announcementID");

		announcementDao = new SchoolDataAccess(getApplicationContext());

		/*
		* Fetch the announcement from the server when online,
		* otherwise fall back to the cached record
		* */
		 if(AppUtils.isNetworkAvailable(getApplicationContext())) fetchFromServer();
		 else showCachedAnnouncement();
	}

	/**
	 * Reads the copy saved by an earlier successful fetch for this user. A record with an empty
	 * description counts as missing and shows the no-connection message instead of the details.
	 */
	private void showCachedAnnouncement() {
		 announcement = announcementDao.getAnnouncement(currentUser.masterUid,announcementId);

		// check if a valid announcement is there or not
		if(announcement!=null && !TextUtils.isEmpty(announcement.details))
			dismissPopupAd();
		else {
			noRecordView.setText(R.string.no_record_tv_no_connection);
			noRecordView.setVisibility(View.VISIBLE);
			mainContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs at start and on every pull. The network check repeats here because a pull can happen
	 * after connectivity drops, and then the swipe spinner must be stopped or it keeps spinning.
	 */
	private void fetchFromServer() {
		if(!AppUtils.isNetworkAvailable(getApplicationContext())){
			if (swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
			AppUtils.showNoInternetToast(getApplicationContext());
			return;
		}

		if (!swipeRefreshLayout.isRefreshing())// with pull to refresh progress dialog is not required
        progressDialog.show();

        Call<ResponseBody> popupAdCall = ApiClient.getInstance().getApiService().getAnnouncementDetailById(currentUser.token,announcementId);
        popupAdCall.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
               // Both indicators are cleared here whichever one was shown, so the first load and a
               // pull end the same way.
               if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
               if (progressDialog.isShowing())
                        progressDialog.dismiss();
                try {
                    // The body is read as text and parsed by hand. Any status other than "ok"
                    // replaces the details with the server's "messages" text.
                    JSONObject jsonObject=new JSONObject(response.body().string());
                   if(!jsonObject.getString("status").equalsIgnoreCase("ok")){
                        noRecordView.setText(jsonObject.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                        mainContainer.setVisibility(View.GONE);
                        return;
                   }

                    // Parsed into a local first, so a Gson call that throws leaves the previously
                    // shown record in announcement.
                    Notice parsed = new Gson().fromJson(jsonObject.getString("data"),Notice.class);
                    announcement = parsed;
                    // Gson yields null when "data" is JSON null, and dismissPopupAd needs a
                    // non-null record to render.
                    if(announcement==null){
						noRecordView.setText(R.string.toast_something_went_wrong);
						noRecordView.setVisibility(View.VISIBLE);
						mainContainer.setVisibility(View.GONE);
						return;
					}

					//Save data in local DB
					announcementDao.saveAnnouncementDetail(currentUser.masterUid,announcement);
					dismissPopupAd();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() reports true, this handler stops after the base call and
                // leaves the indicators and views untouched.
                if (isRetrying()) return;

				if (swipeRefreshLayout.isRefreshing())
					swipeRefreshLayout.setRefreshing(false);
				if (progressDialog.isShowing())
						progressDialog.dismiss();

				/*
				* If the cached data is available, keep showing it
				* and only report the error in a toast
				* */
				if(announcement==null ){
					noRecordView.setText(R.string.server_error);
					noRecordView.setVisibility(View.VISIBLE);
					mainContainer.setVisibility(View.GONE);
				}else
					Toast.makeText(getApplicationContext(),R.string.server_error,Toast.LENGTH_SHORT).show();
			}
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_announcement_detail, menu);
		// Kept so dismissPopupAd can show the item only for unpublished announcements.
		editMenuItem=menu.findItem(R.id.editAnnouncement);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

			case R.id.editAnnouncement:
				editAnnouncement(announcement);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The three count rows pass 0 for parent, 1 for student and 2 for faculty as the status
	 * screen's starting tab.
	 */
	public void onClickStatusCountParent(View view) {
		openStatusView(0);
	}

	public void onClickStatusCountStudent(View view) {
		openStatusView(1);
	}

	public void onClickStatusCountFaculty(View view) {
		openStatusView(2);
	}

	public void openStatusView(int defaultPos){
		// onCreate has already refused a null id, so this check only stops an empty one.
		if(TextUtils.isEmpty(announcementId)){
			Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(getApplicationContext(), AnnouncementStatusViewActivity.class);
		i.putExtra("announcement_id",announcementId);
		i.putExtra("tab",defaultPos);
		startActivity(i);
	}

	void editAnnouncement(final Notice notice){
		// only admins and faculty with edit rights may edit
		boolean canEdit = (currentUser.isAdmin() || currentUser.isFaculty()) && getUserProfile() != null
				&& getUserProfile().announcements.edit == 1;
		if(!canEdit){
			Toast.makeText(this, R.string.toast_no_rights_edit_announcement, Toast.LENGTH_SHORT).show();
			return;
		}

		// A description containing any of these tag fragments needs confirmation first. For
		// example, "<p>Hi</p>" shows the warning dialog, while plain "Hi" goes straight to the
		// edit screen.
		String text = notice.details;
		boolean showWarning = (text.contains("<br /") ||
				text.contains("<p>") ||
				text.contains("<b>") ||
				text.contains("<i>") ||
				text.contains("<u>")
		);

		if(showWarning){
			(new AlertDialog.Builder(this))
					.setTitle("Edit Warning")
					.setMessage(R.string.announcement_edit_warning)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openEditScreen(notice);
						}
					}).create().show();
		}
		else openEditScreen(notice);

	}

	private void openEditScreen(Notice notice) {
		Intent intent = new Intent(this, AddAnnouncementActivity.class);
		// The id travels as a string, and the role, attachment and class lists travel as Gson JSON
		// strings, not as objects.
		intent.putExtra("announcementId",String.valueOf(notice.id));
		intent.putExtra("announcementDateTime",notice.date);
		intent.putExtra("announcementTitle",notice.title);
		intent.putExtra("announcementDetail",notice.details);
		intent.putExtra("smsText",notice.smsText);

		String users = new Gson().toJson(notice.selectedRoles);
		intent.putExtra("announcementSelectedRoles",users);

		users = new Gson().toJson(notice.attachments);
		intent.putExtra("attachments",users);

		users = new Gson().toJson(notice.selectedClasses);
		intent.putExtra("announcementSelectedClass",users);

		// Request code 2 is one of the two codes onActivityResult treats as a finished edit.
		startActivityForResult(intent,2); // 2 for edit
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes 1 and 2 with RESULT_OK both close this screen and hand RESULT_OK back to its
		// caller. Only code 2 is started in this class.
		if((requestCode==1 || requestCode==2) && resultCode==RESULT_OK){
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	/**
	 * Lists the attachments by name in a dialog. Tapping a row downloads that attachment with the
	 * user's apiKey, and an empty key shows "Invalid User!" instead.
	 */
	public void onClickViewAttachments(View view) {
		View contentView= getLayoutInflater().inflate(R.layout.custom_dialog_list,null);
		((TextView) contentView.findViewById(R.id.tv_dialog_title)).setText("Attachments");
		final AlertDialog builder = new AlertDialog.Builder(this)
				.setView(contentView).create();

		ListView listView= (ListView) contentView.findViewById(R.id.listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				if(currentUser.token.equals("")){
					Toast.makeText(AnnouncementDetailActivity.this,"Invalid User!",Toast.LENGTH_SHORT).show();
				}
				else AppUtils.downloadAttachment(AnnouncementDetailActivity.this, announcement.attachments.get(pos).attachmentId, announcement.attachments.get(pos).fileName, currentUser.token);
			}
		});

		// The adapter reads announcement.attachments directly rather than a copy, so the click
		// position and the row position index the same list.
		listView.setAdapter(new BaseAdapter(){
			LayoutInflater inflater = getLayoutInflater();

			@Override
			public int getCount() {
				return announcement.attachments.size();
			}

			@Override
			public Object getItem(int i) {
				return announcement.attachments.get(i);
			}

			@Override
			public long getItemId(int i) {
				// Every row reports id 0, so rows are addressed by position only.
				return 0;
			}

			@Override
			public View getView(int i, View oldView, ViewGroup viewGroup) {
				ViewHolder holder;
				// Rows are recycled. A row is inflated and given a ViewHolder only when none is
				// passed in; otherwise the holder stored in its tag is reused.
				if (oldView == null) {
					oldView = inflater.inflate(R.layout.dialog_row_attachment, viewGroup, false);
					holder = new ViewHolder(oldView);
					oldView.setTag(holder);
				} else {
					holder = (ViewHolder) oldView.getTag();
				}

				holder.titleView.setText(announcement.attachments.get(i).fileName);

				return oldView;
			}

			class ViewHolder {
				TextView titleView;

				ViewHolder(View view) {
					titleView = (TextView) view.findViewById(R.id.tvTitle);
				}
			}
		});

		builder.show();
	}

	@Override
	protected void onStop() {
		// Removes the listener instance that dismissPopupAd last stored in scrollListener.
		swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		super.onStop();
	}

	@Override
	public void onRefresh() {
		fetchFromServer();
	}

    /**
     * Renders announcement into the views, so callers must have set it to a non-null record first.
     * The scroll listener lets the swipe layout start a pull only while the WebView's scroll
     * offset is 0, so scrolling back up through the text does not trigger a refresh.
     */
    void dismissPopupAd(){
        //receiving scroll event
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener=new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
            }
        });

        noRecordView.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);

		// The edit item appears only when publishStatus is "0", which this screen also marks as
		// unpublished. An empty or any other status hides it.
		if(editMenuItem !=null)
			editMenuItem.setVisible(announcement!=null
					&& !TextUtils.isEmpty(announcement.isPublished) && announcement.isPublished.equalsIgnoreCase("0"));
	    titleView.setText(announcement.title);

		// When sentBy is empty, the sender line keeps whatever visibility the layout gives it.
		if(!TextUtils.isEmpty(announcement.sentBy)) {
			senderView.setText(Html.fromHtml("<b>Sent By: </b>"+announcement.sentBy));
			senderView.setVisibility(View.VISIBLE);
		}

	    try {
		    // The stored dateTime is parsed in the "yyyy-MM-dd HH:mm:ss" pattern with an English
		    // locale and reformatted for display. If parsing fails, the raw string is shown as it
		    // is.
		    SimpleDateFormat originalDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		    SimpleDateFormat disPlayDateFormat=AppUtils.getDisplayDateFormat();
		    Date date=originalDateFormat.parse(announcement.date);
		    String formattedDate=disPlayDateFormat.format(date);
		    dateView.setText(formattedDate);
	    } catch (ParseException e) {
		    dateView.setText(announcement.date);
		    e.printStackTrace();
	    }

		if(!TextUtils.isEmpty(announcement.isPublished) && announcement.isPublished.equalsIgnoreCase("0"))
			unpublishedView.setVisibility(View.VISIBLE);

	    // senderType is matched case-insensitively. Faculty, staff and system each get their own
	    // icon, and any other value falls to the default icon.
	    switch (announcement.type.toLowerCase()) {
		    case "faculty":
			    iconView.setImageResource(R.drawable.ic_teacher_announcement);
			    iconView.setBackgroundResource(R.drawable.circle_orange_filled);
			    break;

		    case "staff":
			    iconView.setImageResource(R.drawable.ic_admin_announcement);
			    iconView.setBackgroundResource(R.drawable.circle_orange_filled);
			    break;

		    case "system":
			    iconView.setImageResource(R.drawable.ic_system_announcement);
			    iconView.setBackgroundResource(R.drawable.circle_purple);
			    break;

		    default:
			    iconView.setImageResource(R.drawable.ic_original_admin_announcement);
			    iconView.setBackgroundResource(R.drawable.circle_orange_filled);
			    break;
	    }

	    // An empty description hides the whole WebView area. Otherwise the progress dialog is
	    // shown and handed to the WebView client.
	    if(TextUtils.isEmpty(announcement.details))
		    webViewContainer.setVisibility(View.GONE);
	    else {
		    progressDialog.show();
		    webView.setWebViewClient(new AdWebViewClient(progressDialog,this){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String inputUrl) {
                    // let the first load through; later links open in an external app
                    if( ignoreNextUrl2 ){
                        ignoreNextUrl2 = false;
                        return false;
                    }
                    // Later links open through ACTION_VIEW when some app can handle them. If none
                    // can, returning false lets the WebView load the link itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inputUrl));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
					    return true;
                    }

                    return false;
                }
            });

            ignoreNextUrl2 = true;
		    webView.loadDataWithBaseURL(null, announcement.details, null, "UTF-8", null);
	    }

		// Counts show only for admins and faculty while online, each as viewed over total. For
		// example, 12 viewed out of 40 parents reads "12/40".
		if((currentUser.isAdmin() || currentUser.isFaculty())
				&& AppUtils.isNetworkAvailable(getApplicationContext())) {
			countStatusContainer.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvCountParent)).setText(announcement.seenUser.parent+ "/" + announcement.totalUser.parent);
			((TextView) findViewById(R.id.tvCountStudent)).setText(announcement.seenUser.student + "/" + announcement.totalUser.student);
			((TextView) findViewById(R.id.tvCountFaculty)).setText(announcement.seenUser.staff + "/" + announcement.totalUser.staff);
		}

		// Attachments
		findViewById(R.id.tvViewAttachments).setVisibility(announcement!=null
				&& announcement.attachments!=null
				&& announcement.attachments.size()>0 ? View.VISIBLE : View.GONE);

    }
}
