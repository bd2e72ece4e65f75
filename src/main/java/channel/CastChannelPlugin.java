/*
 * Passes the app's configuration changes to Flutter's localization channel. attachToEngine stores
 * the engine and then registers this plugin, which makes the engine call onAttachedToEngine. That
 * call builds a LocalizationHandler on the engine's localization channel and registers component
 * callbacks on the application context, which onDetachedFromEngine unregisters.
 */
package channel;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import app.locale.LocalizationHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Serves the engine's localization channel with LocalizationHandler, and hands it the app's
 * configuration changes so that Dart hears the device locales.
 */
public class CastChannelPlugin implements FlutterPlugin {
    private FlutterEngine engine;
    private ComponentCallbacks callbacks;

    public void attachToEngine(FlutterEngine flutterEngine) {
        // Must be set before the add below, since adding calls onAttachedToEngine at once and that
        // method reads engine.
        engine = flutterEngine;
        flutterEngine.getPlugins().add(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        final LocalizationHandler handler = new LocalizationHandler(context, engine.getLocalizationChannel());
        callbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Only configuration changes are forwarded; low-memory calls are ignored.
                handler.onConfigurationChanged(newConfig);
            }

            @Override
            public void onLowMemory() {
            }
        };
        context.registerComponentCallbacks(callbacks);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregisters the same callbacks object that onAttachedToEngine registered.
        binding.getApplicationContext().unregisterComponentCallbacks(callbacks);
    }
}
