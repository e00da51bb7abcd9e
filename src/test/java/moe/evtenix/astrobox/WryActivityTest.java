/*
 * Checks MainActivity under Robolectric. The activity takes its id from an intent extra, keeps
 * that id across saved state, and otherwise falls back to its hash. Calls into the native core
 * show up as messages logged under the Rust tag, so each lifecycle assertion reads that log. Back
 * navigates the WebView history before it finishes the activity.
 */
package moe.evtenix.astrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WryActivityTest {
    /**
     * Returns the Rust-tagged messages in the order they were logged; the exact-list assertion
     * below relies on the log holding only what the current test logged.
     */
    private static List<String> rustCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rust")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startsWithTheNativeCoreAndForwardsTheProcessLifecycle() {
        // A chosen id of 42, so that getId can be told apart from the hash fallback that the no-id
        // test sees.
        Intent launch = TestApp.launchIntent().putExtra("__wryActivityId", 42);
        // The process lifecycle outlives one test: the observer goes, so that onCreate must add it again.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(WryLifecycleObserver.INSTANCE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        assertEquals(42, activity.getId());
        assertNotNull(activity.webView);
        assertEquals("main", activity.webView.getWebViewId());
        // Order and extra entries are ignored here; the check only requires that the process
        // observer's create pair and the activity's own create with id 42 reached the native core.
        assertTrue(rustCalls().containsAll(List.of("create", "wryCreate", "onActivityCreate 42")));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(42, saved.getInt("__wryActivityId"));
        // The saved bundle wins over the new intent: the recreated activity keeps 42, not the 7
        // its intent carries.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, TestApp.launchIntent().putExtra("__wryActivityId", 7))
                .setup(saved).get();
        assertEquals(42, restored.getId());

        // startActivity returns the id it assigns and puts the same id into the started intent's
        // extra, so the two must match.
        int id = activity.startActivity(MainActivity.class);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("__wryActivityId", 0));
    }

    @Test
    public void theObserverForwardsEachProcessEventToTheNativeCore() {
        LifecycleOwner owner = new LifecycleOwner() {
            // createUnsafe skips the main-thread check, which lets the test drive the events by
            // hand.
            final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);

            @Override
            public Lifecycle getLifecycle() {
                return registry;
            }
        };
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        registry.addObserver(WryLifecycleObserver.INSTANCE);
        // Moving from INITIALIZED to RESUMED dispatches create, start and resume in turn. Dropping
        // back to CREATED then dispatches pause and stop, which gives the six messages in the
        // asserted order.
        registry.setCurrentState(Lifecycle.State.RESUMED);
        registry.setCurrentState(Lifecycle.State.CREATED);
        assertEquals(List.of("create", "wryCreate", "start", "resume", "pause", "stop"), rustCalls());
    }

    @Test
    public void withoutAnIdTheActivityUsesItsHash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals(activity.hashCode(), activity.getId());
    }

    @Test
    public void backGoesBackInTheWebViewHistoryElseFinishes() {
        MainActivity activity = TestApp.start().get();
        // Two history entries make going back possible, so the first back press calls goBack once
        // instead of finishing.
        shadowOf(activity.webView).pushEntryToHistory("https://a.example/");
        shadowOf(activity.webView).pushEntryToHistory("https://b.example/");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A fresh activity has no pushed history, so back finishes it without calling goBack.
        MainActivity fresh = TestApp.start().get();
        fresh.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(fresh.webView).getGoBackInvocations());
        assertTrue(fresh.isFinishing());
    }
}
