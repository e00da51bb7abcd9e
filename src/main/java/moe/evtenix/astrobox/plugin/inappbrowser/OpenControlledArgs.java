/*
 * Arguments parsed from a Tauri invoke for openControlled. Every field except url goes to the
 * InAppBrowser constructor, and the whole object goes to OpenBrowserTask.
 */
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

    /**
     * Key in InappbrowserPlugin.browsers; later close and eval calls must send the same id.
     */
    private int id;
    /**
     * openControlled itself never reads this; only OpenBrowserTask receives it, inside this
     * object.
     */
    private String url;
    /**
     * Starts as an empty immutable list, so without a setter call InAppBrowser gets no prefixes
     * instead of null.
     */
    private List<String> interceptPrefixes = Collections.emptyList();
    /**
     * Booleans are false, and the strings and onEvent are null, whenever their setters are never
     * called.
     */
    private boolean interceptEnabled;
    private boolean useCache;
    private String userAgent;
    private String title;
    private Channel onEvent;

    public final int getId() {
        return this.id;
    }

    public final void setId(int i) {
        this.id = i;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    public final List<String> getInterceptPrefixes() {
        return this.interceptPrefixes;
    }

    public final void setInterceptPrefixes(List<String> list) {
        this.interceptPrefixes = list;
    }

    public final boolean getInterceptEnabled() {
        return this.interceptEnabled;
    }

    public final void setInterceptEnabled(boolean z) {
        this.interceptEnabled = z;
    }

    public final boolean getUseCache() {
        return this.useCache;
    }

    public final void setUseCache(boolean z) {
        this.useCache = z;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final void setUserAgent(String str) {
        this.userAgent = str;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final Channel getOnEvent() {
        return this.onEvent;
    }

    public final void setOnEvent(Channel channel) {
        this.onEvent = channel;
    }

}
