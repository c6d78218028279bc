// A stand-in for the support library's NotificationCompat: its Builder hands on to the platform's
// android.app.Notification.Builder, skipping only the calls the running platform lacks.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {
    /** A notification style that a subclass applies to the platform builder. */
    public abstract static class Style {
        protected abstract void apply(Notification.Builder builder);
    }

    public static class Builder {
        private final Notification.Builder platform;

        public Builder(Context context) {
            platform = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            platform.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            platform.setTicker(tickerText);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            platform.setLargeIcon(icon);
            return this;
        }

        public Builder setCategory(String category) {
            if (Build.VERSION.SDK_INT >= 21) platform.setCategory(category);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            platform.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            platform.setContentIntent(intent);
            return this;
        }

        public Builder setLocalOnly(boolean localOnly) {
            if (Build.VERSION.SDK_INT >= 20) platform.setLocalOnly(localOnly);
            return this;
        }

        /**
         * This stub applies the style to the platform builder at once, and a null style is
         * ignored; the support library's Builder keeps the style and applies it in build(), and a
         * null there clears the earlier style.
         */
        public Builder setStyle(Style style) {
            if (style != null) style.apply(platform);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            if (Build.VERSION.SDK_INT >= 16) platform.addAction(icon, title, intent);
            return this;
        }

        public Notification build() {
            return Build.VERSION.SDK_INT >= 16 ? platform.build() : platform.getNotification();
        }
    }
}
