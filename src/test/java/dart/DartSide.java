package dart;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the Dart side of the app does with an engine's channels, for the tests. */
public class DartSide {
    private static final StandardMethodCodec METHODS = StandardMethodCodec.INSTANCE;
    private final DartExecutor executor;

    public DartSide(DartExecutor executor) {
        this.executor = executor;
    }

    /** Sends the arguments as a pigeon message and decodes the reply list. */
    @SuppressWarnings("unchecked")
    public List<Object> pigeon(String channel, MessageCodec<Object> codec, Object... arguments) {
        List<Object> reply = new ArrayList<>();
        executor.sendFromDart(channel, codec.encodeMessage(new ArrayList<>(Arrays.asList(arguments))),
                answer -> reply.addAll((List<Object>) codec.decodeMessage(answer)));
        return reply;
    }

    /** Calls a method: its result envelope, or null when the method is not implemented. */
    public List<Object> invoke(String channel, String method, Object arguments) {
        List<List<Object>> result = new ArrayList<>();
        executor.sendFromDart(channel, METHODS.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> result.add(reply == null ? null : METHODS.decodeEnvelope(reply)));
        return result.isEmpty() ? null : result.get(0);
    }

    /** Listens to an event channel: the events that come, each its value or its error envelope. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        executor.setDartMessageHandler(channel, (message, reply) -> {
            if (message != null) {
                List<Object> envelope = METHODS.decodeEnvelope(message);
                events.add(envelope.size() == 1 ? envelope.get(0) : envelope);
            }
        });
        invoke(channel, "listen", null);
        return events;
    }

    /** The method calls that the app makes on a channel. */
    public List<MethodCall> hear(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        executor.setDartMessageHandler(channel, (message, reply) -> calls.add(METHODS.decodeMethodCall(message)));
        return calls;
    }
}
