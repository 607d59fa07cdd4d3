/*
 * Static helper that builds a notification channel from an id, display name and importance.
 */
package app.survey;

import android.app.NotificationChannel;

public abstract class NotificationChannels {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
