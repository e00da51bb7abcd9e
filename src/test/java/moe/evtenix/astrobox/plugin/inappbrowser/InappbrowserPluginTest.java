/*
 * Exercises the in-app browser plugin through real plugin commands. openControlled shows a dialog
 * with a header and a WebView under an id, evalControlled runs a script there and resolves with
 * its result, and closeControlled dismisses it. Every browser reports its page events on its own
 * channel, and the tests pick these out of the one shared message list by channel name. The
 * WebViewClient is driven by hand to stand for page loads and navigations, and prefix interception
 * is checked both with and without the close that can follow it.
 */
package moe.evtenix.astrobox.plugin.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.inappbrowser.InAppBrowser;
import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import moe.evtenix.astrobox.PluginCalls;
import moe.evtenix.astrobox.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InappbrowserPluginTest {
    /**
     * One recorder serves the whole test, so events from every browser land in the same list and
     * must be told apart by channel.
     */
    private final PluginCalls calls = new PluginCalls();
    private InappbrowserPlugin plugin;

    @Before
    public void setUp() {
        // Starting the app registers the plugins; the plugin instance is then taken from the
        // manager so that its open browsers can be inspected.
        TestApp.start().get();
        plugin = (InappbrowserPlugin) PluginManager.INSTANCE.plugins.get("inappbrowser");
    }

    /** Browser 1 asks for the cache, the others load without it. */
    private String open(int id, String prefixes, boolean interceptEnabled) {
        // For id 1 this sends a url ending in /1, useCache true, the user agent UA, the title
        // Title 1 and the channel events-1; the first reply is returned.
        return calls.call("inappbrowser", "openControlled", "{\"id\":" + id + ",\"url\":\"https://a.example/" + id
                + "\",\"interceptPrefixes\":" + prefixes + ",\"interceptEnabled\":" + interceptEnabled
                + ",\"useCache\":" + (id == 1) + ",\"userAgent\":\"UA\",\"title\":\"Title " + id + "\",\"onEvent\":\"events-" + id + "\"}");
    }

    private List<String> events(int id) {
        List<String> events = new ArrayList<>();
        for (String message : calls.messages) {
            if (message.contains("\"channel\":\"events-" + id + "\"")) {
                // The regex reduces each message to kind and url and expects kind to come right
                // before url in the JSON; escaped slashes are undone afterwards. An event with an
                // empty url leaves a trailing space, as in "closed ".
                events.add(message.replaceAll(".*\"kind\":\"([^\"]*)\",\"url\":\"([^\"]*)\".*", "$1 $2").replace("\\/", "/"));
            }
        }
        return events;
    }

    /**
     * A main-frame GET request with a gesture and no headers, which is enough for
     * shouldOverrideUrlLoading to read its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Runs what the plugin posted to the main looper, so posted closes and event sends are
     * finished before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoBrowsersOpenReportTheirOwnEventsRunScriptsAndClose() {
        // Opening resolves with null once the browser is shown; browser 2 is opened with no
        // prefixes at all.
        assertEquals("{\"resolve\":null}", open(1, "[\"app://\"]", false));
        open(2, "[]", false);
        InAppBrowser first = plugin.browsers.get(1);
        InAppBrowser second = plugin.browsers.get(2);
        assertTrue(first.dialog.isShowing());
        // The header is the first child of the WebView's parent; its second child holds the title,
        // and its first is the close button clicked in closedIsSentOnceOnEveryPath.
        ViewGroup header = (ViewGroup) ((ViewGroup) first.webView.getParent()).getChildAt(0);
        assertEquals("Title 1", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("https://a.example/1", shadowOf(first.webView).getLastLoadedUrl());
        assertEquals("UA", first.webView.getSettings().getUserAgentString());
        // Only browser 1 asked for the cache, so only its cache mode differs from LOAD_NO_CACHE.
        assertNotEquals(WebSettings.LOAD_NO_CACHE, first.webView.getSettings().getCacheMode());
        assertEquals(WebSettings.LOAD_NO_CACHE, second.webView.getSettings().getCacheMode());

        WebView view = first.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A finished page yields a load-finished event; an unmatched URL is not overridden but is
        // reported as navigated.
        client.onPageFinished(view, "https://a.example/1");
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://a.example/next")));
        shadowOf(second.webView).getWebViewClient().onPageFinished(second.webView, "https://a.example/2");

        calls.call("inappbrowser", "evalControlled", "{\"id\":1,\"script\":\"document.title\"}");
        assertEquals("document.title", shadowOf(view).getLastEvaluatedJavascript());
        // The callback receives the script's result as JSON text and the plugin resolves with that
        // text unchanged, so the string Page arrives with its quotes escaped.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Page\"");
        assertEquals("{\"resolve\":{\"result\":\"\\\"Page\\\"\"}}", calls.messages.get(calls.messages.size() - 1));
        calls.call("inappbrowser", "evalControlled", "{\"id\":1,\"script\":\"void 0\"}");
        // A JavaScript null result is resolved as an empty string, not as the text null.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("{\"resolve\":{\"result\":\"\"}}", calls.messages.get(calls.messages.size() - 1));

        // Closing resolves null, removes id 1 from the map and emits one closed event with an
        // empty url.
        calls.call("inappbrowser", "closeControlled", "{\"id\":1}");
        assertEquals("{\"resolve\":null}", calls.messages.get(calls.messages.size() - 1));
        // Passes whether the dialog was cleared or only dismissed.
        assertFalse(first.dialog != null && first.dialog.isShowing());
        assertNull(plugin.browsers.get(1));
        // Events keep their order within a channel, and browser 2's channel holds none of browser
        // 1's events.
        assertEquals(List.of("load-finished https://a.example/1", "navigated https://a.example/next", "closed "), events(1));
        assertEquals(List.of("load-finished https://a.example/2"), events(2));
    }

    @Test
    public void aListedPrefixIsInterceptedAndClosesOnlyWhenEnabled() {
        // Browser 1 lists an empty prefix. The unmatched https request below shows that an empty
        // prefix matches nothing, where a plain startsWith check would match every URL.
        open(1, "[\"\",\"app://\"]", false);
        open(2, "[\"app://\"]", true);
        WebView first = plugin.browsers.get(1).webView;
        WebView second = plugin.browsers.get(2).webView;
        assertFalse(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, request("https://b.example/")));
        // A matching URL is overridden and reported as intercepted with its query kept; with
        // closing off, the dialog stays shown.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, request("app://done?x=1")));
        // With interceptEnabled set, the intercept is followed by a close, which is only seen
        // after idle().
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, request("app://done")));
        idle();
        assertEquals(List.of("navigated https://b.example/", "intercepted app://done?x=1"), events(1));
        assertEquals(List.of("intercepted app://done", "closed "), events(2));
        assertTrue(plugin.browsers.get(1).dialog.isShowing());
        // A browser closed by interception keeps its map entry, but its dialog is cleared, unlike
        // closeControlled, which removes the entry.
        assertNull(plugin.browsers.get(2).dialog);
    }

    @Test
    public void closedIsSentOnceOnEveryPath() {
        // Each browser is closed twice by different paths: browser 1 by its header button and then
        // the command, browser 2 by a direct dismiss and then the command. Each channel must still
        // hold exactly one closed event.
        open(1, "[]", false);
        open(2, "[]", false);
        InAppBrowser byButton = plugin.browsers.get(1);
        ViewGroup header = (ViewGroup) ((ViewGroup) byButton.webView.getParent()).getChildAt(0);
        ((Button) header.getChildAt(0)).performClick();
        idle();
        calls.call("inappbrowser", "closeControlled", "{\"id\":1}");
        idle();
        // Dismissing the dialog directly, without going through the plugin, must also report
        // closed.
        Dialog dismissed = plugin.browsers.get(2).dialog;
        dismissed.dismiss();
        idle();
        // The second close must not report again; its reply is not checked.
        calls.call("inappbrowser", "closeControlled", "{\"id\":2}");
        idle();
        assertEquals(List.of("closed "), events(1));
        assertEquals(List.of("closed "), events(2));
    }

    @Test
    public void unknownIdsAndAFailedOpenReject() {
        // Unknown ids reject instead of resolving.
        assertTrue(calls.call("inappbrowser", "closeControlled", "{\"id\":9}").startsWith("{\"reject\""));
        assertTrue(calls.call("inappbrowser", "evalControlled", "{\"id\":9,\"script\":\"1\"}").startsWith("{\"reject\""));
        // With only id, title and onEvent given, the open rejects and no browser is kept for id 3.
        String failed = calls.call("inappbrowser", "openControlled", "{\"id\":3,\"title\":\"t\",\"onEvent\":\"e\"}");
        // The reply is used as the assertion message so that it shows on failure.
        assertTrue(failed, failed.startsWith("{\"reject\""));
        assertNull(plugin.browsers.get(3));
    }
}
