// A stand-in for the support library's v7 NotificationCompat: the v4 one plus MediaStyle, which
// hands on to the platform's android.app.Notification.MediaStyle.
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {
    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    /** Applies the platform media style where the platform has one (API 21 and later). */
    public static class MediaStyle extends android.support.v4.app.NotificationCompat.Style {
        /**
         * Below API 21 nothing is applied, unlike the library.
         */
        @Override
        protected void apply(Notification.Builder builder) {
            if (Build.VERSION.SDK_INT >= 21) builder.setStyle(new Notification.MediaStyle());
        }
    }
}
