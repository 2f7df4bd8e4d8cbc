/*
 * Shows the signed-in user's home screen: a three-column grid of module tiles built from access
 * rights, a toolbar with the school name and logo, and a menu for other modules, switching user,
 * adding an account and logging out. For teachers and admins the rights come from the server
 * through fetchAccounts and are saved to the local database. For other roles they come from the
 * rights cached on currentUser. Both paths fill the shared accounts list and then call
 * dismissPopupAd to bind it to the grid. When launched by a share action, onCreate also offers to
 * route the shared content to an announcement, assignment or gallery screen, checking the user's
 * add rights first.
 */
package com.brirotro.edu.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.brirotro.edu.R;
import com.brirotro.edu.adapter.DashboardAdapter;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AdView;
import com.brirotro.edu.utils.AgreementDialog;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.LoginTask;
import com.brirotro.edu.utils.MultiAccountLogoutTask;
import com.brirotro.edu.utils.SyncState;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class Dashboard extends BaseAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set to this activity in onCreate and used by the callbacks and dialogs, which cannot use
     * this for the activity.
     */
    private Context context;
    private View mainLayout;
    private RecyclerView recyclerView;
    private DashboardAdapter adapter;
    private ImageView toolbarIcon;
    private TextView toolbarTitle;
    private AdView adView;
    private SchoolDataAccess accountDatabase;
    /**
     * Holds the launch intent. The share-dialog callback reads its action, type and extras later,
     * and finish() checks its action to decide how to close.
     */
    private Intent intent;

    /**
     * The tile list shown by the grid. It is replaced rather than mutated whenever rights are
     * loaded, so dismissPopupAd must run afterwards to give the grid an adapter over the new list.
     * The share flow serialises this list with Gson at the time the user chooses, so for teachers
     * and admins it holds server-built items only once fetchAccounts has succeeded.
     */
    List<UserInfo> accounts = new ArrayList<>();

    /**
     * Registered globally in onCreate for the "com.package.FINISH_MAIN_ACTIVITY" action, so any
     * component sending that broadcast closes the dashboard through the overridden finish().
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Listens on the local broadcast manager for "on_app_foreground". It clears the flags of the
     * tile whose appSideStaticId matches the "dashboard_item" extra and then redraws the grid.
     */
    private BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches a tile only if some tile has that id.
            int dashboardItem = intent.getIntExtra("dashboard_item", -1);
            for(UserInfo userInfo: accounts){
                if(userInfo.appSideStaticId == dashboardItem){
                    // The break sits inside this check, so matching tiles whose flags are already
                    // 0 are skipped and the search continues. For example, with two tiles of id 5
                    // whose flags are 0 and then 3, the second one is cleared.
                    if(userInfo.flags != 0){
                        userInfo.flags = 0;
                        // adapter is null until dismissPopupAd has run, for example while
                        // fetchAccounts is still waiting for a response.
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Five drawable ids filled in onCreate. One of them is picked at random as the screen
     * background.
     */
    private Integer[] backgroundImages = new Integer[5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        backgroundImages[0] = R.drawable.canada;
        backgroundImages[1] = R.drawable.usa;
        backgroundImages[2] = R.drawable.uk;
        backgroundImages[3] = R.drawable.australia;
        backgroundImages[4] = R.drawable.newzealand;

        Random random = new Random();
        // nextInt(5) returns 0 to 4, so the index is always within the array.
        int randomNumber = random.nextInt(backgroundImages.length);
        int backgroundImageResourceId = backgroundImages[randomNumber];
        if("edulive".equalsIgnoreCase("shreehari"))
        findViewById(R.id.back_image).setBackgroundDrawable(getResources().getDrawable(backgroundImageResourceId));

        context = this;
        mainLayout = findViewById(R.id.mainLayout);
        // Three tiles per row. Fixed size lets the RecyclerView skip re-measuring itself when the
        // adapter content changes.
        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

        toolbarIcon = findViewById(R.id.toolbarIcon);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        adView = findViewById(R.id.adView);
        accountDatabase = new SchoolDataAccess(context);

        // switchReceiver uses the app-local broadcast manager, while finishReceiver is registered
        // system-wide. onDestroy must unregister each one through the same mechanism.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(switchReceiver, new IntentFilter("on_app_foreground"));
        registerReceiver(finishReceiver, new IntentFilter("com.package.FINISH_MAIN_ACTIVITY"));

        // Runs before fetchPopupAd, which may send a request through ApiClient's service straight
        // away.
        ApiClient.getInstance().createServiceWithInterceptor();

        setupToolbar();
        // Builds or requests the dashboard tiles before any share intent is handled. The early
        // returns below therefore leave a working grid on screen.
        fetchPopupAd();

        intent = getIntent();
        // Share handling applies only when the activity is started with ACTION_SEND or
        // ACTION_SEND_MULTIPLE and extras are present. A normal launch skips straight to the
        // Google Play Services check.
        if (intent != null && intent.getExtras() != null && !TextUtils.isEmpty(intent.getAction())
                && (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)
                || intent.getAction().equals(Intent.ACTION_SEND))) {

            // Returning here also skips the Google Play Services alert for this launch.
            if (currentUser.isParent() || currentUser.isStudent()) {
                Toast.makeText(context, "Students or Parents can't add contents to the App!", Toast.LENGTH_SHORT).show();
                return;
            }

            String type = intent.getType();

            Dialog dialog = null;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose ACTION");

            // The chooser dialog is shown unless the share is a plain-text YouTube link. For
            // example, type "text/plain" with a YouTube URL in EXTRA_TEXT takes the else branch
            // instead.
            if (TextUtils.isEmpty(type) || !type.equals("text/plain") || TextUtils.isEmpty(intent.getStringExtra(Intent.EXTRA_TEXT))
                    || !AppUtils.isYoutubeUrl(intent.getStringExtra(Intent.EXTRA_TEXT))) {
                String[] items = null;
                // Only image shares get the fourth "Gallery" entry. For example, "image/jpeg"
                // gives four choices and "application/pdf" gives three, so case 3 below can only
                // be picked for images.
                if (!TextUtils.isEmpty(type) && type.contains("image/"))
                    items = new String[]{"Add Announcement - GROUP", "Add Announcement - INDIVIDUAL", "Add Assignment", "Add to Gallery Album"};
                else items = new String[]{"Add Announcement - GROUP", "Add Announcement - INDIVIDUAL", "Add Assignment"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        // Each case index matches the position of its label in items. A choice is
                        // allowed only when the matching add right equals exactly 1; any other
                        // value shows a toast and leaves intent null.
                        switch (which) {
                            case 0: {
                                if (getUserProfile().announcements.add != 1) {
                                    intent = null;
                                    Toast.makeText(context, "Seems like the user has no rights to add an Announcement!", Toast.LENGTH_SHORT).show();
                                } else {
                                    intent = new Intent(getApplicationContext(), AddAnnouncementActivity.class);
                                }
                            }
                            break;

                            case 1: {
                                if (getUserProfile().announcements.add != 1) {
                                    intent = null;
                                    Toast.makeText(context, "Seems like the user has no rights to add an Announcement!", Toast.LENGTH_SHORT).show();
                                } else {
                                    intent = new Intent(getApplicationContext(), AddAnnouncementForSelectedUserActivity.class);
                                }
                            }
                            break;

                            case 2: {
                                if (getUserProfile().assignment.add != 1) {
                                    intent = null;
                                    Toast.makeText(context, "Seems like the user has no rights to add an Assignment!", Toast.LENGTH_SHORT).show();
                                } else {
                                    intent = new Intent(getApplicationContext(), AddAssignmentActivity.class);
                                }
                            }
                            break;

                            case 3: {
                                if (getUserProfile().gallery.add != 1) {
                                    intent = null;
                                    Toast.makeText(context, "Seems like the user has no rights to upload images to Gallery!", Toast.LENGTH_SHORT).show();
                                } else {
                                    intent = new Intent(getApplicationContext(), SuperActivity.class);
                                    intent.putExtra("menu_name", 19);
                                    // The gallery screen receives the current tile list as JSON,
                                    // in the same way as the YouTube branch below.
                                    intent.putExtra("accessListArray", new Gson().toJson(accounts));
                                }
                            }
                            break;
                        }
                        // A refused choice ends here, with the dialog already closed by the list
                        // click.
                        if (intent == null)
                            return;
                        // This local intent shadows the field, so the incoming share intent is
                        // reached through Dashboard.this. Its action, type and the two parcelable
                        // extras are copied so the target screen sees the shared content.
                        intent.setAction(Dashboard.this.intent.getAction());
                        intent.setType(Dashboard.this.intent.getType());
                        intent.putExtra("ParcelableExtra", (Parcelable) Dashboard.this.intent.getParcelableExtra("ParcelableExtra"));
                        intent.putExtra("ParcelableArrayListExtra", Dashboard.this.intent.getParcelableArrayListExtra("ParcelableArrayListExtra"));
                        startActivity(intent);
                    }
                });
            } else {
                // The YouTube path opens the gallery screen directly, with no chooser, once the
                // gallery add right is 1.
                if (getUserProfile().gallery.add != 1) {
                    Toast.makeText(context, "Seems like the user has no rights to add YouTube video links to Gallery!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent notificationIntent = new Intent(getApplicationContext(), SuperActivity.class);
                notificationIntent.putExtra("menu_name", 19);
                notificationIntent.putExtra("accessListArray", new Gson().toJson(accounts));
                notificationIntent.setAction(intent.getAction());
                notificationIntent.setType(intent.getType());
                // The shared text, already confirmed as a YouTube URL, is passed under
                // "YouTubeLink".
                notificationIntent.putExtra("YouTubeLink", intent.getStringExtra(Intent.EXTRA_TEXT));
                startActivity(notificationIntent);
                return;
            }
            builder.setNegativeButton("Cancel", null);
            dialog = builder.create();
            dialog.show();
        }


        // The alert appears while Play Services is unavailable, unless the user previously ticked
        // "don't show again" and pressed Ok.
        if (!AppUtils.isGooglePlayServicesAvailable(getApplicationContext())
                && !loginPrefs.getBoolean("prefs_dont_show_again_google_play_service_install_dialog", false)) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout_checkbox_dont_show_again, null);

            final AppCompatCheckBox checkBox = dialogView.findViewById(R.id.cbDoNotShowThisMessageAgain);

            new AlertDialog.Builder(this)
                    .setTitle("Alert!")
                    .setMessage("Google Play Services not found on the device. Push notifications will not work on this device.")
                    .setView(dialogView)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checkbox state is saved only on Ok. Dismissing the dialog any
                            // other way leaves the preference unchanged, so the alert returns on
                            // the next launch.
                            loginPrefs.edit().putBoolean("prefs_dont_show_again_google_play_service_install_dialog", checkBox.isChecked()).apply();
                        }
                    })
                    .show();
        }
    }

    /**
     * Despite its name, this loads the dashboard tiles. Teachers and admins need the network to
     * fetch rights, and the activity closes without it. Other roles build tiles offline from
     * currentUser.accessRights.
     */
    private void fetchPopupAd() {

        if (currentUser.isTeacher() || currentUser.isAdmin())
            if (AppUtils.isNetworkAvailable(context))
                fetchAccounts();
            else {
                AppUtils.showNoInternetToast(context);
                finish();
            }
        else {
            // Uses the cached rights string. An empty or null value becomes "[]", so an empty
            // rights list is parsed instead of an empty string.
            accounts = AppUtils.getDashboardItems(context, currentUser.type, null, TextUtils.isEmpty(currentUser.accessRights) ? "[]" : currentUser.accessRights);
            dismissPopupAd();
            AppUtils.showRateAppDialog(context, getLayoutInflater());
            if (AppUtils.isNetworkAvailable(context)) {
                // On the first pass SyncState is disabled: the time is recorded and it is enabled,
                // so the popup is only armed. A later pass with network finds it enabled and calls
                // maybeShowPopupAd.
                if(SyncState.getInstance().isEnabled()){
                    maybeShowPopupAd();
                } else {
                    SyncState.getInstance().setTimestamp(System.currentTimeMillis());
                    SyncState.getInstance().setEnabled(true);
                }
            }
        }

    }

    /**
     * Binds a fresh adapter over the current accounts list and passes whether the user is a
     * teacher or admin. It then starts loading the ad into adView.
     */
    private void dismissPopupAd() {
        adapter = new DashboardAdapter(context, accounts, currentUser.isTeacher() || currentUser.isAdmin());
        recyclerView.setAdapter(adapter);
        // When the ad finishes loading, the same adapter is set again, which makes the grid rebind
        // its tiles.
        adView.setOnAdLoadListener(new AdView.AdLoadListener() {
            @Override
            public void onAdLoaded() {
                recyclerView.setAdapter(adapter);
            }
        });
        loadAd(adView, 6);
    }

    /**
     * Chooses the toolbar icon and title according to a build-flavour string compared against
     * fixed names. Each branch sets the title to the current school name, apart from the first one
     * when schoolLogoEnabled is false.
     */
    private void setupToolbar() {

        if ("edulive".equals("edulive") || "edulive".equals("edustaging") || "edulive".equals("creatingimpact")) {
            findViewById(R.id.toolbarIconRoundBg).setVisibility(View.GONE);

            if (currentUser.schoolLogoEnabled) {
                toolbarTitle.setText(currentUser.schoolName);
                // Without a logo path the icon is hidden. Otherwise the path is URI-encoded,
                // appended to the logo base URL and loaded by Picasso, with the app logo shown
                // until it arrives.
                if (TextUtils.isEmpty(currentUser.schoolLogoUrl))
                    toolbarIcon.setVisibility(View.GONE);
                else {
                    toolbarIcon.setVisibility(View.VISIBLE);

                    Picasso.with(context)
                            .load(AppUtils.schoolLogoBaseUrl + Uri.encode(currentUser.schoolLogoUrl, "UTF-8"))
                            .placeholder(R.drawable.ic_dashboard_edu_logo)
                            .into(toolbarIcon);
                }
            }

        } else if ("edulive".equals("munimji")) {
            toolbarIcon.setImageResource(R.drawable.ic_dashboard_edu_logo);
            toolbarTitle.setText(currentUser.schoolName);

        } else if ("edulive".equals("littlesteps")) {
            toolbarIcon.setImageResource(R.drawable.ic_about_edu_logo);
            toolbarTitle.setText(currentUser.schoolName);

        } else {
            // This branch shows the round icon background unless the flavour matches, and it uses
            // the launcher icon.
            if ("edulive".equals("xpertzkids"))
                findViewById(R.id.toolbarIconRoundBg).setVisibility(View.GONE);
            else findViewById(R.id.toolbarIconRoundBg).setVisibility(View.VISIBLE);

            toolbarIcon.setImageResource(R.mipmap.ic_launcher);
            toolbarTitle.setText(currentUser.schoolName);
        }
    }

    /**
     * Fetches the teacher or admin access rights for currentUser.masterUid, authenticated with the
     * user's token. The progress dialog stays up until a response is handled or a final failure
     * occurs. ApiCallback receives the dialog and may retry the call.
     */
    private void fetchAccounts() {

        progressDialog.show();
        Call<ResponseBody> call = ApiClient.getInstance().getApiService().getStaffLeaveRights(currentUser.token, currentUser.masterUid);
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // A null body throws here, and the catch below handles it as a parsing error.
                    JSONObject object = new JSONObject(response.body().string());
                    String status = object.getString("status");
                    // The status is compared ignoring case, so "OK" and "ok" are both accepted.
                    if (status.equalsIgnoreCase("ok")) {

                        // The "data" object is saved as the user's cached access rights, so later
                        // launches as a non-teacher role, or reads of currentUser.accessRights,
                        // can use it offline.
                        new SchoolDataAccess(context).updateAccessRightsByMasterUid(currentUser.masterUid, object.getJSONObject("data").toString());
                        // The server data is passed as the third argument and the cached-rights
                        // argument is null. The offline path in fetchPopupAd does the reverse.
                        accounts = AppUtils.getDashboardItems(context, currentUser.type, object.getString("data"), null);
                        dismissPopupAd();
                        AppUtils.showRateAppDialog(context, getLayoutInflater());
                        // Same arming logic as in fetchPopupAd, without a network check, since
                        // this request has just succeeded.
                        if(SyncState.getInstance().isEnabled()){
                            maybeShowPopupAd();
                        } else {
                            SyncState.getInstance().setTimestamp(System.currentTimeMillis());
                            SyncState.getInstance().setEnabled(true);
                        }
                    } else
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_access_rights), Toast.LENGTH_SHORT);

                    // On success or a non-ok status the dialog is dismissed here. If parsing
                    // throws, the catch dismisses it and shows a toast.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                } catch (Exception e) {
                    // Any JSON or IO error ends up here. The dialog is dismissed and a toast is
                    // shown, but the activity stays open.
                    e.printStackTrace();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The superclass handles the failure first. It may be retrying, in which case the
                // dialog must stay up and the activity must stay open.
                super.onFailure(call, t);

                if (isRetrying())
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                // Without rights the dashboard cannot be built, so the activity closes after the
                // error.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are assigned at construction and registered in onCreate, so both are
        // unregistered here, each from the manager it was registered with.
        if (finishReceiver != null)
            unregisterReceiver(finishReceiver);
        if (switchReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(switchReceiver);
    }


    /**
     * Applies to every close of this activity. A share launch on API 21 or higher also removes the
     * task from the recent-apps list; other launches close normally.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent != null && !TextUtils.isEmpty(intent.getAction())
                && (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) || intent.getAction().equals(Intent.ACTION_SEND)))
            super.finishAndRemoveTask();
        else super.finish();
    }


    /**
     * Lists the saved accounts from the database as of when the dialog opens. The menu calls this
     * with a null view, which is not used.
     */
    public void onClickSeeMoreUsers(View v) {

        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog_list, null);

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogLayout).create();
        final List<UserInfo> accountList = accountDatabase.getSavedAccounts();

        ((TextView) dialogLayout.findViewById(R.id.tv_dialog_title)).setText("Switch User");

        ListView listView = dialogLayout.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog != null)
                    dialog.dismiss();

                // Switches by the tapped account's userId. switchAccount ignores an empty id.
                switchAccount(accountList.get(position).userId);
            }
        });
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = LayoutInflater.from(context);

            @Override
            public int getCount() {
                return accountList.size();
            }

            @Override
            public Object getItem(int i) {
                return accountList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            // Rows are recycled through the tag-held view holder, so findViewById runs only when a
            // row is first inflated.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                AccountViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_drawer_list, parent, false);
                    holder = new AccountViewHolder(convertView);
                    convertView.setTag(holder);
                } else holder = (AccountViewHolder) convertView.getTag();

                // The profile image URL is derived from the display name and cropped to a circle.
                // The default photo is shown while loading and on error.
                Picasso.with(context)
                        .load(AppUtils.getProfileImageUrl(accountList.get(position).displayName))
                        .placeholder(R.drawable.ic_default_user_photo)
                        .error(R.drawable.ic_default_user_photo)
                        .transform(new CircleTransform())
                        .into(holder.icon);

                holder.title.setText(accountList.get(position).displayName);
                holder.subtitle.setText(accountList.get(position).schoolName);

                return convertView;
            }

            class AccountViewHolder {

                ImageView icon;
                TextView title;
                TextView subtitle;

                AccountViewHolder(View convertView) {
                    icon = convertView.findViewById(R.id.ivMultipleUserIcon);
                    title = convertView.findViewById(R.id.tvTitle);
                    subtitle = convertView.findViewById(R.id.tvSubTitle);
                    // The trailing item icon in the shared row layout is hidden for every row.
                    convertView.findViewById(R.id.ivItemIcon).setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }


    /**
     * Shows a two-choice selection that cannot be cancelled, so the user must tap one container.
     * Each choice closes the dialog and sets the given image to the matching drawable.
     */
    private void showCreatingImpactDialog(final ImageView imageView) {

        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog_selection_creating_impact, null);

        LinearLayout training_container = dialogLayout.findViewById(R.id.training_container);
        LinearLayout banking_container = dialogLayout.findViewById(R.id.banking_container);

        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setView(dialogLayout)
                .setCancelable(false)
                .create();

        training_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
                imageView.setImageResource(R.drawable.creatingimpact_training);
            }
        });

       banking_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
                imageView.setImageResource(R.drawable.creatingimpact_banking);
            }
        });

        dialog.show();
    }

    /**
     * Opens a login dialog for adding another account. It cannot be cancelled by back or an
     * outside tap, and it closes only through Cancel. Submitting starts a login but leaves the
     * dialog open.
     */
    public void OnClickAddAccount(View v) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_login);

        final EditText usernameField = dialog.findViewById(R.id.username_edittext);
        TextView instituteSelectTextView = dialog.findViewById(R.id.change_instituteTextView);
        final ImageView creatingImpactImage = dialog.findViewById(R.id.imageViewCreatingImpact);
        final EditText passwordField = dialog.findViewById(R.id.password_edittext);

        Button submitButton = dialog.findViewById(R.id.submit_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);

        // Only this flavour shows the extra institute selector and image. It also opens the
        // selector straight after the dialog is shown, at the end of this method.
        if ("edulive".equals("creatingimpact")) {
            instituteSelectTextView.setVisibility(View.VISIBLE);
            creatingImpactImage.setVisibility(View.VISIBLE);
            instituteSelectTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreatingImpactDialog(creatingImpactImage);
                }
            });
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Hiding the keyboard is best-effort. Any failure is logged and the submit
                    // continues.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                // Both fields are trimmed first, so input made only of spaces counts as empty. The
                // checks run in order: both empty, then username, then password, with one toast
                // each.
                if (username.length() == 0 && password.length() == 0)
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_login_username_and_password), Toast.LENGTH_SHORT);
                else if (username.length() == 0)
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_login_username), Toast.LENGTH_SHORT);
                else if (password.length() == 0)
                    AppUtils.showToast(context, context.getResources().getString(R.string.error_login_password), Toast.LENGTH_SHORT);
                else {

                    // check whether user is already logged in
                    final List<UserAccount> accountList = accountDatabase.getAllUsers();
                    String key = "";
                    boolean isLoggedIn = false;
                    for (UserAccount account : accountList) {
                        // Stored users are matched as "schoolCode.name", trimmed and ignoring
                        // case. For example, school code "ABC " and name "teacher1" give
                        // "ABC.teacher1", which matches the input "abc.teacher1".
                        key = account.schoolCode.trim() + "." + account.name.trim();
                        if (key.equalsIgnoreCase(username)) {
                            isLoggedIn = true;
                            break;
                        }
                    }

                    if (isLoggedIn)
                        AppUtils.showToast(context, context.getResources().getString(R.string.error_already_logged), Toast.LENGTH_SHORT);
                    else if (AppUtils.isNetworkAvailable(context))
                        new LoginTask(Dashboard.this.context, username, password, true, false);
                    else AppUtils.showNoInternetToast(context);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        dialog.show();
        if ("edulive".equals("creatingimpact")) {
            showCreatingImpactDialog(creatingImpactImage);
        }
    }

    /**
     * Marks the chosen account as logged in, reloads currentUser, then restarts the app's launcher
     * flow.
     */
    public void switchAccount(String activeSessionId) {

        if (TextUtils.isEmpty(activeSessionId))
            return;

        accountDatabase.loginByMasterUid(activeSessionId);
        currentUser = accountDatabase.getLoggedInUser();

        // After a 250 ms delay on the main thread, LauncherActivity is started first and then the
        // "com.package.ACTION_LOGOUT" broadcast is sent to any receivers of that action.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, LauncherActivity.class);
                context.startActivity(intent);

                Intent intent1 = new Intent();
                intent1.setAction("com.package.ACTION_LOGOUT");
                context.sendBroadcast(intent1);
            }
        }, 250);
    }

    /**
     * Builds the popup from two sources. Dynamic drawer items are added first, with their
     * appSideStaticId as the menu id, followed by the static items from the menu resource.
     */
    public void onClickMenu(View v) {

        PopupMenu popup = new PopupMenu(context, v);
        // first the items of SuperActivity's drawer (the modules without a tile), each by its menu id
        for (UserInfo drawerItem : AppUtils.getDrawerItems(context, currentUser)) {
            popup.getMenu().add(Menu.NONE, drawerItem.appSideStaticId, Menu.NONE, drawerItem.displayName);
        }
        popup.getMenuInflater().inflate(R.menu.popup_menu_dashboard, popup.getMenu());

        // Students never see switch user or add account. Others see add account, and see switch
        // user only when at least one saved account exists.
        if (!currentUser.isStudent()) {
            if (accountDatabase.getSavedAccounts().size() > 0)
                popup.getMenu().findItem(R.id.switchUser).setVisible(true);
            popup.getMenu().findItem(R.id.addAccount).setVisible(true);
        }

        popup.show();

        // The listener is attached after show(). This still works because items can only be
        // clicked later.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any id other than the three static items is treated as a drawer item. Drawer ids
                // must therefore not equal R.id.switchUser, R.id.addAccount or R.id.logout, or the
                // click would go to the wrong branch.
                switch (item.getItemId()) {

                    case R.id.switchUser: {
                        onClickSeeMoreUsers(null);
                        break;
                    }

                    case R.id.addAccount: {
                        OnClickAddAccount(null);
                        break;
                    }

                    case R.id.logout: {
                        new AlertDialog.Builder(context)
                                .setTitle("Confirm Logout")
                                .setMessage(currentUser.name + "! Are you sure you want to Logout?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Logout needs the network. Without it, only a toast is
                                        // shown and the user stays logged in.
                                        if (!AppUtils.isNetworkAvailable(context)) {
                                            AppUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        // With more than one stored user, only the current account
                                        // is logged out. With a single user, AgreementDialog
                                        // handles it instead.
                                        if (accountDatabase.getAllUsers().size() > 1) {
                                            new MultiAccountLogoutTask(context, currentUser.token, currentUser.masterUid, currentUser.type, false, false);
                                        } else {
                                            new AgreementDialog(context, currentUser.token, currentUser.masterUid, currentUser.type, "MainActivity");
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create()
                                .show();

                        break;
                    }

                    default:
                        // The drawer item's id is passed as menu_name, so SuperActivity opens the
                        // same module as its drawer entry.
                        startActivity(new Intent(context, SuperActivity.class).putExtra("menu_name", item.getItemId()));
                        break;
                }
                // Returning false tells the PopupMenu that the click was not consumed here; the
                // action above has already been started.
                return false;
            }
        });
    }
}
