package com.brirotro.edu.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.AddAnnouncementActivity;
import com.brirotro.edu.activity.AddAnnouncementForSelectedUserActivity;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.BirthdayGreetingsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.AnnouncementAdapter;
import com.brirotro.edu.beans.Announcement;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.edu.utils.ViewAnimationUtils2;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    // View-tracking state of an ad item: not yet recorded, recorded, or request in flight
    public static int SEQUENCE_FAILED,
            SEQUENCE_VIEWED = 1,
            SEQUENCE_PENDING = -1;
    private RecyclerView recyclerView;
    private FloatingActionButton fabMain;
    private FloatingActionButton fabAddAnnouncement;
    private FloatingActionButton fabAddForUsers;
    private TextView fabAddLabel;
    private TextView fabForUsersLabel;
    private View fabBackgroundView;
    private TextView noRecordView;
    private View filterContainer;
    private View filterContent;
    private View selectionContainer;
    private ProgressBar loadMoreProgress;
    private SwipeRefreshLayout swipeRefresh;
    CustomSpinner createdBySpinner;
    CustomSpinner forUserSpinner;
    private EditText searchTitleField;
    TextView startDateView;
    TextView endDateView;
    private SimpleAdapter userSpinnerAdapter;
    /**
     * Scratch map that is reassigned for each row added to userSpinnerItems; each row is stored by
     * reference, so it must be replaced before the next row is built.
     */
    HashMap<String, String> userEntry;
    /**
     * Rows for the created-by spinner, each with "id" and "name" keys. Index 0 is the "SELECT"
     * placeholder with an empty id, so spinner position 0 means no created-by filter.
     */
    ArrayList<HashMap<String, String>> userSpinnerItems = new ArrayList<>();
    private ActionMode.Callback actionModeCallback;
    private ActionMode actionMode;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; while it is set, the scroll
     * listener leaves swipe refresh disabled.
     */
    boolean actionModeActive = false;
    /**
     * Set by a long press that starts the action mode and cleared in onDestroyActionMode; while
     * true, a tap toggles selection instead of opening the item.
     */
    private boolean selectionMode = false;
    private Context context;
    private AnnouncementAdapter announcementAdapter;
    private LinearLayoutManager layoutManager;
    private Calendar startDate, endDate;
    private SchoolDataAccess database;
    /**
     * The FAB animators are built lazily on the first toggleFabMenu call and then reused; this
     * flag keeps them from being built twice.
     */
    private boolean fabAnimationsReady = false;
    private AnimatorSet fabAnimatorSet;
    private ObjectAnimator fabRotate, addRotate, addScaleX, addScaleY, addAlpha, usersRotate, usersScaleX, usersScaleY, usersAlpha, addLabelAlpha, usersLabelAlpha, backgroundAlpha;
    /**
     * Duration in milliseconds that is applied to the whole FAB animator set.
     */
    private long animationDuration = 100L;

    /**
     * announcements is the list the adapter shows, and it is mutated in place.
     * fetchedAnnouncements holds the latest page between the Gson parse and the background save
     * and append.
     */
    private List<Announcement> announcements = new ArrayList<>(),
            fetchedAnnouncements;

    /**
     * pageNumber is the next server page to request, starting at 1. pendingAnnouncementId is taken
     * from the "Announcement_id" argument, and -1 means there is no announcement to scroll to and
     * highlight.
     */
    private int pageNumber = 1,
            pendingAnnouncementId = -1;
    /**
     * pendingScrollDone makes the online path scroll to the pending announcement only once.
     * hasUserInfo becomes true after the profile fetch succeeds, so later inquiry clicks skip the
     * network call.
     */
    private boolean pendingScrollDone = false,
            hasUserInfo = false;
    /**
     * Id of the last clicked ad; showAdInquiryDialog sends it as "ad_id".
     */
    private long lastClickedId;
    private String userName, userContact, userEmail;
    /**
     * Shared by recordAdView and recordAdClick, which each overwrite requestJson and requestBody
     * before they enqueue a call.
     */
    RequestBody requestBody;
    JSONObject requestJson;
    /**
     * Holds the selection captured when the user confirms a delete, so the response handler
     * removes exactly those items from the cache and the adapter.
     */
    List<Announcement> selectedAnnouncements;

    AnnouncementAdapter.AnnouncementListener listener;

    /**
     * Target state of the FAB menu. toggleFabMenu flips it right after starting the animation, so
     * the end listeners read the new state.
     */
    boolean fabMenuOpen = false;

    /**
     * Shared by the student, parent and staff profile requests in onAdClick. It is assigned after
     * the item listener is created, but it is only read when an ad is clicked.
     */
    private ApiCallback<ResponseBody> userInfoCallback;

    /**
     * Keeps the hosting activity as context for the fragment's lifetime, prepares the API service,
     * opens the announcement cache and asks for an options menu so the filter item is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createServiceWithInterceptor();
        database = new SchoolDataAccess(context);
        setHasOptionsMenu(true);
    }

    /**
     * Wires the list, its scroll listeners, the FAB menu and the filter panel, then starts the
     * first load. It loads from the network when a connection is available and otherwise fills the
     * list from the local cache.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);
        noRecordView = (TextView) view.findViewById(R.id.noRecordTextView);
        fabBackgroundView = view.findViewById(R.id.fab_background_view);
        fabMain = (FloatingActionButton) view.findViewById(R.id.fab);
        fabAddAnnouncement = (FloatingActionButton) view.findViewById(R.id.fab1);
        fabAddForUsers = (FloatingActionButton) view.findViewById(R.id.fab2);
        fabAddLabel = (TextView) view.findViewById(R.id.tv_fab1);
        fabForUsersLabel = (TextView) view.findViewById(R.id.tv_fab2);

        // The same value 8 is sent as "screen_id" in recordAdView.
        loadAd(view.findViewById(R.id.adView), 8);

        // The secondary FABs, their labels and the dimmed background stay GONE until
        // toggleFabMenu's animation listeners show them.
        fabBackgroundView.setVisibility(View.GONE);
        fabAddAnnouncement.setVisibility(View.GONE);
        fabAddForUsers.setVisibility(View.GONE);
        fabAddLabel.setVisibility(View.GONE);
        fabForUsersLabel.setVisibility(View.GONE);

        loadMoreProgress = (ProgressBar) view.findViewById(R.id.progressbar_endless_scroll);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_announcements);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // The add menu is shown only to staff or faculty whose announcement permission has add ==
        // 1; anyone else never sees the main FAB.
        if (((userSession.type.equals("staff")) || (userSession.type.equals("faculty"))) &&
                (getUserDetails() != null) && (getUserDetails().announcements.add == 1)) {
            fabMain.setVisibility(View.VISIBLE);
            AppUtils.attachScrollFabBehavior(recyclerView, fabMain);
        } else {
            fabMain.setVisibility(View.GONE);
        }

        createActionModeCallback();

        // Routes taps in the list: normal taps open items, taps in selection mode toggle
        // selection, long presses start selection, and ad taps run the ad action.
        listener = new AnnouncementAdapter.AnnouncementListener() {
            @Override
            public void onItemClick(Announcement item, int position) {
                // In selection mode, the else branch handles the tap and no screen is opened.
                if(!selectionMode) {
                    // Types 4 and 5 are birthday entries whose target string goes to the greetings
                    // screen, and isStudentBirthday tells it which kind. Every other type opens
                    // the detail screen.
                    if (item.type == 4) {
                        Intent intent = new Intent(context, BirthdayGreetingsActivity.class);
                        intent.putExtra("birthdayString", item.target);
                        intent.putExtra("isStudentBirthday", true);
                        startActivity(intent);
                    } else if (item.type == 5) {
                        Intent intent = new Intent(context, BirthdayGreetingsActivity.class);
                        intent.putExtra("birthdayString", item.target);
                        intent.putExtra("isStudentBirthday", false);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                        intent.putExtra("announcementID", item.id + "");
                        // Request code 3 is one of the codes that onActivityResult treats as a
                        // reason to reload from page 1.
                        startActivityForResult(intent, 3);
                    }
                } else {
                    // Flips the item's expanded flag, then invalidates the action mode so
                    // onPrepareActionMode recounts getSelectedItems and updates the title and the
                    // delete item.
                    item.expanded = !item.expanded;
                    actionMode.invalidate();
                    announcementAdapter.notifyItemChanged(position);
                }

            }

            // Starts the contextual action mode once. It does not change which items are selected,
            // so selection comes only from later taps.
            @Override
            public void onItemLongClick(Announcement item, int position) {

                // Students, parents and users without delete permission (delete != 1) get no
                // selection mode.
                if (userSession.isStudent() || userSession.isParent() || (getUserDetails() == null) || (getUserDetails().announcements.delete != 1))
                    return;

                if (!selectionMode) {
                    actionMode = ((SuperActivity) context).startSupportActionMode(actionModeCallback);
                    selectionMode = true;
                }
            }

            @Override
            public void onAdClick(Announcement item, int position) {
                // The click is reported before the action runs, and no result is awaited.
                recordAdClick(item);

                // Saved so that a later inquiry submit knows which ad it refers to, even after the
                // profile fetch completes asynchronously.
                lastClickedId = item.id;
                Intent actionIntent;
                switch (item.type) {
                    case 1:
                        // Type 1 opens the target URL. If no installed app can handle the view
                        // intent, a toast is shown and nothing starts.
                        actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.target));
                        if (actionIntent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(actionIntent);
                        } else {
                            Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // Type 2 shows the inquiry form. If the profile is already cached it opens
                        // at once; otherwise the profile is fetched first, and userInfoCallback
                        // opens the form when the fetch ends.
                        if(hasUserInfo) {
                            showAdInquiryDialog();
                            return;
                        }
                        if (!AppUtils.isNetworkAvailable(context)) {
                            AppUtils.showNoInternetToast(context);
                            return;
                        }
                        progressDialog.show();
                        // Students call listingApp, while parents and staff or faculty call
                        // onGetUser with "parent" or "staff". Any other type enqueues nothing,
                        // which leaves the progress dialog showing.
                        switch (userSession.type.toLowerCase()) {
                            case "student":
                                ApiClient.getInstance().getApiService().listingApp(userSession.token, userSession.masterUid).enqueue(userInfoCallback);
                                break;
                            case "parent":
                                ApiClient.getInstance().getApiService().onGetUser(userSession.token, "parent", userSession.masterUid).enqueue(userInfoCallback);
                                break;
                            case "faculty":
                            case "staff":
                                ApiClient.getInstance().getApiService().onGetUser(userSession.token, "staff", userSession.masterUid).enqueue(userInfoCallback);
                                break;
                        }
                        break;
                    case 3:
                        AppUtils.dialPhone(context, item.target);
                        break;
                }
            }
        };

        // Fills userName, userContact and userEmail from the first entry of "data". The inquiry
        // dialog is opened whether the fetch succeeded or not, so the user can type missing
        // details.
        userInfoCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject userInfoJson = json.getJSONArray("data").getJSONObject(0);
                        // Joins the two name parts with a space only when last_name is non-empty,
                        // so first_name "A" with last_name "B" gives "A B", and with an empty
                        // last_name gives "A".
                        userName = userInfoJson.getString("first_name") + (TextUtils.isEmpty(userInfoJson.getString("last_name")) ? "" : (" " + userInfoJson.getString("last_name")));
                        userContact = userInfoJson.getString("phone_no");
                        userEmail = userInfoJson.getString("email");
                        hasUserInfo = true;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // Runs after a parse error as well. Fields that were never filled are still null,
                // and setting null text shows an empty field.
                showAdInquiryDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While ApiCallback is retrying, this callback gives up control and leaves the
                // dialog up for the next attempt.
                if(isRetrying())
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                showAdInquiryDialog();
            }
        };

        // The adapter wraps the same announcements list, so every in-place change below must be
        // followed by a notify call.
        announcementAdapter = new AnnouncementAdapter(context, announcements, listener);

        // Asks for the next page when the scroll listener reports the end of the list. Offline it
        // does nothing, so loadAnnouncements' no-internet toast is not shown on every scroll.
        EndlessScrollListener endlessScroll = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!AppUtils.isNetworkAvailable(context))
                    return;
                loadAnnouncements();
            }
        };
        recyclerView.addOnScrollListener(endlessScroll);

        // Records a view for every ad item that is completely visible and not yet recorded
        RecyclerView.OnScrollListener adScrollListener = new RecyclerView.OnScrollListener() {

            // Fully visible range from the last onScrolled call. Either end can be -1 when no row
            // is fully visible.
            int firstVisible, lastVisible;

            // Set on the first scroll event and never cleared here, so after that, visibility
            // checks come only from the idle scroll state.
            boolean loadPending = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    return;
                checkVisibleItems();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Besides tracking the visible range, this position gates swipe refresh:
                // pull-to-refresh is enabled only while row 0 is fully visible and no action mode
                // is active.
                firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                if(!actionModeActive)
                    swipeRefresh.setEnabled((firstVisible == 0));

                if (loadPending)
                    return;

                loadPending = true;

                checkVisibleItems();
            }

            // Only ads whose sequence equals SEQUENCE_FAILED are sent. recordAdView sets the
            // sequence to pending first, so an ad cannot be sent twice while its request is
            // running.
            void checkVisibleItems() {
                if (announcements.isEmpty())
                    return;
                try {
                    // An out-of-range index, such as -1 when no row is fully visible, throws
                    // inside the try, and the catch ends the scan for this pass.
                    for (int i = firstVisible; i <= lastVisible; i++) {
                        if (announcements.get(i).isAd != 1L || announcements.get(i).sequence != SEQUENCE_FAILED)
                            continue;
                        recordAdView(announcements.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Both the endless loader and the ad-view tracker receive every scroll event.
        recyclerView.addOnScrollListener(adScrollListener);
        recyclerView.setAdapter(announcementAdapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        // A pull goes to onRefresh, which resets to page 1.
        swipeRefresh.setOnRefreshListener(AnnouncementListFragment.this);

        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFabMenu();
            }
        });

        // A tap on the dimmed background closes the menu the same way the main FAB does.
        fabBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFabMenu();
            }
        });

        // One handler per target screen, shared by each small FAB and its label. Each starts with
        // request code 1 and closes the menu.
        View.OnClickListener addAnnouncementListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddAnnouncementActivity.class);
                startActivityForResult(intent, 1);
                toggleFabMenu();
            }
        };

        View.OnClickListener addForUserListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddAnnouncementForSelectedUserActivity.class);
                startActivityForResult(intent, 1);
                toggleFabMenu();
            }
        };

        fabAddAnnouncement.setOnClickListener(addAnnouncementListener);
        fabAddLabel.setOnClickListener(addAnnouncementListener);
        fabAddForUsers.setOnClickListener(addForUserListener);
        fabForUsersLabel.setOnClickListener(addForUserListener);

        // A notification or deep link may pass an announcement id as a string. After it loads, the
        // list scrolls to that row and highlights it. A non-numeric value would throw here.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("Announcement_id")))
            pendingAnnouncementId = Integer.parseInt(getArguments().getString("Announcement_id"));

        setupFilter(view);

        // Online, the first page comes from the server. Offline, the cached list for this user is
        // read on a background thread and shown without paging.
        if (AppUtils.isNetworkAvailable(context)) {
            loadAnnouncements();
        } else {
            final List<Announcement> cachedAnnouncements = new ArrayList<>();
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    // This reads the cache on a background thread. The adapter's list is changed
                    // and notified only in onPostExecute.
                    cachedAnnouncements.addAll(database.getAnnouncements(userSession.masterUid));
                    return null;
                }

                @Override
                protected void onPostExecute(String message) {
                    super.onPostExecute(message);

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    // The rows are appended on the main thread, after the background read has
                    // finished.
                    announcements.addAll(cachedAnnouncements);
                    announcementAdapter.notifyDataSetChanged();

                    // An empty cache offline shows the no-connection image in the empty view and
                    // skips the pending-scroll lookup.
                    if (announcements.isEmpty()) {
                        noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                        noRecordView.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Scrolls to each row whose id matches and highlights it after 200 ms, giving
                    // the smooth scroll time to move. Unlike the online path, this does not set
                    // pendingScrollDone.
                    if (pendingAnnouncementId == -1)
                        return;

                    for (int i = 0; i < announcements.size(); i++) {
                        if (announcements.get(i).id != pendingAnnouncementId)
                            continue;

                        recyclerView.smoothScrollToPosition(i);

                        final int position = i;
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                announcementAdapter.highlightItem(position);
                            }
                        }, 200);
                    }
                }
            }.execute();
        }

        return view;
    }

    /**
     * The filter action is visible only to staff and faculty, matching the filter values that
     * loadAnnouncements sends only for non-students and non-parents.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_announcement_list, menu);
        menu.findItem(R.id.menuFilter).setVisible(userSession.isStaff() || userSession.isFaculty());
    }

    /**
     * The filter item toggles the panel: it hides the panel if shown, and otherwise goes through
     * toggleFilter, which may first load the created-by list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuFilter) {
            if (filterContainer.getVisibility() == View.VISIBLE)
                hideFilter();
            else
                toggleFilter();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the filter panel. Each control stores only local state, and nothing is sent until the
     * search button copies the values into the filter fields and reloads page 1.
     */
    private void setupFilter(View view) {
        // A touch-down outside the panel content closes it and consumes the event. Other actions
        // pass through.
        view.findViewById(R.id.filterOutsideDummyTouchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilter();
                    return true;
                }
                return false;
            }
        });

        filterContent = view.findViewById(R.id.filterContainerContent);

        // The panel starts GONE. Both toggleFilter and hideFilter drive it through
        // ViewAnimationUtils2.animatePanel.
        filterContainer = view.findViewById(R.id.filterContainer);
        filterContainer.setVisibility(View.GONE);

        // The current-selection strip reopens the filter on tap, and it starts hidden.
        selectionContainer = view.findViewById(R.id.currentSelectionContainer);
        selectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter();
            }
        });
        selectionContainer.setVisibility(View.GONE);

        searchTitleField = (EditText) view.findViewById(R.id.etSearchTitle);
        view.findViewById(R.id.ivResetSearchTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchTitleField.setText("");
            }
        });

        // Both dates start as the same Calendar instance for today. The pickers and reset buttons
        // assign new objects instead of mutating it, so the two separate after the first change.
        startDate = Calendar.getInstance();
        endDate = startDate;

        startDateView = (TextView) view.findViewById(R.id.tvStartDate);
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the currently stored start date, which is today after a
                // reset.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            // DatePicker's monthOfYear is zero-based, like GregorianCalendar's
                            // month argument, so it is passed through unchanged.
                            startDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            startDateView.setText(AppUtils.getDisplayDateFormat().format(startDate.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        view.findViewById(R.id.ivResetStartDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset puts back the placeholder text. The search button checks that text, not
                // the Calendar, to decide the date filter is empty.
                startDate = Calendar.getInstance();
                startDateView.setText(R.string.select_start_date);
            }
        });

        endDateView = (TextView) view.findViewById(R.id.tvEndDate);
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            endDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            endDateView.setText(AppUtils.getDisplayDateFormat().format(endDate.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        view.findViewById(R.id.ivResetEndDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDate = Calendar.getInstance();
                endDateView.setText(R.string.select_end_date);
            }
        });

        createdBySpinner = (CustomSpinner) view.findViewById(R.id.createdBySpinner);
        // Faculty get no created-by filter, and createdById then stays "" because userSpinnerItems
        // stays empty. Other users get the spinner, backed by userSpinnerItems.
        if (userSession.isFaculty()) {
            view.findViewById(R.id.containerCreatedBySpinner).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.containerCreatedBySpinner).setVisibility(View.VISIBLE);
            userSpinnerAdapter = new SimpleAdapter(getActivity(), userSpinnerItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
            createdBySpinner.setAdapter(userSpinnerAdapter);
            view.findViewById(R.id.ivResetCreatedBySpinner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createdBySpinner.setSelection(0);
                }
            });
        }

        forUserSpinner = (CustomSpinner) view.findViewById(R.id.forUserSpinner);
        // The selected label is sent as forUserType as it appears, so "ALL" at position 0 is sent
        // as "ALL" and never as an empty value.
        String[] forUserArray = {"ALL", "STUDENT", "PARENT", "STAFF", "FACULTY"};
        List<String> forUserList = new ArrayList<>(Arrays.asList(forUserArray));
        ArrayAdapter<String> forUserAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, R.id.text, forUserList);
        forUserSpinner.setAdapter(forUserAdapter);
        view.findViewById(R.id.ivResetForUserSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forUserSpinner.setSelection(0);
            }
        });

        // Copies the panel's state into the filter fields and restarts paging at page 1. The
        // response then clears the list and hides the panel.
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                searchTitleText = searchTitleField.getText().toString().trim();
                // An unset date is detected by its placeholder text and sent as "". A chosen date
                // is formatted with the API format, not the display one.
                startDateText = startDateView.getText().equals(getString(R.string.select_start_date)) ? "" : AppUtils.getApiDateFormat().format(startDate.getTime());
                endDateText = endDateView.getText().equals(getString(R.string.select_end_date)) ? "" : AppUtils.getApiDateFormat().format(endDate.getTime());
                // A spinner at position 0 ("SELECT"), an empty item list or a missing spinner
                // gives ""; otherwise the id of the row at the selected position is used.
                createdById = (createdBySpinner != null) && (!userSpinnerItems.isEmpty()) && (createdBySpinner.getSelectedItemPosition() != 0) ? userSpinnerItems.get(createdBySpinner.getSelectedItemPosition()).get("id") : "";
                forUserType = forUserSpinner.getSelectedItem().toString();
                pageNumber = 1;
                loadAnnouncements();
            }
        });
    }

    /**
     * Staff whose created-by list is still empty fetch it first, and the panel opens from the
     * response. Everyone else opens the panel directly.
     */
    private void toggleFilter() {
        if ((userSession.isStaff()) && (userSpinnerItems.isEmpty()))
            loadCreatedByUsers();
        else
            ViewAnimationUtils2.animatePanel(true, filterContainer, filterContent);
    }

    /**
     * Fetches the users for the created-by spinner. On an ok status it adds the "SELECT"
     * placeholder and then one row per user. On a non-ok status the list stays empty, so the next
     * toggleFilter tries again.
     */
    private void loadCreatedByUsers() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        progressDialog.show();
        ApiClient.getInstance().getApiService().getAnnouncmentFacultyList(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    progressDialog.dismiss();

                    JSONObject json = new JSONObject(response.body().string());
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getActivity(), json.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The placeholder goes in first so position 0 keeps meaning no filter.
                    userEntry = new HashMap<>();
                    userEntry.put("id", "");
                    userEntry.put("name", "SELECT");
                    userSpinnerItems.add(userEntry);
                    // The panel opens before the user rows are parsed. If parsing throws partway,
                    // the panel stays open with the rows added so far.
                    ViewAnimationUtils2.animatePanel(true, filterContainer, filterContent);
                    final JSONArray users = json.getJSONArray("data");

                    for (int i = 0; i < users.length(); i++) {
                        userEntry = new HashMap<>();
                        userEntry.put("id", users.getJSONObject(i).getString("user_id"));
                        userEntry.put("name", users.getJSONObject(i).getString("staff_name"));
                        userSpinnerItems.add(userEntry);
                    }
                    // userSpinnerAdapter exists only for non-faculty users. This path runs only
                    // for staff, so the adapter is set.
                    userSpinnerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    if (getActivity() == null)
                        return;
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // The fragment may be detached by the time a failure arrives, so it returns early in
            // that case and while the callback is retrying.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if(getActivity() == null)
                    return;
                if (isRetrying())
                    return;
                progressDialog.dismiss();
            }
        });
    }

    private void hideFilter() {
        ViewAnimationUtils2.animatePanel(false, filterContainer, filterContent);
    }

    /**
     * Filter values sent by loadAnnouncements. They stay null until the first search, so the first
     * load for staff and faculty sends null filters.
     */
    private String searchTitleText, startDateText, endDateText, createdById, forUserType;

    /**
     * Builds the contextual action mode used for multi-select delete. Creating the mode disables
     * pull-to-refresh and destroying it clears the selection and resets both mode flags.
     */
    private void createActionModeCallback() {
        actionModeCallback = new ActionMode.Callback() {

            // Recomputed on every invalidate from the adapter's selected items.
            int selectedCount = 0;

            MenuItem deleteItem;

            // Dismisses any popup ad, marks the mode active and keeps a handle to the delete item
            // so onPrepareActionMode can show or hide it.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((SuperActivity) getActivity()).dismissPopupAd();
                actionModeActive = true;

                mode.getMenuInflater().inflate(R.menu.contextual_menu_announcement, menu);

                deleteItem = menu.findItem(R.id.item_delete);
                // Disabled so a pull cannot reload the list and drop the selection while the mode
                // is open.
                swipeRefresh.setEnabled(false);
                return true;
            }

            // Runs after each selection tap through actionMode.invalidate(). With 0 selected the
            // title reads "Selected : 0" and delete is hidden; with 2 selected it reads "Selected
            // : 2" and delete is shown.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                selectedCount = announcementAdapter.getSelectedItems().size();
                mode.setTitle("Selected : " + selectedCount);
                if (selectedCount == 0)
                    deleteItem.setVisible(false);
                else
                    deleteItem.setVisible(true);

                return false;
            }

            // Only the delete item is handled. It asks for confirmation, and the request is sent
            // only after the user answers Yes.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {


                    case R.id.item_delete:

                        new AlertDialog.Builder(context)
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to delete selected items?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (!AppUtils.isNetworkAvailable(context)) {
                                            AppUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        // Captures the selection when the user confirms, not when
                                        // the menu was opened, and keeps it in the field for the
                                        // response handler.
                                        selectedAnnouncements = announcementAdapter.getSelectedItems();

                                        List<Long> announcementIdList = new ArrayList<>();

                                        for (Announcement item : selectedAnnouncements)
                                            announcementIdList.add(item.id);

                                        // With nothing selected, no request is sent.
                                        if (announcementIdList.isEmpty())
                                            return;

                                        JSONObject json = new JSONObject();
                                        RequestBody requestBody;
                                        try {
                                            // Selected ids 5 and 9 give the body
                                            // {"announcement_id":[5,9]}.
                                            json.put("announcement_id", new JSONArray(announcementIdList));

                                            requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
                                        } catch (JSONException | UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        progressDialog.show();
                                        ApiClient.getInstance().getApiService().deleteAnnouncementsApi(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                try {
                                                    if(getActivity() == null)
                                                        return;

                                                    if (progressDialog.isShowing())
                                                        progressDialog.dismiss();

                                                    JSONObject json = new JSONObject(response.body().string());
                                                    Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();

                                                    if (!json.getString("status").equalsIgnoreCase("ok"))
                                                        return;

                                                    // The local cache is updated first, so an offline
                                                    // reload does not bring deleted rows back.
                                                    for (Announcement item : selectedAnnouncements)
                                                        database.deleteAnnouncement(item.id);

                                                    announcementAdapter.removeItems(selectedAnnouncements);

                                                    // If the delete emptied the list, page 1 is reloaded
                                                    // so the view fills again or shows its empty
                                                    // message.
                                                    if (announcements.size() == 0) {
                                                        pageNumber = 1;
                                                        loadAnnouncements();
                                                    }
                                                    // Finishing the mode triggers onDestroyActionMode,
                                                    // which clears the selection and turns swipe refresh
                                                    // back on.
                                                    mode.finish();

                                                } catch (Exception e) {
                                                    if((getActivity() == null) || (!isAdded()))
                                                        return;
                                                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                super.onFailure(call, t);
                                                if((getActivity() == null) && (!isAdded()))
                                                    return;
                                                if(isRetrying())
                                                    return;

                                                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create()
                                .show();

                        // The dialog is asynchronous, so the mode stays open until the delete
                        // succeeds or the user closes it.
                        return false;
                }
                return false;
            }

            // Ends selection: it unlocks the drawer, clears the adapter's selection and re-enables
            // pull-to-refresh.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();
                if (announcementAdapter != null) {
                    announcementAdapter.clearSelection();
                    selectionMode = false;
                }

                actionModeActive = false;
                swipeRefresh.setEnabled(true);

            }
        };
    }

    /**
     * Builds and shows the ad inquiry form, pre-filled with any profile values already loaded.
     * Send validates the input and posts it with lastClickedId. The dialog closes only when the
     * server answers with an ok status.
     */
    private void showAdInquiryDialog() {

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_ad_inquiry, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        AppCompatButton sendButton = (AppCompatButton) dialogView.findViewById(R.id.btnSend);

        // Cancel hides the keyboard using the focused field's window token before it dismisses.
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = dialog.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (dialog != null)
                    dialog.dismiss();
            }
        });

        ((EditText) dialogView.findViewById(R.id.etUserName)).setText(userName);
        ((EditText) dialogView.findViewById(R.id.etUserContact)).setText(userContact);
        ((EditText) dialogView.findViewById(R.id.etUserEmail)).setText(userEmail);

        // Reads the three fields again on each tap, so user edits to the pre-filled values are
        // what get sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showNoInternetToast(context);
                    return;
                }

                String name = ((EditText) dialogView.findViewById(R.id.etUserName)).getText().toString().trim(),
                        contact = ((EditText) dialogView.findViewById(R.id.etUserContact)).getText().toString().trim(),
                        email = ((EditText) dialogView.findViewById(R.id.etUserEmail)).getText().toString().trim();

                // Name and contact are required. Email is optional, but when it is present it must
                // pass AppUtils.isValidEmail.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, "Please enter your name!", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(contact)) {
                    Toast.makeText(context, "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!TextUtils.isEmpty(email) && (!AppUtils.isValidEmail(email))) {
                    Toast.makeText(context, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                    return;
                }
                ApiClient.getInstance().createServiceWithInterceptor();

                JSONObject json = new JSONObject();
                RequestBody requestBody;
                try {
                    json.put("token", userSession.token);
                    // The ad id goes into the body as a string, and the session token is part of
                    // the JSON rather than a separate argument.
                    json.put("ad_id", String.valueOf(lastClickedId));
                    json.put("name", name);
                    json.put("phone", contact);
                    json.put("email", email);

                    requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                progressDialog.show();
                ApiClient.getInstance().getApiService().saveInfo(requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                            // On a non-ok status the server message is shown and the dialog stays
                            // open so the user can fix the input.
                            if (!json.getString("status").equalsIgnoreCase("ok"))
                                return;

                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if(isRetrying())
                            return;

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Every dismissal, whether after a successful send or from Cancel, hides the keyboard. The
        // try absorbs failures if the fragment is already detached.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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
     * Reports one view of an ad. The sequence field moves from SEQUENCE_FAILED to SEQUENCE_PENDING
     * and ends as SEQUENCE_VIEWED on an ok response. Any other outcome puts it back to
     * SEQUENCE_FAILED so a later scroll check sends it again.
     */
    private void recordAdView(final Announcement adContent) {
        if (!AppUtils.isNetworkAvailable(context))
            return;

        // Marked pending before the request so checkVisibleItems skips this ad while the call is
        // running. Offline, the method returns before this line and the ad stays eligible.
        adContent.sequence = SEQUENCE_PENDING;

        requestJson = new JSONObject();
        try {
            requestJson.put("ad_content_id", String.valueOf(adContent.id));
            // Sends the same screen value that onCreateView passes to loadAd.
            requestJson.put("screen_id", String.valueOf(8));
            requestJson.put("viewed_by", userSession.masterUid);

            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        ApiClient.getInstance().getApiService().updateadviewstate(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        // Once viewed, the ad is never reported again while this list instance is
                        // alive.
                        adContent.sequence = SEQUENCE_VIEWED;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on a non-ok status or a parse error, so the next idle scroll retries the
                // ad.
                adContent.sequence = SEQUENCE_FAILED;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While ApiCallback is retrying, the ad stays pending so no duplicate request goes
                // out.
                if(isRetrying())
                    return;

                adContent.sequence = SEQUENCE_FAILED;
            }
        });
    }

    /**
     * Reports an ad click with no result handling: both callbacks are empty, so failures are
     * ignored. Offline, nothing is sent.
     */
    private void recordAdClick(Announcement item) {
        if (!AppUtils.isNetworkAvailable(context))
            return;

        requestJson = new JSONObject();
        try {
            requestJson.put("token", userSession.token);
            requestJson.put("user_id", userSession.masterUid);
            requestJson.put("ad_id", String.valueOf(item.id));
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
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Opens or closes the FAB menu by playing the shared animators forward or in reverse. It first
     * ends any selection mode so the two modes do not overlap.
     */
    private void toggleFabMenu() {
        if ((selectionMode) && (actionMode != null))
            actionMode.finish();

        // The animators are built once: the main FAB turns 0 to -45 degrees, the small FABs spin
        // 360 to 0 and scale 0 to 1, and the labels and background fade in. Closing reverses each
        // one, so the main FAB goes from -45 back to 0.
        if (!fabAnimationsReady) {
            fabRotate = ObjectAnimator.ofFloat(fabMain, "rotation", 0f, -45f);

            addRotate = ObjectAnimator.ofFloat(fabAddAnnouncement, "rotation", 360f, 0f);
            addScaleX = ObjectAnimator.ofFloat(fabAddAnnouncement, "scaleX", 0f, 1f);
            addScaleY = ObjectAnimator.ofFloat(fabAddAnnouncement, "scaleY", 0f, 1f);
            addAlpha = ObjectAnimator.ofFloat(fabAddAnnouncement, "alpha", 0f, 1f);

            usersRotate = ObjectAnimator.ofFloat(fabAddForUsers, "rotation", 360f, 0f);
            usersScaleX = ObjectAnimator.ofFloat(fabAddForUsers, "scaleX", 0f, 1f);
            usersScaleY = ObjectAnimator.ofFloat(fabAddForUsers, "scaleY", 0f, 1f);
            usersAlpha = ObjectAnimator.ofFloat(fabAddForUsers, "alpha", 0f, 1f);

            addLabelAlpha = ObjectAnimator.ofFloat(fabAddLabel, "alpha", 0f, 1f);
            usersLabelAlpha = ObjectAnimator.ofFloat(fabForUsersLabel, "alpha", 0f, 1f);

            backgroundAlpha = ObjectAnimator.ofFloat(fabBackgroundView, "alpha", 0f, 1f);

            // This listener on the background fade runs both when opening, as part of the set, and
            // when closing by reverse. Its end handler decides visibility from fabMenuOpen, which
            // has already been flipped.
            backgroundAlpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    fabAddAnnouncement.setVisibility(View.VISIBLE);
                    fabAddForUsers.setVisibility(View.VISIBLE);
                    fabAddLabel.setVisibility(View.VISIBLE);
                    fabForUsersLabel.setVisibility(View.VISIBLE);
                    fabBackgroundView.setVisibility(View.VISIBLE);

                    // Children are made visible but not clickable while the animation runs, so
                    // taps during the transition do nothing.
                    fabAddAnnouncement.setClickable(false);
                    fabAddForUsers.setClickable(false);
                    fabAddLabel.setClickable(false);
                    fabForUsersLabel.setClickable(false);
                    fabBackgroundView.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // When the menu is now open, children stay visible and become clickable; when
                    // closed, they go GONE so they no longer catch touches.
                    if (fabMenuOpen) {
                        fabAddAnnouncement.setVisibility(View.VISIBLE);
                        fabAddForUsers.setVisibility(View.VISIBLE);
                        fabAddLabel.setVisibility(View.VISIBLE);
                        fabForUsersLabel.setVisibility(View.VISIBLE);
                        fabBackgroundView.setVisibility(View.VISIBLE);

                        fabAddAnnouncement.setClickable(true);
                        fabAddForUsers.setClickable(true);
                        fabAddLabel.setClickable(true);
                        fabForUsersLabel.setClickable(true);
                        fabBackgroundView.setClickable(true);
                    } else {
                        fabAddAnnouncement.setVisibility(View.GONE);
                        fabAddForUsers.setVisibility(View.GONE);
                        fabAddLabel.setVisibility(View.GONE);
                        fabForUsersLabel.setVisibility(View.GONE);
                        fabBackgroundView.setVisibility(View.GONE);

                        fabAddAnnouncement.setClickable(false);
                        fabAddForUsers.setClickable(false);
                        fabAddLabel.setClickable(false);
                        fabForUsersLabel.setClickable(false);
                        fabBackgroundView.setClickable(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // The set's own listener fires only on start(), which is the opening path. Closing
            // reverses the individual animators, so only the background listener above handles it.
            fabAnimatorSet = new AnimatorSet();
            fabAnimatorSet.setDuration(animationDuration);
            fabAnimatorSet.playTogether(fabRotate, addRotate, addScaleX, addScaleY, addAlpha, usersRotate, usersScaleX, usersScaleY, usersAlpha, addLabelAlpha, usersLabelAlpha, backgroundAlpha);
            fabAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fabAddAnnouncement.setVisibility(View.VISIBLE);
                    fabAddForUsers.setVisibility(View.VISIBLE);
                    fabAddLabel.setVisibility(View.VISIBLE);
                    fabForUsersLabel.setVisibility(View.VISIBLE);
                    fabBackgroundView.setVisibility(View.VISIBLE);

                    fabAddAnnouncement.setClickable(false);
                    fabAddForUsers.setClickable(false);
                    fabBackgroundView.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (fabMenuOpen) {
                        fabAddAnnouncement.setVisibility(View.VISIBLE);
                        fabAddForUsers.setVisibility(View.VISIBLE);
                        fabAddLabel.setVisibility(View.VISIBLE);
                        fabForUsersLabel.setVisibility(View.VISIBLE);
                        fabBackgroundView.setVisibility(View.VISIBLE);

                        fabAddAnnouncement.setClickable(true);
                        fabAddForUsers.setClickable(true);
                        fabBackgroundView.setClickable(true);
                    } else {
                        fabAddAnnouncement.setVisibility(View.GONE);
                        fabAddForUsers.setVisibility(View.GONE);
                        fabAddLabel.setVisibility(View.GONE);
                        fabForUsersLabel.setVisibility(View.GONE);
                        fabBackgroundView.setVisibility(View.GONE);

                        fabAddAnnouncement.setClickable(false);
                        fabAddForUsers.setClickable(false);
                        fabBackgroundView.setClickable(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            fabAnimationsReady = true;
        }

        // Closing calls reverse() on each animator rather than the set, so every property animates
        // from its current value back to its start value.
        if (fabMenuOpen) {
            fabRotate.reverse();
            addRotate.reverse();
            addScaleX.reverse();
            addScaleY.reverse();
            addAlpha.reverse();
            usersRotate.reverse();
            usersScaleX.reverse();
            usersScaleY.reverse();
            usersAlpha.reverse();
            addLabelAlpha.reverse();
            usersLabelAlpha.reverse();
            backgroundAlpha.reverse();
        } else {
            // A tap while the opening set is still running does not restart it, but fabMenuOpen is
            // still flipped below.
            if (!fabAnimatorSet.isRunning())
                fabAnimatorSet.start();
        }
        fabMenuOpen = !fabMenuOpen;
    }

    /**
     * Sets the toolbar title each time the fragment resumes, because the host activity shares its
     * toolbar with other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.announcement_title));
    }

    /**
     * Requests page pageNumber with the current filters and appends the results. Each call shows
     * one of three indicators: the pull spinner for a refresh, a blocking dialog for page 1, or a
     * footer spinner for later pages. Every exit path hides whichever indicator is showing.
     */
    private void loadAnnouncements() {

        if (!AppUtils.isNetworkAvailable(context)) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            AppUtils.showNoInternetToast(context);
            return;
        }

        // A pull in progress always restarts from page 1, even if the caller did not reset
        // pageNumber.
        if (swipeRefresh.isRefreshing())
            pageNumber = 1;

        // Page 1 during a refresh uses only the pull spinner. Page 1 otherwise shows the dialog.
        // For example, an endless-scroll call for page 3 shows only the footer spinner from the
        // next check.
        if ((!swipeRefresh.isRefreshing()) && (pageNumber == 1))
            progressDialog.show();

        if (pageNumber != 1)
            loadMoreProgress.setVisibility(View.VISIBLE);

        // Students and parents get no filtering, so null is passed for every filter argument.
        ApiClient.getInstance().getApiService().getAnnouncementSearchAd(
                userSession.token,
                (userSession.isStudent() || userSession.isParent()) ? null : searchTitleText,
                (userSession.isStudent() || userSession.isParent()) ? null : startDateText,
                (userSession.isStudent() || userSession.isParent()) ? null : endDateText,
                (userSession.isStudent() || userSession.isParent()) ? null : createdById,
                (userSession.isStudent() || userSession.isParent()) ? null : forUserType, pageNumber).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {

                    // A response closes the filter panel, which covers the case where this load
                    // came from the search button.
                    if (filterContainer.getVisibility() == View.VISIBLE)
                        hideFilter();

                    // For page 1 the old rows are cleared before the body is parsed, so a failed
                    // page-1 response leaves the list empty.
                    if (pageNumber == 1) {
                        announcements.clear();
                        announcementAdapter.notifyDataSetChanged();
                    }

                    JSONObject json = new JSONObject(response.body().string());
                    // A non-ok status on page 1 puts the server message in the empty view; on
                    // later pages it becomes a toast, and the rows already shown are kept.
                    if (!json.getString("status").equalsIgnoreCase("ok")) {

                        if (loadMoreProgress.getVisibility() == View.VISIBLE)
                            loadMoreProgress.setVisibility(View.GONE);

                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        if (pageNumber == 1) {
                            noRecordView.setText(json.getString("messages"));
                            noRecordView.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                        }

                        return;
                    }

                    // Sends two local broadcasts with dashboard_item 3 and 4 to any receivers
                    // registered for "on_app_foreground".
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 3));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 4));
                    if (noRecordView.getVisibility() == View.VISIBLE)
                        noRecordView.setVisibility(View.GONE);

                    fetchedAnnouncements = new ArrayList<>();
                    // Gson builds a new list from the "data" array, replacing the empty list
                    // created on the previous line.
                    fetchedAnnouncements = new Gson().fromJson(json.getString("data"), new TypeToken<List<Announcement>>() {
                    }.getType());

                    // An empty page ends paging for now. pageNumber is not advanced, so the next
                    // endless-scroll call asks for the same page again.
                    if (fetchedAnnouncements.isEmpty()) {
                        if (loadMoreProgress.getVisibility() == View.VISIBLE)
                            loadMoreProgress.setVisibility(View.GONE);

                        // On page 1 the empty view shows the server's message when it is present
                        // and non-empty, and otherwise the generic no-record text.
                        if (pageNumber == 1) {
                            if ((json.has("messages")) && (!TextUtils.isEmpty(json.getString("messages"))))
                                noRecordView.setText(json.getString("messages"));
                            else
                                noRecordView.setText(R.string.no_record);
                            noRecordView.setVisibility(View.VISIBLE);
                        }

                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        return;
                    }

                    // The page is saved to the cache on a background thread and then appended on
                    // the main thread. fetchedAnnouncements is a field, so a newer response could
                    // replace it before this task finishes.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            database.saveAnnouncements(userSession.masterUid, fetchedAnnouncements);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            // By the time this runs, onResponse has already increased pageNumber
                            // on the main thread. A first page therefore goes through the else
                            // branch, inserting from 0 into the list cleared earlier.
                            if (pageNumber == 1) {
                                announcements.addAll(fetchedAnnouncements);
                                announcementAdapter.notifyDataSetChanged();
                            } else {
                                // With 20 rows shown and 10 fetched, start is 20 and end is 30, so
                                // notifyItemRangeInserted(20, 10) is called.
                                int start = announcements.size();
                                announcements.addAll(fetchedAnnouncements);
                                int end = announcements.size();
                                announcementAdapter.notifyItemRangeInserted(start, end - start);
                            }

                            // Looks for the pending announcement in each loaded page until it is
                            // found once. Matching rows are smooth-scrolled to and highlighted
                            // after 200 ms.
                            if ((!pendingScrollDone) && (pendingAnnouncementId != -1)) {
                                for (int i = 0; i < announcements.size(); i++) {
                                    if (announcements.get(i).id != pendingAnnouncementId)
                                        continue;

                                    pendingScrollDone = true;

                                    recyclerView.smoothScrollToPosition(i);

                                    final int position = i;
                                    recyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            announcementAdapter.highlightItem(position);
                                        }
                                    }, 200);
                                }
                            }

                            if (loadMoreProgress.getVisibility() == View.VISIBLE)
                                loadMoreProgress.setVisibility(View.GONE);

                            if (swipeRefresh.isRefreshing())
                                swipeRefresh.setRefreshing(false);

                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }.execute();

                    // The page counter moves forward as soon as the response parses, before the
                    // background save and append run.
                    pageNumber++;

                } catch (Exception e) {
                    // A parse or processing error hides whichever progress indicator is showing
                    // and reports a parsing error. pageNumber stays where it was, so the same page
                    // is requested next time.
                    if (loadMoreProgress.getVisibility() == View.VISIBLE)
                        loadMoreProgress.setVisibility(View.GONE);

                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // A network failure shows the server error in the empty view when nothing is listed,
            // and as a toast otherwise. While ApiCallback is retrying, the indicators stay up.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if(isRetrying())
                    return;

                if (loadMoreProgress.getVisibility() == View.VISIBLE)
                    loadMoreProgress.setVisibility(View.GONE);

                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                if (announcements.isEmpty()) {
                    noRecordView.setText(context.getResources().getString(R.string.server_error));
                    noRecordView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Called by SwipeRefreshLayout after a pull. It reloads from page 1, and loadAnnouncements
     * sees isRefreshing and skips the dialog.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadAnnouncements();
    }

    /**
     * A successful result from the add screens (code 1), the detail screen (code 3) or code 2
     * reloads the list from page 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (((requestCode == 1) ||
                (requestCode == 2) ||
                (requestCode == 3)) && (resultCode == Activity.RESULT_OK)) {
            // The reload is posted to the view's queue and turns the pull spinner on first, so
            // loadAnnouncements takes its refresh branch and shows no blocking dialog.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    pageNumber = 1;
                    loadAnnouncements();
                }
            });

        }
    }
}
