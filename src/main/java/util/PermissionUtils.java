/*
 * Checks for and requests external storage access for an Activity.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permission that picking files needs.
 */
public class PermissionUtils {
    /**
     * Passed with the request, so the system's answer reaches the activity's permission-result
     * callback carrying code 1.
     */
    private static final int REQUEST_CODE = 1;

    public static boolean hasPermission(Activity activity) {
        // Only the read permission is checked, while the request below asks for both read and
        // write.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }
}
