package epic.video.downloader.videodownloader.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs an action once the given permissions are granted. m0a runs it at once when they are, and
 * otherwise asks for them with the request code; the answer is handed to m1b (granted) or m2c
 * (denied).
 */
public class MyUtilClass1 {

    private String[] permissions;
    private Runnable action;
    private int requestCode;

    public MyUtilClass1(String[] permissions, Runnable action, int requestCode) {
        this.permissions = permissions;
        this.action = action;
        this.requestCode = requestCode;
    }

    public void m0a(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        action.run();
    }

    public void m1b(Activity activity) {
        action.run();
    }

    public void m2c(Activity activity) {
        Toast toast = Toast.makeText(activity, "Permission denied: storage access is needed.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
