// Stand-in for Flutter's embedding: method calls and their results in the standard message
// encoding (see BinaryMessenger.java here). A call is its name then its arguments; a result is
// 0 and the value, or 1 and the error's code, message and details.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
    private static final Codec CODEC = new Codec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CODEC.write(stream, call.method);
        CODEC.write(stream, call.arguments);
        return wrap(stream);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = CODEC.read(message);
        Object arguments = CODEC.read(message);
        if (method instanceof String && !message.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        CODEC.write(stream, result);
        return wrap(stream);
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        CODEC.write(stream, code);
        CODEC.write(stream, message);
        CODEC.write(stream, details);
        return wrap(stream);
    }

    /** A result as Dart reads it: [value] on success, [code, message, details] on error. */
    public List<Object> decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        if (envelope.get() == 0) {
            return Arrays.asList(CODEC.read(envelope));
        }
        return Arrays.asList(CODEC.read(envelope), CODEC.read(envelope), CODEC.read(envelope));
    }

    private static ByteBuffer wrap(ByteArrayOutputStream stream) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.toByteArray());
        buffer.flip();
        return buffer;
    }

    private static final class Codec extends StandardMessageCodec {
        void write(ByteArrayOutputStream stream, Object value) {
            writeValue(stream, value);
        }

        Object read(ByteBuffer buffer) {
            return readValue(buffer);
        }
    }
}
