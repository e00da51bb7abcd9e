/*
 * Tauri plugin that keeps controlled in-app browsers in a map keyed by a caller-chosen id.
 * openControlled builds and registers a browser, then opens it on the UI thread. evalControlled
 * looks a browser up and runs a script in its WebView on the UI thread, and closeControlled
 * removes and closes it. Both lookup commands reject with NOT_FOUND for an id that is not in the
 * map.
 */
package moe.evtenix.astrobox.plugin.inappbrowser;

import android.app.Activity;
import android.webkit.WebView;

import app.inappbrowser.BrowserCloseTask;
import app.inappbrowser.InAppBrowser;
import app.inappbrowser.OpenBrowserTask;
import app.inappbrowser.ScriptResultCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Controlled in-app browsers, by id: opened, closed and scripted by the page.
 */
@TauriPlugin
public final class InappbrowserPlugin extends Plugin {
    /**
     * A ConcurrentHashMap lets commands add, read and remove entries without extra locking.
     * Opening an id that is already present replaces its entry.
     */
    public final Map<Integer, InAppBrowser> browsers = new ConcurrentHashMap<>();

    public InappbrowserPlugin(Activity activity) {
        super(activity);
    }

    @Command
    public final void openControlled(Invoke invoke) {
        OpenControlledArgs args = invoke.parseArgs(OpenControlledArgs.class);
        InAppBrowser browser = new InAppBrowser(activity, args.getId(), args.getInterceptPrefixes(),
                args.getInterceptEnabled(), args.getUseCache(), args.getUserAgent(), args.getTitle(), args.getOnEvent());
        browsers.put(args.getId(), browser);
        // openControlled neither resolves nor rejects the call; invoke is handed to
        // OpenBrowserTask, which runs later on the UI thread.
        activity.runOnUiThread(new OpenBrowserTask(browser, args, invoke, this));
    }

    @Command
    public final void closeControlled(Invoke invoke) {
        ControlledArgs args = invoke.parseArgs(ControlledArgs.class);
        // The browser is removed before it is closed, so a second close for the same id rejects
        // with NOT_FOUND.
        InAppBrowser browser = browsers.remove(args.getId());
        if (browser == null) {
            invoke.reject("NOT_FOUND", "no in-app browser with id " + args.getId());
            return;
        }
        // Runs on the calling thread rather than being posted to the UI thread, and the call
        // resolves as soon as run returns.
        new BrowserCloseTask(browser, 1).run();
        invoke.resolve();
    }

    @Command
    public final void evalControlled(Invoke invoke) {
        ControlledArgs args = invoke.parseArgs(ControlledArgs.class);
        // get leaves the browser registered, so the same id can be scripted again.
        InAppBrowser browser = browsers.get(args.getId());
        if (browser == null) {
            invoke.reject("NOT_FOUND", "no in-app browser with id " + args.getId());
            return;
        }
        activity.runOnUiThread(() -> {
            WebView webView = browser.webView;
            // A registered browser with no WebView is reported as closed, separately from an
            // unknown id.
            if (webView == null) {
                invoke.reject("NOT_FOUND", "in-app browser " + args.getId() + " is closed");
                return;
            }
            // evaluateJavascript delivers the script's value later, as a JSON-encoded string, and
            // that string is resolved under "result".
            webView.evaluateJavascript(args.getScript(), new ScriptResultCallback(result -> {
                invoke.resolve(new JSObject().put("result", result));
                return Unit.INSTANCE;
            }));
        });
    }
}
