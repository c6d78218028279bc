/*
 * Preference screen fragment built from R.xml.preferences, starting at an optional root key. After
 * inflating, the hide-soft-navigation preference is disabled when SoftButtons reports no support.
 * Otherwise it gets a listener that shows DialogFragmentHideSoftNav whenever the option is
 * switched on.
 */
package com.torderex.videoplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.torderex.videoplayer.R;
import com.torderex.videoplayer.cap.SoftButtons;

public class Act1PreferencesFragment
extends PreferenceFragmentCompat {
    @NonNull
    public static Act1PreferencesFragment newInstance(String rootKey) {
        Act1PreferencesFragment f = new Act1PreferencesFragment();
        Bundle b = new Bundle();
        // This is the argument key PreferenceFragmentCompat reads the root from; the value arrives
        // as root_key in onCreatePreferences, and a null rootKey inflates the whole hierarchy.
        b.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
        f.setArguments(b);
        return f;
    }

    public Act1PreferencesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String root_key) {
        setPreferencesFromResource(R.xml.preferences, root_key);
        initHideSoftNav();
    }

    private void initHideSoftNav() {
        final String pref_hide_soft_nav = getString(R.string.pref_hide_soft_nav);
        final Preference hideSoftNavPreference = findPreference(pref_hide_soft_nav);
        // The preference can be absent, for example when the chosen root excludes it, leaving
        // nothing to wire.
        if (hideSoftNavPreference == null) return;

        if (!SoftButtons.supportsSoftButtons) {
            hideSoftNavPreference.setEnabled(false);
            hideSoftNavPreference.setShouldDisableView(true);
            return;
        }

        hideSoftNavPreference.setOnPreferenceChangeListener(
                new HideSoftNavPreferenceChangeListener());
    }



    private class HideSoftNavPreferenceChangeListener
    implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean enabled = (Boolean) newValue;

            // Only switching on shows the dialog; returning true below lets the new value be saved
            // either way.
            if (enabled) {
                DialogFragmentHideSoftNav dlg = DialogFragmentHideSoftNav.newInstance();
                dlg.show(getFragmentManager(), null);
            }

            return true;
        }
    }
}
