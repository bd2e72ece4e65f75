// Stand-in for androidx.core's NotificationCompat, which no registry here serves: the builder
// members the app calls, forwarding to the platform's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            // The icon argument is dropped and the action is built with no icon in this stub,
            // unlike androidx.core, whose addAction keeps it.
            builder.addAction(new Notification.Action.Builder(null, title, intent).build());
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
