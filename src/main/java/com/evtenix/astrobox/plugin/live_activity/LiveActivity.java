/*
 * Bridges three Tauri commands (create, update and remove) to Android notifications that serve as
 * live activities. All three share the state held by one LiveActivityManager: the activities map
 * keyed by id, the endingIds set and the notification counter. Create builds a LiveActivityEntry
 * from a TaskQueue payload, posts its notification and stores it. Update re-posts a stored entry's
 * notification with new state, and remove cancels the notification and drops the entry. Update and
 * remove act only on ids that create has stored, and neither create nor update posts anything
 * while POST_NOTIFICATIONS is denied on Android 13 or later.
 */
package com.evtenix.astrobox.plugin.live_activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import liveactivity.LiveActivityEntry;
import liveactivity.LiveActivityManager;

/**
 * Every command ends with invoke.resolve() on all logged-and-skipped paths; exceptions are logged and
 * rethrown, so they bypass it.
 */
@TauriPlugin
public final class LiveActivity extends Plugin {
    /**
     * Built once per plugin instance from the host Activity; its map, set and counter persist
     * across commands, so each command sees what earlier ones stored.
     */
    public final LiveActivityManager manager;

    public LiveActivity(Activity activity) {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.manager = new LiveActivityManager(activity);
    }

    /**
     * Parses the args and checks notification permission, then for a TaskQueue payload posts a
     * notification and records the entry under its id, replacing any entry that has the same id.
     */
    @Command
    public final void createLiveActivity(Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        CreateLiveActivityArgs args =
                invoke.parseArgs(CreateLiveActivityArgs.class);
        // Local aliases of the manager's shared state; writes through map, and the increment of
        // manager.notificationCounter, change the manager itself.
        LiveActivityManager manager = this.manager;
        NotificationManagerCompat notificationHelper = manager.notifications;
        Activity activity = manager.activity;
        LinkedHashMap map = manager.activities;
        Intrinsics.checkNotNullParameter(args, "args");
        int i = Build.VERSION.SDK_INT;
        // Before Android 13 there is no runtime notification permission, so the check
        // short-circuits to true; from 13 on, POST_NOTIFICATIONS must already be granted.
        if (i < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            try {
                ActivityContent liveActivityContent = args.getActivity_content();
                ActivityContentTaskQueue taskQueue = null;
                // The comparison is null-safe: a null content yields a null type, which fails the
                // equality and is logged as unsupported.
                if (!Intrinsics.areEqual(liveActivityContent != null ? liveActivityContent.getType() : null, "TaskQueue")) {
                    Log.i("LiveActivity", "Unsupported live activity content type: " + (liveActivityContent != null ? liveActivityContent.getType() : null));
                } else {
                    if (liveActivityContent != null) {
                        taskQueue = liveActivityContent.getData();
                    }
                    if (taskQueue == null) {
                        Log.i("LiveActivity", "Missing live activity data payload.");
                    } else {
                        ActivityContentTaskQueue data = taskQueue;
                        String id = data.getId();
                        // A null id maps to the empty string, so all payloads without an id share
                        // one slot in the activities map.
                        if (id == null) {
                            id = "";
                        }
                        Map<String, String> state = data.getState();
                        // Collections.emptyMap() is immutable; updateLiveActivity replaces the
                        // entry's state reference rather than writing into it.
                        Map map2 = state == null ? Collections.emptyMap() : state;
                        LiveActivityEntry existing = (LiveActivityEntry) map.get(id);
                        // For a duplicate id the old notification is cancelled first, and its
                        // notification id is reused below, so the replacement posts under the same
                        // id.
                        if (existing != null) {
                            Log.i("LiveActivity", "Live activity " + id + " already exists; replacing its notification.");
                            int oldNotificationId = existing.notificationId;
                            notificationHelper.cancel(null, oldNotificationId);
                        }
                        // Reuse the existing notification id, otherwise allocate a new one starting at 9901.
                        int notificationId = existing != null ? existing.notificationId : manager.notificationCounter++ + 9901;
                        // Clears any ending mark so updates reach the new entry; an id left in
                        // endingIds would make updateLiveActivity skip it.
                        manager.endingIds.remove(id);
                        String str2 = data.getTitle();
                        if (str2 == null) {
                            str2 = "";
                        }
                        String title = str2;
                        String str3 = data.getText();
                        if (str3 == null) {
                            str3 = "";
                        }
                        String text = str3;
                        String str4 = data.getTaskName();
                        if (str4 == null) {
                            str4 = "";
                        }
                        String taskName = str4;
                        String str5 = data.getTaskType();
                        if (str5 == null) {
                            str5 = "";
                        }
                        String taskType = str5;
                        String taskIcon = data.getTaskIcon();
                        if (taskIcon == null) {
                            taskIcon = "";
                        }
                        LiveActivityEntry entry = new LiveActivityEntry(id, title, text, taskName, taskType, taskIcon, map2, notificationId);
                        manager.ensureChannel();
                        notificationHelper.notify(notificationId, manager.buildNotification(entry, map2));
                        // The entry is stored only after notify returns. If building or posting
                        // throws, the map keeps its earlier entry, while a duplicate's old
                        // notification is already cancelled and a fresh counter value is already
                        // spent.
                        map.put(id, entry);
                        Log.i("LiveActivity", "Live activity " + id + " created.");
                    }
                }
            } catch (SecurityException e) {
                Log.e("LiveActivity", "SecurityException while creating notification: " + e.getMessage());
                throw e;
            } catch (Exception e) {
                Log.e("LiveActivity", "Failed to create live activity: " + e.getMessage());
                throw e;
            }
        } else {
            // The request is fired and this create is dropped, not queued, so the caller must
            // create again once permission is granted.
            Log.w("LiveActivity", "Notification permission not granted. Requesting permission.");
            if (i >= Build.VERSION_CODES.TIRAMISU) {
                // 1001 is the request code that Android hands back in the permission-result
                // callback.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                Log.i("LiveActivity", "Notification permission requested");
            }
        }
        invoke.resolve();
    }

    /**
     * Cancels the stored entry's notification and drops it from the map; a null or unknown id is
     * only logged.
     */
    @Command
    public final void removeLiveActivity(Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        RemoveLiveActivityArgs payload =
                invoke.parseArgs(RemoveLiveActivityArgs.class);
        LiveActivityManager manager = this.manager;
        Set set = manager.endingIds;
        LinkedHashMap map = manager.activities;
        Intrinsics.checkNotNullParameter(payload, "args");
        String str = payload.getActivity_id();
        if (str == null) {
            Log.w("LiveActivity", "Missing activity_id in remove request.");
        } else {
            LiveActivityEntry existing = (LiveActivityEntry) map.get(str);
            if (existing == null) {
                Log.i("LiveActivity", "No live activity with id " + str + " to remove.");
            } else {
                try {
                    // Mark as ending so that updates arriving meanwhile are skipped.
                    set.add(str);
                    NotificationManagerCompat notificationHelper = manager.notifications;
                    int notificationId = existing.notificationId;
                    // The cancel comes before the map and set updates, so if it throws, the entry
                    // stays stored and its id stays in endingIds. Later updates then skip it until
                    // a create with that id clears the mark.
                    notificationHelper.cancel(null, notificationId);
                    map.remove(str);
                    set.remove(str);
                    Log.i("LiveActivity", "Live activity " + str + " removed successfully.");
                } catch (Exception e) {
                    Log.e("LiveActivity", "Failed to remove live activity: " + e.getMessage());
                    throw e;
                }
            }
        }
        invoke.resolve();
    }

    /**
     * Re-posts a stored entry's notification under its saved notification id, optionally with new
     * state, and never creates an entry for an unknown id.
     */
    @Command
    public final void updateLiveActivity(Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        UpdateLiveActivityArgs payload =
                invoke.parseArgs(UpdateLiveActivityArgs.class);
        LiveActivityManager manager = this.manager;
        Intrinsics.checkNotNullParameter(payload, "args");
        String str = payload.getActivity_id();
        if (str == null) {
            Log.w("LiveActivity", "Missing activity_id in update request.");
        } else if (manager.endingIds.contains(str)) {
            Log.i("LiveActivity", "Live activity " + str + " is ending; skip update.");
        } else {
            LiveActivityEntry existing = (LiveActivityEntry) manager.activities.get(str);
            if (existing == null) {
                Log.i("LiveActivity", "No live activity with id " + str + " to update.");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(manager.activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // A null state keeps the previous one, so the same content is simply
                    // re-posted; a non-null map replaces the old state whole, with no merge.
                    Map state = payload.getState();
                    if (state == null) {
                        state = existing.state;
                    }
                    existing.state = state;
                    manager.ensureChannel();
                    NotificationManagerCompat notificationHelper = manager.notifications;
                    int notificationId = existing.notificationId;
                    // Posting with an already-used notification id replaces the shown notification
                    // in place instead of adding a second one.
                    notificationHelper.notify(notificationId, manager.buildNotification(existing, state));
                    Log.i("LiveActivity", "Live activity " + str + " updated.");
                } catch (SecurityException e) {
                    Log.e("LiveActivity", "SecurityException while updating notification: " + e.getMessage());
                    throw e;
                } catch (Exception e) {
                    Log.e("LiveActivity", "Failed to update live activity: " + e.getMessage());
                    throw e;
                }
            } else {
                // Unlike create, this path does not request the permission; the update is dropped
                // and the entry keeps its old state.
                Log.w("LiveActivity", "Notification permission not granted. Cannot update live activity.");
            }
        }
        invoke.resolve();
    }
}
