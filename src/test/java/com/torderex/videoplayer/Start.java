package com.torderex.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The README's start, not part of the test run: starts the app under Robolectric the way the
 * home screen does (the MAIN/LAUNCHER intent to Launch, on a fresh install), with the device's
 * media store over a folder of videos (-Dvideos=DIR, else a small sample it makes), then taps
 * the labels given in -Dtap (separated by ';'): a button's or a list row's text, a menu item's
 * title, or "long:" and a row's text for a long press that opens its context menu; "type:" and
 * text for typing into the dialog's (else the screen's) first text field; "key:" and a key name
 * (CAMERA, HEADSETHOOK, MEDIA_PLAY_PAUSE, ...) for a key press; "back" for the back key. It
 * prints the screen after each step. Storage permission is granted when the app asks for it
 * (refused with -Dgrant=false). -Dprefs="key=value,..." presets what the app saved on an earlier
 * use (e.g. a video's last position, last_pos_PATH=30000). With -Daction=ACTION (and
 * -Dtype=MIME) another app's intent starts the activity that the manifest's filters offer (the
 * one named by -Dactivity=NAME if several are) instead of the home screen, and the result it
 * returns is printed. The screen is a tall phone's, so a list shows more rows at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Start {
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Object answeredRequest;
    private int toastsSeen;
    private boolean resultShown;

    @Test
    public void start() throws Exception {
        String videos = System.getProperty("videos", "");
        File folder = videos.isEmpty() ? sample() : new File(videos);
        Device.install(folder.getAbsoluteFile());
        System.out.println("Videos: " + folder.getAbsolutePath());
        bindServices();
        presetPrefs(System.getProperty("prefs", ""));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Launch.class);
        String action = System.getProperty("action", "");
        if (action.isEmpty()) {
            open(Launch.class, home);
        } else {
            Intent other_app = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
            if (!System.getProperty("type", "").isEmpty()) {
                other_app.setType(System.getProperty("type"));
            }
            String chosen = null;
            for (ResolveInfo info : RuntimeEnvironment.getApplication()
                    .getPackageManager().queryIntentActivities(other_app, 0)) {
                System.out.println("Offered: " + info.activityInfo.name);
                if (chosen == null || info.activityInfo.name.endsWith("." + System.getProperty("activity"))) {
                    chosen = info.activityInfo.name;
                }
            }
            open(Class.forName(chosen).asSubclass(Activity.class), other_app);
        }
        settle();
        System.out.println(describe(top()));
        for (String label : System.getProperty("tap", "").split(";")) {
            if (label.trim().isEmpty()) {
                continue;
            }
            System.out.println(">> " + label.trim() + (tap(label.trim()) ? "" : "  (not found)"));
            settle();
            System.out.println(describe(top()));
        }
    }

    private static File sample() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "sample-videos");
        Device.mp4(new File(dir, "Movies/Big River.mp4"), 95000);
        Device.mp4(new File(dir, "Movies/Night Sky.mp4"), 3725000);
        Device.mp4(new File(dir, "Camera/birthday.mp4"), 42000);
        return dir;
    }

    /** Settings the app saved on an earlier use: "key=value,..." (true/false, a number, or text). */
    private static void presetPrefs(String prefs) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pref : prefs.split(",")) {
            int eq = pref.lastIndexOf('=');
            String key = eq < 0 ? "" : pref.substring(0, eq).trim();
            String value = pref.substring(eq + 1).trim();
            if (key.isEmpty()) {
                continue;
            } else if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(key, Integer.parseInt(value));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    /** The app's services answer bindService with their own binder, as on the device. */
    private static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            Service service = Robolectric.buildService(
                    Class.forName(info.name).asSubclass(Service.class)).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(name,
                    service.onBind(new Intent().setComponent(name)));
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Class<? extends Activity> c, Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(c, intent).setup());
    }

    /**
     * Runs what the main looper holds, grants a storage request, opens each activity started,
     * and returns from each that finished, as the system would.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && request != answeredRequest) {
                answeredRequest = request;
                boolean grant = !"false".equals(System.getProperty("grant"));
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("Started: " + next + " " + next.getExtras());
                if (next.getComponent() != null) {
                    open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                }
                continue;
            }
            if (top().isFinishing() && stack.size() == 1 && !resultShown
                    && !System.getProperty("action", "").isEmpty()) {
                Intent data = shadowOf(top()).getResultIntent();
                System.out.println("Result: " + shadowOf(top()).getResultCode() + " " + data
                        + " " + (data == null ? null : data.getExtras()));
                resultShown = true;
            }
            if (top().isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().start().resume();
                continue;
            }
            break;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = ShadowToast.shownToastCount();
    }

    /** Taps the label in the dialog on top, else on the screen, else in the options menu. */
    private boolean tap(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean in_dialog = dialog != null && dialog.isShowing();
        if (label.equals("back")) {
            if (in_dialog) {
                dialog.onBackPressed();
            } else {
                top().onBackPressed();
            }
            return true;
        }
        if (label.startsWith("key:")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + label.substring(4));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return code != KeyEvent.KEYCODE_UNKNOWN;
        }
        boolean long_press = label.startsWith("long:");
        String text = long_press ? label.substring(5) : label;
        View root = in_dialog ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        if (label.startsWith("type:")) {
            EditText field = first(root, EditText.class);
            if (field != null) {
                field.setText(label.substring(5));
            }
            return field != null;
        }
        View v = find(root, text);
        if (v == null && scrollTo(root, text)) {
            v = find(root, text);
        }
        if (v != null) {
            return click(v, long_press);
        }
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
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (long_press) {
                    return list.showContextMenuForChild(row);
                }
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return long_press ? v.performLongClick() : v.performClick();
    }

    /** Scrolls a list on the screen to the row showing the text, as a user's swipe does. */
    private static boolean scrollTo(View v, String text) {
        if (v instanceof AbsListView && v.getVisibility() == View.VISIBLE) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    return true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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
        StringBuilder sb = new StringBuilder("== " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finishing)" : "") + ": " + screen.getTitle() + "\n");
        texts(screen.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append("\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
