/*
 * Opens a prepared InAppBrowser for a plugin call and settles that call. A successful loadUrl
 * resolves the invoke with no data, while any exception rejects it and removes the browser's id
 * from the plugin's browsers.
 */
package app.inappbrowser;

import app.tauri.plugin.Invoke;

import moe.evtenix.astrobox.plugin.inappbrowser.InappbrowserPlugin;
import moe.evtenix.astrobox.plugin.inappbrowser.OpenControlledArgs;

public final class OpenBrowserTask implements Runnable {
    public final InAppBrowser browser;
    public final OpenControlledArgs args;
    public final Invoke invoke;
    public final InappbrowserPlugin plugin;

    public OpenBrowserTask(InAppBrowser inAppBrowser, OpenControlledArgs openControlledArgs, Invoke invoke, InappbrowserPlugin inappbrowserPlugin) {
        this.browser = inAppBrowser;
        this.args = openControlledArgs;
        this.invoke = invoke;
        this.plugin = inappbrowserPlugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        InAppBrowser inAppBrowser = this.browser;
        OpenControlledArgs openControlledArgs = this.args;
        Invoke invoke = this.invoke;
        // Any exception from loadUrl drops this id from plugin.browsers, and the message goes to
        // invoke.reject.
        try {
            inAppBrowser.loadUrl(openControlledArgs.getUrl());
            // The call resolves once loadUrl returns, meaning the dialog is shown and loading has
            // started; the page's completion arrives later as a "load-finished" event.
            invoke.resolve();
        } catch (Exception e) {
            this.plugin.browsers.remove(Integer.valueOf(openControlledArgs.getId()));
            String message = e.getMessage();
            if (message == null) {
                // An exception without a message still gives the caller readable text.
                message = "failed to open in-app browser";
            }
            invoke.reject(message, null);
        }
    }
}
