/*
 * Boots the app the way the start does, for tests. The androidx startup provider is set up first
 * so the app's initializers run, then MainActivity is built from the manifest's launcher intent
 * and taken through setup.
 */
package moe.evtenix.astrobox;

import android.content.Context;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the start does: the startup provider first, then the manifest's launcher intent. */
public final class TestApp {
    public static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // This must run before the activity is built, or the initializers have not run when it is
        // created.
        Robolectric.setupContentProvider(InitializationProvider.class, "moe.evtenix.astrobox.androidx-startup");
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
    }
}
