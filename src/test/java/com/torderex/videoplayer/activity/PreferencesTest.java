/*
 * Drives the settings screen under Robolectric the way a user would, and checks what it stores and
 * what it shows. Each test opens the Preferences activity with `open`, which runs it to the
 * resumed state and drains the main looper. Rows are clicked through `tap`, so taps go through the
 * screen's own list and click handling. Results are read back from the default shared preferences
 * with `prefs` and `key`, from the fragment's preference tree, or from the latest dialog. The
 * first test goes from the video list's settings menu item into this screen and back again, and
 * checks that the list shown afterwards honours the new location.
 */
package com.torderex.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.Video;
import com.torderex.videoplayer.cap.SoftButtons;
import com.torderex.videoplayer.fragment.Act1PreferencesFragment;
import com.torderex.videoplayer.fragment.DialogFragmentHideSoftNav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Runs every task already queued on the main looper, such as dialog shows, fragment commits
     * and preference listeners, so assertions see their effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so the tests resolve the same key strings the app uses
     * instead of hard-coding them.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * `setup()` takes the activity through create, start and resume; the idle that follows lets
     * posted work such as the fragment transaction finish before the caller looks at the screen.
     */
    private static ActivityController<Preferences> open(Intent intent) {
        ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, intent).setup();
        idle();
        return c;
    }

    private static Act1PreferencesFragment fragment(Preferences p) {
        // The settings fragment is looked up at `android.R.id.content`, which is where the cast
        // assumes the activity places it.
        return (Act1PreferencesFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with that key, as a user taps it in the screen's list. */
    private static Preference tap(Preferences p, int keyId) {
        // Scans the list's adapter items in order and clicks the first one that is a `Preference`
        // whose key matches; headers and other items are skipped by the `instanceof` check.
        ListView list = (ListView) p.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key(keyId).equals(((Preference) item).getKey())) {
                // `performItemClick` needs a row view, so one is built from the adapter for that
                // position; this runs the list's click handling just as a touch would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return (Preference) item;
            }
        }
        // No matching row means the preference is missing from the screen, and the test fails with
        // the key in its message.
        throw new AssertionError("no row for " + key(keyId));
    }

    @Test
    public void settingsFromTheListMenuChangeWhatTheListShows() throws Exception {
        // Two videos in different folders under the cache dir let a location setting narrow the
        // list from 2 to 1.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "videos");
        Device.mp4(new File(dir, "Movies/River.mp4"), 95000);
        Device.mp4(new File(dir, "Camera/party.mp4"), 42000);
        Device.install(dir);
        // Storage permissions are granted before `Choose` starts, so the list can read the
        // installed folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Choose> choose = Robolectric.buildActivity(Choose.class,
                new Intent(RuntimeEnvironment.getApplication(), Choose.class)).setup();
        idle();
        ListView list = (ListView) choose.get().findViewById(R.id.list);
        assertEquals(2, list.getCount());

        shadowOf(choose.get()).clickMenuItem(R.id.mi_settings);
        Intent settings = shadowOf(choose.get()).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        // `Choose` is paused and stopped as the system does when another activity covers it;
        // `restart().start().resume()` below brings it back, so the list must refresh on its
        // return.
        choose.pause().stop();
        ActivityController<Preferences> p = open(settings);
        EditTextPreference location = (EditTextPreference) tap(p.get(), R.string.pref_video_location);
        // The edit text dialog is open after the tap; its positive button commits the typed path
        // into the preference.
        location.getEditText().setText(new File(dir, "Movies").getPath());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        p.get().onBackPressed();
        // Back has to finish the settings activity, otherwise control would never return to the
        // list.
        assertTrue(p.get().isFinishing());
        p.pause().stop().destroy();
        choose.restart().start().resume();
        idle();

        assertEquals(new File(dir, "Movies").getPath(), prefs().getString(key(R.string.pref_video_location), null));
        // After coming back, only `Movies/River.mp4` lies under the new location, so the list
        // drops from 2 items to 1.
        assertEquals(1, list.getCount());
        assertEquals("River.mp4", ((Video) list.getItemAtPosition(0)).file.getName());
    }

    /** Every setting the code reads, with the code's own default and kind; nothing the code keeps. */
    @Test
    public void freshScreenShowsEverySettingWithTheCodesDefault() {
        // A `TreeMap` keeps the keys sorted, so a failing `assertEquals` prints both maps in the
        // same order.
        Map<String, Object> expected = new TreeMap<>();
        for (int id : new int[] {R.string.pref_full_screen, R.string.pref_enable_haptic,
                R.string.pref_show_clock, R.string.pref_show_timer, R.string.pref_show_battery_info,
                R.string.pref_show_subtitles, R.string.pref_persist_pause_message,
                R.string.pref_enable_touch_control, R.string.pref_show_touch_zones,
                R.string.pref_enable_drag_seek, R.string.pref_enable_drag_volume,
                R.string.pref_enable_trackball, R.string.pref_enable_bluetooth,
                R.string.pref_observe_act1ignore, R.string.pref_show_playability_warnings,
                R.string.pref_show_thumbnails, R.string.pref_resume_on_play, R.string.pref_show_tips}) {
            expected.put(key(id), true);
        }
        for (int id : new int[] {R.string.pref_hide_soft_nav, R.string.pref_show_seekarea,
                R.string.pref_persist_seekarea, R.string.pref_show_progressbar,
                R.string.pref_randomize_playlists, R.string.pref_remember_brightness,
                R.string.pref_show_music, R.string.pref_detailed_video_list}) {
            expected.put(key(id), false);
        }
        expected.put(key(R.string.pref_play_orientation), "Landscape");
        expected.put(key(R.string.pref_zoom), "Aspect");
        expected.put(key(R.string.pref_timer_format), "ElapsedTotal");
        expected.put(key(R.string.pref_end_play_action), "Wait");
        expected.put(key(R.string.pref_font_size), "14");
        expected.put(key(R.string.pref_video_location), "");

        Preferences p = open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class)).get();
        Map<String, Object> shown = new TreeMap<>();
        collect(fragment(p).getPreferenceScreen(), shown);
        assertEquals(expected, shown);
        // The orientation list shows its current entry as its summary, which here is its default
        // value.
        assertEquals("Landscape", fragment(p).getPreferenceScreen().findPreference(key(R.string.pref_play_orientation)).getSummary());
    }

    /**
     * Walks the preference tree depth first and records each leaf's current value by key: a
     * boolean for check boxes, the value string for lists, and the text otherwise. Any other kind
     * of leaf makes the `EditTextPreference` cast throw and fails the test.
     */
    private static void collect(PreferenceGroup group, Map<String, Object> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                collect((PreferenceGroup) pref, into);
            } else {
                into.put(pref.getKey(), pref instanceof CheckBoxPreference ? (Object) ((CheckBoxPreference) pref).isChecked()
                        : pref instanceof ListPreference ? ((ListPreference) pref).getValue()
                        : ((EditTextPreference) pref).getText());
            }
        }
    }

    @Test
    public void aListChoiceIsSavedAsTheEnumName() {
        Preferences p = open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class)).get();
        tap(p, R.string.pref_end_play_action);
        // The tap opens the list's choice dialog; clicking item 2 picks its third entry, and the
        // stored value must be the entry's value string, not its label.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();
        assertEquals("Select", prefs().getString(key(R.string.pref_end_play_action), null));
    }

    @Test
    public void hideSoftNavShowsItsNoteOnlyWhenTurnedOn() {
        Preferences p = open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class)).get();
        tap(p, R.string.pref_hide_soft_nav);
        assertTrue(p.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentHideSoftNav));
        // A default of `false` means the check passes only if `true` was actually stored.
        assertTrue(prefs().getBoolean(key(R.string.pref_hide_soft_nav), false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Hide Soft Navigation", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        tap(p, R.string.pref_hide_soft_nav);
        // A default of `true` means the check passes only if `false` was actually written by the
        // second tap.
        assertFalse(prefs().getBoolean(key(R.string.pref_hide_soft_nav), true));
        // The note was dismissed above, so the latest dialog not showing proves that turning the
        // option off opens no note.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hideSoftNavIsDisabledWithoutSystemUiFlags() {
        // The flag is static and shared by every test in the JVM, so its value is saved here and
        // put back in the `finally` block even when an assertion fails.
        boolean supported = SoftButtons.supportsSoftButtons;
        SoftButtons.supportsSoftButtons = false;
        try {
            Preferences p = open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class)).get();
            Preference pref = tap(p, R.string.pref_hide_soft_nav);
            // The row is still found in the list, but tapping a disabled preference neither
            // toggles it nor runs its click handling.
            assertFalse(pref.isEnabled());
            assertFalse(prefs().getBoolean(key(R.string.pref_hide_soft_nav), false));
            // No dialog of any kind was created during this test.
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            SoftButtons.supportsSoftButtons = supported;
        }
    }
}
