/*
 * Every field is final except state, a raw Map that can be replaced when the activity changes.
 * buildNotification reads the title, text, task name and task type from here.
 */
package liveactivity;

import java.util.Map;

/**
 * One live activity: what its notification shows, the notification's number and its current state.
 */
public final class LiveActivityEntry {
    public final String id;
    public final String title;
    public final String text;
    public final String taskName;
    public final String taskType;
    public final String taskIcon;
    public Map state;
    public final int notificationId;

    public LiveActivityEntry(String id, String title, String text, String taskName, String taskType, String taskIcon, Map state, int notificationId) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.taskName = taskName;
        this.taskType = taskType;
        this.taskIcon = taskIcon;
        this.state = state;
        this.notificationId = notificationId;
    }
}
