/*
 * Shows the bundled help page in a WebView and closes itself when the action bar's up arrow is
 * tapped.
 */
package com.torderex.videoplayer.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torderex.videoplayer.R;

public class Help extends AppCompatActivity {
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// The support action bar may be null, so the up arrow is only enabled when one exists.
		ActionBar ab = getSupportActionBar ();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled (true);
        }
		setContentView (R.layout.help);

		WebView wv = (WebView) findViewById (R.id.help);
        if (wv != null) {
            // Fully transparent, so the layout's background shows behind the page.
            wv.setBackgroundColor (0x00000000); // alpha, r, g, b
            wv.loadUrl ("file:///android_asset/help.xhtml");
        }
	}

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = true;

        int id = item.getItemId ();
        if (id == android.R.id.home) {
            finish ();
        }
        else {
            handled = false;
        }

        // Home is consumed here; any other item falls through to the superclass.
        return handled || super.onOptionsItemSelected (item);
    }
}
