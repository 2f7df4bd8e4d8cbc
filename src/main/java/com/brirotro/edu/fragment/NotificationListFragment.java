/*
 * Shows the user's notifications in a paged, pull-to-refresh list that mixes ordinary
 * notifications with ads, and sends each tap to the matching screen or action. onCreateView wires
 * the RecyclerView, two scroll listeners, the adapter callbacks and the contextual action mode. It
 * then loads page 1 from the server, or, when offline, fills the list from the local
 * SchoolDataAccess store for parents and students. loadNotifications is the one path that fetches
 * pages: it replaces the shared notifications list on page 1, appends on later pages, mirrors each
 * page into the local store and advances pageNumber. Ad rows are reported as viewed once they are
 * fully visible and logged when clicked, and a click can open a link, the dialer or an inquiry
 * dialog that first fetches the user's contact details. A long press starts a multi-select mode
 * whose delete action trashes the selected items on the server and then removes them locally.
 */
package com.brirotro.edu.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import com.brirotro.edu.activity.AttendancePeriodDetailActivity;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.adapter.NotificationAdapter;
import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own SwipeRefreshLayout listener, so a pull-down calls onRefresh, which
 * restarts paging at page 1.
 */
public class NotificationListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    // Ad view reporting states, stored in Notification.position
    public static int viewStateFailed = 0;
    /**
     * Only items still at viewStateFailed are picked up by the scroll listener. A report that came
     * back as failed is therefore sent again on a later scroll, while an ad already marked seen is
     * not sent again.
     */
    public static int viewStateSeen = 1;
    /**
     * recordView sets this before its request goes out, so scroll events that arrive while the
     * report is in flight skip that ad.
     */
    public static int viewStatePending = -1;

    /**
     * Set in onCreate from the host activity and used by every callback below. Several places cast
     * it to SuperActivity, so the fragment only works inside that activity type.
     */
    private Context context;
    private TextView emptyTextView;
    private ProgressBar loadingBar;
    /**
     * Holds the last fragment pushed on top of this list from an announcement or placement tap.
     */
    private Fragment currentFragment = null;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NotificationAdapter adapter;
    /**
     * Built in onCreateView before the adapter, which receives it in its constructor.
     */
    private NotificationAdapter.NotificationListener itemClickListener;

    /**
     * Snapshot of the adapter's selection, taken when a delete is confirmed. The delete response
     * reads it again to remove those rows from the store and the adapter.
     */
    List<Notification> selectedItems;
    /**
     * Holds the most recently parsed page; it is replaced on every successful page response.
     */
    private ArrayList<Notification> fetchedItems;
    /**
     * Filled by contactCallback from the user lookup and used to prefill the ad inquiry dialog.
     * They stay null until the first successful lookup.
     */
    private String userName, userPhone, userEmail;

    /**
     * Local database access, used for the offline fallback, marking items read, caching each
     * fetched page and deleting trashed items.
     */
    private SchoolDataAccess notificationStore;
    /**
     * This same list instance is handed to the adapter, so every change here needs a matching
     * notify call. The ad scroll listener also indexes it with adapter positions.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * The next page to request. It starts at 1, goes up by one after each ok response, and goes
     * back to 1 on refresh, on a swipe in progress, or when a delete empties the list.
     */
    private int pageNumber = 1;
    /**
     * True from the long press that starts the action mode until onDestroyActionMode. While it is
     * true, a tap toggles selection instead of opening the item.
     */
    private boolean multiSelectActive = false;
    /**
     * Once a contact lookup succeeds, later inquiry clicks open the dialog straight away without
     * another request.
     */
    private boolean contactLoaded = false;
    /**
     * While true, the scroll listener stops turning pull-to-refresh back on, so it stays disabled
     * during multi-select.
     */
    boolean actionModeActive = false;

    /**
     * Id of the most recently clicked ad. The inquiry submit sends it, so an inquiry is tied to
     * the last ad the user tapped.
     */
    private long selectedAdId;
    /**
     * Shared scratch fields, overwritten by each recordView and logAdImpression call.
     */
    JSONObject requestJson;
    RequestBody requestBody;

    /**
     * Handle returned by startSupportActionMode. A tap in multi-select invalidates it to refresh
     * the title and the delete item.
     */
    private ActionMode actionMode;
    private android.support.v7.view.ActionMode.Callback actionModeCallback;

    /**
     * Built once in onCreateView and reused for every contact lookup started from an inquiry ad,
     * whichever of the two endpoints was called.
     */
    private ApiCallback<ResponseBody> contactCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the context is ready for everything that view
        // setup creates.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // Runs before any request this view enqueues, including the page-1 load at the end of this
        // method.
        ApiClient.getInstance().createServiceWithInterceptor();
        // The store is opened here, before the offline branch at the end of this method reads from
        // it.
        notificationStore = new SchoolDataAccess(context);
        emptyTextView = (TextView) rootView.findViewById(R.id.noRecordTextView);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.progressbar_loading);
        // Uses screen number 7, the same screen_id that recordView sends with each ad view report.
        loadAd(rootView.findViewById(R.id.adView), 7);

        // Clear the pending push notification when this screen is visible
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(12345);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.notification_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        // The page and count passed in are ignored; loadNotifications uses its own pageNumber.
        // When offline, this listener returns quietly instead of letting loadNotifications show a
        // toast on every scroll.
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(context))
                    return;

                loadNotifications();
            }
        };


        recyclerView.addOnScrollListener(scrollListener);
        // A second listener that tracks the range of fully visible rows and reports ad views over
        // that range.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // These hold the range from the latest onScrolled. A report that runs before any
            // scroll uses the default 0 to 0.
            int firstVisible, lastVisible;
            // Set on the first onScrolled and never cleared, so onScrolled reports ads only once.
            // After that, reports come from the idle state change.
            boolean scheduled = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // When a fling or drag comes to rest, the ads now fully on screen are
                        // reported.
                        recordVisibleAds();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                if (!actionModeActive) {
                    // Pull-to-refresh is enabled only when the first row is fully visible, so a
                    // downward pull in mid-list scrolls instead of refreshing.
                    refreshLayout.setEnabled(firstVisible == 0);
                }
                if (scheduled) return;
                scheduled = true;
                recordVisibleAds();
            }

            // Reports a view for every fully visible ad not yet reported
            void recordVisibleAds() {
                // The catch below absorbs any index outside the list, such as -1 when no row is
                // fully visible. That ends the report for this pass only.
                if (notifications.isEmpty()) return;
                try {
                    for (int i = firstVisible; i <= lastVisible; i++) {
                        // For example, a row at position 3 with isAd 1 and position 0 is sent to
                        // recordView. recordView marks it -1 at once, so the next idle event skips
                        // it until the report settles.
                        if (notifications.get(i).isAd == 1 && notifications.get(i).position == viewStateFailed) {
                            recordView(notifications.get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Parses the first element of data into the contact fields. The name joins first and last
        // with a space only when the last name is non-empty: A and "" give "A", while A and B give
        // "A B".
        contactCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // The progress dialog shown before the lookup is closed before parsing, so a parse
                // error cannot leave it on screen.
                if (progressDialog.isShowing()) progressDialog.dismiss();

                try {
                    String responseString = response.body().string();
                    JSONObject responseJson = new JSONObject(responseString);
                    // Only an ok status fills the fields and sets contactLoaded. For any other
                    // status the dialog below still opens, with whatever values the fields already
                    // hold.
                    if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject jsonObject = responseJson.getJSONArray("data").getJSONObject(0);
                        userName = jsonObject.getString("first_name") + (TextUtils.isEmpty(jsonObject.getString("last_name")) ? "" : " " + jsonObject.getString("last_name"));
                        userPhone = jsonObject.getString("phone_no");
                        userEmail = jsonObject.getString("email");
                        contactLoaded = true;
                    }
                } catch (Exception e) {
                    // Parse failures are shown in the empty-state text and the flow continues to
                    // the dialog.
                    emptyTextView.setText(R.string.toast_parsing_error);
                    emptyTextView.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
                // The dialog opens after every response, whether the lookup succeeded or not, so
                // the user can still type their details by hand.
                showInquiryDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // Unless isRetrying() reports true, a failure closes the progress dialog and still
                // opens the inquiry dialog with whatever contact fields are already stored.
                if (isRetrying())
                    return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                showInquiryDialog();
            }
        };

        itemClickListener = new NotificationAdapter.NotificationListener() {
            @Override
            public void onItemClick(Notification notification, int position) {

                // A normal tap opens the item; in multi-select the else branch toggles its
                // selection instead.
                if (!multiSelectActive) {

                    String notificationId = String.valueOf(notification.id);
                    String target = notification.target;

                    // Only an unread item ("0" after trimming) is marked read, and only when
                    // online. The local store, the server, the in-memory object and the row are
                    // all updated. An offline tap still opens the item but leaves it unread
                    // everywhere.
                    if (notification.notifIsRead.trim().equalsIgnoreCase("0") && AppUtils.isNetworkAvailable(context)) {
                        notificationStore.updateNotificationRead(notificationId, "1");
                        markNotificationRead(notificationId);
                        notification.notifIsRead = "1";
                        adapter.notifyItemChanged(position);
                    }


                    // type chooses the destination, and target carries the id that the destination
                    // needs.
                    switch (notification.type) {

                        // Announcement
                        case 0:

                            // Staff and faculty with loaded user details are blocked when their
                            // announcements view permission is 0. Other roles, or a null
                            // getUserDetails(), go through.
                            if ((userSession.isStaff() || userSession.isFaculty()) && (getUserDetails() != null) && (getUserDetails().announcements.view == 0)) {
                                Toast.makeText(context, R.string.toast_no_rights_view_announcement, Toast.LENGTH_SHORT).show();
                            } else {
                                currentFragment = new AnnouncementListFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("Announcement_id", target);
                                currentFragment.setArguments(bundle);

                                // The fragment is added over this list and put on the back stack,
                                // so Back returns here. commitAllowingStateLoss lets the commit go
                                // ahead even after the activity has saved its state.
                                FragmentTransaction fragmentManager = ((SuperActivity) context).getSupportFragmentManager().beginTransaction();
                                fragmentManager.addToBackStack(null);
                                fragmentManager.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                fragmentManager.add(R.id.fragment_container, currentFragment).commitAllowingStateLoss();
                            }
                            break;

                        // Result
                        case 1:
                            if ((userSession.isStaff() || userSession.isFaculty()) && (getUserDetails() != null) && (getUserDetails().result.view == 0)) {
                                Toast.makeText(context, R.string.toast_no_rights_view_result, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent orderIntent = new Intent(context, ResultDetailActivity.class);
                                orderIntent.putExtra("Result_id", target);
                                orderIntent.putExtra("fromNotificationScreen", true);
                                startActivityForResult(orderIntent, 1);
                            }
                            break;

                        // Exam
                        case 2:
                            if ((userSession.isStaff() || userSession.isFaculty()) && (getUserDetails() != null) && (getUserDetails().examination.view == 0)) {
                                Toast.makeText(context, R.string.toast_no_rights_view_exam, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent orderIntent = new Intent(context, ExamDetailsActivity.class);
                                orderIntent.putExtra("Exam_id", target);
                                startActivityForResult(orderIntent, 1);
                            }
                            break;

                        // Attendance
                        case 3:
                            // Attendance needs the network because openAttendance must first fetch
                            // the record to learn which student and date to show.
                            if (AppUtils.isNetworkAvailable(context))
                                openAttendance(target);
                            else
                                AppUtils.showNoInternetToast(context);
                            break;

                        // Fees
                        case 4:
                            // Fees has no role or permission check; target is passed on as the
                            // student id.
                            Intent feesIntent = new Intent(context, FeesDetailActivity.class);
                            feesIntent.putExtra("Student_id", target);
                            startActivityForResult(feesIntent, 1);
                            break;

                        // Placement
                        case 5:
                            // Parents are refused outright, and staff or faculty need the
                            // placement view permission. target must hold a decimal integer here,
                            // because Integer.parseInt throws NumberFormatException otherwise.
                            if (userSession.isParent()) {
                                Toast.makeText(context, "Sorry! Parent user can't access " + getString(R.string.text_dashboard_label_placement) + "!", Toast.LENGTH_SHORT).show();
                            } else if (((userSession.isStaff() || userSession.isFaculty()) && getUserDetails() != null) && getUserDetails().placement.view == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_placement, Toast.LENGTH_SHORT).show();
                            } else {
                                currentFragment = new CompanyListFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", Integer.parseInt(target));
                                currentFragment.setArguments(bundle);

                                FragmentTransaction fragmentManager = ((SuperActivity) context).getSupportFragmentManager().beginTransaction();
                                fragmentManager.addToBackStack(null);
                                fragmentManager.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                fragmentManager.add(R.id.fragment_container, currentFragment).commitAllowingStateLoss();
                            }
                            break;
                        case 6:
                            // For parents, the student id from target is set before opening menu
                            // item 33. Other roles open it with the current selection.
                            if (userSession.isParent())
                                ((SuperActivity) getActivity()).setStudentId(target);
                            ((SuperActivity) getActivity()).openMenuItem(33);
                            break;
                        default:
                            break;
                    }
                } else {
                    // invalidate() makes the action mode run onPrepareActionMode again, which
                    // updates the selected count in the title and shows or hides the delete item.
                    notification.selected = (!notification.selected);
                    actionMode.invalidate();
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onItemLongClick(Notification notification, int position) {

                // A long press only starts the mode and sets multiSelectActive. Further long
                // presses while the mode is active do nothing here.
                if (!multiSelectActive) {
                    actionMode = ((SuperActivity) context).startSupportActionMode(actionModeCallback);
                    multiSelectActive = true;
                }
            }

            @Override
            public void onAdClick(Notification notification, int position) {

                // Every ad click is logged first, whatever its type. The ad id is then kept so a
                // later inquiry submit can refer to it.
                logAdImpression(notification);
                selectedAdId = notification.id;

                // Ad type 1 opens target as a URL if some app can handle it, 2 opens the inquiry
                // flow and 3 dials target. Other types are only logged.
                switch (notification.type) {

                    case 1:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.target));
                        if (intent.resolveActivity(context.getPackageManager()) != null)
                            startActivity(intent);
                        else
                            Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        // Contact details already loaded make the lookup unnecessary, so the
                        // dialog opens directly.
                        if (contactLoaded) {
                            showInquiryDialog();
                            return;
                        }
                        if (!AppUtils.isNetworkAvailable(context)) {
                            AppUtils.showNoInternetToast(context);
                            return;
                        }
                        // contactCallback dismisses this progress dialog in both its response and
                        // failure paths.
                        progressDialog.show();
                        // The role is lowercased so matching ignores case. Staff and faculty both
                        // query the user endpoint as "staff", and students use the student search
                        // endpoint.
                        switch (userSession.type.toLowerCase()) {
                            case "staff":
                            case "faculty":
                                ApiClient.getInstance().getApiService().onGetUser(userSession.token, "staff", userSession.masterUid).enqueue(contactCallback);
                                break;
                            case "parent":
                                ApiClient.getInstance().getApiService().onGetUser(userSession.token, "parent", userSession.masterUid).enqueue(contactCallback);
                                break;
                            case "student":
                                ApiClient.getInstance().getApiService().getStudentSearchByUserId(userSession.token, userSession.masterUid).enqueue(contactCallback);
                                break;
                        }
                        break;

                    case 3:
                        AppUtils.dialPhone(context, notification.target);
                        break;
                }
            }
        };

        // The adapter gets the same list object the fragment mutates, so rows added later show up
        // once the adapter is notified.
        adapter = new NotificationAdapter(context, notifications, itemClickListener);
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.purple);
        refreshLayout.setOnRefreshListener(this);

        // Must run before any long press, because onItemLongClick passes actionModeCallback to
        // startSupportActionMode.
        setupActionMode();

        // Online, page 1 comes from the server. Offline, parents and students see their cached
        // rows, with the no-connection image if none are cached. Every other role gets only the
        // no-connection image.
        if (AppUtils.isNetworkAvailable(context)) {
            loadNotifications();
        } else if (userSession.isParent() || userSession.isStudent()) {
            notifications.addAll(notificationStore.getNotifications(userSession.masterUid));
            if (notifications.size() == 0) {
                emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                emptyTextView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            emptyTextView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Marks the ad pending, then posts its id, screen 7 and the viewer. An ok status marks it
     * seen. Any other status, a parse error or a failure with no retry puts it back to failed, so
     * a later idle scroll tries again. When offline, the method returns without touching the
     * state, so the ad stays eligible.
     */
    private void recordView(final Notification ad) {

        if (!AppUtils.isNetworkAvailable(context))
            return;

        ad.position = viewStatePending;
        requestJson = new JSONObject();

        try {
            requestJson.put("ad_content_id", String.valueOf(ad.id));
            requestJson.put("screen_id", String.valueOf(7));
            requestJson.put("viewed_by", userSession.masterUid);
            // The body is the UTF-8 bytes of the JSON, sent as application/json.
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // A null progress dialog is passed because view reports run in the background with no
        // blocking UI.
        ApiClient.getInstance().getApiService().updateadviewstate(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                        ad.position = viewStateSeen;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ad.position = viewStateFailed;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) return;
                ad.position = viewStateFailed;
            }
        });
    }

    /**
     * Records an ad click. Nothing is shown and both the response and the failure are ignored, and
     * when offline the click goes unlogged. The token is sent both as the header argument and
     * inside the body.
     */
    private void logAdImpression(final Notification ad) {

        if (!AppUtils.isNetworkAvailable(context))
            return;

        requestJson = new JSONObject();
        try {
            requestJson.put("token", userSession.token);
            requestJson.put("user_id", userSession.masterUid);
            requestJson.put("ad_id", String.valueOf(ad.id));
            requestJson.put("ad_view_id", "1");
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        ApiClient.getInstance().getApiService().clickAd(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(null) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

            }
        });
    }

    /**
     * Builds a new dialog on each call, prefilled from the cached contact fields. Submit validates
     * the input and posts it to saveInfo together with selectedAdId.
     */
    private void showInquiryDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_ad_inquiry, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        final AppCompatButton submitButton = (AppCompatButton) view.findViewById(R.id.btnSend);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden using the focused field's window token before dismissing,
                // so it does not stay up over the list.
                View focus = dialog.getCurrentFocus();
                if (focus != null) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                if (dialog != null) dialog.dismiss();
            }
        });

        ((EditText) view.findViewById(R.id.etUserName)).setText(userName);
        ((EditText) view.findViewById(R.id.etUserContact)).setText(userPhone);
        ((EditText) view.findViewById(R.id.etUserEmail)).setText(userEmail);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideKeyboard();
                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                    return;
                }
                // Values are read back from the dialog's fields at submit time, so anything the
                // user edited replaces the prefilled contact data.
                String name = ((EditText) view.findViewById(R.id.etUserName)).getText().toString().trim();
                String number = ((EditText) view.findViewById(R.id.etUserContact)).getText().toString().trim();
                String email = ((EditText) view.findViewById(R.id.etUserEmail)).getText().toString().trim();

                // Checks run in order: name, then number, then email. Email is optional: an empty
                // value passes, and a non-empty one must satisfy AppUtils.isValidEmail.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, "Please enter your name!", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(number)) {
                    Toast.makeText(context, "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                } else if (!(TextUtils.isEmpty(email) || (!TextUtils.isEmpty(email) && AppUtils.isValidEmail(email)))) {
                    Toast.makeText(context, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                } else {
                    ApiClient.getInstance().createServiceWithInterceptor();
                    JSONObject jsonObject = new JSONObject();
                    RequestBody inquiryBody;
                    try {
                        jsonObject.put("token", userSession.token);
                        jsonObject.put("ad_id", String.valueOf(selectedAdId));
                        jsonObject.put("name", name);
                        jsonObject.put("phone", number);
                        jsonObject.put("email", email);
                        inquiryBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                    } catch (JSONException | UnsupportedEncodingException e) {
                        Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        return;
                    }

                    progressDialog.show();
                    // This call carries the token only inside the body, not as a separate header
                    // argument.
                    ApiClient.getInstance().getApiService().saveInfo(inquiryBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            try {
                                JSONObject responseJson = new JSONObject(response.body().string());
                                // The server's message is shown whatever the status, but only ok
                                // closes the dialog. On any other status the user can correct the
                                // fields and send again.
                                Toast.makeText(context, responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                                if (responseJson.getString("status").equalsIgnoreCase("ok") && dialog != null) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                            super.onFailure(call, throwable);
                            if (isRetrying()) return;
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // Also runs when the dialog is closed by Back or an outside touch. Any exception from
        // hideKeyboard is caught and logged so the dismissal completes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                try {
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Creates the contextual action mode callback. deleteItem and selectedCount live inside that
     * callback, and it shares multiSelectActive and actionModeActive with the click and scroll
     * listeners.
     */
    private void setupActionMode() {
        actionModeCallback = new ActionMode.Callback() {

            MenuItem deleteItem;
            int selectedCount = 0;

            // Called when the action mode is created; startSupportActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((SuperActivity) getActivity()).dismissPopupAd();
                // Setting the flag before disabling refresh stops the scroll listener from turning
                // pull-to-refresh back on during the mode.
                actionModeActive = true;
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.contextual_menu_suggestion, menu);
                deleteItem = menu.findItem(R.id.item_delete);
                refreshLayout.setEnabled(false);
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The count comes from the adapter's current selection, and the delete item is
                // hidden while it is zero. For example, two toggled rows give the title "Selected
                // : 2" with delete visible.
                selectedCount = adapter.getSelectedItems().size();
                mode.setTitle("Selected : " + selectedCount);
                if (selectedCount == 0)
                    deleteItem.setVisible(false);
                else
                    deleteItem.setVisible(true);
                return false;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Delete first asks for confirmation. On Yes, the selected ids are collected as
                // strings; for example, ids 4 and 9 give the body {"ids":["4","9"]}.
                if (item.getItemId() == R.id.item_delete) {
                    new AlertDialog.Builder(context)
                            .setTitle("Confirm Delete")
                            .setMessage("Are you sure you want to delete selected items?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (!AppUtils.isNetworkAvailable(context)) {
                                        AppUtils.showNoInternetToast(context);
                                        return;
                                    } else if (!AppUtils.isNetworkAvailable(context)) {
                                        AppUtils.showNoInternetToast(context);
                                        return;
                                    }

                                    selectedItems = adapter.getSelectedItems();
                                    List<String> ids = new ArrayList<>();

                                    for (Notification n : selectedItems) {
                                        ids.add(String.valueOf(n.id));
                                    }
                                    // With nothing selected, no request is sent and the mode stays
                                    // open.
                                    if (ids.size() == 0) return;

                                    JSONObject requestBodyJson = new JSONObject();
                                    RequestBody deleteBody;
                                    try {
                                        requestBodyJson.put("ids", new JSONArray(ids));
                                        deleteBody = RequestBody.create(MediaType.parse("application/json"), requestBodyJson.toString().getBytes("UTF-8"));
                                    } catch (JSONException | UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    progressDialog.show();
                                    ApiClient.getInstance().getApiService().moveToTrash(userSession.token, deleteBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                            try {
                                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                                String responseString = response.body().string();
                                                JSONObject responseObject = new JSONObject(responseString);
                                                Toast.makeText(context, responseObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                // A non-ok status leaves the rows, the store and the
                                                // action mode unchanged after the message is shown.
                                                if (!responseObject.getString("status").equalsIgnoreCase("ok")) return;
                                                // Rows are removed from the local store before the
                                                // adapter, so they do not reappear from the cache.
                                                // If the list ends up empty, page 1 is loaded again.
                                                // Finishing the mode then clears the selection
                                                // through onDestroyActionMode.
                                                for (Notification n : selectedItems) {
                                                    notificationStore.deleteNotification(n.id);
                                                }
                                                adapter.removeItems(selectedItems);
                                                if (notifications.size() == 0) {
                                                    pageNumber = 1;
                                                    loadNotifications();
                                                }
                                                mode.finish(); // Action picked, so close the CAB
                                            } catch (Exception e) {
                                                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                                            super.onFailure(call, throwable);
                                            if (isRetrying())
                                                return;
                                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            if (progressDialog.isShowing()) progressDialog.dismiss();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("No", null)
                            .create()
                            .show();
                }
                return false;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();
                // Ending the mode clears the selection and returns taps to normal. Refresh is then
                // re-enabled whatever the scroll position, and the next scroll narrows it again to
                // the top.
                if (adapter != null) {
                    adapter.clearSelection();
                    multiSelectActive = false;
                }
                actionModeActive = false;
                refreshLayout.setEnabled(true);
            }
        };
    }

    @Override
    public void onRefresh() {
        // A refresh starts over from page 1, and the page-1 response replaces the whole list.
        pageNumber = 1;
        loadNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.notification_title));
    }

    @Override
    public void onDestroy() {
        // Closes the shared progress dialog in case a request started here is still showing it
        // when the fragment is destroyed.
        AppUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    /**
     * Fetches the page at pageNumber. When offline, it stops any refresh spinner and shows a toast
     * instead.
     */
    private void loadNotifications() {

        if (!AppUtils.isNetworkAvailable(context)) {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);

            AppUtils.showNoInternetToast(context);
            return;
        }

        // While a swipe refresh runs, the load restarts at page 1.
        if (refreshLayout.isRefreshing()) pageNumber = 1;
        // A first-page load that did not come from a swipe shows the blocking progress dialog.
        // Later pages show the smaller loading bar instead.
        if (!refreshLayout.isRefreshing() && pageNumber == 1) progressDialog.show();
        if (pageNumber != 1) loadingBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);

        ApiClient.getInstance().getApiService().getMsgNotificationInfiniteAd(userSession.token, pageNumber).enqueue(new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // On page 1, the old rows are dropped as soon as any response arrives, before
                    // its status is checked.
                    if (pageNumber == 1) {
                        notifications.clear();
                        adapter.notifyDataSetChanged();
                    }
                    String responseString = response.body().string();
                    JSONObject responseJson = new JSONObject(responseString);
                    if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                        // Two local broadcasts with dashboard_item 1 and 2 go out on every ok
                        // page.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 1));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 2));
                        fetchedItems = new ArrayList<>();
                        // Gson turns the data string into a list of Notification using the
                        // TypeToken's generic type.
                        fetchedItems = (ArrayList<Notification>) new Gson().fromJson(responseJson.getString("data"), new TypeToken<List<Notification>>() {}.getType());
                        final ArrayList<Notification> pageItems = fetchedItems;

                        // The page is saved to the store on a background thread. Rows are added on
                        // the main thread in onPostExecute, so they appear only after the save
                        // finishes.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Saving item in local database
                                notificationStore.saveNotifications(userSession.masterUid, pageItems);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // pageNumber++ below runs in this same callback right after
                                // execute(), so it has normally already moved on by the time this
                                // runs. A first page then takes the else branch; for example, an
                                // empty list plus 10 fetched rows gives notifyItemRangeInserted(0,
                                // 10).
                                if (pageNumber == 1) {
                                    notifications.addAll(pageItems);
                                    adapter.notifyDataSetChanged();

                                } else {
                                    int startPosition = notifications.size();
                                    notifications.addAll(pageItems);
                                    int newSize = notifications.size();
                                    adapter.notifyItemRangeInserted(startPosition, newSize - startPosition);
                                }
                                if (notifications.isEmpty())
                                    emptyTextView.setVisibility(View.VISIBLE);
                            }
                        }.execute();

                        // The page advances only on an ok status, so a page that failed is
                        // requested again on the next load.
                        pageNumber++;
                    } else if (pageNumber == 1) {
                        boolean ads = false;
                        for (Notification n : notifications) {
                            if (n.isAd == 0) {
                                ads = true;
                                break;
                            }
                        }
                        if (!ads && notifications != null && adapter != null) {
                            notifications.clear();
                            adapter.notifyDataSetChanged();
                        }
                        emptyTextView.setText(responseJson.getString("messages"));
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    if (notifications.size() == 0) {
                        emptyTextView.setText(R.string.toast_parsing_error);
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Both the ok and non-ok paths end here and reset all three loading indicators.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                super.onFailure(call, throwable);
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                // With nothing on screen, the error goes into the empty-state text. Otherwise a
                // toast keeps the rows already loaded visible.
                if (notifications.isEmpty()) {
                    emptyTextView.setText(context.getResources().getString(R.string.server_error));
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Tells the server an item was read. The caller has already updated the store and the row, so
     * the response is ignored. progressDialog is passed to the callback but is not shown by this
     * method.
     */
    private void markNotificationRead(String id) {

        ApiClient.getInstance().getApiService().notificationRead(userSession.token, id).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) return;
            }
        });
    }

    /**
     * Fetches the attendance records for the given id and opens a detail screen for each record
     * returned. Students start it as a plain activity; other roles start it for a result with
     * request code 1.
     */
    private void openAttendance(String attendanceId) {

        progressDialog.show();
        ApiClient.getInstance().getApiService().getAttendanceTwo(userSession.token, attendanceId).enqueue(new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String responseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject attendanceObject = data.getJSONObject(i);
                            Intent attendanceIntent = null;
                            // "Daily" (any case) selects the daily view, and any other
                            // attendanceType selects the period view.
                            if (userSession.attendanceType.equalsIgnoreCase("Daily")) {
                                attendanceIntent = new Intent(context, ViewDailyAttendanceActivity.class);
                            } else {
                                attendanceIntent = new Intent(context, AttendancePeriodDetailActivity.class);
                            }
                            attendanceIntent.putExtra("Student_id", attendanceObject.getString("user_id"));
                            attendanceIntent.putExtra("Student_name", attendanceObject.getString("first_name"));
                            attendanceIntent.putExtra("Attendance_date", attendanceObject.getString("attendance_date"));
                            if (userSession.type.equalsIgnoreCase("student"))
                                startActivity(attendanceIntent);
                            else
                                startActivityForResult(attendanceIntent, 1);
                        }
                    } else {
                        // A non-ok status is shown as a no-record toast, and no screen opens.
                        AppUtils.showToast(context, context.getResources().getString(R.string.no_record), Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // The progress dialog is dismissed whether or not parsing succeeded.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // A failure that will not be retried ends with a long server-error toast after the
                // dialog closes.
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }

        });
    }

}
