package com.brirotro.edu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.stub.Server;
import com.brirotro.edu.utils.LoginTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyMatrix;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * What a phone does for the app, under Robolectric: starts its screens, hands each started intent
 * on to the next screen, lets replies from the API stand-in reach the main thread, and reads what a
 * screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the API stand-in in this JVM and points the app's hosts at it. */
    public static Server startServer() throws Exception {
        Server.trustInThisJvm();
        Server server = Server.start(0);
        System.setProperty("edu.api.host", server.baseUrl());
        return server;
    }

    /**
     * Lets the app's calls still on their way (OkHttp names the thread of a running call after its
     * address) end and their replies reach this test's screens, then stops the stand-in, so that
     * no reply lands in the next test.
     */
    public static void stop(Server server) throws InterruptedException {
        callsEnded();
        server.stop();
    }

    /** Waits for the app's calls still on their way to end and their replies to reach its screens. */
    public static boolean callsEnded() throws InterruptedException {
        boolean ended = await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")), 10000);
        idle();
        return ended;
    }

    /** Signs in through the API as the app's LoginTask does, and returns the account it reads. */
    public static UserAccount session(String user, String password) throws Exception {
        ApiClient.getInstance().createServiceWithInterceptor();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                new JSONObject().put("username", user).put("password", password).toString());
        ResponseBody reply = ApiClient.getInstance().getApiService().getLoggedIn(null, body).execute().body();
        return LoginTask.toAccount(new JSONObject(reply.string()).getJSONObject("data"));
    }

    /** Signs in as the user and keeps the account, with its access rights, as the app's signed-in one (as LoginTask does). */
    public static UserAccount signedIn(String user, String password) throws Exception {
        UserAccount account = session(user, password);
        SchoolDataAccess db = new SchoolDataAccess(RuntimeEnvironment.getApplication());
        db.saveUser(account);
        db.updateAccessRightsByMasterUid(account.masterUid, account.accessRights);
        return account;
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    /** Drags the list row that holds the view across its list to the right or to the left, as a finger swipes it. */
    public static void swipe(View view, boolean right) {
        View row = view;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, step = (right ? 1 : -1) * list.getWidth() / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 9 * 16, MotionEvent.ACTION_UP, x + 8 * step, y, 0));
    }

    /** Runs what is due on the main thread, with its clock moved on as far as the wait between polls. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(POLL_MILLIS));
    }

    private static final long POLL_MILLIS = 20;

    /**
     * Waits, up to the given time, for the app to start another screen, and starts it. Returns
     * null when none was started.
     */
    public static Activity next(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    return start(screen, intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Thread.sleep(POLL_MILLIS);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits, up to the given time, until the condition holds, running the main thread meanwhile. */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(POLL_MILLIS);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static final Map<WebView, Object> finishedLoads = new WeakHashMap<>();

    /**
     * Finishes the page loads that the web views under the view have started since the last call,
     * as a phone's WebView would (Robolectric's loads no page): their client hears that the page
     * has finished.
     */
    public static void finishPageLoads(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            Object load = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadedUrl();
            if (load != null && finishedLoads.put((WebView) view, load) != load && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageFinished((WebView) view, web.getLastLoadedUrl() == null ? "about:blank" : web.getLastLoadedUrl());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The texts that the screen and its open dialog show. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts that the view shows, joined with " / ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" / ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The screen as a person sees it: its name, title and texts. */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + " | " + activity.getTitle() + " | " + String.join(" / ", texts(activity));
    }

    /**
     * Puts a file in the phone's public Downloads folder, where the media store lists it for the
     * app's pickers, and lets the app read and write storage (as after the person allowed it).
     */
    public static File deviceFile(String name, byte[] data) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        Robolectric.buildContentProvider(MediaStoreFiles.class).create(MediaStore.AUTHORITY);
        return file;
    }

    /**
     * A matrix that, set to itself, keeps its values, as a phone's does (the host's legacy one
     * resets first); the cropper sets its image matrix so.
     */
    @Implements(Matrix.class)
    public static class PhoneMatrix extends ShadowLegacyMatrix {
        @RealObject
        private Matrix matrix;

        @Override
        @Implementation
        protected void set(Matrix source) {
            if (source != matrix) {
                super.set(source);
            }
        }
    }

    /** Installs a browser, as a phone has one, for the app's links (and the ads, which need one). */
    public static void browser() {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** A small picture, a PNG made here: a blue square. */
    public static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 100, 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Lets the phone's media player stream from the network: an address that answers with a video
     * plays for the length that the video's MP4 header ("mvhd") gives; any other is not found.
     */
    public static void streamVideos() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                URLConnection connection = new URL((String) ReflectionHelpers.getField(source, "dataSource")).openConnection();
                if (connection.getContentType() == null || !connection.getContentType().startsWith("video/")) {
                    return null;
                }
                byte[] video;
                try (InputStream in = connection.getInputStream()) {
                    video = in.readAllBytes();
                }
                for (int i = 0; i + 24 <= video.length; i++) {
                    if (video[i] == 'm' && video[i + 1] == 'v' && video[i + 2] == 'h' && video[i + 3] == 'd') {
                        ByteBuffer header = ByteBuffer.wrap(video, i + 16, 8);
                        long timescale = header.getInt(), duration = header.getInt();
                        return new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / timescale), 0);
                    }
                }
                return null;
            } catch (IOException notThere) {
                return null;
            }
        });
    }

    /**
     * The phone's media store: one row for each file in the public Downloads folder; asked for the
     * files of a media type (the pictures), those alone, and grouped by folder, one row for it.
     */
    public static class MediaStoreFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
            boolean ofType = selection != null && selection.contains(MediaStore.Files.FileColumns.MEDIA_TYPE);
            for (File file : files == null ? new File[0] : files) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                int mediaType = type == null ? 0 : type.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        : type.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
                if ((ofType && !String.valueOf(mediaType).equals(selectionArgs[0]))
                        || (selection != null && selection.contains("GROUP BY") && cursor.getCount() > 0)) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns.DATA:
                            row[i] = file.getAbsolutePath();
                            break;
                        case MediaStore.MediaColumns.SIZE:
                            row[i] = file.length();
                            break;
                        case MediaStore.MediaColumns.TITLE:
                            row[i] = file.getName().replaceFirst("\\.[^.]*$", "");
                            break;
                        case MediaStore.MediaColumns.DISPLAY_NAME:
                            row[i] = file.getName();
                            break;
                        case "bucket_display_name":
                            row[i] = file.getParentFile().getName();
                            break;
                        case MediaStore.Files.FileColumns.PARENT:
                            row[i] = 1L;
                            break;
                        case MediaStore.MediaColumns.MIME_TYPE:
                            row[i] = type;
                            break;
                        default:
                            row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
