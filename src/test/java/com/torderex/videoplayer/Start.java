package com.torderex.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
 * home screen does (the MAIN/LAUNCHER intent to Launch, on a fresh install), with the device's
 * media store over a folder of videos (-Dvideos=DIR, else a small sample it makes), then taps
 * the labels given in -Dtap (separated by ';'): a button's or a list row's text, a menu item's
 * title, or "long:" and a row's text for a long press that opens its context menu. It prints the
 * screen after each step. Storage permission is granted when the app asks for it. -Dview=URI
 * starts instead the activity that takes another app's VIEW intent for that video.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Object answeredRequest;
    private int toastsSeen;
    private final java.util.Set<View> surfaces = new java.util.HashSet<>();

    @Test
    public void start() throws Exception {
        String videos = System.getProperty("videos", "");
        File folder = videos.isEmpty() ? sample() : new File(videos);
        Device.install(folder.getAbsoluteFile());
        System.out.println("Videos: " + folder.getAbsolutePath());

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Launch.class);
        String view = System.getProperty("view", "");
        if (!view.isEmpty()) {  // another app's VIEW intent, to the activity that takes it
            home = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(view), "video/mp4");
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
            home.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        open(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home);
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

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Class<? extends Activity> c, Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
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
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && request != answeredRequest) {
                answeredRequest = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("Started: " + next + " " + next.getExtras());
                } else {
                    open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                }
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                System.out.println("Service: " + service + " " + service.getExtras());
                continue;
            }
            if (createSurfaces(top().getWindow().getDecorView())) {
                continue;
            }
            if (top().isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().start().resume();
                continue;
            }
            if (round < 19 && !quiet) {  // a moment for the app's own threads, then a last look
                quiet = true;
                Thread.sleep(100);
                continue;
            }
            break;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = ShadowToast.shownToastCount();
    }

    /** The host creates the surface of each SurfaceView shown (a VideoView opens its video then). */
    private boolean createSurfaces(View v) {
        if (v instanceof SurfaceView && surfaces.add(v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            return true;
        }
        boolean created = false;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            created |= createSurfaces(((ViewGroup) v).getChildAt(i));
        }
        return created;
    }

    /**
     * Taps the label in the dialog on top, else on the screen, else in the options menu;
     * "key:" and a key's name (KEYCODE_ left out) press that key on the screen, "text:" types
     * into the text field in focus, "wait:" and a number of seconds lets that time pass.
     */
    private boolean tap(String label) {
        if (label.startsWith("key:")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + label.substring(4));
            return code != KeyEvent.KEYCODE_UNKNOWN
                    && top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))
                    | top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        if (label.startsWith("wait:")) {  // the device's clock moves on that many seconds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(label.substring(5))));
            return true;
        }
        if (label.startsWith("text:")) {  // typed into the text field in focus
            Dialog shown = ShadowDialog.getLatestDialog();
            View focus = shown != null && shown.isShowing() ? shown.getCurrentFocus() : top().getCurrentFocus();
            if (focus instanceof EditText) {
                ((EditText) focus).setText(label.substring(5));
            }
            return focus instanceof EditText;
        }
        boolean long_press = label.startsWith("long:");
        String text = long_press ? label.substring(5) : label;
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (v == null) {
            v = find(top().getWindow().getDecorView(), text);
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
