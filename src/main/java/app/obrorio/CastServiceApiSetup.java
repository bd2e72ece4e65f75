/*
 * Binds a CastServiceApi to five named message channels on a Flutter messenger, one per API
 * method, all using the shared CastMessageCodec. Each handler calls its method, then replies with
 * a one-item list holding null on success, or with the three-item list from wrapError if the
 * method throws, so those failures reach the Flutter side as error replies. Calling setUp with a
 * null api clears the handlers on all five channels.
 */
package app.obrorio;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;

/** Registers the message channels of `CastServiceApi`. */
@SuppressWarnings("unused")
public final class CastServiceApiSetup {
  /**
   * Returns the single codec instance, so every channel here encodes and decodes the config
   * classes with the same tag bytes.
   */
  public static MessageCodec<Object> getCodec() {
    return CastMessages.CastMessageCodec.INSTANCE;
  }

  /**
   * Sets up an instance of `CastServiceApi` to handle messages through the `binaryMessenger`
   */
  public static void setUp(BinaryMessenger binaryMessenger, CastMessages.CastServiceApi api) {
    {
      // Channel names must match the Flutter side exactly; only the last segment differs from one
      // method to the next.
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.ch_cast.ObroRioServiceApi.prepare", getCodec());
      // A null api removes this channel's handler instead of registering one.
      if (api != null) {
        channel.setMessageHandler(
            (__pigeon_message, __pigeon_reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) __pigeon_message;
              // The codec has already turned the first argument into a PrepareRequest through tag
              // 129; this read happens before the try block, so a wrongly typed argument throws
              // out of the handler instead of becoming an error reply.
              CastMessages.PrepareRequest inputArg = (CastMessages.PrepareRequest) args.get(0);
              try {
                api.prepare(inputArg);
                // A single null item is the success reply for these methods that return nothing.
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                // Replaces the list rather than appending to it, so the reply holds exactly the
                // three error items.
                wrapped = CastMessages.wrapError(exception);
              }
              __pigeon_reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.ch_cast.ObroRioServiceApi.start", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (__pigeon_message, __pigeon_reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                api.start();
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = CastMessages.wrapError(exception);
              }
              __pigeon_reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      // The startM channel routes to startMirroring.
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.ch_cast.ObroRioServiceApi.startM", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (__pigeon_message, __pigeon_reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                api.startMirroring();
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = CastMessages.wrapError(exception);
              }
              __pigeon_reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.ch_cast.ObroRioServiceApi.stop", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (__pigeon_message, __pigeon_reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                api.stop();
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = CastMessages.wrapError(exception);
              }
              __pigeon_reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      // The back channel routes to goBack.
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.ch_cast.ObroRioServiceApi.back", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (__pigeon_message, __pigeon_reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                api.goBack();
                wrapped.add(0, null);
              }
              catch (Throwable exception) {
                wrapped = CastMessages.wrapError(exception);
              }
              __pigeon_reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
}
