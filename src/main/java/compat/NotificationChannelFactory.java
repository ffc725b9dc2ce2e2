package compat;

import android.app.NotificationChannel;

/**
 * Builds notification channels (API 26+; callers check the release first).
 */
public class NotificationChannelFactory {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
