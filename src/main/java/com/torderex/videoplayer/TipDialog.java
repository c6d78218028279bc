/*
 * Shows a non-cancelable dialog that cycles through tips read from an XML resource. Unseen
 * priority tips come first, then other unseen tips, then tips already seen. Seen tip ids and the
 * id of the last tip shown are kept in the default SharedPreferences. showCurrentTip marks each
 * tip it displays as seen, and Close calls saveSeenTips to write the set back as a space-separated
 * string. If every tip has been seen, the dialog starts just after the tip shown last time, and
 * pressing R clears the seen list.
 */
package com.torderex.videoplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

public class TipDialog extends Dialog {
    private static final String PREF_SEEN_TIPS = "seen_tips";
    private static final String PREF_LAST_TIP = "last_tip";

    private final HashSet<String> seenTips = new HashSet<String>();

    /**
     * Display order built by initTips; currentTip is an index into it and wraps at both ends.
     */
    private final ArrayList<Tip> showTips = new ArrayList<Tip>();
    private int currentTip = 0;

    private final SharedPreferences sharedPrefs;

    private TextView tipView;

    public TipDialog(Context context, int xml_resource, int layout_resource) {
        super(context);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        initTips(xml_resource);
        initDialog(layout_resource);
    }

    private void initTips(int xml_resource) {
        ArrayList<Tip> all_tips = new ArrayList<Tip>();

        XmlResourceParser parser = getContext().getResources().getXml(xml_resource);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Each tip element gives an id, a priority and an HTML body, and nextText reads
                // that body.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("tip")) {
                    String id = parser.getAttributeValue(null, "id");
                    // A missing or non-numeric priority throws here, which ends parsing; tips read
                    // before it are kept.
                    int priority = Integer.parseInt(parser.getAttributeValue(null, "priority"));
                    String text = parser.nextText();
                    Tip tip = new Tip(id, Html.fromHtml(text), priority);
                    all_tips.add(tip);
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.d("TipDialog", "Error during XML parsing", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        String seen_tips_pref = sharedPrefs.getString(PREF_SEEN_TIPS, "");
        // Splitting on any run of whitespace reads back the single-space format that saveSeenTips
        // writes.
        Collections.addAll(seenTips, seen_tips_pref.split("\\s+"));

        String last_tip_pref = sharedPrefs.getString(PREF_LAST_TIP, "");

        LinkedList<Tip> bucket_prio = new LinkedList<Tip>();
        LinkedList<Tip> bucket_normal = new LinkedList<Tip>();
        LinkedList<Tip> bucket_seen = new LinkedList<Tip>();
        for (Tip tip : all_tips) {
            if (seenTips.contains(tip.id)) {
                bucket_seen.add(tip);
            } else {
                // Only a priority of exactly 1 ranks first; any other value is treated as normal.
                if (tip.priority == 1) {
                    bucket_prio.add(tip);
                } else {
                    bucket_normal.add(tip);
                }
            }
        }

        showTips.addAll(bucket_prio);
        showTips.addAll(bucket_normal);
        showTips.addAll(bucket_seen);

        // When all tips are seen, the dialog resumes after the last one shown. With three tips and
        // the saved id at index 2, currentTip becomes 2 and then wraps to 0. If the saved id
        // matches no tip, currentTip stays 0.
        if (bucket_prio.size() == 0 && bucket_normal.size() == 0) {
            for (int i = 0; i < showTips.size(); ++i) {
                Tip tip = showTips.get(i);
                if (tip.id.equals(last_tip_pref)) {
                    currentTip = i;
                    incrementCurrentTip();
                    break;
                }
            }
        } else {
            currentTip = 0;
        }
    }

    private void initDialog(int layout_resource) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(layout_resource);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        tipView = (TextView)findViewById(R.id.tip);

        // Because the dialog can't be canceled, it is left through Close, which saves the seen
        // tips first.
        setCancelable(false);
        setTitle("Act 1 Video Player Tip");

        // The first tip is marked seen as soon as the dialog is built.
        showCurrentTip();

        Button previous = (Button)findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrementCurrentTip();
                showCurrentTip();
            }
        });

        Button close = (Button)findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSeenTips();
                TipDialog.this.dismiss();
            }
        });

        Button next = (Button)findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementCurrentTip();
                showCurrentTip();
            }
        });
    }

    private void incrementCurrentTip() {
        // Wraps forward: with three tips, index 2 goes to 0.
        if (currentTip >= showTips.size() - 1) {
            currentTip = 0;
        } else {
            ++currentTip;
        }
    }

    private void decrementCurrentTip() {
        // Wraps backward: index 0 goes to the last tip.
        if (currentTip <= 0) {
            currentTip = showTips.size() - 1;
        } else {
            --currentTip;
        }
    }

    private void showCurrentTip() {
        Tip tip = showTips.get(currentTip);
        tipView.setText(tip.tip);
        seenTips.add(tip.id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_R) {
            // Clears the stored list as well as the set in memory. The last-tip preference is
            // kept, and tips shown after this are marked seen again.
            seenTips.clear();
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.remove(PREF_SEEN_TIPS);
            edit.commit();
            Log.d("TipDialog", "Reset list of seen tips");
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private static class Tip {
        final String id;
        final CharSequence tip;
        final int priority;

        public Tip(String id, CharSequence tip, int priority) {
            this.id = id;
            this.tip = tip;
            this.priority = priority;
        }
    }

    public void saveSeenTips() {
        // The initial capacity assumes about eight characters per id.
        StringBuilder sb = new StringBuilder(seenTips.size() * 8);
        for (String tip : seenTips) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(tip);
        }
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(PREF_SEEN_TIPS, sb.toString());
        // Stored so that a later dialog with every tip seen can start after this one.
        edit.putString(PREF_LAST_TIP, showTips.get(currentTip).id);
        edit.commit();
    }
}
