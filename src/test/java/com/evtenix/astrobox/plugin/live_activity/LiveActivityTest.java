/*
 * Exercises the live_activity plugin and the example ping through PluginCalls against a started
 * MainActivity, inspecting what lands in the shadow NotificationManager. A live activity of type
 * TaskQueue becomes an ongoing notification whose id depends on creation order. Creating the same
 * id again, or updating it, rewrites that notification, and removing it cancels only that one.
 * Unknown ids, other types, missing fields and a missing POST_NOTIFICATIONS permission all still
 * resolve with null, but post nothing.
 */
package com.evtenix.astrobox.plugin.live_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;

import moe.evtenix.astrobox.MainActivity;
import moe.evtenix.astrobox.PluginCalls;
import moe.evtenix.astrobox.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * Every live_activity call is expected to resolve with this same null answer, even when it
     * does nothing.
     */
    private static final String RESOLVED = "{\"resolve\":null}";
    private final PluginCalls calls = new PluginCalls();
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void setUp() {
        activity = TestApp.start().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a createLiveActivity payload whose title is "T" plus the id. state is spliced in as
     * raw JSON, so "{}" means no extra lines.
     */
    private static String create(String id, String type, String state) {
        return "{\"activity_content\":{\"type\":\"" + type + "\",\"data\":{\"id\":\"" + id + "\",\"title\":\"T" + id
                + "\",\"text\":\"x\",\"taskName\":\"upload\",\"taskType\":\"sync\",\"taskIcon\":\"\",\"state\":" + state + "}}}";
    }

    /**
     * Returns the notification's text lines as Arrays.toString text, such as "[upload · sync, p:
     * 10%]". The first line joins taskName and taskType, and each state entry follows as "key:
     * value".
     */
    private String lines(int id) {
        Notification n = shadowOf(manager).getNotification(id);
        return Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void liveActivitiesAppearChangeAndGo() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The permission is granted first, because without it the plugin only asks for it and
        // posts nothing.
        assertEquals(RESOLVED, calls.call("live_activity", "createLiveActivity", create("a", "TaskQueue", "{\"p\":\"10%\"}")));
        calls.call("live_activity", "createLiveActivity", create("b", "TaskQueue", "{}"));
        // The first two activities get ids 9901 and 9902 in creation order, and each title is
        // taken from the data's title.
        assertEquals("Ta", shadowOf(manager).getNotification(9901).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[upload · sync, p: 10%]", lines(9901));
        assertEquals("Tb", shadowOf(manager).getNotification(9902).extras.getString(Notification.EXTRA_TITLE));
        // The ongoing flag keeps the notification in place while the task runs.
        assertEquals(Notification.FLAG_ONGOING_EVENT, shadowOf(manager).getNotification(9901).flags & Notification.FLAG_ONGOING_EVENT);

        // Creating an existing id again replaces its notification instead of adding a third, so
        // the count stays 2 and the line shows 20%.
        calls.call("live_activity", "createLiveActivity", create("a", "TaskQueue", "{\"p\":\"20%\"}"));
        assertEquals(2, shadowOf(manager).size());
        assertEquals("[upload · sync, p: 20%]", lines(9901));

        assertEquals(RESOLVED, calls.call("live_activity", "updateLiveActivity", "{\"activity_id\":\"a\",\"state\":{\"p\":\"90%\"}}"));
        assertEquals("[upload · sync, p: 90%]", lines(9901));
        // An update without a state keeps the last text, which is still 90% here.
        calls.call("live_activity", "updateLiveActivity", "{\"activity_id\":\"a\"}");
        assertEquals("[upload · sync, p: 90%]", lines(9901));

        // Removing "a" cancels only 9901, so notification 9902 is left.
        assertEquals(RESOLVED, calls.call("live_activity", "removeLiveActivity", "{\"activity_id\":\"a\"}"));
        assertNull(shadowOf(manager).getNotification(9901));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void pingAnswersItsValueOrTheDefault() {
        // Ping echoes its value back, or answers with the fixed default text when none is given.
        assertEquals("{\"resolve\":{\"value\":\"hi\"}}", calls.call("example", "ping", "{\"value\":\"hi\"}"));
        assertEquals("{\"resolve\":{\"value\":\"default value :(\"}}", calls.call("example", "ping", "{}"));
    }

    @Test
    public void unknownIdsOtherTypesAndMissingDataResolveAndPostNothing() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // A type other than TaskQueue, content without data, and calls with no arguments are all
        // ignored but still resolve.
        assertEquals(RESOLVED, calls.call("live_activity", "createLiveActivity", create("a", "Other", "{}")));
        assertEquals(RESOLVED, calls.call("live_activity", "createLiveActivity", "{\"activity_content\":{\"type\":\"TaskQueue\"}}"));
        assertEquals(RESOLVED, calls.call("live_activity", "createLiveActivity", "{}"));
        assertEquals(RESOLVED, calls.call("live_activity", "updateLiveActivity", "{\"activity_id\":\"zzz\",\"state\":{}}"));
        assertEquals(RESOLVED, calls.call("live_activity", "updateLiveActivity", "{}"));
        assertEquals(RESOLVED, calls.call("live_activity", "removeLiveActivity", "{\"activity_id\":\"zzz\"}"));
        assertEquals(RESOLVED, calls.call("live_activity", "removeLiveActivity", "{}"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void withoutThePermissionItIsAskedForAndNothingIsPosted() {
        // Without the permission the call still resolves, asks for the permission with request
        // code 1001, and posts nothing.
        assertEquals(RESOLVED, calls.call("live_activity", "createLiveActivity", create("a", "TaskQueue", "{}")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, request.requestedPermissions);
        assertEquals(0, shadowOf(manager).size());
    }
}
