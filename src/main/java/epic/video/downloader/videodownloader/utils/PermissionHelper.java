package epic.video.downloader.videodownloader.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs an action once the given permissions are granted. request runs it at once when they are,
 * and otherwise asks for them with the request code; the answer is handed to onGranted (granted)
 * or onDenied (denied).
 */
public class PermissionHelper {

    private String[] permissions;
    private Runnable action;
    private int requestCode;

    public PermissionHelper(String[] permissions, Runnable action, int requestCode) {
        this.permissions = permissions;
        this.action = action;
        this.requestCode = requestCode;
    }

    public void request(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        action.run();
    }

    public void onGranted(Activity activity) {
        action.run();
    }

    public void onDenied(Activity activity) {
        Toast toast = Toast.makeText(activity, "Permission denied: storage access is needed.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
