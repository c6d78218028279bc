/*
 * Drives the app in one Robolectric run, set up by system properties. It installs the media store
 * over a folder of videos, seeds preferences and marks extra packages installed. It then opens
 * Launch as the home screen would, or the activity that resolves another app's intent, and
 * performs each step given in -Dtap, printing the top screen after each one. A list of
 * ActivityControllers serves as the back stack, with top() as its last entry. settle() runs after
 * every step: it drains the main looper, answers permission requests, runs the services and
 * activities the app started, creates surfaces and pops finished activities until nothing changes.
 */
package com.torderex.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torderex.videoplayer.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The README's start, not part of the test run: starts the app under Robolectric the way the
 * home screen does (the MAIN/LAUNCHER intent to Launch, on a fresh install), or as another app's
 * request (-Daction), with the device's media store over a folder of videos (-Dvideos=DIR, else
 * a small sample it makes), then runs the user's steps given in -Dtap (README.md lists them),
 * printing the screen after each, and each toast, intent and notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Start {
    /**
     * Controllers of the open activities, oldest first; only the last one is resumed, and open
     * pauses and stops the one below.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The permission request last answered, compared by identity, so later rounds do not answer
     * the same request again.
     */
    private Object answeredRequest;
    /**
     * Count of toasts already seen, so settle prints only a toast shown since the previous settle.
     */
    private int toastsSeen;
    /**
     * The result of an activity started through -Daction is printed only once.
     */
    private boolean resultShown;
    /**
     * SurfaceViews whose surface has already been created; each one gets surfaceCreated only once.
     */
    private final java.util.Set<View> surfaces = new java.util.HashSet<>();
    /**
     * The one running service, null when none runs; serviceStarts gives each startCommand a rising
     * start id.
     */
    private ServiceController<? extends Service> service;
    private int serviceStarts;
    /**
     * Summary of the last printed notification; it starts as "(none)", the summary of no
     * notification, so nothing is printed until one appears.
     */
    private String notificationSeen = "(none)";

    @Test
    public void start() throws Exception {
        String videos = System.getProperty("videos", "");
        File folder = videos.isEmpty() ? sample() : new File(videos);
        // Installed before any activity starts, so the first media store query and every
        // MediaPlayer already see the folder.
        Device.install(folder.getAbsoluteFile());
        System.out.println("Videos: " + folder.getAbsolutePath());
        String prefs = System.getProperty("prefs", "");
        seed(prefs);
        // -Dinstalled holds comma-separated package names registered with the package manager;
        // blank entries are skipped.
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (!pkg.trim().isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg.trim();
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Launch.class);
        String action = System.getProperty("action", "");
        String view = System.getProperty("view", "");
        if (action.isEmpty() && view.isEmpty()) {
            open(Launch.class, home);
        } else {  // another app's request (a VIEW of a video with -Dview), to the activity that takes it
            // -Dview takes precedence over -Daction and sends a VIEW of that URI typed video/mp4;
            // otherwise the action is sent, with -Dtype as its type when one is given.
            Intent other_app = new Intent(view.isEmpty() ? action : Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT);
            if (!view.isEmpty()) {
                other_app.setDataAndType(Uri.parse(view), "video/mp4");
            } else if (!System.getProperty("type", "").isEmpty()) {
                other_app.setType(System.getProperty("type"));
            }
            String chosen = null;
            for (ResolveInfo info : RuntimeEnvironment.getApplication()
                    .getPackageManager().queryIntentActivities(other_app, 0)) {
                System.out.println("Offered: " + info.activityInfo.name);
                // The first activity offered is taken, unless a later one's class name ends in "."
                // followed by -Dactivity, which then replaces it.
                if (chosen == null || info.activityInfo.name.endsWith("." + System.getProperty("activity"))) {
                    chosen = info.activityInfo.name;
                }
            }
            // When nothing resolves the intent, the run ends here without settling.
            if (chosen == null) {
                System.out.println("No activity takes " + other_app.toUri(0));
                return;
            }
            open(Class.forName(chosen).asSubclass(Activity.class), other_app);
        }
        settle();
        System.out.println(describe(top()));
        // Steps are separated by ';' and blanks are skipped; "(not found)" is printed when tap
        // returns false.
        for (String label : System.getProperty("tap", "").split(";")) {
            if (label.trim().isEmpty()) {
                continue;
            }
            System.out.println(">> " + label.trim() + (tap(label.trim()) ? "" : "  (not found)"));
            settle();
            System.out.println(describe(top()));
        }
        // Preferences are printed sorted by key, and only when -Dprefs seeded some.
        if (!prefs.isEmpty()) {
            System.out.println("Preferences: " + new java.util.TreeMap<>(
                    PreferenceManager.getDefaultSharedPreferences(top()).getAll()));
        }
    }

    /** Stores "key=value;..." in the default preferences: true/false, an int, a long, else a string. */
    private static void seed(String prefs) {
        SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String kv : prefs.split(";")) {
            int eq = kv.indexOf('=');
            // eq > 0 skips entries with no '=' or with an empty key.
            if (eq > 0) {
                String k = kv.substring(0, eq).trim(), v = kv.substring(eq + 1).trim();
                if (v.equals("true") || v.equals("false")) {
                    e.putBoolean(k, Boolean.parseBoolean(v));
                } else if (v.matches("-?\\d{1,18}")) {
                    long n = Long.parseLong(v);
                    if (n == (int) n) {
                        e.putInt(k, (int) n);
                    } else {
                        e.putLong(k, n);
                    }
                } else {
                    e.putString(k, v);
                }
            }
        }
        // Committed at once, so the values are there before the first activity reads them.
        e.commit();
    }

    private static File sample() throws Exception {
        // The sample folder sits in the temp directory and its files are rewritten on each run.
        File dir = new File(System.getProperty("java.io.tmpdir"), "sample-videos");
        // Durations of 95 s, 3725 s (62 min 5 s) and 42 s; the last video is portrait, 720 x 1280.
        Device.mp4(new File(dir, "Movies/Big River.mp4"), 95000, 1280, 720);
        Device.mp4(new File(dir, "Movies/Night Sky.mp4"), 3725000, 640, 480);
        Device.mp4(new File(dir, "Camera/birthday.mp4"), 42000, 720, 1280);
        return dir;
    }

    /**
     * Throws when the stack is empty; the stack holds at least one activity once open has run.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Class<? extends Activity> c, Intent intent) {
        // The old top is paused and stopped first, as it is when a new activity covers it.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        // Built with the given intent, so the activity's getIntent returns it.
        ActivityController<? extends Activity> created = Robolectric.buildActivity(c, intent).create();
        // one that finishes in onCreate goes no further, as on a device
        stack.add(created.get().isFinishing() ? created
                : created.start().postCreate(null).resume().visible().topActivityResumed(true));
    }

    /**
     * Runs what the main looper holds, grants a storage request, opens each activity started,
     * and returns from each that finished, as the system would.
     */
    private void settle() throws Exception {
        boolean quiet = false;
        // At most 20 rounds, a bound on an app that keeps producing work; each step that changes
        // something continues to a fresh round.
        for (int round = 0; round < 20; round++) {
            // Runs every main-looper task that is already due.
            shadowOf(Looper.getMainLooper()).idle();
            // Walks downward from the activity below the top and removes finished ones, so
            // removals do not shift indices not yet visited.
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && request != answeredRequest) {
                answeredRequest = request;
                // Granted unless -Dgrant=false, and every permission in the request gets the same
                // result.
                boolean grant = !"false".equals(System.getProperty("grant"));
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Delivered straight to the top activity, as the system's dialog would deliver it.
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            // A service stopped by stopService or by itself is destroyed, and the bind target is
            // cleared so later bindService calls get no binder.
            if (service != null && (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null
                    || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
                System.out.println("Service stopped");
                continue;
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                if (started.getExtras() != null) { // bindService records its intent here too; those are skipped
                    runService(started);
                }
                continue;
            }
            // Next activity the app started; one with no component is meant for another app and is
            // only printed.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("Started: " + next + " " + next.getExtras());
                } else {
                    if (next.getExtras() != null) {
                        System.out.println("Opening " + next.getComponent().getShortClassName() + " " + next.getExtras());
                    }
                    open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                }
                continue;
            }
            // A newly created surface can start a video whose callbacks post more work, so the
            // round repeats.
            if (createSurfaces(top().getWindow().getDecorView())) {
                continue;
            }
            // Only a run started with -Daction prints the result, and only when its single
            // activity finishes.
            if (top().isFinishing() && stack.size() == 1 && !resultShown
                    && !System.getProperty("action", "").isEmpty()) {
                Intent data = shadowOf(top()).getResultIntent();
                System.out.println("Result: " + shadowOf(top()).getResultCode() + " " + data
                        + " " + (data == null ? null : data.getExtras()));
                resultShown = true;
            }
            // A finishing top with activities below is destroyed, and the one beneath is restarted
            // and resumed, as after Back.
            if (top().isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().start().resume();
                continue;
            }
            // The first round with nothing to do sleeps 100 ms and looks again; the next idle
            // round ends the loop, so there is only one such pause per settle.
            if (!quiet) {  // a moment for the app's own threads, then a last look
                quiet = true;
                Thread.sleep(100);
                continue;
            }
            break;
        }
        // Only the latest toast's text is printed, even if several were shown since the last
        // settle.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = ShadowToast.shownToastCount();
        Notification n = latestNotification();
        String shown = n == null ? "(none)" : n.extras.get(Notification.EXTRA_TITLE) + " / "
                + n.extras.get(Notification.EXTRA_TEXT) + " (" + n.category + ") actions:"
                + (n.actions == null ? 0 : n.actions.length);
        // A notification is printed only when its summary differs from the last one printed.
        if (!shown.equals(notificationSeen)) {
            System.out.println("Notification: " + shown);
        }
        notificationSeen = shown;
    }

    /** Runs a started service as the system would, and hands its binder to bindService. */
    private void runService(Intent intent) throws Exception {
        System.out.println("Service: " + intent + " " + intent.getExtras());
        // The service is built once; later starts reuse the same instance.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create();
            // The binder from onBind is registered so that the app's bindService connections
            // receive it.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), service.get().onBind(intent));
        }
        // Flags 0 and start ids 1, 2, 3... over the run.
        service.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    private static Notification latestNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = shadowOf(nm).getAllNotifications();
        // The last notification posted, or null when there is none.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The host creates the surface of each SurfaceView shown (a VideoView opens its video then). */
    private boolean createSurfaces(View v) {
        // surfaces.add is false for a view already handled; a SurfaceView is not searched further.
        if (v instanceof SurfaceView && surfaces.add(v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes callbacks does not disturb
            // the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            return true;
        }
        boolean created = false;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // |= visits every child instead of stopping at the first that created a surface.
            created |= createSurfaces(((ViewGroup) v).getChildAt(i));
        }
        return created;
    }

    /** Taps the label in the dialog on top, else on the screen, else in the options menu. */
    private boolean tap(String label) throws Exception {
        if (label.startsWith("key:")) {
            // "key:BACK" becomes KEYCODE_BACK; an unknown name still dispatches KEYCODE_UNKNOWN,
            // but the step is reported as not found.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + label.substring(4));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return code != KeyEvent.KEYCODE_UNKNOWN;
        }
        if (label.startsWith("button:")) {
            // Sent only to this app's package, and only as a key-down event.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.keyCodeFromString("KEYCODE_" + label.substring(7)))));
            return true;
        }
        if (label.startsWith("call:")) {
            // "call:RINGING" reads TelephonyManager.CALL_STATE_RINGING by reflection; a name with
            // no such field throws.
            shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                    .setCallState(TelephonyManager.class.getField("CALL_STATE_" + label.substring(5)).getInt(null));
            return true;
        }
        if (label.startsWith("shortcut:")) {
            // Runs the named activity with CREATE_SHORTCUT, prints the name of the shortcut it
            // returns, then starts the shortcut's intent for settle to open.
            Intent ask = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(RuntimeEnvironment.getApplication(),
                    Launch.class.getPackage().getName() + "." + label.substring(9));
            Intent made = shadowOf(Robolectric.buildActivity(Class.forName(ask.getComponent().getClassName())
                    .asSubclass(Activity.class), ask).setup().get()).getResultIntent();
            if (made == null) {
                return false;
            }
            System.out.println("Shortcut: " + made.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            RuntimeEnvironment.getApplication().startActivity(((Intent) made.getParcelableExtra(
                    Intent.EXTRA_SHORTCUT_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        if (label.startsWith("wait:")) {
            // Advances the main looper's clock by that many seconds and runs the tasks that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(label.substring(5))));
            return true;
        }
        if (label.equals("<back>")) {   // to the dialog showing on top, else to the screen
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) {
                shown.onBackPressed();
            } else {
                top().onBackPressed();
            }
            return true;
        }
        if (label.startsWith("type:")) {
            // Types into the first visible EditText of the latest dialog; the step fails when
            // there is none.
            View edit = ShadowDialog.getLatestDialog() == null ? null
                    : first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
            if (edit != null) {
                ((EditText) edit).setText(label.substring(5));
            }
            return edit != null;
        }
        Notification n = latestNotification();
        if (label.startsWith("notification") && n != null) {
            // "notification" sends the content intent, and "notification:Title" sends the intent
            // of the action with that title.
            PendingIntent pi = label.equals("notification") ? n.contentIntent : null;
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                if (label.equals("notification:" + n.actions[i].title)) {
                    pi = n.actions[i].actionIntent;
                }
            }
            if (pi != null) {
                pi.send();
            }
            return pi != null;
        }
        boolean long_press = label.startsWith("long:");
        String text = long_press ? label.substring(5) : label;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search starts in a showing dialog, else on the screen.
        View root = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View v = find(root, text);
        // A list row not laid out yet: the list is scrolled until it shows.
        AbsListView list = (AbsListView) first(root, AbsListView.class);
        // Selects each position in turn and re-measures and lays out at the current size so the
        // adapter builds that row, stopping as soon as the label is found.
        for (int i = 0; v == null && list != null && i < list.getCount(); i++) {
            list.setSelection(i);
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
            v = find(root, text);
        }
        if (v == null && root != top().getWindow().getDecorView()) {  // the screen behind the dialog
            v = find(top().getWindow().getDecorView(), text);
        }
        if (v != null) {
            return click(v, long_press);
        }
        // The options menu is built fresh for each tap, and only visible items whose title matches
        // exactly are selected.
        RoboMenu menu = new RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        top().onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && text.contentEquals(item.getTitle())) {
                return top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        return false;
    }

    /** A row of a list is clicked (or long-pressed) through its list, any other view itself. */
    private static boolean click(View v, boolean long_press) {
        // Climbs from the view; the first ancestor whose parent is an AdapterView is taken as the
        // row.
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (long_press) {
                    // A long press opens the list's context menu for that row.
                    return list.showContextMenuForChild(row);
                }
                // An item click passes the adapter's id for the row's position.
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        // Otherwise climbs to the nearest clickable ancestor, such as the layout around a label;
        // at the root it clicks whatever is there.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return long_press ? v.performLongClick() : v.performClick();
    }

    private static View first(View v, Class<?> c) {
        // Depth-first; visibility is checked only on the matching view itself, so children of a
        // hidden group can still be found.
        if (c.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        // A hidden view is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches exact text, an exact content description, or a description ending in ", " plus
        // the label; "Play, Big River" is found by "Big River".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || v.getContentDescription() != null && (text.contentEquals(v.getContentDescription())
                        || v.getContentDescription().toString().endsWith(", " + text))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity, the dialog over it if one shows, and the visible texts of both. */
    static String describe(Activity screen) {
        // Finishing activities are marked, since the screen shown may be on its way out.
        StringBuilder sb = new StringBuilder("== " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finishing)" : "") + ": " + screen.getTitle() + "\n");
        texts(screen.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is listed only while it is showing, with its title and message only for an
        // AlertDialog.
        if (dialog != null && dialog.isShowing()) {
            sb.append("== Dialog");
            if (dialog instanceof AlertDialog) {
                sb.append(": ").append(shadowOf((AlertDialog) dialog).getTitle())
                        .append("\n").append(shadowOf((AlertDialog) dialog).getMessage());
            }
            sb.append("\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A CompoundButton is a TextView, so a check box prints [x] or [ ] only when it has no
        // text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append("\n");
        } else if (v instanceof CompoundButton) {
            sb.append(((CompoundButton) v).isChecked() ? "  [x]\n" : "  [ ]\n");
        }
        // Prints the video's laid-out size next to its parent's size, so the effect of the zoom
        // code and factor shows.
        if (v instanceof VideoView) {
            sb.append("  [video laid out at ").append(v.getWidth()).append(" x ").append(v.getHeight())
                    .append(" in ").append(((View) v.getParent()).getWidth()).append(" x ")
                    .append(((View) v.getParent()).getHeight()).append("]\n");
        }
        // A WebView is shown by the last URL it loaded.
        if (v instanceof WebView) {
            sb.append("  [page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
