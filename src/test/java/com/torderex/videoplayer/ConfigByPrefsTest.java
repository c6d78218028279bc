/*
 * Checks ConfigByPrefs.updateConfigWithSharedPreferences under Robolectric. Each test writes
 * values into the app's default shared preferences under keys taken from string resources, reads
 * them into a fresh PlayConfig, and compares fields. Boolean settings are flipped one at a time,
 * and every public boolean field is compared by reflection against a baseline read.
 */
package com.torderex.videoplayer;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigByPrefsTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so the tests use the same names as the settings
     * screen.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Each call reads into a new PlayConfig, so nothing carries over between reads.
     */
    private static PlayConfig read() {
        PlayConfig config = new PlayConfig();
        ConfigByPrefs.updateConfigWithSharedPreferences(config, RuntimeEnvironment.getApplication());
        return config;
    }

    /** Each checkbox of the settings screen turned from its default moves its own field, and only it. */
    @Test
    public void eachStoredSwitchReachesItsOwnField() throws Exception {
        // Each pair maps a preference key to the name of the public PlayConfig field it should
        // set.
        Object[][] switches = {
                {R.string.pref_full_screen, "fullScreen"}, {R.string.pref_hide_soft_nav, "hideSoftNav"},
                {R.string.pref_enable_haptic, "enableHaptic"}, {R.string.pref_show_clock, "showClock"},
                {R.string.pref_show_timer, "showTimer"}, {R.string.pref_show_battery_info, "showBatteryMeter"},
                {R.string.pref_show_seekarea, "showSeekArea"}, {R.string.pref_persist_seekarea, "persistSeekArea"},
                {R.string.pref_show_progressbar, "showProgressBar"}, {R.string.pref_show_subtitles, "showSubtitles"},
                {R.string.pref_persist_pause_message, "persistPauseMessage"},
                {R.string.pref_randomize_playlists, "randomizePlaylists"},
                {R.string.pref_enable_touch_control, "enableTouchControl"},
                {R.string.pref_show_touch_zones, "showTouchZones"}, {R.string.pref_enable_drag_seek, "enableDragSeek"},
                {R.string.pref_enable_drag_volume, "enableDragVolume"},
                {R.string.pref_enable_trackball, "enableTrackball"}, {R.string.pref_enable_bluetooth, "enableBluetooth"},
                {R.string.pref_remember_brightness, "rememberBrightness"}};
        // Baseline read before any switch is touched; every flip is compared against it.
        PlayConfig defaults = read();
        for (Object[] s : switches) {
            String key = key((Integer) s[0]);
            // The stored value, false when the key is unset; the test writes its opposite.
            boolean was = prefs().getBoolean(key, false);
            prefs().edit().putBoolean(key, !was).commit();
            PlayConfig changed = read();
            // The old value is written back before the check, so the next switch starts from the
            // same store.
            prefs().edit().putBoolean(key, was).commit();
            // getFields lists public fields only, so only public booleans take part.
            for (java.lang.reflect.Field f : PlayConfig.class.getFields()) {
                if (f.getType() == boolean.class) {
                    // The XOR flips the expectation only for the mapped field. For
                    // pref_show_clock, showClock must differ from the baseline and every other
                    // boolean must equal it.
                    boolean expected = f.getBoolean(defaults) ^ f.getName().equals(s[1]);
                    // The message names both the key and the field, so a failure shows which pair
                    // broke.
                    assertEquals(key + " -> " + f.getName(), expected, f.getBoolean(changed));
                }
            }
        }
    }

    @Test
    public void storedEnumNamesAndFontSizeReachTheConfig() {
        prefs().edit().putString(key(R.string.pref_play_orientation), "Portrait")
                .putString(key(R.string.pref_zoom), "AspectFull")
                .putString(key(R.string.pref_timer_format), "Remaining")
                .putString(key(R.string.pref_end_play_action), "Restart")
                .putString(key(R.string.pref_font_size), "20").commit();
        PlayConfig config = new PlayConfig();
        // Two videos with the second one current, so the last-position key must use b.mp4 and not
        // the first path.
        config.playlist = new String[] {"/sdcard/a.mp4", "/sdcard/b.mp4"};
        config.currentVideo = 1;
        ConfigByPrefs.updateConfigWithSharedPreferences(config, RuntimeEnvironment.getApplication());
        assertEquals(PlayConfig.Orientation.Portrait, config.playOrientation);
        assertEquals(PlayConfig.Zoom.AspectFull, config.zoom);
        assertEquals(PlayConfig.TimerFormat.Remaining, config.timerFormat);
        assertEquals(PlayConfig.EndPlayAction.Restart, config.endPlayAction);
        // Stored as the string "20" and read back as the float 20.
        assertEquals(20f, config.fontSize, 0f);
        assertEquals("last_pos_/sdcard/b.mp4", config.prefLastPos);
    }

    /** A name no constant has (e.g. from an older version) gives that setting's default. */
    @Test
    public void unknownEnumNamesFallBackToTheDefaults() {
        for (int id : new int[] {R.string.pref_play_orientation, R.string.pref_zoom,
                R.string.pref_timer_format, R.string.pref_end_play_action}) {
            // The same unknown name is written to all four keys.
            prefs().edit().putString(key(id), "Stretch").commit();
        }
        PlayConfig config = read();
        // The defaults expected are Landscape, Aspect, ElapsedTotal and Wait.
        assertEquals(PlayConfig.Orientation.Landscape, config.playOrientation);
        assertEquals(PlayConfig.Zoom.Aspect, config.zoom);
        assertEquals(PlayConfig.TimerFormat.ElapsedTotal, config.timerFormat);
        assertEquals(PlayConfig.EndPlayAction.Wait, config.endPlayAction);
    }
}
