package com.brirotro.edu;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirotro.edu.activity.AgreementActivity;
import com.brirotro.edu.activity.Dashboard;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.WelcomeActivity;
import com.brirotro.edu.gcm.PushGcmListenerService;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's start under Robolectric, run by start.sh: opens LauncherActivity against the API
 * stand-in that edu.api.host names and prints each screen as it opens. Given start.user and
 * start.password, it signs in through LoginActivity's fields and accepts the agreement when asked,
 * as a person would. Then it takes the steps in the file that start.steps names, one a line, each
 * acting on what is in front (the activity, or the dialog, popup or action mode on top of it):
 * tap:TEXT, long:TEXT, type:ID=TEXT, pick:ID=TEXT, menu:TEXT, date:YYYY-MM-DD, swipe:right=TEXT or
 * swipe:left=TEXT (the list row that shows TEXT), share:FILE-OR-LINK (another app shares it into
 * this one), push:KEY=VALUE,... (a push message, whose notification is tapped) and back. The screen
 * is printed after each (a checked box or radio button marked "(checked)", a list row's text that
 * other rows don't show bold "(bold)"), with the notifications posted meanwhile; a step whose
 * target is not shown ends the run with an error. The phone holds a
 * document and two pictures for the pickers, Download/medical-certificate.pdf, Download/photo.png
 * and Download/class-photo.png, and its media player streams the videos whose address it is given.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp", shadows = AppHost.PhoneMatrix.class)
public class AppStart {

    /** The activities that are open, the newest last, with the intents that started them. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private int toasts;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");
        AppHost.deviceFile("medical-certificate.pdf", "%PDF-1.4 medical certificate".getBytes(StandardCharsets.UTF_8));
        AppHost.deviceFile("photo.png", AppHost.picture());
        AppHost.deviceFile("class-photo.png", AppHost.picture());
        AppHost.streamVideos();
        AppHost.browser();
        // animations off, as a phone's developer options allow: the host plays an animation's
        // frames at once, with the clock moved on to its end, so a long one would use up a
        // timer's whole time in a single step
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        settle(20000);
        boolean signedIn = false;
        for (int step = 0; step < 10 && !user.isEmpty() && !(top() instanceof Dashboard); step++) {
            Activity screen = top();
            if (screen instanceof WelcomeActivity) {
                screen.findViewById(R.id.btnSignIn).performClick();
            } else if (screen instanceof LoginActivity && !signedIn) {
                ((EditText) screen.findViewById(R.id.etUsername)).setText(user);
                ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
                screen.findViewById(R.id.btnSignIn).performClick();
                signedIn = true;
            } else if (screen instanceof AgreementActivity) {
                shadowOf(screen).clickMenuItem(R.id.send);
            } else {
                break;
            }
            settle(20000);
        }
        String steps = System.getProperty("start.steps", "");
        if (steps.isEmpty()) {
            return;
        }
        for (String step : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("STEP " + step);
            if (top() == null && !step.startsWith("push:") && !step.startsWith("share:")) {
                throw new AssertionError("not shown, the app is closed: " + step);
            }
            take(step);
            settle(15000);
        }
    }

    // ------------------------------------------------------------------ activities

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(screen, intent).setup());
        intents.add(intent);
    }

    /** Closes the finished activity on top, handing its result to the one below, which comes back. */
    private void close() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        Intent started = intents.remove(intents.size() - 1);
        Activity finished = done.get();
        int resultCode = shadowOf(finished).getResultCode();
        Intent result = shadowOf(finished).getResultIntent();
        done.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart();
            try {
                shadowOf(below.get()).receiveResult(started, resultCode, result);
            } catch (RuntimeException notForResult) {
                // it was started without asking for a result
            }
            below.resume();
        }
    }

    /**
     * Lets the app run until it is quiet (no screen change for a while, and no spinning progress
     * shown in a dialog), opening the activities it starts and closing the ones it finishes, then
     * prints what is in front.
     */
    private void settle(long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            if (top() != null) {
                AppHost.finishPageLoads(top().getWindow().getDecorView());
                frame(top().getWindow().getDecorView());
            }
            // the services that the app starts (a job's, when its time comes) run
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> kind = (Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(kind, service).create().startCommand(0, 1);
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            boolean changed = false;
            if (next != null && next.getComponent() != null) {
                while (top() != null && top().isFinishing()) {
                    close();
                }
                open(next);
                changed = true;
            } else if (top() != null && top().isFinishing()) {
                close();
                changed = true;
            }
            String now = top() == null ? "" : screen();
            if (changed || !now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 700 && !waiting()) {
                break;
            }
            Thread.sleep(20);
        }
        if (top() == null) {
            System.out.println("SCREEN (the app is closed)");
            return;
        }
        System.out.println(last == null ? screen() : last);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  TOAST " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notified.add(notification)) {
                System.out.println("  NOTIFICATION " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        printMap();
    }

    /**
     * For a screen whose map (the stand-in) holds markers or lines: each titled marker where it is
     * now, how many others there are, and the points of each line.
     */
    private void printMap() {
        if (!(top() instanceof FragmentActivity)) {
            return;
        }
        for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            GoogleMap map = fragment instanceof SupportMapFragment ? ReflectionHelpers.getField(fragment, "map") : null;
            List<Marker> markers = map == null ? new ArrayList<>() : ReflectionHelpers.getField(map, "markers");
            List<Polyline> lines = map == null ? new ArrayList<>() : ReflectionHelpers.getField(map, "polylines");
            if (markers.isEmpty() && lines.isEmpty()) {
                continue;
            }
            StringBuilder out = new StringBuilder("  MAP");
            int others = 0;
            for (Marker marker : markers) {
                String title = ReflectionHelpers.getField(marker, "title");
                if (title == null) {
                    others++;
                } else {
                    out.append(String.format(Locale.ROOT, " marker %s at %.5f,%.5f |", title,
                            marker.getPosition().latitude, marker.getPosition().longitude));
                }
            }
            out.append(' ').append(others).append(" other markers");
            for (Polyline line : lines) {
                out.append(" | line of ").append(((List<?>) ReflectionHelpers.getField(line, "points")).size()).append(" points");
            }
            System.out.println(out);
        }
    }

    /** The surfaces that the window has made for its surface views (a video's), each once. */
    private static final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * What drawing a frame does for scrolls under way (a pager turning to the tab tapped), and for
     * a surface view shown the first time: its surface is made.
     */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof SurfaceView && view.isShown() && surfaces.add(view)) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Whether a dialog over the activity shows a spinning progress ("Please wait"), or a list is being refreshed. */
    private boolean waiting() {
        List<View> windows = top() == null ? new ArrayList<>() : windows();
        if (!windows.isEmpty() && refreshing(windows.get(0))) {
            return true;
        }
        for (View window : windows.subList(Math.min(1, windows.size()), windows.size())) {
            if (spinning(window)) {
                return true;
            }
        }
        return false;
    }

    private static boolean refreshing(View view) {
        if (view instanceof SwipeRefreshLayout && view.isShown() && ((SwipeRefreshLayout) view).isRefreshing()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (refreshing(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean spinning(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof android.widget.ProgressBar && ((android.widget.ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ what is shown

    /** The windows that are shown over the top activity, its own first and the front one last. */
    private List<View> windows() {
        View decor = top().getWindow().getDecorView();
        List<View> front = new ArrayList<>();
        front.add(decor);
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> all = new ArrayList<>((List<?>) views.get(global));
            // the windows added after the activity's own are the ones that opened over it, and so
            // are its dialogs that it showed before its own window was added (in its onCreate)
            for (int i = 0; i < all.size(); i++) {
                View view = (View) all.get(i);
                Context owner = view.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (view != decor && view.isShown() && view.isAttachedToWindow() && (i > all.indexOf(decor) || owner == top())) {
                    front.add(view);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return front;
    }

    private View front() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    private ActionMode actionMode() {
        Activity screen = top();
        if (!(screen instanceof AppCompatActivity)) {
            return null;
        }
        return ReflectionHelpers.getField(((AppCompatActivity) screen).getDelegate(), "mActionMode");
    }

    /** The activity, its toolbar title and texts, then each window over it, and the action mode. */
    private String screen() {
        Activity screen = top();
        MIXED_BOLD.clear();
        StringBuilder out = new StringBuilder("SCREEN ").append(screen.getClass().getSimpleName());
        TextView title = screen.findViewById(R.id.tvToolbarTitle);
        out.append(" | ").append(title != null ? title.getText() : screen.getTitle());
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) {
                out.append("\n  ").append(windows.get(i).getClass().getSimpleName().contains("Popup") ? "POPUP" : "DIALOG");
            }
            List<String> lines = new ArrayList<>();
            lines.add("");
            describe(windows.get(i), lines);
            for (String line : lines) {
                if (!line.isEmpty()) {
                    out.append("\n    ").append(line);
                }
            }
        }
        ActionMode mode = actionMode();
        if (mode != null) {
            out.append("\n  ACTION MODE ").append(mode.getTitle() == null ? "" : mode.getTitle()).append(" |");
            for (int i = 0; i < mode.getMenu().size(); i++) {
                if (mode.getMenu().getItem(i).isVisible()) {
                    out.append(" [").append(mode.getMenu().getItem(i).getTitle()).append("]");
                }
            }
        }
        return out.toString();
    }

    /** The texts of the view, joined on the current line; each list row on its own line. */
    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof EditText && (text == null || text.length() == 0)) {
                text = ((TextView) view).getHint() == null ? null : "[" + ((TextView) view).getHint() + "]";
            }
            if (text != null && text.toString().trim().length() > 0) {
                append(lines, text.toString().trim().replace('\n', ' ') + dots(text)
                        + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : "")
                        + (MIXED_BOLD.contains(view.getId()) && bold(view) ? " (bold)" : ""));
            }
        } else if (view instanceof WebView && !page((WebView) view).isEmpty()) {
            append(lines, page((WebView) view));
        } else if (view instanceof ImageView && view.getContentDescription() != null
                && (view.isClickable() || lines.get(lines.size() - 1).startsWith("- "))) {
            // a button that shows an image, or an icon that marks a list row: the word it is read out by
            append(lines, "(" + label(view) + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = (view instanceof RecyclerView || view instanceof AdapterView) && !(view instanceof Spinner);
            if (list) {
                markMixedBold(group);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                if (offPage(group, group.getChildAt(i))) {
                    continue;
                }
                if (list) {
                    lines.add("- ");
                }
                describe(group.getChildAt(i), lines);
                if (list) {
                    lines.add("");
                }
            }
            if (view instanceof ViewPager) {
                lines.add("");
            }
        }
    }

    /** The ids of list rows' texts that are bold in some rows and not in others (an unread row), marked "(bold)". */
    private static final Set<Integer> MIXED_BOLD = new HashSet<>();

    private static void markMixedBold(ViewGroup list) {
        Map<Integer, Set<Boolean>> seen = new HashMap<>();
        List<View> all = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            all.add(list.getChildAt(i));
        }
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof TextView && v.getId() != View.NO_ID) {
                seen.computeIfAbsent(v.getId(), id -> new HashSet<>()).add(bold(v));
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                all.add(((ViewGroup) v).getChildAt(c));
            }
        }
        seen.forEach((id, styles) -> {
            if (styles.size() > 1) {
                MIXED_BOLD.add(id);
            }
        });
    }

    private static boolean bold(View view) {
        return ((TextView) view).getTypeface() != null && (((TextView) view).getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** The text of the page that the web view shows from the app's own data (an ad, a description, a detail). */
    private static String page(WebView view) {
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        ShadowWebView.LoadDataWithBaseURL withBase = shadowOf(view).getLastLoadDataWithBaseURL();
        String html = withBase != null ? withBase.data : data != null ? data.data : null;
        return html == null ? "" : Html.fromHtml(html).toString().trim().replaceAll("\\s+", " ");
    }

    /** The coloured dots drawn under a text (a calendar day's marks), as " (red dot)". */
    private static String dots(CharSequence text) {
        StringBuilder out = new StringBuilder();
        if (text instanceof Spanned) {
            for (LineBackgroundSpan dot : ((Spanned) text).getSpans(0, text.length(), LineBackgroundSpan.class)) {
                int color = ReflectionHelpers.getField(dot, "color");
                String name = color == Color.RED ? "red" : color == Color.GREEN ? "green" : String.format("#%06x", color & 0xffffff);
                out.append(" (").append(name).append(" dot)");
            }
        }
        return out.toString();
    }

    /** A page of a ViewPager that is kept beside the one shown, out of sight. */
    private static boolean offPage(ViewGroup group, View child) {
        return group instanceof ViewPager && child.getLeft() != group.getScrollX();
    }

    private static void append(List<String> lines, String text) {
        String line = lines.get(lines.size() - 1);
        lines.set(lines.size() - 1, line.isEmpty() || line.equals("- ") ? line + text : line + " / " + text);
    }

    // ------------------------------------------------------------------ steps

    private void take(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step.trim() : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                click(find(front(), arg), false);
                break;
            case "long":
                click(find(front(), arg), true);
                break;
            case "type":
                ((TextView) byId(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                // then a person stops typing for a moment, which searches that wait for a pause see
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                break;
            case "pick":
                pick((Spinner) byId(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
                break;
            case "menu":
                menu(arg);
                break;
            case "back":
                back();
                break;
            case "date":
                date(arg);
                break;
            case "swipe":
                AppHost.swipe(find(front(), arg.substring(arg.indexOf('=') + 1)), arg.startsWith("right"));
                break;
            case "share":
                share(arg);
                break;
            case "push":
                push(arg);
                break;
            default:
                fail("no such step: " + step);
        }
    }

    /**
     * Hands the push listener a message with the given fields (KEY=VALUE, comma-separated) as GCM
     * does, lets it work a moment (a logout tells the server), prints the notification that it
     * shows and taps it: its content intent starts a screen, in a new task that replaces the app's
     * open screens when it says so.
     */
    private void push(String fields) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).setClass(app, PushGcmListenerService.class).putExtra("from", "gcm");
        for (String field : fields.split(",(?=\\w+=)")) {
            message.putExtra(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Robolectric.buildService(PushGcmListenerService.class, message).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHost.idle();
        }
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        shown.removeAll(before);
        if (shown.isEmpty()) {
            fail("no notification shown");
        }
        Notification notification = shown.get(shown.size() - 1);
        notified.add(notification);
        System.out.println("  NOTIFICATION " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // the one in front is running; those under it are stopped already
            for (int top = stack.size() - 1, i = top; i >= 0; i--) {
                ActivityController<? extends Activity> screen = stack.remove(i);
                intents.remove(i);
                if (i == top) {
                    screen.pause().stop();
                }
                screen.destroy();
            }
        }
    }

    private void fail(String why) {
        System.out.println(screen());
        throw new AssertionError(why);
    }

    /**
     * The shown view whose text (or, for an image button, its description) is the given one, else
     * the one whose text holds it. "ROW > TEXT" looks for TEXT in the list row that shows ROW.
     */
    private View find(View root, String text) {
        int inRow = text.indexOf(" > ");
        if (inRow > 0) {
            View row = find(root, text.substring(0, inRow));
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView || row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            return find(row, text.substring(inRow + 3));
        }
        List<View> all = new ArrayList<>();
        collect(root, all);
        Collections.reverse(all);
        for (View view : all) {
            if (label(view).trim().equalsIgnoreCase(text.trim())) {
                return view;
            }
        }
        for (View view : all) {
            if (label(view).contains(text)) {
                return view;
            }
        }
        fail("not shown: " + text);
        return null;
    }

    private static String label(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof WebView) {
            return page((WebView) view);
        }
        // without the marks that a pseudo-locale puts around a framework string
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString().replaceAll("\\p{Cf}", "");
    }

    private static void collect(View view, List<View> all) {
        if (!view.isShown()) {
            return;
        }
        if ((view instanceof TextView && !(view instanceof EditText)) || (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null)
                || (view instanceof WebView && !page((WebView) view).isEmpty())) {
            all.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!offPage((ViewGroup) view, ((ViewGroup) view).getChildAt(i))) {
                    collect(((ViewGroup) view).getChildAt(i), all);
                }
            }
        }
    }

    /** Clicks the view, or the nearest one around it that takes the click, or its list row. */
    private static void click(View view, boolean longClick) {
        if (view instanceof WebView && !longClick) {
            // a finger on the page, which the host does not draw: the web view gets the size
            // that a phone gives the page, and the touch lands in its middle
            view.setRight(view.getLeft() + 100);
            view.setBottom(view.getTop() + 100);
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // a row that listens for its own clicks (a check box in a dialog's list) takes the tap
            if (!longClick && v.isClickable() && v.hasOnClickListeners() && v.performClick()) {
                return;
            }
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longClick && list.getOnItemLongClickListener() == null && list instanceof AbsListView) {
                    // a list that selects several rows starts its selection with the row pressed
                    ((AbsListView) list).setItemChecked(position, true);
                } else if (longClick) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                } else {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (longClick && v.isLongClickable()) {
                // the view hears the long press whether or not its listener consumes it
                v.performLongClick();
                return;
            }
            if (!longClick && v.isClickable() && v.hasOnClickListeners() && v.performClick()) {
                return;
            }
            // a check box or radio button takes the click by changing its state
            if (!longClick && v.isClickable() && (v.performClick() || v instanceof CompoundButton)) {
                return;
            }
        }
        throw new AssertionError("nothing takes the " + (longClick ? "long click" : "click") + " on " + view);
    }

    private View byId(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.brirotro.edu");
        View view = id == 0 ? null : shownWithId(front(), id);
        if (view == null) {
            fail("no field " + name);
        }
        return view;
    }

    /** The first shown view with the id (each row of a list holds its own, hidden in some rows). */
    private static View shownWithId(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownWithId(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void pick(Spinner spinner, String text) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // the choice as its row shows it (a row made for the list is in no window, so not "shown")
            List<String> row = new ArrayList<>();
            row.add("");
            describe(adapter.getView(i, null, spinner), row);
            if (String.join(" / ", row).trim().equalsIgnoreCase(text.trim())
                    || String.valueOf(adapter.getItem(i)).trim().equalsIgnoreCase(text.trim())) {
                spinner.setSelection(i);
                return;
            }
        }
        fail("no choice " + text + " in " + spinner);
    }

    /** Picks the item of the action mode, else of the options menu, by its title or id name. */
    private void menu(String name) {
        ActionMode mode = actionMode();
        if (mode != null) {
            MenuItem item = item(mode.getMenu(), name);
            if (item != null) {
                ((MenuBuilder) mode.getMenu()).performItemAction(item, 0);
                return;
            }
        }
        Activity screen = top();
        // the toolbar's own menu, as the screen has shown and hidden its items; else a new one
        android.support.v7.widget.Toolbar toolbar = toolbar(screen.getWindow().getDecorView());
        MenuItem item = toolbar == null ? null : item(toolbar.getMenu(), name);
        if (item == null) {
            Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
            screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            item = item(menu, name);
        }
        if (item == null) {
            fail("no menu item " + name);
        }
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The screen's toolbar, whatever its id (a library's screen names its own). */
    private static android.support.v7.widget.Toolbar toolbar(View view) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            return (android.support.v7.widget.Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.support.v7.widget.Toolbar toolbar = toolbar(((ViewGroup) view).getChildAt(i));
            if (toolbar != null) {
                return toolbar;
            }
        }
        return null;
    }

    private static MenuItem item(Menu menu, String name) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String idName = "";
            try {
                idName = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId());
            } catch (RuntimeException noName) {
                // an item without an id
            }
            if (item.isVisible() && (name.equalsIgnoreCase(String.valueOf(item.getTitle())) || name.equals(idName))) {
                return item;
            }
            if (item.hasSubMenu() && item(item.getSubMenu(), name) != null) {
                return item(item.getSubMenu(), name);
            }
        }
        return null;
    }

    /** Sets the date picker in front to the given day (yyyy-MM-dd), as a person picks it on its calendar. */
    private void date(String day) {
        List<View> all = new ArrayList<>();
        all.add(front());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof DatePicker) {
                String[] ymd = day.trim().split("-");
                ((DatePicker) all.get(i)).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                return;
            }
            for (int c = 0; all.get(i) instanceof ViewGroup && c < ((ViewGroup) all.get(i)).getChildCount(); c++) {
                all.add(((ViewGroup) all.get(i)).getChildAt(c));
            }
        }
        fail("no date picker shown");
    }

    /**
     * Another app shares into this one, as from its share sheet: a link as text, else the file of
     * that name in the phone's Downloads folder.
     */
    private void share(String what) throws ClassNotFoundException {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        if (what.startsWith("http")) {
            share.setType("text/plain").putExtra(Intent.EXTRA_TEXT, what);
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), what);
            share.setType(what.endsWith(".png") ? "image/png" : "application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        open(share);
    }

    private void back() {
        View front = front();
        ActionMode mode = actionMode();
        if (front != top().getWindow().getDecorView()) {
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (mode != null) {
            mode.finish();
        } else {
            top().onBackPressed();
        }
    }
}
