/*
 * Registers one message handler per API method, each on a channel named after that method, and
 * unregisters them all when api is null. Each handler decodes its arguments with the shared codec
 * and calls the matching ScreenVideoApi method. On success it replies with a one-element list
 * holding the result, or null for void methods. When the call throws, it replies with the
 * three-element list from wrapError. The plugin calls setUp with itself on attach and with null on
 * detach.
 */
package screenvideo;

import static screenvideo.ScreenVideoMessages.wrapError;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;

import screenvideo.ScreenVideoMessages.ConnectParams;
import screenvideo.ScreenVideoMessages.ScreenVideoApi;
import screenvideo.ScreenVideoMessages.TextureMessage;

public final class ScreenVideoApiSetup  {


    /**
     * All five channels follow the same pattern. A channel name must match the one the Dart side
     * sends to, and every channel must use the same codec so that ConnectParams and TextureMessage
     * values decode.
     */
    public static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable ScreenVideoApi api) {
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.TvScreenVideoApi.initialize", getCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (__, reply) -> {
                            ArrayList<Object> wrapped = new ArrayList<>();
                            try {
                                api.initialize();
                                // For void calls the reply is a single null element, which signals
                                // that the call succeeded.
                                wrapped.add(0, null);
                            } catch (Throwable exception) {
                                // Any Throwable, including unchecked errors, is turned into an
                                // error list instead of reaching the messenger.
                                wrapped = wrapError(exception);
                            }
                            reply.reply(wrapped);
                        });
            } else {
                // Passing null removes the handler, so messages on this channel no longer reach a
                // plugin.
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.TvScreenVideoApi.create", getCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            ArrayList<Object> wrapped = new ArrayList<>();
                            // The message is the argument list, and the codec has already rebuilt
                            // its first element as ConnectParams from type tag 128. These casts
                            // run before the try, so only exceptions thrown by the API call itself
                            // become error replies.
                            ArrayList<Object> args = (ArrayList<Object>) message;
                            ConnectParams ConnectParamsArg = (ConnectParams) args.get(0);
                            try {
                                TextureMessage output = api.create(ConnectParamsArg);
                                // The TextureMessage carrying the new texture id is the reply's
                                // one element.
                                wrapped.add(0, output);
                            } catch (Throwable exception) {
                                wrapped = wrapError(exception);
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.TvScreenVideoApi.play", getCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            ArrayList<Object> wrapped = new ArrayList<>();
                            ArrayList<Object> args = (ArrayList<Object>) message;
                            // Decoded from type tag 129. play, stop and dispose all take the
                            // texture id of a player made by create.
                            TextureMessage msgArg = (TextureMessage) args.get(0);
                            try {
                                api.play(msgArg);
                                wrapped.add(0, null);
                            } catch (Throwable exception) {
                                wrapped = wrapError(exception);
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.TvScreenVideoApi.stop", getCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            ArrayList<Object> wrapped = new ArrayList<>();
                            ArrayList<Object> args = (ArrayList<Object>) message;
                            TextureMessage msgArg = (TextureMessage) args.get(0);
                            try {
                                api.stop(msgArg);
                                wrapped.add(0, null);
                            } catch (Throwable exception) {
                                wrapped = wrapError(exception);
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.TvScreenVideoApi.dispose", getCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            ArrayList<Object> wrapped = new ArrayList<>();
                            ArrayList<Object> args = (ArrayList<Object>) message;
                            TextureMessage msgArg = (TextureMessage) args.get(0);
                            try {
                                api.dispose(msgArg);
                                wrapped.add(0, null);
                            } catch (Throwable exception) {
                                wrapped = wrapError(exception);
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
    }

    /** The codec used by ScreenVideoApi. */
    public static MessageCodec<Object> getCodec() {
        // One singleton codec serves every channel, so the custom types are encoded the same way
        // in both directions.
        return ScreenVideoMessages.VideoMessageCodec.INSTANCE;
    }
}
