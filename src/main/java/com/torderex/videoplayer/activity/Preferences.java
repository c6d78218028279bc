/*
 * Hosts the settings fragment in the activity's content area.
 */
package com.torderex.videoplayer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torderex.videoplayer.fragment.Act1PreferencesFragment;

/**
 * The settings screen: shows Act1PreferencesFragment over xml/preferences.
 */
public class Preferences extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment it had, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, Act1PreferencesFragment.newInstance(null))
                    .commit();
        }
    }
}
