// Stand-in for the Tauri host's plugin manager: it creates the app's plugins with the activity,
// hands each the WebView, routes a call (plugin name, command name, JSON args) to that plugin's
// @Command method, and holds the permission launcher that plugins use, registered on the activity
// before it starts; each result goes to the handler that a plugin set last.
package app.tauri.plugin;

import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.annotation.Command;

import com.evtenix.astrobox.plugin.btclassic_spp.BtClassicSPPPlugin;
import com.evtenix.astrobox.plugin.live_activity.ExamplePlugin;
import com.evtenix.astrobox.plugin.live_activity.LiveActivity;

import moe.evtenix.astrobox.plugin.inappbrowser.InappbrowserPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class PluginManager {
    public static PluginManager INSTANCE;
    public final ActivityResultLauncher<String[]> requestPermissionsLauncher;
    public ActivityResultCallback<Map<String, Boolean>> permissionsResultHandler;
    public final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /**
     * Creates a fixed set of plugins under fixed names itself, whereas in Tauri the native side
     * hands each plugin to the PluginManager through a load call.
     */
    public PluginManager(ComponentActivity activity) {
        INSTANCE = this;
        requestPermissionsLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            if (permissionsResultHandler != null) {
                permissionsResultHandler.onActivityResult(result);
            }
        });
        plugins.put("live_activity", new LiveActivity(activity));
        plugins.put("example", new ExamplePlugin(activity));
        plugins.put("inappbrowser", new InappbrowserPlugin(activity));
        plugins.put("btclassic_spp", new BtClassicSPPPlugin(activity));
    }

    public void load(WebView webView) {
        for (Plugin plugin : plugins.values()) {
            plugin.load(webView);
        }
    }

    public void invoke(String pluginName, String command, String args, Consumer<JSObject> sink) {
        Invoke invoke = new Invoke(args, sink);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            invoke.reject("NO_PLUGIN", "no plugin named " + pluginName);
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                try {
                    method.invoke(plugin, invoke);
                } catch (InvocationTargetException e) {
                    invoke.reject("COMMAND_ERROR", String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    invoke.reject("COMMAND_ERROR", e.getMessage());
                }
                return;
            }
        }
        invoke.reject("NO_COMMAND", "no command " + command + " in " + pluginName);
    }
}
