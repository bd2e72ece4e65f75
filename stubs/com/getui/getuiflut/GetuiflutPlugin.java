// Stand-in for the push service's Flutter plugin (a third-party push service, not rebuilt here):
// transmitUserMessage(map) hands a payload from a push intent to Dart as "onReceivePayload" on
// "getuiflut".
package com.getui.getuiflut;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class GetuiflutPlugin implements FlutterPlugin {
    private static MethodChannel channel;

    public static void transmitUserMessage(Map<String, Object> message) {
        if (channel != null) {
            channel.invokeMethod("onReceivePayload", message);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "getuiflut");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel = null;
    }
}
