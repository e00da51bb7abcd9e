/*
 * Keeps the live activities in an insertion-ordered map by id and turns each into a
 * low-importance, ongoing notification. ensureChannel must have created the channel before a
 * notification built here can show on API 26 and later, where a post to a missing channel is not
 * shown.
 */
package liveactivity;

import android.app.Activity;
import android.app.Notification;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import moe.evtenix.astrobox.R;

/**
 * The live activities by id, each shown as an ongoing notification.
 */
public final class LiveActivityManager {
    private static final String CHANNEL_ID = "live_activity";
    public final Activity activity;
    public final NotificationManagerCompat notifications;
    public final LinkedHashMap<String, LiveActivityEntry> activities = new LinkedHashMap<>();
    /** Ids being removed; updates to them are skipped. */
    public final Set<String> endingIds = new LinkedHashSet<>();
    public int notificationCounter;

    public LiveActivityManager(Activity activity) {
        this.activity = activity;
        this.notifications = NotificationManagerCompat.from(activity);
    }

    /**
     * Creating a channel whose id already exists does not replace it, so calling this again only
     * updates the name.
     */
    public final void ensureChannel() {
        notifications.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(activity.getString(R.string.live_activity_channel)).build());
    }

    /** An ongoing notification with the title, the text, the task's name and type, and one line per state entry. */
    public final Notification buildNotification(LiveActivityEntry entry, Map state) {
        // The first line joins the task's name and type, and each state entry follows as key:
        // value in the map's iteration order. The lines come from the state argument rather than
        // entry.state.
        NotificationCompat.InboxStyle lines = new NotificationCompat.InboxStyle()
                .addLine(entry.taskName + " · " + entry.taskType);
        for (Object item : state.entrySet()) {
            Map.Entry stateEntry = (Map.Entry) item;
            lines.addLine(stateEntry.getKey() + ": " + stateEntry.getValue());
        }
        // Marked ongoing, so the user cannot swipe it away. With only-alert-once set, a re-post
        // under the same number does not sound or vibrate again.
        return new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_live_activity)
                .setContentTitle(entry.title)
                .setContentText(entry.text)
                .setStyle(lines)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
