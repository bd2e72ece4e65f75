package screen;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

import screenvideo.ScreenVideoPlugin;

/**
 * Adds the screen plugins to the engine: the player of receivers' screen video.
 */
public class ScreenPlugin {
    public void attachToEngine(FlutterEngine flutterEngine, Context context) {
        flutterEngine.getPlugins().add(new ScreenVideoPlugin());
    }
}
