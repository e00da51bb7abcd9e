/*
 * Runs the two WebView login screens, VivoLoginActivity and Xiaomi2faActivity, under Robolectric.
 * Each screen gets its url, outputPath and userAgent as intent extras and writes its outcome as
 * JSON to that path. Cookies go through a recording cookie manager injected in setUp, so the tests
 * can both plant cookies and see which ones a screen expires. Page loads are faked by calling the
 * screen's WebViewClient, and the looper is then advanced so delayed checks run. A result is
 * written once: anything that would end the screen after it has finished must leave the file
 * unchanged.
 */
package moe.evtenix.astrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    private File output;
    private final RecordingCookies cookies = new RecordingCookies();

    /** Robolectric's cookie store ignores an expired cookie instead of deleting one: the expiries are recorded. */
    static final class RecordingCookies extends RoboCookieManager {
        /**
         * Each expiry is recorded as the url, a space and the cookie name, such as "<url> vvc_r",
         * so the tests can count expiries per origin and name.
         */
        final List<String> expired = new ArrayList<>();

        @Override
        public void setCookie(String url, String value) {
            if (value.contains("Max-Age=0")) {
                // The name is the text before the first '=', so "vvc_r=; Max-Age=0" is recorded as
                // "vvc_r".
                expired.add(url + " " + value.substring(0, value.indexOf('=')));
            }
            super.setCookie(url, value);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The result path sits in an "out" directory that does not exist yet, so the result is
        // only readable if the screen creates that directory when it writes.
        output = new File(Files.createTempDirectory("login").toFile(), "out/result.json");
        // Reflection swaps ShadowCookieManager's static cookieManager field for the recorder, so
        // the screens' cookie calls reach it. Each test repeats this because it runs in a fresh
        // setup.
        Field instance = ShadowCookieManager.class.getDeclaredField("cookieManager");
        instance.setAccessible(true);
        instance.set(null, cookies);
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A fixed load failure whose description is the text the error results are expected to
            // end with.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private <T extends Activity> T start(Class<T> screen, String url) {
        // Passes the three extras both screens read. setup() runs the lifecycle through resume, so
        // the screen has already loaded its url, or failed on a bad one, when this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("url", url).putExtra("outputPath", output.getPath()).putExtra("userAgent", "UA/1");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private JSONObject result() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(output.toPath()), "UTF-8"));
    }

    /**
     * A fake request where only isForMainFrame varies. The screens treat a main-frame error as
     * fatal and ignore a subframe error.
     */
    private static WebResourceRequest mainFrame(boolean isMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://x.example/"); }
            public boolean isForMainFrame() { return isMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True once the two-factor screen has logged a warning that it ignored a completion text that
     * came too early.
     */
    private static boolean prematureWarned() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiAccount.2FA.Native")) {
            if (item.type == Log.WARN && item.msg.startsWith("ignore premature 2FA completion")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates a page load to url, then advances the main looper by 200 ms so any checks the
     * screen posted with a delay have run.
     */
    private static void finishPage(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void vivoLoginFromThePageProbeEndsTheScreenOnce() throws Exception {
        // These stale cookies must be expired before the login page loads, which the recorder
        // shows right after start.
        cookies.setCookie("https://usrsys.vivo.com.cn", "vvc_r=stale");
        cookies.setCookie("https://usrsys.vivo.com.cn", "vvc_p=stale");
        VivoLoginActivity screen = start(VivoLoginActivity.class, "https://passport.vivo.com.cn/login");
        assertTrue(cookies.expired.containsAll(List.of("https://usrsys.vivo.com.cn vvc_r", "https://usrsys.vivo.com.cn vvc_p")));
        assertEquals("https://passport.vivo.com.cn/login", shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("UA/1", screen.webView.getSettings().getUserAgentString());

        // Once the page has finished, the page's bridge object is the screen itself. Its complete
        // call writes the result with the last finished url as finalUrl and ends the screen.
        finishPage(screen.webView, "https://passport.vivo.com.cn/done");
        VivoLoginActivity bridge = (VivoLoginActivity) shadowOf(screen.webView).getJavascriptInterface("AstroBoxVivoLogin");
        bridge.complete("{\"openId\":\"o1\",\"vivoToken\":\"t1\"}");
        JSONObject result = result();
        assertEquals("o1", result.getString("openId"));
        assertFalse(result.getBoolean("cancelled"));
        assertEquals("https://passport.vivo.com.cn/done", result.getString("finalUrl"));
        assertTrue(screen.isFinishing());

        // A late cancel or failure after completion must not overwrite the written result.
        screen.cancelLogin();
        screen.failLogin("late");
        assertEquals("o1", result().getString("openId"));
    }

    @Test
    public void vivoLoginReadsSeveralUrlDecodedCookiesWithTheKeyListsInOrder() throws Exception {
        VivoLoginActivity screen = start(VivoLoginActivity.class, "https://passport.vivo.com.cn/login");
        // Cookies are spread over several hosts with competing names. vvc_openid wins over openid
        // even though it was set later, so the key lists, not the order set, decide which value is
        // used. Values are URL-decoded, as "first%20id" to "first id" and "tok%3D" to "tok=".
        cookies.setCookie("https://passport.vivo.com.cn", "openid=second");
        cookies.setCookie("https://passport.vivo.com.cn", "vvc_openid=first%20id");
        cookies.setCookie("https://usrsys.vivo.com.cn", "vvc_r=tok%3D");
        cookies.setCookie("https://usrsys.vivo.com.cn", "token=other");
        cookies.setCookie("https://vivo.com.cn", "vvc_p=user");
        finishPage(screen.webView, "https://passport.vivo.com.cn/home");
        JSONObject result = result();
        assertEquals("first id", result.getString("openId"));
        assertEquals("tok=", result.getString("vivoToken"));
        assertEquals("user", result.getString("userName"));
        assertFalse(result.getBoolean("cancelled"));
    }

    @Test
    public void vivoCancelBadExtrasAndLoadErrors() throws Exception {
        VivoLoginActivity screen = start(VivoLoginActivity.class, "https://passport.vivo.com.cn/login");
        // A subframe error writes nothing, while back then cancels.
        shadowOf(screen.webView).getWebViewClient().onReceivedError(screen.webView, mainFrame(false), error());
        assertFalse(output.exists());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(result().getBoolean("cancelled"));

        output.delete();
        screen = start(VivoLoginActivity.class, "https://passport.vivo.com.cn/login");
        // A main-frame error ends the login as a failure, not a cancel, and its message ends with
        // the error description.
        shadowOf(screen.webView).getWebViewClient().onReceivedError(screen.webView, mainFrame(true), error());
        assertFalse(result().getBoolean("cancelled"));
        assertTrue(result().getString("error").endsWith("net::ERR_NAME_NOT_RESOLVED"));

        output.delete();
        // An empty url fails straight away on start: an error result is written and the screen
        // finishes.
        screen = start(VivoLoginActivity.class, "");
        assertFalse(result().getBoolean("cancelled"));
        assertTrue(result().has("error"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void xiaomiEndsWithTheCookieHeadersOnceTheStsHostHoldsItsToken() throws Exception {
        cookies.setCookie("https://account.xiaomi.com", "passToken=stale; Path=/fe");
        cookies.setCookie("https://mi.com", "custom=stale");
        Xiaomi2faActivity screen = start(Xiaomi2faActivity.class, "https://account.xiaomi.com/fe/service/identity");
        // Each known or found name, on every origin, path and domain variant.
        assertTrue(cookies.expired.contains("https://mi.com custom"));
        assertEquals(6 * 5, Collections.frequency(cookies.expired, "https://account.xiaomi.com passToken"));
        assertEquals(6 * 3, Collections.frequency(cookies.expired, "https://mi.com serviceToken"));
        assertEquals("https://account.xiaomi.com/fe/service/identity", shadowOf(screen.webView).getLastLoadedUrl());

        // The login ends only once the page finishes on the STS host and that host holds
        // serviceToken. Each cookie header is then read from its own host.
        cookies.setCookie("https://sts-hlth.io.mi.com", "serviceToken=abc");
        cookies.setCookie("https://xiaomi.com", "userId=7");
        cookies.setCookie("https://account.xiaomi.com", "cUserId=9");
        finishPage(screen.webView, "https://sts-hlth.io.mi.com/healthapp/sts?d=1");
        JSONObject result = result();
        assertEquals("serviceToken=abc", result.getString("stsCookieHeader"));
        assertTrue(result.getString("xiaomiCookieHeader").contains("userId=7"));
        assertTrue(result.getString("accountCookieHeader").contains("cUserId=9"));
        assertEquals("https://sts-hlth.io.mi.com/healthapp/sts?d=1", result.getString("finalUrl"));
        assertFalse(result.getBoolean("cancelled"));
        assertTrue(screen.isFinishing());

        // Cancel after completion leaves cancelled false.
        screen.cancel();
        assertFalse(result().getBoolean("cancelled"));
    }

    @Test
    public void aPrematureXiaomiCompletionWritesNothing() {
        Xiaomi2faActivity screen = start(Xiaomi2faActivity.class, "https://account.xiaomi.com/fe/service/identity");
        // The account host has passToken, but the STS host has no serviceToken yet. A finished
        // page alone writes nothing and logs no warning.
        cookies.setCookie("https://account.xiaomi.com", "passToken=p");
        finishPage(screen.webView, "https://account.xiaomi.com/fe/service/identity/done");
        assertFalse(prematureWarned());
        // The page-text callback reports a completion text while the token is missing, so the
        // screen only warns. It writes no file and keeps running.
        new PageTextCallback(screen, "https://account.xiaomi.com/fe/service/identity/done").onReceiveValue("\"验证成功\"");
        assertTrue(prematureWarned());
        assertFalse(output.exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void xiaomiCancelBadExtrasAndLoadErrors() throws Exception {
        Xiaomi2faActivity screen = start(Xiaomi2faActivity.class, "https://account.xiaomi.com/fe/service/identity");
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(result().getBoolean("cancelled"));

        output.delete();
        screen = start(Xiaomi2faActivity.class, "https://account.xiaomi.com/fe/service/identity");
        shadowOf(screen.webView).getWebViewClient().onReceivedError(screen.webView, mainFrame(true), error());
        assertTrue(result().getString("error").endsWith("net::ERR_NAME_NOT_RESOLVED"));

        output.delete();
        // A blank url writes a non-cancelled result, which is the error path rather than a cancel.
        start(Xiaomi2faActivity.class, " ");
        assertFalse(result().getBoolean("cancelled"));
    }
}
