package epic.video.downloader.videodownloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import epic.video.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVideoDownloderTest {

    @Test
    public void startShowsTheBrowserAndPreparesTheDownloadFolder() {
        MainActivityVideoDownloder activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();

        for (int id : new int[]{R.id.toolbar, R.id.myEditText, R.id.cleartext, R.id.webView, R.id.bottomBar,
                R.id.browserback, R.id.browserhome, R.id.browsernext, R.id.fab, R.id.linMessage}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchButton).isVisible());

        activity.findViewById(R.id.linClose).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linMessage).getVisibility());

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_appname), 0);
        String dir = prefs.getString(activity.getString(R.string.pref_dir), "");
        assertTrue(dir.endsWith(activity.getString(R.string.foldername)));
        assertTrue(new File(dir).isDirectory());
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_notificationdownloader), false));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
