/*
 * Steps the user through three welcome pages with previous, next and finish buttons. The current
 * page is not stored in a field: it is read back from which page view is visible.
 * setVisiblePageIdx is the single place that shows one page and adjusts the buttons to match.
 * Finishing marks the welcome as done in the shared preferences and, the first time only, opens
 * Choose.
 */
package com.torderex.videoplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.torderex.videoplayer.R;

public class Welcome extends Activity {
    private View []         pages;
    private Button          finish;
    private Button          next;
    private Button          prev;
    private SharedPreferences   prefs;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences (this);

        setContentView (R.layout.welcome);

        next = (Button) findViewById (R.id.button_next);
        prev = (Button) findViewById (R.id.button_prev);
        finish = (Button) findViewById (R.id.button_finish);

        final View  welcome_page1 = findViewById (R.id.welcome_page1);
        final View  welcome_page2 = findViewById (R.id.welcome_page2);
        final View  welcome_page3 = findViewById (R.id.welcome_page3);

        // Order here is the page order used by the index helpers.
        pages = new View [] {
                welcome_page1,
                welcome_page2,
                welcome_page3
            };

        setVisiblePageIdx (0);

        next.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    goNextPage ();
                }
            });

        prev.setVisibility (View.INVISIBLE);
        prev.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    goPrevPage ();
                }
            });

        finish.setVisibility (View.GONE);
        finish.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    final String pref =
                        getResources ().getString (R.string.pref_finished_welcome);
                    // Choose is started only when the flag was still false, so a later visit to
                    // this screen just closes it.
                    if (!prefs.getBoolean (pref, false)) {
                        // First time finishing the Welcome activity:
                        prefs.edit ().putBoolean (pref, true).commit ();
                        startActivity (new Intent (getApplicationContext (), Choose.class));
                    }
                    finish ();
                }
            });
    }

    private void goNextPage () {
        int vis_page = getVisiblePageIdx ();
        // The index is not clamped; it stays in range because next is hidden on the last page and
        // prev on the first.
        vis_page++;
        setVisiblePageIdx (vis_page);
    }

    private void goPrevPage () {
        int vis_page = getVisiblePageIdx ();
        vis_page--;
        setVisiblePageIdx (vis_page);
    }

    /**
     * Returns the first visible page, or 0 when none is visible.
     */
    private int getVisiblePageIdx () {
        int vis_page = 0;
        for (int i = 0; i < pages.length; i++) {
            if (pages [i].getVisibility () == View.VISIBLE) {
                vis_page = i;
                break;
            }
        }
        return vis_page;
    }

    private void setVisiblePageIdx (int idx) {
        for (int i = 0; i < pages.length; i++) {
            if (i == idx) {
                // The newly shown page starts scrolled to the top, even if it was scrolled before
                // being left.
                pages [i].scrollTo (0, 0); // reset scroll position
                pages [i].setVisibility (View.VISIBLE);
            }
            else {
                pages [i].setVisibility (View.INVISIBLE);
            }
        }

        if (idx == 0) {
            // INVISIBLE rather than GONE, so prev still takes up its layout space on the first
            // page.
            prev.setVisibility (View.INVISIBLE);
        }
        else {
            prev.setVisibility (View.VISIBLE);
        }

        // Example with three pages: idx 2 hides next and shows finish; idx 0 or 1 shows next and
        // hides finish.
        if (idx == pages.length - 1) {
            next.setVisibility (View.GONE);
            finish.setVisibility (View.VISIBLE);
        }
        else {
            next.setVisibility (View.VISIBLE);
            finish.setVisibility (View.GONE);
        }
    }
}
