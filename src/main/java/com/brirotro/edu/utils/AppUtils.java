package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.ClassSection;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.beans.UserInfo;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the app's screens.
 */
public class AppUtils {

    /** The scheme of an SMS intent's address, and the type of the messaging app's compose screen. */
    public static final String SMSTO = "smsto:";
    public static final String MMS_SMS = "vnd.android-dir/mms-sms";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternetToast(Context context) {
        Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
    }

    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setCancelable(false);
        return dialog;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void dialPhone(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * Downloads an attachment (by its id and file name, with the user's token as the AUTH header)
     * into the Downloads folder through the DownloadManager; DownloadHelper tracks it so that its
     * completion is notified under the file's name.
     */
    public static void downloadAttachment(Context context, String attachmentId, String fileName, String token) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ApiClient.host("https://api.schoolapp.example")
                + "/V2.16.1/files/" + attachmentId + "/" + Uri.encode(fileName)));
        request.addRequestHeader("AUTH", token);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        DownloadHelper.getInstance().track(downloadId, fileName);
        Toast.makeText(context, context.getString(R.string.toast_downloading, fileName), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the button while the list scrolls down and shows it again when it scrolls up.
     */
    public static void attachScrollFabBehavior(RecyclerView recyclerView, final FloatingActionButton fab) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fab.hide();
                } else if (dy < 0) {
                    fab.show();
                }
            }
        });
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        Toast.makeText(context, R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Today at midnight, local time.
     */
    public static Date getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Reports the screen that a signed-in user opened, with the user's id, name and role.
     */
    public static void sendAnalyticsUserData(Application application, String screenName, String userName, String userId, String userType) {
        Tracker tracker = ((MyApplication) application).getTracker(MyApplication.TrackerType.APP_TRACKER);
        tracker.setScreenName(screenName);
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&uid", userId);
        hit.put("&cd1", userName);
        hit.put("&cd2", userType);
        tracker.send(hit);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Hides the soft keyboard shown for the given field.
     */
    public static void hideKeyboard(InputMethodManager inputManager, EditText editText) {
        if (inputManager != null && editText != null) {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Opens this app's page in the Play Store app, or in the browser when no store app is there.
     */
    public static void openPlayStore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Rewrites a date from one pattern to another, e.g. "2024-03-05" from "yyyy-MM-dd" to
     * "dd-MM-yyyy" gives "05-03-2024". A date that does not match the first pattern is returned as
     * given.
     */
    public static String reformatDate(String date, String fromPattern, String toPattern) {
        try {
            Date parsed = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Closes the dashboard (its receiver of "com.package.FINISH_MAIN_ACTIVITY"), as a push's screen
     * opens in a task of its own.
     */
    public static void sendFinishMainActivityBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.package.FINISH_MAIN_ACTIVITY"));
    }

    /**
     * Writes a diagnostic message (such as a payment gateway reply) to the debug log only.
     */
    public static void consumeMessage(String message) {
        Log.d("AppUtils", String.valueOf(message));
    }

    /**
     * Starts a Paytm transaction for an order the server created: the order's parameters go to the
     * staging or production service, and its outcome comes back through the callback.
     */
    public static void startPaytmPayment(Activity activity, String amount, String orderId, String merchantId, String website,
                                         String industryType, boolean staging, String customerId, String callbackUrl,
                                         String checksumHash, PaytmPaymentTransactionCallback callback) {
        PaytmPGService service = staging
                ? PaytmPGService.getStagingService()
                : PaytmPGService.getProductionService();
        HashMap<String, String> params = new HashMap<>();
        params.put("MID", merchantId);
        params.put("ORDER_ID", orderId);
        params.put("CUST_ID", customerId);
        params.put("INDUSTRY_TYPE_ID", industryType);
        params.put("CHANNEL_ID", "WAP");
        params.put("TXN_AMOUNT", amount);
        params.put("WEBSITE", website);
        params.put("CALLBACK_URL", callbackUrl);
        params.put("CHECKSUMHASH", checksumHash);
        service.initialize(new PaytmOrder(params), null);
        service.startPaymentTransaction(activity, true, true, callback);
    }

    /**
     * Whole days from the first date to the second, both in the given format; negative when the
     * second is earlier. A date that can't be parsed counts as 0 days.
     */
    public static long daysBetween(SimpleDateFormat format, String from, String to) {
        try {
            return TimeUnit.MILLISECONDS.toDays(format.parse(to).getTime() - format.parse(from).getTime());
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Tags crash reports with the signed-in account.
     */
    public static void logCrashlyticsUser(String masterUid, String token, String userId, String role, String appId) {
        Crashlytics.setUserIdentifier(masterUid);
        Crashlytics.setString("role", role);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps the push token and registers it on the server for the given user.
     */
    public static void sendPushRegistration(Context context, String pushToken, String userId, String authToken) {
        getPreferences(context).edit().putString("registration_id", pushToken).apply();
        try {
            JSONObject body = new JSONObject();
            body.put("push_notification_id", pushToken);
            body.put("device_type", "android");
            ApiClient.getInstance().getApiService().subscribeFCM(authToken, userId,
                    RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .enqueue(new ApiCallback<ResponseBody>(null) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The date format shown to users, for example "05 Mar 2024".
     */
    public static SimpleDateFormat getDisplayDateFormat() {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    }

    /**
     * The date format the API reads and writes, for example "2024-03-05".
     */
    public static SimpleDateFormat getApiDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * Shows a progress indicator in place of a menu item while its request runs; a null item
     * (menu not made yet) is ignored.
     */
    public static void showMenuProgress(MenuItem item) {
        if (item != null) {
            item.setActionView(R.layout.menu_item_progress);
        }
    }

    /**
     * Takes the progress indicator off a menu item again; a null item (menu not made yet) is
     * ignored.
     */
    public static void hideMenuProgress(MenuItem item) {
        if (item != null) {
            item.setActionView(null);
        }
    }

    /** Shows the empty view in place of the list while the list has no rows. */
    public static void setListEmptyView(AdapterView<?> list, View emptyView) {
        list.setEmptyView(emptyView);
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The app's own directory (external files, else internal files) that holds compressed copies
     * while they are uploaded.
     */
    public static String getUploadsDirectoryPath(Context context) {
        File base = context.getExternalFilesDir(null);
        return (base != null ? base : context.getFilesDir()).getAbsolutePath() + "/Uploads";
    }

    /**
     * The app's own directory (external files, else internal files) that the camera writes
     * attachment photos to; shared with the camera app through the FileProvider.
     */
    public static String getCameraDirectoryPath(Context context) {
        File base = context.getExternalFilesDir(null);
        return (base != null ? base : context.getFilesDir()).getAbsolutePath() + "/Camera";
    }

    /**
     * Reads a JSON array of {standard, division} objects.
     */
    public static ArrayList<ClassSection> parseClassList(String json) {
        return new Gson().fromJson(json,
                new TypeToken<ArrayList<ClassSection>>() {
                }.getType());
    }

    /**
     * Upper-cases the first letter of each word, for example "aarav sharma" gives "Aarav Sharma".
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    /**
     * Base address of the school logos; the logo's file name (UserAccount.schoolLogoUrl, the
     * "logo_app" of the server) is appended, URL-encoded.
     */
    public static String schoolLogoBaseUrl = ApiClient.host("https://api.schoolapp.example") + "/uploads/school_logo/";

    /**
     * The app's version as About shows it ("Version 2.16.4"), from its package.
     */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getString(R.string.about_version, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Base address of the gallery's photos; a photo's "image_name" (album id path and file name)
     * is appended.
     */
    public static String galleryThumbnailBaseUrl = ApiClient.host("https://api.schoolapp.example") + "/uploads/gallery/";

    /**
     * Address of the still image of a YouTube video.
     */
    public static String getYoutubeThumbnailUrl(String youtubeId) {
        return ApiClient.host("https://img.youtube.com") + "/vi/" + Uri.encode(youtubeId) + "/0.jpg";
    }

    /**
     * Address of a user's profile photo, named after the user name.
     */
    public static String getProfileImageUrl(String userName) {
        return ApiClient.host("https://api.schoolapp.example") + "/uploads/profile_images/"
                + Uri.encode(userName == null ? "" : userName.trim()) + ".jpg";
    }

    /**
     * Whether the text is a link to one YouTube video: youtube.com/watch?v=, /embed/, /shorts/,
     * /v/ or youtu.be/, with or without scheme and www/m, followed by the 11-character video id.
     */
    public static boolean isYoutubeUrl(String url) {
        return !TextUtils.isEmpty(url) && url.trim().matches(
                "(?i)^(https?://)?((www|m)\\.)?(youtube\\.com/(watch\\?(\\S*&)?v=|embed/|shorts/|v/)|youtu\\.be/)[\\w-]{11}\\S*$");
    }

    /**
     * The dashboard's tiles for a role, in menu-id order. Each is a UserInfo whose appSideStaticId
     * is the SuperActivity menu id the tile opens, with its label and icon; flags is its badge
     * count: the notifications tile's is the unread count that the server gives with the rights
     * ("counts": "notifications"), the others' 0. Notifications (1 staff side, 2 parent/student)
     * and To-do (16) are always there. Every other tile needs the view right of its module in the
     * access rights: serverJson when given, else cachedJson, both in the ModulePermissions shape;
     * rights that can't be read count as none. Announcements 3/4, Schedule 5 / Timetable 6, Attendance 8, Assignments 10,
     * Transport 11, Exams 13, Suggestions 17, Gallery 19, Holidays 20, Fees 21, Leave 27 (staff
     * side) / 28 (parent/student) from StudentLeave, Quiz 29, Staff leave 30 (staff side only),
     * Placement 32, Syllabus planner 33, Digital diary 35.
     */
    public static List<UserInfo> getDashboardItems(Context context, String userType, String serverJson, String cachedJson) {
        String json = !TextUtils.isEmpty(serverJson) ? serverJson : cachedJson;
        ModulePermissions rights = parseRights(json);
        boolean family = "parent".equalsIgnoreCase(userType) || "student".equalsIgnoreCase(userType);

        List<UserInfo> items = new ArrayList<>();
        addDashboardItem(context, items, true, family ? 2 : 1, R.string.dash_tile_notifications, R.drawable.ic_dashboard_notification);
        addDashboardItem(context, items, rights.announcements.view == 1, family ? 4 : 3, R.string.dash_tile_announcements, R.drawable.ic_dashboard_announcement);
        addDashboardItem(context, items, rights.schedule.view == 1, family ? 6 : 5, family ? R.string.dash_tile_timetable : R.string.dash_tile_schedule, R.drawable.ic_dashboard_schedule);
        addDashboardItem(context, items, rights.attendance.view == 1, 8, R.string.dash_tile_attendance, R.drawable.ic_dashboard_attendance);
        addDashboardItem(context, items, rights.assignment.view == 1, 10, R.string.dash_tile_assignments, R.drawable.ic_dashboard_assignment);
        addDashboardItem(context, items, rights.transportation.view == 1, 11, R.string.dash_tile_transport, R.drawable.ic_dashboard_transportation);
        addDashboardItem(context, items, rights.examination.view == 1, 13, R.string.dash_tile_exams, R.drawable.ic_dashboard_exam);
        addDashboardItem(context, items, rights.result.view == 1, 14, R.string.dash_tile_results, R.drawable.ic_dashboard_results);
        addDashboardItem(context, items, true, 16, R.string.dash_tile_todo, R.drawable.ic_dashboard_todo);
        addDashboardItem(context, items, rights.suggestion.view == 1, 17, R.string.dash_tile_suggestions, R.drawable.ic_dashboard_suggestion);
        addDashboardItem(context, items, rights.gallery.view == 1, 19, R.string.dash_tile_gallery, R.drawable.ic_dashboard_gallery);
        addDashboardItem(context, items, rights.holidays.view == 1, 20, R.string.dash_tile_holidays, R.drawable.ic_dashboard_holiday);
        addDashboardItem(context, items, rights.fees.view == 1, 21, R.string.dash_tile_fees, R.drawable.ic_dashboard_fees);
        addDashboardItem(context, items, rights.studentLeave.view == 1, family ? 28 : 27, family ? R.string.dash_tile_leave : R.string.dash_tile_student_leave, R.drawable.ic_dashboard_leave);
        addDashboardItem(context, items, rights.quiz.view == 1, 29, R.string.dash_tile_quiz, R.drawable.ic_dashboard_quiz);
        addDashboardItem(context, items, !family && rights.staffLeave.view == 1, 30, R.string.dash_tile_staff_leave, R.drawable.ic_dashboard_staff_leave);
        addDashboardItem(context, items, rights.placement.view == 1, 32, R.string.dash_tile_placement, R.drawable.ic_dashboard_placement);
        addDashboardItem(context, items, rights.syllabus.view == 1, 33, R.string.dash_tile_syllabus, R.drawable.ic_dashboard_syllabus);
        addDashboardItem(context, items, rights.digitalDiary.view == 1, 35, R.string.dash_tile_digital_diary, R.drawable.ic_dashboard_diary);
        try {
            items.get(0).flags = new JSONObject(json).getJSONObject("counts").optInt("notifications");
        } catch (JSONException | NullPointerException e) {
            // no counts with these rights: no badge
        }
        return items;
    }

    /**
     * The access rights that the JSON gives (the server's, or the copy kept with the account); none
     * where it gives none or can't be read.
     */
    private static ModulePermissions parseRights(String json) {
        ModulePermissions rights = null;
        try {
            rights = new Gson().fromJson(json, ModulePermissions.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return rights == null ? new ModulePermissions() : rights;
    }

    /**
     * The items of SuperActivity's drawer, the modules that have no dashboard tile, each with its
     * menu id: the user's own profile (ProfileFragment reads those of parents, students, faculty
     * and staff), the staff directory and the student search for the school's staff (the search with
     * the student right), feedback to the app's support team for every user, the school's feedback
     * forms for the parents and students who answer them, About, and removing the ads where the
     * account is offered it.
     */
    public static List<UserInfo> getDrawerItems(Context context, UserAccount user) {
        boolean family = user.isParent() || user.isStudent();
        List<UserInfo> items = new ArrayList<>();
        addDashboardItem(context, items, !user.isAdmin(), 37, R.string.drawer_profile, R.drawable.ic_drawer_profile);
        addDashboardItem(context, items, !family, 38, R.string.drawer_staff, R.drawable.ic_drawer_staff);
        addDashboardItem(context, items, !family && parseRights(user.accessRights).student.view == 1, 39, R.string.drawer_students, R.drawable.ic_drawer_students);
        addDashboardItem(context, items, true, 23, R.string.drawer_feedback, R.drawable.ic_drawer_feedback);
        addDashboardItem(context, items, family, 36, R.string.drawer_feedback_forms, R.drawable.ic_drawer_feedback_forms);
        addDashboardItem(context, items, true, 40, R.string.drawer_about, R.drawable.ic_drawer_about);
        addDashboardItem(context, items, user.showRemoveAds, 41, R.string.drawer_remove_ads, R.drawable.ic_drawer_remove_ads);
        return items;
    }

    private static void addDashboardItem(Context context, List<UserInfo> items, boolean shown,
                                         int menuId, int labelRes, int iconRes) {
        if (shown) {
            items.add(new UserInfo(menuId, context.getString(labelRes), iconRes));
        }
    }

    /**
     * Asks for a rating in the store once "app_rate_remind_days" (the school's rating interval,
     * kept in LoginPref) have passed since the first time this was called, or since "Later". After
     * "Rate now" (which opens the store page) or "No, thanks" it never asks again. An interval of
     * 0 or less never asks.
     */
    public static void showRateAppDialog(final Context context, LayoutInflater inflater) {
        long days = context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).getLong("app_rate_remind_days", 0);
        final SharedPreferences prefs = getPreferences(context);
        if (days <= 0 || prefs.getBoolean("app_rate_done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long since = prefs.getLong("app_rate_since", 0);
        if (since == 0) {
            prefs.edit().putLong("app_rate_since", now).apply();
            return;
        }
        if (now - since < days * 24L * 60 * 60 * 1000) {
            return;
        }
        new AlertDialog.Builder(context)
                .setView(inflater.inflate(R.layout.dialog_rate_app, null))
                .setCancelable(false)
                .setPositiveButton(R.string.dash_rate_now, (dialog, which) -> {
                    prefs.edit().putBoolean("app_rate_done", true).apply();
                    openPlayStore(context);
                })
                .setNeutralButton(R.string.dash_rate_later, (dialog, which) ->
                        prefs.edit().putLong("app_rate_since", System.currentTimeMillis()).apply())
                .setNegativeButton(R.string.dash_rate_never, (dialog, which) ->
                        prefs.edit().putBoolean("app_rate_done", true).apply())
                .show();
    }

    /**
     * The points of a line given in the encoded polyline format (as route polylines come), decoded
     * by android-maps-utils.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        return PolyUtil.decode(encoded);
    }
}
