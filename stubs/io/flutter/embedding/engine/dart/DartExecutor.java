// Stand-in for Flutter's embedding: the engine's messenger between the app and Dart. The Dart side
// (a test, or the start) sends to the app's channels with sendFromDart and hears what the app sends
// through setDartMessageHandler; a message to a channel that has no handler gets an empty reply.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    /** Whether the app serves this channel. */
    public boolean hasHandler(String channel) {
        return appHandlers.containsKey(channel);
    }

    /** Dart's side: sends a message to the app's handler of the channel. */
    public void sendFromDart(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(appHandlers.get(channel), message, callback);
    }

    /** Dart's side: hears what the app sends on the channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    private static void deliver(BinaryMessageHandler handler, ByteBuffer message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : answer -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
