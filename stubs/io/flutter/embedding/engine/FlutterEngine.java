// Stand-in for Flutter's embedding: an engine with no Dart code running; whoever drives it plays
// the Dart side through its DartExecutor (see dart/DartExecutor.java here).
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;
import io.flutter.view.TextureRegistry;

/**
 * Attaches to no native Flutter library, unlike Flutter's engine, whose constructor loads and
 * attaches to it.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final LocalizationChannel localizationChannel = new LocalizationChannel(dartExecutor);
    private final TextureRegistry renderer = new TextureRegistry() {
        private long nextId;

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            final long id = nextId++;
            final SurfaceTexture texture = new SurfaceTexture((int) id);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    texture.release();
                }
            };
        }
    };

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The textures that plugins draw into. */
    public TextureRegistry getRenderer() {
        return renderer;
    }

    public LocalizationChannel getLocalizationChannel() {
        return localizationChannel;
    }

    /**
     * Only detaches the plugins; Flutter's engine also releases its native side.
     */
    public void destroy() {
        plugins.removeAll();
    }
}
