/*
 * Runs a one-shot vivo account login in a WebView and writes the outcome as JSON to the file path
 * given in the launching intent. onCreate reads the intent extras, clears cookies on three vivo
 * origins, builds the WebView and only then calls VivoStartUrlLoader.invoke(). A login can be
 * detected in two ways. One is a script injected after each page load, which scans cookies and web
 * storage and calls complete() through the JavaScript bridge. The other is readLoginFromCookies(),
 * which runs three times after each load. Every ending (result, failure or cancel) passes through
 * the finished flag, so only the first one writes the file through persistResult() and closes the
 * activity.
 */
package moe.evtenix.astrobox;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class VivoLoginActivity extends AppCompatActivity {
    private static final String LOG_TAG = "VivoAccount.Login.Native";
    /**
     * Set once, by whichever of finishWithResult, failLogin or cancelLogin wins compareAndSet.
     * complete() and readLoginFromCookies() check it early, so scans that run after a result do
     * nothing. It is atomic because complete() is entered on the WebView's JavaScript bridge
     * thread, not the UI thread.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public WebView webView;
    /**
     * Target file for the JSON result. It is empty when the extra is missing, and in that case
     * onCreate goes straight to failLogin.
     */
    public String outputPath;
    public String startUrl;
    public String userAgent;
    /**
     * Latest page URL seen by the WebView client, copied into every result JSON. It stays null
     * until the first page starts loading.
     */
    public String finalUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become empty strings, so the isBlank checks below handle absent and blank
        // values the same way.
        outputPath = getIntent().getStringExtra("outputPath");
        if (outputPath == null) outputPath = "";
        startUrl = getIntent().getStringExtra("url");
        if (startUrl == null) startUrl = "";
        userAgent = getIntent().getStringExtra("userAgent");
        if (userAgent == null) userAgent = "";
        // With no output path or start URL, the activity ends before the back callback or the
        // WebView exist, so onDestroy finds webView null and finished already set.
        if (StringsKt.isBlank(outputPath) || StringsKt.isBlank(startUrl)) {
            failLogin("原生 vivo 登录页面启动参数不完整");
            return;
        }
        // Back never navigates inside the login page; it always ends the login as cancelled.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                VivoLoginActivity.this.cancelLogin();
            }
        });
        setTitle("vivo Account");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        WebView view = new WebView(this);
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        // A blank user agent keeps the WebView default.
        if (!StringsKt.isBlank(userAgent)) {
            view.getSettings().setUserAgentString(userAgent);
        }
        // Makes complete() callable from page scripts as window.AstroBoxVivoLogin.complete. The
        // injected probe uses exactly this name.
        view.addJavascriptInterface(this, "AstroBoxVivoLogin");
        cookieManager.setAcceptThirdPartyCookies(view, true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Null or blank URLs are ignored here so an earlier finalUrl is kept.
                // onPageFinished below stores its URL as given.
                if (url != null && !StringsKt.isBlank(url)) {
                    finalUrl = url;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                finalUrl = url;
                Log.i(LOG_TAG, "page loaded url=" + url);
                // Installs a probe that reports login data found in cookies and web storage through the JavaScript bridge.
                view.evaluateJavascript("(() => {\n"
                        + "  if (window.__astroboxVivoLoginProbeInstalled) return;\n"
                        + "  window.__astroboxVivoLoginProbeInstalled = true;\n"
                        + "  const OPEN_KEYS = new Set([\"vvc_openid\", \"openid\", \"openId\", \"userid\", \"userId\", \"vivo_account_cookie_iqoo_openid\"]);\n"
                        + "  const TOKEN_KEYS = new Set([\"vvc_r\", \"token\", \"vivotoken\", \"vivoToken\", \"vivo_account_cookie_iqoo_vivotoken\"]);\n"
                        + "  const USER_KEYS = new Set([\"vvc_p\", \"user\", \"username\", \"userName\"]);\n"
                        + "  const NICK_KEYS = new Set([\"nickName\", \"nickname\", \"displayName\"]);\n"
                        + "  const PHONE_KEYS = new Set([\"phone\", \"phoneNumber\", \"phonenum\"]);\n"
                        + "  const AVATAR_KEYS = new Set([\"avatar\", \"avatarUrl\", \"avatarAddress\"]);\n"
                        + "  const decode = (value) => {\n"
                        + "    if (!value) return \"\";\n"
                        + "    try { return decodeURIComponent(value); } catch (_err) { return value; }\n"
                        + "  };\n"
                        + "  const assign = (out, key, value) => {\n"
                        + "    value = decode(String(value || \"\")).trim();\n"
                        + "    if (!value || value === \"null\" || value === \"undefined\") return;\n"
                        + "    if (OPEN_KEYS.has(key) && !out.openId) out.openId = value;\n"
                        + "    else if (TOKEN_KEYS.has(key) && !out.vivoToken) out.vivoToken = value;\n"
                        + "    else if (USER_KEYS.has(key) && !out.userName) out.userName = value;\n"
                        + "    else if (NICK_KEYS.has(key) && !out.nickName) out.nickName = value;\n"
                        + "    else if (PHONE_KEYS.has(key) && !out.phoneNumber) out.phoneNumber = value;\n"
                        + "    else if (AVATAR_KEYS.has(key) && !out.avatar) out.avatar = value;\n"
                        + "  };\n"
                        + "  const walk = (value, out, depth) => {\n"
                        + "    if (!value || depth > 4) return;\n"
                        + "    if (typeof value === \"string\") {\n"
                        + "      const text = value.trim();\n"
                        + "      if (!text || (text[0] !== \"{\" && text[0] !== \"[\")) return;\n"
                        + "      try { walk(JSON.parse(text), out, depth + 1); } catch (_err) {}\n"
                        + "      return;\n"
                        + "    }\n"
                        + "    if (typeof value !== \"object\") return;\n"
                        + "    for (const key of Object.keys(value)) {\n"
                        + "      assign(out, key, value[key]);\n"
                        + "      walk(value[key], out, depth + 1);\n"
                        + "    }\n"
                        + "  };\n"
                        + "  const readCookies = (out) => {\n"
                        + "    for (const pair of document.cookie.split(\";\")) {\n"
                        + "      const index = pair.indexOf(\"=\");\n"
                        + "      if (index <= 0) continue;\n"
                        + "      assign(out, pair.slice(0, index).trim(), pair.slice(index + 1).trim());\n"
                        + "    }\n"
                        + "  };\n"
                        + "  const readStorage = (out, storage) => {\n"
                        + "    if (!storage) return;\n"
                        + "    for (let index = 0; index < storage.length; index += 1) {\n"
                        + "      const key = storage.key(index);\n"
                        + "      if (!key) continue;\n"
                        + "      const value = storage.getItem(key);\n"
                        + "      assign(out, key, value);\n"
                        + "      walk(value, out, 0);\n"
                        + "    }\n"
                        + "  };\n"
                        + "  const scan = () => {\n"
                        + "    try {\n"
                        + "      const out = {};\n"
                        + "      readCookies(out);\n"
                        + "      readStorage(out, window.localStorage);\n"
                        + "      readStorage(out, window.sessionStorage);\n"
                        + "      if (window.__INITIAL_STATE__) walk(window.__INITIAL_STATE__, out, 0);\n"
                        + "      if (out.openId && window.AstroBoxVivoLogin) {\n"
                        + "        window.AstroBoxVivoLogin.complete(JSON.stringify(out));\n"
                        + "      }\n"
                        + "    } catch (_err) {}\n"
                        + "  };\n"
                        + "  const originalSetItem = Storage.prototype.setItem;\n"
                        + "  Storage.prototype.setItem = function(key, value) {\n"
                        + "    const result = originalSetItem.apply(this, arguments);\n"
                        + "    setTimeout(scan, 0);\n"
                        + "    return result;\n"
                        + "  };\n"
                        + "  scan();\n"
                        + "  setTimeout(scan, 250);\n"
                        + "  setInterval(scan, 800);\n"
                        + "})();", null);
                // The native cookie reader runs at 150, 700 and 1500 ms after every page finish.
                // CookieManager can see HttpOnly cookies, which document.cookie in the probe
                // cannot. Each run returns at once if a result already exists.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readLoginFromCookies(VivoLoginActivity.this);
                    }
                }, 150L);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readLoginFromCookies(VivoLoginActivity.this);
                    }
                }, 700L);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readLoginFromCookies(VivoLoginActivity.this);
                    }
                }, 1500L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame load errors end the login. Failures of subresources such as
                // images or scripts are ignored.
                if (request != null && request.isForMainFrame()) {
                    CharSequence description = error != null ? error.getDescription() : null;
                    failLogin("原生 vivo 登录页面加载失败: " + (description == null ? "unknown" : description));
                }
            }
        });
        webView = view;
        setContentView(view);

        // The loader is built here, but its invoke() is called only after the cookie reset below
        // has been flushed.
        VivoStartUrlLoader startLoader = new VivoStartUrlLoader(this);

        cookieManager.setAcceptCookie(true);
        // These are the same three origins that readLoginFromCookies reads. Clearing them first
        // stops an old session's open id from being reported as soon as the first page loads.
        clearCookies(cookieManager, "https://passport.vivo.com.cn");
        clearCookies(cookieManager, "https://usrsys.vivo.com.cn");
        clearCookies(cookieManager, "https://vivo.com.cn");
        cookieManager.flush();
        Log.i(LOG_TAG, "cleared vivo account cookies before loading login page");
        startLoader.invoke();
    }

    /**
     * getCookie returns only name=value pairs, so each name is the text before the first '=' (the
     * whole part if there is none). Each name is then overwritten with an empty, already-expired
     * cookie at Path=/. For example, "a=1; b=2; a=3" gives the names a and b and two setCookie
     * calls. A null or blank cookie string does nothing.
     */
    public static void clearCookies(CookieManager cookieManager, String origin) {
        String raw = cookieManager.getCookie(origin);
        if (raw == null) raw = "";
        if (!StringsKt.isBlank(raw)) {
            ArrayList<String> names = new ArrayList<>();
            // Split on ';' with ignoreCase false; a limit of 0 means no limit on the number of
            // parts.
            for (String part : (Iterable<String>) StringsKt.split(raw, new char[]{';'}, false, 0)) {
                String name = StringsKt.trim((CharSequence) StringsKt.substringBefore(part, '=', part)).toString();
                if (!StringsKt.isBlank(name)) {
                    names.add(name);
                }
            }
            // Expire every distinct cookie name once.
            for (String name : (Iterable<String>) CollectionsKt.toList(new LinkedHashSet<>(names))) {
                cookieManager.setCookie(origin, name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Finishing without a recorded result counts as a cancel. On a configuration change
        // isFinishing() is false, so nothing is written.
        if (isFinishing() && !finished.get()) {
            cancelLogin();
        }
        if (webView != null) {
            // The WebView is detached from its parent before destroy().
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    @JavascriptInterface
    public final void complete(String json) {
        if (json == null || StringsKt.isBlank(json)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finished.get()) return;
                try {
                    // The probe's object is used as the result, with cancelled and finalUrl added
                    // by finishWithResult.
                    finishWithResult(new JSONObject(json));
                } catch (Throwable error) {
                    Log.w(LOG_TAG, "failed to handle vivo login result", error);
                }
            }
        });
    }

    // Reads the vivo account cookies and finishes the login once they carry an open id.
    public static final void readLoginFromCookies(VivoLoginActivity activity) {
        // Skipping work once finished also stops the three delayed runs from producing a second
        // result.
        if (activity.finished.get()) return;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.flush();
        String passport = cookieManager.getCookie("https://passport.vivo.com.cn");
        String usrsys = cookieManager.getCookie("https://usrsys.vivo.com.cn");
        String root = cookieManager.getCookie("https://vivo.com.cn");
        // Pairs from passport, usrsys and the root origin are merged in that order. The set drops
        // only exact "name=value" duplicates.
        LinkedHashSet<String> pairs = new LinkedHashSet<>();
        for (String raw : (Iterable<String>) Arrays.asList(new String[]{
                passport == null ? "" : passport,
                usrsys == null ? "" : usrsys,
                root != null ? root : ""})) {
            for (String part : (Iterable<String>) StringsKt.split(raw, new char[]{';'}, false, 0)) {
                String pair = StringsKt.trim((CharSequence) part).toString();
                if (!StringsKt.isBlank(pair)) {
                    pairs.add(pair);
                }
            }
        }
        String joined = String.join("; ", (Iterable<String>) pairs);
        // Names are lowercased, and a later pair overwrites an earlier one. So if passport has
        // vvc_openid=A and the root origin has vvc_openid=B, the value used is B.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String part : (Iterable<String>) StringsKt.split(joined, new char[]{';'}, false, 0)) {
            String pair = StringsKt.trim((CharSequence) part).toString();
            int separator = pair.indexOf('=');
            // Pairs without '=' or with an empty name (leading '=') are skipped.
            if (separator <= 0) continue;
            String name = StringsKt.trim((CharSequence) pair.substring(0, separator)).toString().toLowerCase(Locale.ROOT);
            String value = StringsKt.trim((CharSequence) pair.substring(separator + 1)).toString();
            try {
                // Decoding uses URLDecoder rules, so "%20" and "+" both become a space. A
                // malformed escape keeps the raw value.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Throwable ignored) {
                // keep the raw value when it cannot be URL decoded
            }
            values.put(name, value);
        }
        // Without an open id, nothing is reported. The keys are tried in the order listed.
        String openId = firstNonBlank(values, "vvc_openid", "openid", "userid", "vivo_account_cookie_iqoo_openid");
        if (openId == null) return;
        try {
            // Fields with no value are left out of the JSON, because org.json put with a null
            // value removes the key.
            JSONObject result = new JSONObject()
                    .put("openId", openId)
                    .put("vivoToken", firstNonBlank(values, "vvc_r", "token", "vivotoken", "vivo_account_cookie_iqoo_vivotoken"))
                    .put("userName", firstNonBlank(values, "vvc_p", "user", "username"))
                    .put("nickName", firstNonBlank(values, "nickname", "displayname"))
                    .put("phoneNumber", firstNonBlank(values, "phone", "phonenumber", "phonenum"))
                    .put("avatar", firstNonBlank(values, "avatar", "avatarurl", "avataraddress"));
            activity.finishWithResult(result);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }

    /**
     * Each key is lowercased to match the map and each value is trimmed. The first non-blank value
     * in key order is returned, or null if there is none. For example, with openid=" " and
     * userid="42", the keys vvc_openid, openid, userid give "42".
     */
    public static String firstNonBlank(LinkedHashMap<String, String> values, String... keys) {
        for (String key : keys) {
            String value = values.get(key.toLowerCase(Locale.ROOT));
            if (value != null) {
                value = StringsKt.trim((CharSequence) value).toString();
                if (!StringsKt.isBlank(value)) return value;
            }
        }
        return null;
    }

    /**
     * Writes cancelled=true with a fixed error message. When called from onDestroy the activity is
     * already finishing, so finish() is skipped.
     */
    public final void cancelLogin() {
        if (!finished.compareAndSet(false, true)) return;
        JSONObject result;
        try {
            result = new JSONObject()
                    .put("cancelled", true)
                    .put("error", "vivo 登录窗口已被关闭")
                    .put("finalUrl", finalUrl);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
        persistResult(result);
        if (!isFinishing()) finish();
    }

    /**
     * The message is logged even if a result already exists, but a file is written only by the
     * first ending.
     */
    public final void failLogin(String message) {
        Log.e(LOG_TAG, message);
        if (!finished.compareAndSet(false, true)) return;
        JSONObject result;
        try {
            result = new JSONObject()
                    .put("cancelled", false)
                    .put("error", message)
                    .put("finalUrl", finalUrl);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
        persistResult(result);
        if (!isFinishing()) finish();
    }

    /**
     * Modifies the passed object in place, adding cancelled=false and the current finalUrl before
     * writing it.
     */
    public final void finishWithResult(JSONObject result) throws JSONException {
        if (!finished.compareAndSet(false, true)) return;
        result.put("cancelled", false);
        result.put("finalUrl", finalUrl);
        persistResult(result);
        if (!isFinishing()) finish();
    }

    /**
     * Parent directories are created as needed. Any write failure is only logged, so callers still
     * finish the activity.
     */
    public final void persistResult(JSONObject result) {
        try {
            File output = new File(outputPath);
            File parent = output.getParentFile();
            if (parent != null) parent.mkdirs();
            FilesKt.writeText(output, result.toString(), Charsets.UTF_8);
        } catch (Throwable error) {
            Log.e(LOG_TAG, "failed to persist vivo login result", error);
        }
    }

    public static final class Companion {}
}
