// The start: boots the app under Robolectric, which stands in for the Android host, through the
// manifest's launcher intent, then reads command lines from the file named on the command line or
// from standard input (see README).
package moe.evtenix.astrobox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import app.tauri.plugin.PluginManager;

import filemanager.SharedFileProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static String input;
    private int scriptsPrinted;

    public static void main(String[] args) {
        input = args.length > 0 ? args[0] : null;
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static synchronized void print(Object line) {
        System.out.println(line);
        System.out.flush();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "moe.evtenix.astrobox.androidx-startup");
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        WryActivity activity = (WryActivity) controller.get();
        print("started " + main.getSimpleName() + " activityId=" + activity.getId() + " webViewId=" + activity.webView.getWebViewId());
        settle();
        BufferedReader reader = new BufferedReader(input != null ? new FileReader(input) : new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                run(controller, activity, words);
            } catch (Exception e) {
                print("error: " + e);
            }
            settle();
            if (activity.isFinishing()) {
                print("finished");
                break;
            }
        }
    }

    private void run(ActivityController<? extends Activity> controller, WryActivity activity, String[] words) throws Exception {
        switch (words[0]) {
            case "back":
                activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case "notifications":
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
                    Notification n = shown.getNotification();
                    print("notification id=" + shown.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                return;
            case "intent":
                Intent intent = new Intent(words[1]);
                if (Intent.ACTION_SEND.equals(words[1])) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(words[2]));
                } else {
                    intent.setData(Uri.parse(words[2]));
                }
                controller.newIntent(intent);
                return;
            case "js":
                Object target = shadowOf((WebView) activity.webView).getJavascriptInterface(words[1]);
                String[] rest = words.length > 2 ? words[2].split("\\s+", 2) : new String[0];
                JSONArray args = rest.length > 1 ? new JSONArray(rest[1]) : new JSONArray();
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(rest[0]) && method.getParameterCount() == args.length()) {
                        Object[] values = new Object[args.length()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = args.get(i);
                        }
                        print("returned " + JSONObject.wrap(method.invoke(target, values)));
                        return;
                    }
                }
                print("error: no method " + rest[0]);
                return;
            default:
                PluginManager.INSTANCE.invoke(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "{}", Start::print);
        }
    }

    /** Runs the main looper until the app has been quiet for a while, printing each script run in the WebView. */
    private void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 10; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag("RustWebView");
            if (scripts.size() > scriptsPrinted) {
                quiet = 0;
            }
            for (; scriptsPrinted < scripts.size(); scriptsPrinted++) {
                print("script " + scripts.get(scriptsPrinted).msg);
            }
            Thread.sleep(30);
        }
    }
}
