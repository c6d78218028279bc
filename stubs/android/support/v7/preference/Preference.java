// A stand-in for the support library's v7 Preference: a wrapper handing on to the platform's
// android.preference.Preference.
package android.support.v7.preference;

public class Preference {
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    private final android.preference.Preference platform;

    Preference(android.preference.Preference platform) {
        this.platform = platform;
    }

    public void setEnabled(boolean enabled) {
        platform.setEnabled(enabled);
    }

    public void setShouldDisableView(boolean shouldDisableView) {
        platform.setShouldDisableView(shouldDisableView);
    }

    /** The platform calls the listener; it is handed this wrapper and the new value. */
    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
        if (listener == null) {
            platform.setOnPreferenceChangeListener(null);
            return;
        }
        platform.setOnPreferenceChangeListener(
                new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference p, Object v) {
                        return listener.onPreferenceChange(Preference.this, v);
                    }
                });
    }
}
