// Stand-in for Flutter's embedding: an engine with no Dart code running; whoever drives it plays
// the Dart side through its DartExecutor (see dart/DartExecutor.java here).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final LocalizationChannel localizationChannel = new LocalizationChannel(dartExecutor);

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public LocalizationChannel getLocalizationChannel() {
        return localizationChannel;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
