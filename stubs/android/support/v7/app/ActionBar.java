// A stand-in for the support library's ActionBar: a wrapper handing on to the platform's
// android.app.ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar platform;

    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void hide() {
        platform.hide();
    }

    public void setBackgroundDrawable(Drawable d) {
        platform.setBackgroundDrawable(d);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
