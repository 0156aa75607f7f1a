// Stand-in for support-v4's NotificationCompat with a Builder that has build(), which the served
// r7 jar lacks (this class takes the jar's place; nothing else in the jar uses it). It builds on
// the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder_;

        public Builder(Context context) {
            builder_ = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder_.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder_.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder_.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder_.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder_.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder_.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder_.build();
        }
    }
}
