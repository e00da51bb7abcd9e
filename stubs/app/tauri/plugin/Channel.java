// Stand-in for the Tauri host's Channel: a command's arg through which the plugin sends messages
// to the page. Each message goes to whoever made the call, as {"channel": id, "message": ...}.
package app.tauri.plugin;

import java.util.function.Consumer;

public final class Channel {
    public final String id;
    private final Consumer<JSObject> sink;

    public Channel(String id, Consumer<JSObject> sink) {
        this.id = id;
        this.sink = sink;
    }

    public void send(JSObject message) {
        sink.accept(new JSObject().put("channel", id).put("message", message));
    }
}
