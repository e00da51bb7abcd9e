/*
 * Extends the WebView host activity with native alert, confirm and prompt dialogs, safe-area
 * insets as CSS variables, a back-press hook that forwards to the page, and a JavaScript bridge.
 * It also receives files that other apps open or share: each view or send intent is reduced to
 * content URIs, a token and a fingerprint, then handed to a single-thread executor. The static
 * opened-file state, guarded by openedFileLock, holds pending paths until the page takes them
 * through the bridge. That call records the deliveries as completed and saves everything to
 * private shared preferences.
 */
package moe.evtenix.astrobox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends WryActivity {
    public static final LinkedHashSet<String> allowedExtensions = new LinkedHashSet<>();
    /**
     * A weak reference, so this static field does not keep a destroyed activity alive. Each
     * onCreate points it at the newest instance.
     */
    public static volatile Reference<MainActivity> currentActivity;

    // The opened-file state: pending paths with their delivery's token and fingerprint, and the
    // deliveries that the page took, by token. Every change holds openedFileLock.
    public static final Object openedFileLock = new Object();
    /**
     * Drained by takeOpenedFiles. It is a concurrent queue so it can be iterated outside the lock,
     * as pruneOpenedFileCache does.
     */
    public static final ConcurrentLinkedQueue<String> pendingPaths = new ConcurrentLinkedQueue<>();
    /**
     * These two maps give each pending path the token and fingerprint of the delivery it came
     * from.
     */
    public static final Map<String, String> tokensByPath = new LinkedHashMap<>();
    public static final Map<String, String> fingerprintsByPath = new LinkedHashMap<>();
    /**
     * Together with fingerprintsByToken, this holds deliveries the page already took, by token,
     * with the time they completed.
     */
    public static final Map<String, Long> completedAtByToken = new LinkedHashMap<>();
    public static final Map<String, String> fingerprintsByToken = new LinkedHashMap<>();
    /**
     * Tokens of deliveries already seen in this process. A token that is already present stops the
     * same intent from being handled twice.
     */
    private static final Set<String> recentIntents = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * A single worker, so opened-file tasks run one at a time, in the order they were submitted.
     */
    static final ExecutorService openedFileExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set on the first initializeOpenedFileCache call, so only the process's first task restores
     * the saved state.
     */
    private static boolean openedFileCacheInitialized;
    /**
     * The intent extra that holds a delivery's token; it survives when the same intent is
     * delivered again.
     */
    private static final String TOKEN_EXTRA = "moe.evtenix.astrobox.OPENED_FILE_TOKEN";

    public OnBackPressedCallback backCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = new WeakReference<>(this);
        // Added after WryActivity's own callback, so that it runs first while it is enabled.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null) {
                    // Lets the page handle back by dispatching a custom window event instead of
                    // leaving the activity.
                    webView.evaluateJavascript("window.dispatchEvent(new Event('astrobox:back'))", null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        initializeOpenedFileCache(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent);
        initializeOpenedFileCache(intent);
    }

    @Override
    public void onWebViewReady(RustWebView view) {
        view.addJavascriptInterface(new PageBridge(), "AstroBox");
        view.setOnScrollChangeListener(new ScrollResetListener());
        // Returning true from each handler tells the WebView that the app shows the dialog and
        // answers result. Every button and the cancel path get a listener that holds result.
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                        .setOnCancelListener(new JsDialogCancelListener(result, 0)).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 2))
                        .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1))
                        .setOnCancelListener(new JsDialogCancelListener(result, 1)).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue);
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK confirms the prompt with the text typed into the field.
                                result.confirm(input.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                        .setOnCancelListener(new JsDialogCancelListener(result, 2)).show();
                return true;
            }
        });
        view.post(new MainActivityTask(this, 0));
        startSafeAreaInjection(view);
    }

    public final void startSafeAreaInjection(RustWebView view) {
        // Every insets change posts a task to the WebView. Returning onApplyWindowInsets keeps the
        // default inset handling for the decor view.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            view.post(new MainActivityTask(this, 3));
            return ViewCompat.onApplyWindowInsets(v, insets);
        });
    }

    /** Hands the window's safe-area insets, in CSS pixels, to the page as CSS variables. */
    public final void updateSafeArea() {
        // Nothing happens before the WebView exists.
        WebView view = webView;
        if (view == null) {
            return;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        // Insets.NONE (all zero) is used while the view has no root insets, such as before it is
        // attached.
        Insets safe = insets == null ? Insets.NONE
                : insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // Pixels are divided by density to get CSS pixels: a 96 px top inset at density 3.0
        // becomes 32px.
        float density = getResources().getDisplayMetrics().density;
        StringBuilder script = new StringBuilder("(() => { const style = document.documentElement.style;");
        int[] values = {safe.top, safe.right, safe.bottom, safe.left};
        String[] sides = {"top", "right", "bottom", "left"};
        for (int i = 0; i < 4; i++) {
            script.append(" style.setProperty('--safe-area-inset-").append(sides[i]).append("', '")
                    .append(Math.round(values[i] / density)).append("px');");
        }
        // Runs one self-invoking script that sets all four variables on the root element.
        view.evaluateJavascript(script.append(" })()").toString(), new IgnoringStringCallback());
    }

    /**
     * Runs the opened-file task for the intent's files off the main thread; the first task in the
     * process also restores the saved state. A delivery whose token was seen is not copied again.
     */
    private void initializeOpenedFileCache(Intent intent) {
        OpenedFileIntent openedFile = openedFileIntent(intent);
        // Adding to recentIntents fails for a token already seen, so a redelivered intent is
        // treated as having no files.
        if (openedFile != null && !recentIntents.add(openedFile.token)) {
            openedFile = null;
        }
        // After the first call, a call without new files returns without queuing a task.
        boolean restore = !openedFileCacheInitialized;
        openedFileCacheInitialized = true;
        if (openedFile == null && !restore) {
            return;
        }
        // Passed along so the task knows the intent was relaunched from recents.
        boolean fromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        openedFileExecutor.execute(new OpenedFileRestoreTask(restore, this, openedFileCacheDir(this),
                openedFilePrefs(this), openedFile, fromHistory, getContentResolver()));
    }

    static File openedFileCacheDir(Context context) {
        // Both the cache folder and the preferences file use the name "opened-files" and are
        // private to the app.
        return new File(context.getCacheDir(), "opened-files");
    }

    static SharedPreferences openedFilePrefs(Context context) {
        return context.getSharedPreferences("opened-files", Context.MODE_PRIVATE);
    }

    /** The content URIs of a view or send intent, with a token kept in the intent and a fingerprint of the URIs. */
    static OpenedFileIntent openedFileIntent(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        String action = intent == null ? null : intent.getAction();
        // A view intent carries its URI as data, a single send in EXTRA_STREAM, and a multiple
        // send as a list in EXTRA_STREAM. Any other action leaves the list empty and returns null.
        if (Intent.ACTION_VIEW.equals(action)) {
            uris.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        }
        // Only content URIs are kept, and missing entries are dropped.
        uris.removeIf(uri -> uri == null || !"content".equals(uri.getScheme()));
        if (uris.isEmpty()) {
            return null;
        }
        String token = intent.getStringExtra(TOKEN_EXTRA);
        // The new token is written back into the intent, so a later delivery of the same intent
        // reports the same token.
        if (token == null) {
            token = UUID.randomUUID().toString();
            intent.putExtra(TOKEN_EXTRA, token);
        }
        try {
            // Hashes each URI string followed by a newline with SHA-256 and writes the digest as
            // 64 lowercase hex characters. Order matters: the same URIs in another order give
            // another fingerprint.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Uri uri : uris) {
                digest.update((uri + "\n").getBytes("UTF-8"));
            }
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : digest.digest()) {
                fingerprint.append(String.format("%02x", b));
            }
            return new OpenedFileIntent(uris, token, fingerprint.toString());
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always available in Java, so this wrap is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The last path segment of a display name, without control or reserved characters; null when none is left. */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        // Keeps only what follows the last forward or back slash, and replaces control characters
        // and any of : * ? " < > | with an underscore. For example, "a/b\c:d?.txt" becomes
        // "c_d_.txt".
        String cleaned = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .replaceAll("[\\x00-\\x1f\\x7f:*?\"<>|]", "_").trim();
        if (cleaned.length() > 255) {
            // Cut to 255 characters and trimmed again, since the cut can leave trailing spaces.
            cleaned = cleaned.substring(0, 255).trim();
        }
        // Names that are empty, or that are only "." or "..", are rejected; for example, " .. "
        // trims to ".." and gives null.
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
            return null;
        }
        return cleaned;
    }

    /** Deletes the batch folders under cacheDir that hold no pending file. */
    public static void pruneOpenedFileCache(File cacheDir) {
        File[] batches = cacheDir.listFiles();
        // listFiles returns null when the folder is missing or is not a folder, and nothing is
        // pruned then.
        if (batches == null) {
            return;
        }
        for (File batch : batches) {
            String prefix;
            try {
                // The trailing separator stops batch "a1" from matching a path inside "a10". A
                // batch whose canonical path cannot be read is kept.
                prefix = batch.getCanonicalPath() + File.separator;
            } catch (Exception e) {
                continue;
            }
            boolean pending = false;
            for (String path : pendingPaths) {
                pending |= path.startsWith(prefix);
            }
            if (!pending) {
                // Also deletes plain files at the top level of the cache folder.
                FilesKt.deleteRecursively(batch);
            }
        }
    }

    public static void rememberRecentIntent(String token) {
        recentIntents.add(token);
    }

    public static void forgetRecentIntent(String token) {
        recentIntents.remove(token);
    }

    /** Saves the pending files and the completed deliveries under "state"; false if that fails. */
    public static boolean persistOpenedFileState(SharedPreferences prefs) {
        // Saves {"files":[{path, token, fingerprint}], "completed":[{token, fingerprint,
        // timestamp}]} as one string. A null value leaves its key out, because JSONObject.put with
        // null removes the key.
        synchronized (openedFileLock) {
            try {
                JSONArray files = new JSONArray();
                for (String path : pendingPaths) {
                    files.put(new JSONObject().put("path", path).put("token", tokensByPath.get(path))
                            .put("fingerprint", fingerprintsByPath.get(path)));
                }
                JSONArray completed = new JSONArray();
                for (Map.Entry<String, Long> entry : completedAtByToken.entrySet()) {
                    completed.put(new JSONObject().put("token", entry.getKey())
                            .put("fingerprint", fingerprintsByToken.get(entry.getKey())).put("timestamp", entry.getValue()));
                }
                // commit writes synchronously and returns whether the write succeeded, which
                // becomes the result.
                return prefs.edit().putString("state", new JSONObject().put("files", files).put("completed", completed).toString()).commit();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** The page's calls into the app. */
    public final class PageBridge {
        @JavascriptInterface
        public void restartApp() {
            // Bridge methods run on a WebView thread rather than the main thread, so each one
            // posts its work to the UI thread.
            runOnUiThread(new MainActivityTask(MainActivity.this, 1));
        }

        @JavascriptInterface
        public void setStatusBarLight(boolean light) {
            runOnUiThread(new SystemBarsTask(MainActivity.this, light, 1));
        }

        @JavascriptInterface
        public void setBackHandler(boolean enabled) {
            runOnUiThread(new SystemBarsTask(MainActivity.this, enabled, 0));
        }

        /** Returns the pending files' paths as a JSON array and records their deliveries as completed. */
        @JavascriptInterface
        public String takeOpenedFiles() {
            JSONArray paths = new JSONArray();
            synchronized (openedFileLock) {
                // Every delivery taken in this call gets the same completion time.
                long now = System.currentTimeMillis();
                // Drains the whole queue. A path without both a token and a fingerprint is still
                // returned but not recorded as completed.
                for (String path; (path = pendingPaths.poll()) != null; ) {
                    paths.put(path);
                    String token = tokensByPath.remove(path);
                    String fingerprint = fingerprintsByPath.remove(path);
                    if (token != null && fingerprint != null) {
                        // A token taken again gets a new time and replaces its earlier entry.
                        completedAtByToken.put(token, now);
                        fingerprintsByToken.put(token, fingerprint);
                    }
                }
                // Saved while still holding the lock; the lock is reentrant, so
                // persistOpenedFileState can take it again. An empty queue returns "[]" and still
                // saves the state.
                persistOpenedFileState(openedFilePrefs(MainActivity.this));
            }
            return paths.toString();
        }
    }

    public static final class OpenedFileIntent {
        public final List<Uri> uris;
        public final String token;
        public final String fingerprint;

        public OpenedFileIntent(List<Uri> uris, String token, String fingerprint) {
            this.uris = uris;
            this.token = token;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Holds the tokens and fingerprints restored from saved state and whether any pending files
     * were saved with them.
     */
    public static final class RestoredOpenedFileState {
        public final Set<String> tokens;
        public final Set<String> fingerprints;
        public final boolean hasPendingFiles;

        public RestoredOpenedFileState(Set<String> tokens, Set<String> fingerprints, boolean hasPendingFiles) {
            this.tokens = tokens;
            this.fingerprints = fingerprints;
            this.hasPendingFiles = hasPendingFiles;
        }
    }

    /**
     * A file's display name and size. size is a boxed Long, so it can be null when the size is not
     * known.
     */
    public static final class OpenedFileMetadata {
        public final String name;
        public final Long size;

        public OpenedFileMetadata(String name, Long size) {
            this.name = name;
            this.size = size;
        }
    }
}
