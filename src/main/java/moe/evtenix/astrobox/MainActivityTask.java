/*
 * Runnable that carries out one of several actions on a MainActivity, chosen by kind when it is
 * posted. Kinds 0 and any value other than 1 or 2 refresh the safe area. Kind 1 relaunches the app
 * in a fresh task and ends the process. Kind 2 tells the page in the activity's WebView that a
 * file was opened, but only if the activity is still the current one.
 */
package moe.evtenix.astrobox;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.lang.ref.Reference;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void run() {
        // Cases 0 and default behave the same, so an unknown kind only refreshes the safe area.
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.updateSafeArea();
                return;
            }
            case 1: {
                // Restarts the app through its launch intent.
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                Intent launchIntentForPackage = mainActivity2.getPackageManager().getLaunchIntentForPackage(mainActivity2.getPackageName());
                if (launchIntentForPackage != null) {
                    ComponentName component = launchIntentForPackage.getComponent();
                    if (component != null) {
                        // makeRestartActivityTask builds an intent that relaunches the launcher
                        // component as the root of a cleared task. The extras from the launch
                        // intent are copied over.
                        Intent makeRestartActivityTask = Intent.makeRestartActivityTask(component);
                        Bundle extras = launchIntentForPackage.getExtras();
                        if (extras != null) {
                            makeRestartActivityTask.putExtras(extras);
                        }
                        mainActivity2.startActivity(makeRestartActivityTask);
                    } else {
                        // Without a component the launch intent is started as is, with flags that
                        // clear any existing task.
                        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainActivity2.startActivity(launchIntentForPackage);
                    }
                }
                // This runs even when there is no launch intent, so the app then just closes. The
                // process exit makes the relaunched task start in a new process.
                mainActivity2.finishAffinity();
                System.exit(0);
                // System.exit does not return, and the throw keeps this case from falling through
                // to case 2.
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            }
            case 2: {
                MainActivity mainActivity3 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity3, "$activity");
                Reference reference = MainActivity.currentActivity;
                // currentActivity is a Reference, so get() can return null once the referent is
                // cleared, and then nothing is dispatched.
                MainActivity current = reference != null ? (MainActivity) reference.get() : null;
                // Identity check: a stale instance that is no longer current sends no event to the
                // page.
                if (current == mainActivity3) {
                    WebView webView = mainActivity3.webView;
                    if (webView != null) {
                        webView.evaluateJavascript("window.dispatchEvent(new Event('astrobox:file-open'))", null);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity7 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity7, "this$0");
                mainActivity7.updateSafeArea();
            }
            return;
        }
    }

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
