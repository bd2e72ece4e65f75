// Stand-in for Flutter's embedding: the engine's textures, each a SurfaceTexture that a plugin
// draws into (see ../embedding/engine/dart/DartExecutor.java).
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
