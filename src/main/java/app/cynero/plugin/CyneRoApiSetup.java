/*
 * Connects a Flutter binary messenger to a CyneRoHostApi implementation by registering one
 * BasicMessageChannel per API method, nine in all, each under its own fixed channel name and all
 * sharing the codec from getCodec. Every handler casts the incoming message to the argument list,
 * reads the arguments by position, calls the matching api method and replies with a list. On
 * success that list holds one element, the return value or null for void methods; when the call
 * throws, it is the three-element list from Messages.wrapError. Passing a null api removes the
 * handlers from all nine channels instead.
 */
package app.cynero.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;

/**
 * Holds only static members and keeps no state between calls, so calling setUp again sets new
 * handlers on the same channel names.
 */
public final class CyneRoApiSetup {
  /** Sets up an instance of `CyneRoHostApi` to handle messages through the `binaryMessenger`. */
  public static void setUp(BinaryMessenger binaryMessenger, Messages.CyneRoHostApi api) {
    {
      // Each block creates its own channel object; the name string must match the name the Dart
      // side uses for the same method, and both ends must use the same codec so the custom tags
      // decode into the same types.
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.loadMqtt", getCodec());
      // The null branch matters too: setting a null handler unregisters any handler set earlier on
      // this channel name.
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              // If the call throws, wrapped is replaced by the error list, so the reply is either
              // [result] or [code, message, details].
              ArrayList<Object> wrapped = new ArrayList<>();
              // The message arrives already decoded by the codec, so an argument sent with tag 129
              // is a Messages.MqttConfig object here, not a raw list.
              ArrayList<Object> args = (ArrayList<Object>) message;
              // The argument is read before the try block, so a failed cast or a missing element
              // at this point is not turned into an error reply by the catch below.
              Messages.MqttConfig param2Arg = (Messages.MqttConfig) args.get(0);
              try {
                api.loadMqtt2(param2Arg);
                // Void methods still reply with a one-element list holding null, so the reply has
                // the same shape as for methods that return a value.
                wrapped.add(0, null);
              }
              
              catch (Throwable exception) {
                // Catching Throwable rather than only Exception turns errors into an error reply
                // too, instead of leaving the call without one.
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.mqttSetDeviceParam", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              Messages.MqttParams param2Arg = (Messages.MqttParams) args.get(0);
              try {
                api.mqttSetDeviceParam2(param2Arg);
                wrapped.add(0, null);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.loadLan", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                // loadLan2 takes no arguments, so this handler never reads the message.
                api.loadLan2();
                wrapped.add(0, null);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.setGetDeviceListOrNot", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              // The standard codec delivers integers as Integer or Long depending on size, so the
              // argument is read as Number and widened; for example 7 arrives as Integer 7 and is
              // passed on as Long 7, and a null argument is passed on as null.
              Number param2Arg = (Number) args.get(0);
              try {
                api.setGetDeviceListOrNot2(
                    (param2Arg == null) ? null : param2Arg.longValue());
                wrapped.add(0, null);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.serverStart", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              Messages.ServerRequest param2Arg = (Messages.ServerRequest) args.get(0);
              try {
                // The Boolean result, null included, becomes the single element of the reply list.
                Boolean output = api.serverStart2(param2Arg);
                wrapped.add(0, output);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.serverStop", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                api.serverStop();
                wrapped.add(0, null);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.lanSetProperty", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              Number param2Arg = (Number) args.get(0);
              try {
                api.lanSetProperty2(
                    (param2Arg == null) ? null : param2Arg.longValue());
                wrapped.add(0, null);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.managerSendCommand", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              Messages.SendCommand param2Arg = (Messages.SendCommand) args.get(0);
              try {
                Boolean output = api.managerSendCommand2(param2Arg);
                wrapped.add(0, output);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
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
              binaryMessenger, "dev.flutter.pigeon.smartpemqx.CyneRoApi.reverseGeocodeLocation", getCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              ArrayList<Object> wrapped = new ArrayList<>();
              ArrayList<Object> args = (ArrayList<Object>) message;
              // Latitude and longitude sit at positions 0 and 1; a call with (51.5, -0.12) arrives
              // as args [51.5, -0.12].
              Double latitudeArg = (Double) args.get(0);
              Double longitudeArg = (Double) args.get(1);
              try {
                // The String result is placed in the reply as it is, null included.
                String output = api.reverseGeocodeLocation(latitudeArg, longitudeArg);
                wrapped.add(0, output);
              }
              
              catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
              }
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
  /** The codec used by CyneRoHostApi. */
  public static MessageCodec<Object> getCodec() {
    // Returns the shared singleton, so every channel encodes and decodes the five custom types
    // with the same tags.
    return Messages.Codec.INSTANCE;
  }
}
