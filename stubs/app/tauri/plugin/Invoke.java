// Stand-in for the Tauri host's Invoke: one call from the page. parseArgs reads the call's JSON
// args with Jackson into an @InvokeArg class (a Channel arg is given by its id); resolve and
// reject go to whoever made the call, as {"resolve": data} or {"reject": {"code", "message"}}.
package app.tauri.plugin;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class Invoke {
    private final String args;
    private final Consumer<JSObject> sink;

    public Invoke(String args, Consumer<JSObject> sink) {
        this.args = args == null || args.trim().isEmpty() ? "{}" : args;
        this.sink = sink;
    }

    public <T> T parseArgs(Class<T> type) {
        SimpleModule channels = new SimpleModule().addDeserializer(Channel.class, new JsonDeserializer<Channel>() {
            @Override
            public Channel deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                return new Channel(parser.getValueAsString(), sink);
            }
        });
        ObjectMapper mapper = new ObjectMapper().registerModule(channels)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.readValue(args, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid args: " + e.getMessage(), e);
        }
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(JSObject data) {
        sink.accept(new JSObject().put("resolve", data == null ? JSONObject.NULL : data));
    }

    /**
     * Takes the code first and the message second, the reverse of Tauri's Invoke, whose two-string
     * reject takes the message first.
     */
    public void reject(String code, String message) {
        sink.accept(new JSObject().put("reject", new JSObject().put("code", code).put("message", message)));
    }
}
