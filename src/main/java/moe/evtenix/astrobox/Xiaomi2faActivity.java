/*
 * Runs Xiaomi account two-step verification in a WebView and reports the outcome as JSON in the
 * file named by the outputPath extra. onCreate checks the extras and builds the WebView. It then
 * expires Xiaomi cookies across origin, path and domain combinations before
 * Xiaomi2faStartUrlLoader is invoked. The page callbacks keep lastUrl current and, after each page
 * finishes, call checkCompletion, which writes the cookie headers once an sts-hlth.io.mi.com page
 * is reached with the needed cookies. Back press, closing the screen and main-frame load errors
 * lead to cancel or fail. The finished flag makes the first outcome final.
 */
package moe.evtenix.astrobox;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class Xiaomi2faActivity extends AppCompatActivity {
    /**
     * Keys of the result JSON. A success has the three cookie headers, finalUrl and
     * cancelled=false. Cancel and fail write cancelled, error and finalUrl.
     */
    private static final String RESULT_ACCOUNT_COOKIE_HEADER = "accountCookieHeader";
    private static final String RESULT_CANCELLED = "cancelled";
    private static final String RESULT_ERROR = "error";
    private static final String RESULT_FINAL_URL = "finalUrl";
    private static final String RESULT_STS_COOKIE_HEADER = "stsCookieHeader";
    private static final String RESULT_XIAOMI_COOKIE_HEADER = "xiaomiCookieHeader";
    /**
     * Origins whose cookies are read before loading and expired. checkCompletion also reads three
     * of them.
     */
    public static final List origins = Arrays.asList(new String[]{"https://account.xiaomi.com", "https://account.xiaomi.com/fe/service/identity", "https://xiaomi.com", "https://mi.com", "https://sts-hlth.io.mi.com", "https://sts-hlth.io.mi.com/healthapp/sts"});
    /**
     * Path attributes tried when expiring, since a cookie is only replaced if its path matches.
     */
    public static final List paths = Arrays.asList(new String[]{"/", "/fe", "/fe/service", "/fe/service/identity", "/healthapp", "/healthapp/sts"});
    /**
     * Names that are always expired, even when no origin currently reports them.
     */
    public static final List cookieNames = Arrays.asList(new String[]{"deviceId", "passInfo", "uLocale", "userId", "cUserId", "serviceToken", "passToken", "ssecurity", "_sign"});
    /**
     * Set once a result is final. After that, cancel and fail write nothing and checkCompletion
     * returns at once.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public String outputPath;
    public String startUrl;
    public String userAgent;
    public WebView webView;
    /**
     * Updated on page start and page finish. It is reported as finalUrl by cancel and fail, and
     * checkCompletion falls back to it.
     */
    public String lastUrl;

    /**
     * Replaces the cookie with an empty value, Max-Age=0 and an epoch Expires so the store drops
     * it. The name, path and domain must match the stored cookie, which is why callers try every
     * combination. Passing domain as null leaves out the Domain attribute.
     */
    public static void expireCookie(CookieManager cookieManager, String url, String name, String path, String domain) {
        cookieManager.setCookie(url, name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=" + path + (domain != null && !StringsKt.isBlank(domain) ? "; Domain=".concat(domain) : ""));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String outputPathExtra = getIntent().getStringExtra("outputPath");
        // Missing extras become "", so a blank value makes the checks below fail instead of
        // throwing.
        this.outputPath = outputPathExtra == null ? "" : outputPathExtra;
        String urlExtra = getIntent().getStringExtra("url");
        this.startUrl = urlExtra == null ? "" : urlExtra;
        String userAgentExtra = getIntent().getStringExtra("userAgent");
        this.userAgent = userAgentExtra == null ? "" : userAgentExtra;
        String str = this.outputPath;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("outputPath");
            throw null;
        }
        // Both outputPath and url must be non-blank. Otherwise control skips to the fail call at
        // the end.
        if (!StringsKt.isBlank(str)) {
            String str2 = this.startUrl;
            if (str2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("startUrl");
                throw null;
            }
            if (!StringsKt.isBlank(str2)) {
                // Back press goes to cancel, so a cancelled result is written instead of the
                // default back navigation.
                getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                    final private Xiaomi2faActivity activity = Xiaomi2faActivity.this;

                    @Override
                    public final void handleOnBackPressed() {
                        activity.cancel();
                    }
                });
                setTitle("Xiaomi 2FA");
                CookieManager.getInstance().setAcceptCookie(true);
                WebView webView = new WebView(this);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                String str3 = this.userAgent;
                if (str3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("userAgent");
                    throw null;
                }
                // A blank userAgent leaves the WebView's default agent in place.
                if (!StringsKt.isBlank(str3)) {
                    WebSettings settings = webView.getSettings();
                    String str4 = this.userAgent;
                    if (str4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("userAgent");
                        throw null;
                    }
                    settings.setUserAgentString(str4);
                }
                // Third-party cookies are allowed for this WebView as well as first-party ones.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                webView.setWebViewClient(new WebViewClient() {
                    final private Xiaomi2faActivity activity = Xiaomi2faActivity.this;

                    @Override
                    public final void onPageFinished(WebView view, String url) {
                        Intrinsics.checkNotNullParameter(view, "view");
                        Intrinsics.checkNotNullParameter(url, "url");
                        super.onPageFinished(view, url);
                        this.activity.lastUrl = url;
                        Log.i("MiAccount.2FA.Native", "page loaded url=" + url);
                        // The completion check runs 150 ms later on the view's queue.
                        // warnIfIgnored is false, so an ignored check logs only in the case
                        // checkCompletion singles out.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.checkCompletion(url, false);
                            }
                        }, 150L);
                        // The script returns the page's text, trimmed and lower-cased, or "" on
                        // any error. PageTextCallback receives it together with the page url.
                        view.evaluateJavascript("(() => {\n  try {\n    const body = document.body;\n    const root = document.documentElement;\n    return (\n      (body && (body.innerText || body.textContent)) ||\n      (root && (root.innerText || root.textContent)) ||\n      \"\"\n    ).trim().toLowerCase();\n  } catch (_err) {\n    return \"\";\n  }\n})();", new PageTextCallback(this.activity, url));
                    }

                    @Override
                    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
                        super.onPageStarted(view, url, bitmap);
                        // Null or blank URLs leave the last recorded URL unchanged.
                        if (url == null || StringsKt.isBlank(url)) {
                            return;
                        }
                        this.activity.lastUrl = url;
                    }

                    @Override
                    public final void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                        super.onReceivedError(view, webResourceRequest, webResourceError);
                        // Errors for subresources are ignored; only a main-frame failure ends the
                        // flow, and a missing description is reported as "unknown".
                        if (webResourceRequest == null || !webResourceRequest.isForMainFrame()) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder("原生 2FA 页面加载失败: ");
                        CharSequence description = webResourceError != null ? webResourceError.getDescription() : null;
                        sb.append(description == null ? "unknown" : description);
                        String string = sb.toString();
                        this.activity.fail(string);
                    }
                });
                // This must be assigned before startLoader.invoke runs, because that
                // method reads this.webView to load startUrl.
                this.webView = webView;
                setContentView(webView);
                // The loader is only created here. It is invoked after the cookies are cleared, so
                // the page loads without old session cookies.
                Xiaomi2faStartUrlLoader startLoader = new Xiaomi2faStartUrlLoader(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Collect the names of all cookies currently set for the Xiaomi origins.
                ArrayList arrayList = new ArrayList();
                for (String origin : (List<String>) origins) {
                    String cookie = cookieManager.getCookie(origin);
                    if (cookie == null) {
                        cookie = "";
                    }
                    List names = Collections.emptyList();
                    if (!StringsKt.isBlank(cookie)) {
                        ArrayList arrayList2 = new ArrayList();
                        // Each "name=value" part gives its trimmed name. A part with no '=' counts
                        // whole as the name, and blank names are dropped. For example, "a=1; b=2;
                        // a=3" gives [a, b].
                        for (String part : (Iterable<String>) StringsKt.split(cookie, new char[]{';'}, false, 0)) {
                            String name = StringsKt.trim((CharSequence) StringsKt.substringBefore(part, '=', part)).toString();
                            if (StringsKt.isBlank(name)) {
                                name = null;
                            }
                            if (name != null) {
                                arrayList2.add(name);
                            }
                        }
                        // LinkedHashSet drops repeated names per origin and keeps the order of
                        // first appearance.
                        names = CollectionsKt.toList(new LinkedHashSet(arrayList2));
                    }
                    arrayList.addAll(names);
                }
                Collection collection = cookieNames;
                Intrinsics.checkNotNullParameter(collection, "<this>");
                ArrayList arrayList3 = new ArrayList(arrayList.size() + collection.size());
                arrayList3.addAll(collection);
                arrayList3.addAll(arrayList);
                // The fixed names come first, followed by discovered ones, with duplicates removed
                // in order.
                List allNames = CollectionsKt.toList(new LinkedHashSet(arrayList3));
                // Expire every known cookie name on each origin, path and domain variant.
                for (String origin : (List<String>) origins) {
                    if (allNames.isEmpty()) {
                        break;
                    }
                    List domains = origin.startsWith("https://account.xiaomi.com") ? Arrays.asList(new String[]{"account.xiaomi.com", ".account.xiaomi.com", "xiaomi.com", ".xiaomi.com"}) : origin.startsWith("https://xiaomi.com") ? Arrays.asList(new String[]{"xiaomi.com", ".xiaomi.com"}) : origin.startsWith("https://mi.com") ? Arrays.asList(new String[]{"mi.com", ".mi.com"}) : origin.startsWith("https://sts-hlth.io.mi.com") ? Arrays.asList(new String[]{"sts-hlth.io.mi.com", ".sts-hlth.io.mi.com", "io.mi.com", ".io.mi.com"}) : Collections.emptyList();
                    for (String name : (List<String>) allNames) {
                        for (String path : (List<String>) paths) {
                            // Each name and path is tried once without Domain and once per domain
                            // variant. With 9 names, 6 paths and 4 domains, that is 9*6*5 = 270
                            // setCookie calls for one origin.
                            expireCookie(cookieManager, origin, name, path, null);
                            Iterator it = domains.iterator();
                            while (it.hasNext()) {
                                expireCookie(cookieManager, origin, name, path, (String) it.next());
                            }
                        }
                    }
                }
                // Flushing commits the expirations to the store before the verification page
                // starts loading.
                cookieManager.flush();
                Log.i("MiAccount.2FA.Native", "cleared Xiaomi 2FA domain cookies before loading verification page names=".concat(String.join(",", (Iterable<String>) allNames)));
                startLoader.invoke();
                return;
            }
        }
        fail("原生 2FA 页面启动参数不完整");
    }

    @Override
    public final void onDestroy() {
        // If the screen closes with no outcome yet, a cancelled result is written so the reader of
        // the file still gets an answer.
        if (isFinishing() && !this.finished.get()) {
            cancel();
        }
        View view = this.webView;
        if (view != null) {
            // The WebView is detached from its parent before destroy.
            ViewParent parent = view.getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                WebView webView = this.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                viewGroup.removeView(webView);
            }
            WebView webView2 = this.webView;
            if (webView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            webView2.destroy();
        }
        super.onDestroy();
    }

    public final void cancel() {
        try {
            // Only the first caller of cancel or fail, or of a successful checkCompletion, gets
            // past this, so a later cancel cannot overwrite an earlier result.
            if (this.finished.compareAndSet(false, true)) {
                // org.json removes a key whose value is null, so finalUrl is left out when no URL
                // was ever seen.
                JSONObject put = new JSONObject().put(RESULT_CANCELLED, true).put(RESULT_ERROR, "小米账号两步验证窗口已被关闭").put(RESULT_FINAL_URL, this.lastUrl);
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                writeResult(put);
                // Called from onDestroy, the activity is already finishing and finish is not
                // repeated.
                if (isFinishing()) {
                    return;
                }
                finish();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void fail(String message) {
        try {
            // The message is logged even when a result was already written and nothing else
            // happens.
            Log.e("MiAccount.2FA.Native", message);
            if (this.finished.compareAndSet(false, true)) {
                JSONObject put = new JSONObject().put(RESULT_CANCELLED, false).put(RESULT_ERROR, message).put(RESULT_FINAL_URL, this.lastUrl);
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                writeResult(put);
                if (isFinishing()) {
                    return;
                }
                finish();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Writes the success result once the URL is on sts-hlth.io.mi.com, using url or else lastUrl.
     * It also requires that the sts host holds serviceToken or that the account.xiaomi.com header
     * passes the check.
     */
    public final void checkCompletion(String url, boolean warnIfIgnored) {
        try {
            if (this.finished.get()) {
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            // The cookie store is flushed before the headers are read.
            cookieManager.flush();
            String cookie = cookieManager.getCookie("https://account.xiaomi.com");
            if (cookie == null) {
                cookie = "";
            }
            String cookie2 = cookieManager.getCookie("https://xiaomi.com");
            if (cookie2 == null) {
                cookie2 = "";
            }
            String cookie3 = cookieManager.getCookie("https://sts-hlth.io.mi.com");
            if (cookie3 == null) {
                cookie3 = "";
            }
            boolean hasServiceToken = cookie3.contains("serviceToken=");
            // The URL counts only if it contains "://sts-hlth.io.mi.com/"; otherwise lastUrl is
            // tried with the same test.
            String finalUrl = !url.contains("://sts-hlth.io.mi.com/") ? null : url;
            if (finalUrl == null) {
                String lastUrl = this.lastUrl;
                finalUrl = (lastUrl == null || !lastUrl.contains("://sts-hlth.io.mi.com/")) ? null : this.lastUrl;
            }
            boolean shouldFinish = finalUrl != null && (hasServiceToken || !StringsKt.isBlank(cookie));
            Log.i("MiAccount.2FA.Native", "inspect cookies finalUrl=" + finalUrl + " lastLoadedUrl=" + this.lastUrl + " shouldFinish=" + shouldFinish + " hasServiceToken=" + hasServiceToken + " accountCookieLen=" + cookie.length() + " stsCookieLen=" + cookie3.length());
            if (shouldFinish) {
                JSONObject put = new JSONObject().put(RESULT_ACCOUNT_COOKIE_HEADER, cookie).put(RESULT_XIAOMI_COOKIE_HEADER, cookie2).put(RESULT_STS_COOKIE_HEADER, cookie3).put(RESULT_FINAL_URL, finalUrl).put(RESULT_CANCELLED, false);
                Intrinsics.checkNotNull(put);
                writeResult(put);
                // The result is written before the flag is set, and finish runs only if this call
                // is the one that set it.
                if (this.finished.compareAndSet(false, true)) {
                    finish();
                    return;
                }
                return;
            }
            // With warnIfIgnored false, the warning is logged only when serviceToken is present
            // but no sts URL was reached. For example, hasServiceToken=true with finalUrl=null
            // logs it, and hasServiceToken=false returns quietly.
            if (!warnIfIgnored && (!hasServiceToken || finalUrl != null)) {
                return;
            }
            Log.w("MiAccount.2FA.Native", "ignore premature 2FA completion without fresh sts state finalUrl=" + url + " lastLoadedUrl=" + this.lastUrl + " hasServiceToken=" + hasServiceToken);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void writeResult(JSONObject jSONObject) {
        try {
            String path = this.outputPath;
            if (path == null) {
                Intrinsics.throwUninitializedPropertyAccessException("outputPath");
                throw null;
            }
            File file = new File(path);
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                // Missing parent directories are created first. A failed mkdirs shows up as a
                // write error that is caught below.
                parentFile.mkdirs();
            }
            String jSONObject2 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
            FilesKt.writeText(file, jSONObject2, Charsets.UTF_8);
        } catch (Throwable th) {
            // Write failures are only logged, so callers still mark the flow finished and close
            // the screen.
            Log.e("MiAccount.2FA.Native", "failed to persist 2FA result", th);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
    }
}
