// A stand-in for the support library's AppCompatActivity: a FragmentActivity whose action bar
// is the platform's android.app.ActionBar (Activity.getActionBar), wrapped in the v7 ActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    /** Returns the platform action bar wrapped, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        // Unlike the library, each call returns a new wrapper.
        return platform == null ? null : new ActionBar(platform);
    }
}
