package screen;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the screen plugins to the engine.
 */
public class ScreenPlugin {
    public void attachToEngine(FlutterEngine flutterEngine, Context context) {
    }
}
