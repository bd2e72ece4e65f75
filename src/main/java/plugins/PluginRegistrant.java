/*
 * Adds two Flutter plugins, SmartPlugin and then the second one, to the given engine. The context
 * is not used.
 */
package plugins;

import android.content.Context;

import app.cynero.plugin.SmartPlugin;

import com.getui.getuiflut.GetuiflutPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the app's Flutter plugins to the engine.
 */
public class PluginRegistrant {
    public void registerWith(FlutterEngine flutterEngine, Context context) {
        flutterEngine.getPlugins().add(new SmartPlugin());
        flutterEngine.getPlugins().add(new GetuiflutPlugin());
    }
}
