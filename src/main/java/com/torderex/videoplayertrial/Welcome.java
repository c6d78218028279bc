/*
 * Shows a three-page introduction one page at a time, with Prev and Next buttons and a Finish
 * button on the last page. The current page is not stored in a field; getVisiblePageIdx recovers
 * it from view visibility, and setVisiblePageIdx keeps the pages and all three buttons in step.
 * Finish marks the introduction done in shared preferences and opens Choose only the first time.
 */
package com.torderex.videoplayertrial;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.torderex.videoplayer.activity.Choose;

public class Welcome extends Activity {
    private Button next;
    private Button prev;
    private Button finish;
    private View[] pages;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.welcome);

        next = (Button) findViewById(R.id.button_next);
        prev = (Button) findViewById(R.id.button_prev);
        finish = (Button) findViewById(R.id.button_finish);

        View welcome_page1 = findViewById(R.id.welcome_page1);
        View welcome_page2 = findViewById(R.id.welcome_page2);
        View welcome_page3 = findViewById(R.id.welcome_page3);
        pages = new View[] {welcome_page1, welcome_page2, welcome_page3};

        // Shows page 0 first; the visibility calls below for prev and finish repeat what this
        // already set.
        setVisiblePageIdx(0);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });

        prev.setVisibility(View.INVISIBLE);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevPage();
            }
        });

        finish.setVisibility(View.GONE);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pref = getResources().getString(R.string.pref_finished_welcome);
                // Only the first completion opens Choose; once the flag is stored, Finish just
                // closes this screen.
                if (!prefs.getBoolean(pref, false)) {
                    // The flag is committed before Choose starts, so it is saved even if this
                    // screen is killed afterwards.
                    prefs.edit().putBoolean(pref, true).commit();
                    startActivity(new Intent(getApplicationContext(), Choose.class));
                }
                finish();
            }
        });
    }

    private void goNextPage() {
        int vis_page = getVisiblePageIdx();
        // No bound check here: Next is hidden on the last page and Prev on the first, so clicks
        // keep the index within 0 to 2.
        vis_page++;
        setVisiblePageIdx(vis_page);
    }

    private void goPrevPage() {
        int vis_page = getVisiblePageIdx();
        vis_page--;
        setVisiblePageIdx(vis_page);
    }

    private int getVisiblePageIdx() {
        // Falls back to page 0 when no page is visible.
        int vis_page = 0;

        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getVisibility() == View.VISIBLE) {
                vis_page = i;
                break;
            }
        }

        return vis_page;
    }

    private void setVisiblePageIdx(int idx) {
        for (int i = 0; i < pages.length; i++) {
            if (i == idx) {
                // Resets the page's scroll, so a revisited page shows from its top.
                pages[i].scrollTo(0, 0);
                pages[i].setVisibility(View.VISIBLE);
            }
            else {
                pages[i].setVisibility(View.INVISIBLE);
            }
        }

        if (idx == 0) {
            prev.setVisibility(View.INVISIBLE);
        }
        else {
            prev.setVisibility(View.VISIBLE);
        }

        // On the last page Finish takes the place of Next; GONE also frees Next's space in the
        // layout.
        if (idx == pages.length -1) {
            next.setVisibility(View.GONE);
            finish.setVisibility(View.VISIBLE);
        }
        else {
            next.setVisibility(View.VISIBLE);
            finish.setVisibility(View.GONE);
        }
    }
}
