/*
 * Tests how MainActivity takes in shared files and talks to its page. A VIEW, SEND or
 * SEND_MULTIPLE intent is copied on openedFileExecutor into the cache under a per-delivery
 * directory. The copy is recorded in pendingPaths and in the "state" JSON kept in prefs, and the
 * page is told with a file-open event. PageBridge.takeOpenedFiles hands the paths over once and
 * marks the delivery completed, so a redelivered intent is skipped. OpenedFileRestoreTask is also
 * run directly, both to rebuild state after a restart and to check the slot, batch and size
 * quotas. The other tests cover the safe-area CSS, back handling, the status bar, restarts and JS
 * dialogs.
 */
package moe.evtenix.astrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import filemanager.SharedFileProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The script the tests expect the page to receive whenever opened files are waiting.
     */
    private static final String FILE_OPEN = "window.dispatchEvent(new Event('astrobox:file-open'))";
    private File shared;
    private File cacheDir;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // These static maps outlive a single test, so they are emptied under openedFileLock before
        // each one.
        synchronized (MainActivity.openedFileLock) {
            MainActivity.pendingPaths.clear();
            MainActivity.tokensByPath.clear();
            MainActivity.fingerprintsByPath.clear();
            MainActivity.completedAtByToken.clear();
            MainActivity.fingerprintsByToken.clear();
        }
        // Registers the provider so content URIs built by share() resolve to files in the temp
        // directory.
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        shared = Files.createTempDirectory("shared").toFile();
        cacheDir = MainActivity.openedFileCacheDir(RuntimeEnvironment.getApplication());
        prefs = MainActivity.openedFilePrefs(RuntimeEnvironment.getApplication());
    }

    private Uri share(String name, String text) throws Exception {
        File file = new File(shared, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The URI's path is the file's absolute path placed after the provider authority.
        return Uri.parse("content://" + SharedFileProvider.AUTHORITY + file.getAbsolutePath());
    }

    /**
     * Collects the messages logged under the RustWebView tag, which the tests read as the scripts
     * evaluated in the page.
     */
    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RustWebView")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    private static void settle() throws Exception {
        // Waits for an empty task on openedFileExecutor, then drains the main looper so
        // announcements posted by earlier copy work have landed.
        MainActivity.openedFileExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runTask(boolean restore, MainActivity.OpenedFileIntent openedFile, boolean verify) {
        // Runs the restore task directly on the test thread, with the given restore flag, delivery
        // and verify flag.
        new OpenedFileRestoreTask(restore, null, cacheDir, prefs, openedFile, verify,
                RuntimeEnvironment.getApplication().getContentResolver()).run();
    }

    private static String state(SharedPreferences prefs) {
        // An empty string means nothing has been saved yet.
        return prefs.getString("state", "");
    }

    @Test
    public void aSharedFileIsCopiedSavedAnnouncedAndTakenOnce() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, share("face.txt", "watch face"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        settle();
        assertEquals(1, MainActivity.pendingPaths.size());
        File copy = new File(MainActivity.pendingPaths.peek());
        assertEquals("face.txt", copy.getName());
        // Copies are laid out as cache/<delivery>/<index>/<name>, so the first file of a delivery
        // lands in directory "0".
        assertEquals("0", copy.getParentFile().getName());
        assertEquals(cacheDir.getCanonicalPath(), copy.getParentFile().getParentFile().getParent());
        assertEquals("watch face", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        JSONObject saved = new JSONObject(state(prefs));
        assertEquals(copy.getPath(), saved.getJSONArray("files").getJSONObject(0).getString("path"));
        assertTrue(scripts().contains(FILE_OPEN));

        // Taking the files returns them as a JSON array of paths. It also clears them from the
        // saved files and records the delivery as completed with a timestamp.
        String taken = controller.get().new PageBridge().takeOpenedFiles();
        assertEquals(new JSONArray().put(copy.getPath()).toString(), taken);
        saved = new JSONObject(state(prefs));
        assertEquals(0, saved.getJSONArray("files").length());
        assertTrue(saved.getJSONArray("completed").getJSONObject(0).getLong("timestamp") > 0);

        // Delivering the same intent again is recognised as completed: nothing becomes pending and
        // no second delivery directory is made.
        controller.newIntent(view);
        settle();
        assertTrue(MainActivity.pendingPaths.isEmpty());
        assertEquals(1, cacheDir.listFiles().length);
    }

    @Test
    public void sendAndSendMultipleShareTheirStreams() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start();
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, share("a.txt", "a")));
        settle();
        ArrayList<Uri> uris = new ArrayList<>(List.of(share("b.txt", "b"), share("c.txt", "c")));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        settle();
        assertEquals(3, MainActivity.pendingPaths.size());
        // Three files are pending, but there are only two directories, one for each delivery.
        assertEquals(2, cacheDir.listFiles().length);
    }

    @Test
    public void afterARestartThePendingFilesAreRestoredAndThePageToldAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, share("face.txt", "watch face"))).setup();
        settle();
        String path = MainActivity.pendingPaths.peek();
        // An empty delivery directory left in the cache must be removed during restore.
        File empty = new File(cacheDir, "1-2");
        assertTrue(empty.mkdirs());
        // Clearing the in-memory state imitates a restart, after which only the saved prefs
        // remain.
        MainActivity.pendingPaths.clear();
        MainActivity.tokensByPath.clear();
        ShadowLog.clear();

        // The restore task rebuilds pendingPaths from prefs and announces them to the page again.
        runTask(true, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(path), new ArrayList<>(MainActivity.pendingPaths));
        assertFalse(empty.exists());
        assertTrue(scripts().contains(FILE_OPEN));
        assertNotNull(controller.get());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theSafeAreaReachesThePageWhenReadyAndOnEveryInsetsChange() {
        MainActivity activity = TestApp.start().get();
        // The first script sets the safe-area variables as soon as the page is ready.
        assertTrue(scripts().get(0).contains("--safe-area-inset-top"));
        View decor = activity.getWindow().getDecorView();
        InsetsState state = new InsetsState();
        state.setDisplayFrame(new Rect(0, 0, decor.getWidth(), decor.getHeight()));
        InsetsSource status = state.getOrCreateSource(1, WindowInsets.Type.statusBars());
        // A status bar 80 px tall and a navigation bar 100 px tall are fed in as a new insets
        // state.
        status.setFrame(0, 0, decor.getWidth(), 80);
        InsetsSource navigation = state.getOrCreateSource(2, WindowInsets.Type.navigationBars());
        navigation.setFrame(0, decor.getHeight() - 100, decor.getWidth(), decor.getHeight());
        ((InsetsController) decor.getWindowInsetsController()).onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();

        Insets bars = ViewCompat.getRootWindowInsets(decor).getInsets(WindowInsetsCompat.Type.systemBars());
        assertEquals(80, bars.top);
        assertEquals(100, bars.bottom);
        String last = scripts().get(scripts().size() - 1);
        // At xxhdpi the density is 3, so 80 px gives 26.7 and 100 px gives 33.3. The values in the
        // CSS are 27px and 33px, which means the insets are rounded to the nearest density pixel.
        assertTrue(last, last.contains("'--safe-area-inset-top', '27px'"));
        assertTrue(last, last.contains("'--safe-area-inset-bottom', '33px'"));
        int[] webViewAt = new int[2];
        activity.webView.getLocationInWindow(webViewAt);
        // The WebView is laid out below the status bar and the action bar.
        assertTrue(webViewAt[1] >= 80 + activity.getSupportActionBar().getHeight());
    }

    @Test
    public void thePageSetsTheStatusBarAndTakesOverBack() {
        MainActivity activity = TestApp.start().get();
        MainActivity.PageBridge bridge = activity.new PageBridge();
        bridge.setStatusBarLight(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());

        shadowOf(activity.webView).pushEntryToHistory("https://a.example/");
        shadowOf(activity.webView).pushEntryToHistory("https://b.example/");
        // With the page's back handler on, back sends the page a back event and does not go back
        // in WebView history, even though history exists.
        bridge.setBackHandler(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(scripts().contains("window.dispatchEvent(new Event('astrobox:back'))"));
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());

        // Turning the handler off returns back to going back in WebView history.
        bridge.setBackHandler(false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    @SuppressWarnings("removal")
    public void thePageRestartsTheAppThroughItsLaunchIntent() {
        MainActivity activity = TestApp.start().get();
        SecurityManager previous = System.getSecurityManager();
        // The security manager turns System.exit into an exception, so the test survives the
        // restart task and can check its exit status and launch intent.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            new MainActivityTask(activity, 1).run();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The restart starts the app's own activity with CLEAR_TASK, and the current activity is
        // finishing.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    /**
     * Captures the JsResult handed back when a dialog confirms, so the test can read the outcome.
     */
    private static class Result implements JsResult.ResultReceiver {
        JsResult done;

        @Override
        public void onJsResultComplete(JsResult result) {
            done = result;
        }
    }

    @Test
    public void pageDialogsSettleTheirResultsAndTheScrollStaysAtTheOrigin() {
        MainActivity activity = TestApp.start().get();
        WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();

        Result alert = new Result();
        client.onJsAlert(activity.webView, "", "hi", new JsResult(alert));
        // OK on an alert confirms the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.done.getResult());

        JsResult confirm = new JsResult(new Result());
        client.onJsConfirm(activity.webView, "", "sure?", confirm);
        // The negative button on a confirm dialog cancels its result, and so does cancelling the
        // dialog itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

        JsResult cancelled = new JsResult(new Result());
        client.onJsConfirm(activity.webView, "", "sure?", cancelled);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(cancelled)).wasCancelled());

        Result prompt = new Result();
        client.onJsPrompt(activity.webView, "", "name?", "x", new JsPromptResult(prompt));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("typed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.done.getResult());
        assertEquals("typed", ((JsPromptResult) prompt.done).getStringResult());

        // Scrolling the WebView is ignored, so it stays at 0,0.
        activity.webView.scrollTo(10, 20);
        assertEquals(0, activity.webView.getScrollX());
        assertEquals(0, activity.webView.getScrollY());
    }

    private MainActivity.OpenedFileIntent opened(String token, String fingerprint, Uri... uris) {
        // Builds a delivery from its URIs, token and fingerprint, the values the restore task uses
        // to recognise repeats.
        return new MainActivity.OpenedFileIntent(List.of(uris), token, fingerprint);
    }

    /**
     * A sparse file has the given length without writing its bytes, so the size quotas can be
     * tested with large files cheaply.
     */
    private static File sparse(File file, long length) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    @Test
    public void theSlotBatchAndSizeQuotasHold() throws Exception {
        // With 32 files already pending, a new delivery is dropped.
        for (int i = 0; i < 32; i++) {
            MainActivity.pendingPaths.add("/nowhere/" + i + "/0/f");
        }
        runTask(false, opened("t1", "f1", share("a.txt", "a")), false);
        assertEquals(32, MainActivity.pendingPaths.size());

        MainActivity.pendingPaths.clear();
        // Eight pending files, each in its own delivery directory, also block a new delivery.
        for (int i = 0; i < 8; i++) {
            MainActivity.pendingPaths.add("/nowhere/" + i + "/0/f");
        }
        runTask(false, opened("t2", "f2", share("b.txt", "b")), false);
        assertEquals(8, MainActivity.pendingPaths.size());

        MainActivity.pendingPaths.clear();
        // The existing file is 268435456 bytes (256 MiB) less 10. The 5-byte file still fits under
        // that total, while the 20-byte file would exceed it, so only small.txt is added, after
        // big.
        File big = sparse(new File(cacheDir, "9-9/0/big"), 268435456L - 10);
        MainActivity.pendingPaths.add(big.getCanonicalPath());
        runTask(false, opened("t3", "f3", share("small.txt", "12345"), share("large.txt", "12345678901234567890")), false);
        assertEquals(2, MainActivity.pendingPaths.size());
        assertTrue(new ArrayList<>(MainActivity.pendingPaths).get(1).endsWith("/0/small.txt"));
    }

    @Test
    public void aFailedCopyLeavesNothingPending() throws Exception {
        // The cache path is made a plain file, so no copy directory can be created. The failed
        // copy must leave neither a pending path nor saved state.
        cacheDir.getParentFile().mkdirs();
        assertTrue(cacheDir.createNewFile());
        runTask(false, opened("t", "f", share("a.txt", "a")), false);
        assertTrue(MainActivity.pendingPaths.isEmpty());
        assertEquals("", state(prefs));
    }

    @Test
    public void aDeliveryWhoseFingerprintWasRestoredIsCopiedOnlyWhenNotChecked() throws Exception {
        long now = System.currentTimeMillis();
        // The saved state marks token "old" as completed with fingerprint "same", and token "done"
        // as completed.
        prefs.edit().putString("state", new JSONObject().put("completed", new JSONArray()
                .put(new JSONObject().put("token", "old").put("fingerprint", "same").put("timestamp", now))
                .put(new JSONObject().put("token", "done").put("fingerprint", "x").put("timestamp", now)))
                .toString()).commit();
        // A new token whose fingerprint matches a completed delivery is skipped when verify is on.
        // A token that is itself completed is always skipped, and with verify off the matching
        // fingerprint alone does not stop the copy.
        runTask(true, opened("new", "same", share("a.txt", "a")), true);
        assertTrue(MainActivity.pendingPaths.isEmpty());
        runTask(true, opened("done", "other", share("a.txt", "a")), false);
        assertTrue(MainActivity.pendingPaths.isEmpty());
        runTask(true, opened("new", "same", share("a.txt", "a")), false);
        assertEquals(1, MainActivity.pendingPaths.size());
    }

    @Test
    public void restoreKeepsOnlyFreshWellFormedEntriesInsideTheCache() throws Exception {
        long now = System.currentTimeMillis();
        File good = sparse(new File(cacheDir, "1-1/0/good.txt"), 3);
        File old = sparse(new File(cacheDir, "1-1/1/old.txt"), 3);
        // Dropped entries, traced: old.txt was last modified a day and a minute ago, odd?.txt has
        // a name that changes when sanitized, huge.bin is one byte over 64 MiB, out.txt lies
        // outside the cache, the second good.txt entry has a blank token, and one entry is not an
        // object.
        assertTrue(old.setLastModified(now - 86400000L - 60000L));
        File odd = sparse(new File(cacheDir, "1-1/2/odd?.txt"), 3);
        File huge = sparse(new File(cacheDir, "1-1/3/huge.bin"), 67108864L + 1);
        File outside = sparse(new File(shared, "x/0/out.txt"), 3);
        JSONArray files = new JSONArray();
        for (File file : new File[]{good, old, odd, huge, outside}) {
            files.put(new JSONObject().put("path", file.getPath()).put("token", "t").put("fingerprint", "f"));
        }
        files.put(new JSONObject().put("path", good.getPath()).put("token", " ").put("fingerprint", "f"));
        files.put("not an object");
        // Completed entries are kept only with a timestamp no more than a day old, so only "fresh"
        // survives.
        JSONArray completed = new JSONArray()
                .put(new JSONObject().put("token", "stale").put("fingerprint", "s").put("timestamp", now - 86400000L - 1))
                .put(new JSONObject().put("token", "fresh").put("fingerprint", "s").put("timestamp", now))
                .put(new JSONObject().put("token", "untimed").put("fingerprint", "s"));
        prefs.edit().putString("state", new JSONObject().put("files", files).put("completed", completed).toString()).commit();

        runTask(true, null, false);
        assertEquals(List.of(good.getCanonicalPath()), new ArrayList<>(MainActivity.pendingPaths));
        assertEquals(Collections.singleton("fresh"), MainActivity.completedAtByToken.keySet());

        // State that is not valid JSON restores nothing.
        prefs.edit().putString("state", "{not json").commit();
        runTask(true, null, false);
        assertTrue(MainActivity.pendingPaths.isEmpty());
    }

    @Test
    public void sanitizeFileNameKeepsAPlainLastSegmentAndIsStable() {
        // Only the last path segment is kept, with either kind of separator, and characters such
        // as ':' and '?' become '_'. Blank, "..", and null give null. A 256-character name is cut
        // to 254, and sanitizing the result again leaves it unchanged.
        assertEquals("c.txt", MainActivity.sanitizeFileName("a/b/c.txt"));
        assertEquals("x", MainActivity.sanitizeFileName("..\\x"));
        assertEquals("a_b_.txt", MainActivity.sanitizeFileName("a:b?.txt"));
        assertNull(MainActivity.sanitizeFileName("  "));
        assertNull(MainActivity.sanitizeFileName("dir/.."));
        assertNull(MainActivity.sanitizeFileName(null));
        String longName = MainActivity.sanitizeFileName(String.join("", Collections.nCopies(254, "a")) + " b");
        assertEquals(254, longName.length());
        assertEquals(longName, MainActivity.sanitizeFileName(longName));
    }
}
