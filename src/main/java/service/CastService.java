package service;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

/**
 * The screen cast's entry points on the system side.
 */
public class CastService {
    /** The system's request for permission to capture the screen. */
    public static Intent createIntent(Context context) {
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.createScreenCaptureIntent();
    }
}
