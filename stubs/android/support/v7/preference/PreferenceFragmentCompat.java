// A stand-in for the support library's PreferenceFragmentCompat: a platform
// android.preference.PreferenceFragment (an android.app.Fragment) that does the real work.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    /** The argument key holding the key of the nested PreferenceScreen to show. */
    public static final String ARG_PREFERENCE_ROOT =
            "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String rootKey = args == null ? null : args.getString(ARG_PREFERENCE_ROOT);
        onCreatePreferences(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** Inflates xmlRes; with a rootKey, shows the nested PreferenceScreen of that key. */
    public void setPreferencesFromResource(int xmlRes, String rootKey) {
        addPreferencesFromResource(xmlRes);
        if (rootKey == null) return;
        android.preference.Preference root = super.findPreference(rootKey);
        if (!(root instanceof PreferenceScreen)) {
            throw new IllegalArgumentException("No PreferenceScreen with key " + rootKey);
        }
        setPreferenceScreen((PreferenceScreen) root);
    }

    /** The platform preference of that key, wrapped, or null when there is none. */
    public Preference findPreference(String key) {
        // Each call wraps anew, unlike the library, so two lookups of one key give unequal
        // objects.
        android.preference.Preference p = super.findPreference(key);
        return p == null ? null : new Preference(p);
    }
}
