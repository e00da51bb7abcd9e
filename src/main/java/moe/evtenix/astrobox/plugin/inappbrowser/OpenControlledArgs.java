package moe.evtenix.astrobox.plugin.inappbrowser;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

import java.util.Collections;
import java.util.List;

/**
 * What opening a controlled browser takes; onEvent receives the browser's events.
 */
@InvokeArg
public final class OpenControlledArgs {
    public int id;
    public String url;
    public List<String> interceptPrefixes = Collections.emptyList();
    public boolean interceptEnabled;
    public boolean useCache;
    public String userAgent;
    public String title;
    public Channel onEvent;

    public final int getId() {
        return this.id;
    }

    public final String getUrl() {
        return this.url;
    }
}
