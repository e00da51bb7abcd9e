// The start: boots the app under Robolectric, which stands in for the Android host, through the
// manifest's launcher intent, then reads command lines from the file named on the command line or
// from standard input (see README).
package moe.evtenix.astrobox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import app.tauri.plugin.PluginManager;

import filemanager.SharedFileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs as a single JUnit test so that Robolectric supplies the Android environment. main launches
 * it through JUnitCore; the test then boots the app and works through command lines until input
 * ends or the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * How many RustWebView log entries settle has already printed, so that each script is printed
     * once.
     */
    private int scriptsPrinted;
    /**
     * The last permission request already allowed; the shadow keeps returning the latest request,
     * so this stops it from being allowed twice.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * Script callbacks that already got a result, compared by identity, since the WebView shadow
     * keeps reporting its last callback until another script arrives.
     */
    private final Set<ValueCallback<String>> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, which sees system properties but not this class's fields.
        if (args.length > 0) {
            System.setProperty("start.input", args[0]);
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when the test passed, so a failed run shows to whatever launched the
        // start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Synchronized because plugin replies print from whichever thread calls them back; flushing
     * makes each line visible at once when output is piped.
     */
    private static synchronized void print(Object line) {
        System.out.println(line);
        System.out.flush();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The startup provider goes first so the app's initializers run; the file provider is set
        // up so that URIs under its authority resolve.
        Robolectric.setupContentProvider(InitializationProvider.class, "moe.evtenix.astrobox.androidx-startup");
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        // Restored before the activity is built, so the app starts from the previous run's data.
        restoreAppData(app.getDataDir());
        // The host's Bluetooth is on, with no device around.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        WryActivity activity = (WryActivity) controller.get();
        print("started " + main.getSimpleName() + " activityId=" + activity.getId() + " webViewId=" + activity.webView.getWebViewId());
        // Lets startup work and the first scripts finish before any command is read.
        settle();
        BufferedReader reader = new BufferedReader(System.getProperty("start.input") != null
                ? new FileReader(System.getProperty("start.input")) : new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            // Splits into at most three words: the command, a sub-command, and the rest of the
            // line untouched. So "inappbrowser closeControlled {"id": 1}" keeps its JSON whole
            // even though it contains spaces.
            String[] words = line.split("\\s+", 3);
            try {
                run(controller, activity, words);
            } catch (Exception e) {
                print("error: " + e);
            }
            // After every command, posted work is run first, then any permission request that work
            // raised is answered, then the loop stops if the app finished itself.
            settle();
            allowPermissionRequest(activity);
            if (activity.isFinishing()) {
                print("finished");
                break;
            }
        }
        // Saved after input ends or the activity finishes, so the next run starts from this state.
        saveAppData(app.getDataDir());
    }

    // Android keeps an app's data between starts of its process: the start keeps it in
    // target/start-data, and the saved preferences' paths are moved to this run's data folder.
    private static final Path SAVED = Paths.get("target", "start-data");

    private static void restoreAppData(File dataDir) throws IOException {
        // There is nothing to restore on the first run.
        if (!Files.isDirectory(SAVED)) {
            return;
        }
        // The previous run's absolute data path, kept so that it can be rewritten inside every
        // preference file.
        String oldDir = new String(Files.readAllBytes(SAVED.resolve("data-dir")), StandardCharsets.UTF_8);
        copy(SAVED.resolve("data"), dataDir.toPath());
        try (DirectoryStream<Path> prefs = Files.newDirectoryStream(dataDir.toPath().resolve("shared_prefs"))) {
            for (Path pref : prefs) {
                String xml = new String(Files.readAllBytes(pref), StandardCharsets.UTF_8);
                String newDir = dataDir.getCanonicalPath();
                // JSON inside the preferences writes each '/' as "\/".
                xml = xml.replace(oldDir, newDir).replace(oldDir.replace("/", "\\/"), newDir.replace("/", "\\/"));
                Files.write(pref, xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (NoSuchFileException e) {
            // no preferences were saved
        }
    }

    private static void saveAppData(File dataDir) throws IOException {
        // Waits for pending SharedPreferences apply() writes, so that the copy includes them.
        QueuedWork.waitToFinish();
        // The old save is removed whole, so files deleted during this run do not come back.
        FilesKt.deleteRecursively(SAVED.toFile());
        copy(dataDir.toPath(), SAVED.resolve("data"));
        Files.write(SAVED.resolve("data-dir"), dataDir.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(Path from, Path to) throws IOException {
        // Files.walk lists a directory before its contents, so each target folder exists before
        // files are copied into it; existing files are overwritten.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Dispatches one command line. back, notifications, intent and js are handled here; any other
     * first word is taken as a plugin name.
     */
    private void run(ActivityController<? extends Activity> controller, WryActivity activity, String[] words) throws Exception {
        switch (words[0]) {
            case "back":
                activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case "notifications":
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Prints every notification the app has posted, with its title, text and inbox
                // lines from its extras; an absent extra prints as null.
                for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
                    Notification n = shown.getNotification();
                    print("notification id=" + shown.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + " lines=" + Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
                }
                return;
            case "intent":
                // Needs three words, intent ACTION URI. For a share action the URI goes in as the
                // stream extra, otherwise as the data, and either way it is delivered to the
                // running activity as a new intent.
                Intent intent = new Intent(words[1]);
                if (Intent.ACTION_SEND.equals(words[1])) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(words[2]));
                } else {
                    intent.setData(Uri.parse(words[2]));
                }
                controller.newIntent(intent);
                return;
            case "js":
                // js NAME METHOD [JSON array] calls a method on the object the app registered as a
                // JavaScript interface under NAME, as a page would. An unknown NAME leaves target
                // null, so the call throws and an error is printed.
                Object target = shadowOf((WebView) activity.webView).getJavascriptInterface(words[1]);
                String[] rest = words.length > 2 ? words[2].split("\\s+", 2) : new String[0];
                JSONArray args = rest.length > 1 ? new JSONArray(rest[1]) : new JSONArray();
                for (Method method : target.getClass().getMethods()) {
                    // The first public method with that name and argument count is taken. Values
                    // are passed as they parse from JSON, so a parameter type that does not accept
                    // them makes invoke throw, and the caller prints that.
                    if (method.getName().equals(rest[0]) && method.getParameterCount() == args.length()) {
                        Object[] values = new Object[args.length()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = args.get(i);
                        }
                        // A void method or a null result is wrapped as JSON null and prints as
                        // null.
                        print("returned " + JSONObject.wrap(method.invoke(target, values)));
                        return;
                    }
                }
                print("error: no method " + rest[0]);
                return;
            default:
                // The command defaults to empty and the arguments to {}; replies are printed
                // whenever they come, possibly after this returns.
                PluginManager.INSTANCE.invoke(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "{}", Start::print);
        }
    }

    /** As the user would, allows what the app asked for in the system's permission dialog. */
    private void allowPermissionRequest(WryActivity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastRequest) {
            return;
        }
        lastRequest = request;
        // Granting first makes permission checks agree with the result delivered next; the
        // zero-filled array gives PERMISSION_GRANTED for every entry.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        print("permissions allowed " + String.join(" ", request.requestedPermissions));
        // The app may act on the grant, so the work it posts is run as well.
        settle();
    }

    /**
     * The host's JavaScript engine, without a page: the last script given to each WebView on screen,
     * if it wants a result, is evaluated and its result handed back as JSON.
     */
    private void answerScripts(View view) {
        // Walks each window's view tree depth-first, so WebViews inside dialogs, such as an in-app
        // browser, are answered too.
        if (view instanceof WebView) {
            ShadowWebView shadow = shadowOf((WebView) view);
            ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
            // add returns false for a callback already answered, so each callback is called once
            // even though the shadow still reports it on later passes.
            if (callback != null && answered.add(callback)) {
                callback.onReceiveValue(evaluate(shadow.getLastEvaluatedJavascript()));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                answerScripts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String evaluate(String script) {
        // Each evaluation gets a fresh Rhino context and fresh standard objects, so no state
        // carries over between scripts, and no page or DOM objects exist.
        org.mozilla.javascript.Context engine = org.mozilla.javascript.Context.enter();
        try {
            Object result = engine.evaluateString(engine.initStandardObjects(),
                    "JSON.stringify(eval(" + JSONObject.quote(script) + "))", "page", 1, null);
            return result instanceof String ? (String) result : "null";
        } catch (RuntimeException e) {
            return "null";
        } finally {
            // Pairs with the enter above on this thread, including when evaluation throws.
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Runs the main looper, its delayed tasks included (the clock moves on to them), until the app
     * has been quiet for a while, printing each script run in the WebView.
     */
    private void settle() throws InterruptedException {
        // Ten passes in a row without a new script end the loop, and each new script resets the
        // count; with the 30 ms sleep, the app must stay quiet for about 300 ms.
        for (int quiet = 0; quiet < 10; quiet++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                answerScripts(windows.getRootView(name));
            }
            // Scripts sent to the WebView are seen through the RustWebView log tag; scriptsPrinted
            // marks how many were already printed.
            List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag("RustWebView");
            if (scripts.size() > scriptsPrinted) {
                quiet = 0;
            }
            for (; scriptsPrinted < scripts.size(); scriptsPrinted++) {
                print("script " + scripts.get(scriptsPrinted).msg);
            }
            // Real time passes here, so work on background threads can post back to the main
            // looper before the next pass.
            Thread.sleep(30);
        }
    }
}
