/*
 * Robolectric tests of the download dialog that opens for a caught video. They fill or change its
 * fields, press its buttons, and then read back the shadow DownloadManager requests, the
 * activity's static downloadid list, the history database and the toasts. catchVideo must run
 * first in each test, because it sets the activity field that click, downloads and the shared
 * dialogView helper read. Storage permissions are granted in the application shadow when a test
 * needs the download to go through directly.
 */
package epic.video.downloader.videodownloader.fragments;

import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.dialogView;
import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import epic.video.downloader.R;
import epic.video.downloader.adapters.DatabaseAdapter;
import epic.video.downloader.entitys.History;
import epic.video.downloader.videodownloader.activity.MainActivityVideoDownloder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloderDialogFragmentTest {

    /**
     * Set by catchVideo. The other helpers assume it holds the activity of the current test.
     */
    private MainActivityVideoDownloder activity;

    @Before
    public void clearQueue() {
        // downloadid is static, so ids from earlier tests in the same run would otherwise shift
        // size() and get(0).
        MainActivityVideoDownloder.downloadid.clear();
    }

    /** Starts the app, browses to a page and catches a video on it. */
    private void catchVideo(String video) {
        activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();
        enter((EditText) activity.findViewById(R.id.myEditText), "example.com");
        WebView webView = activity.findViewById(R.id.webView);
        // Passing a video address to shouldOverrideUrlLoading opens the download dialog. The idle
        // call commits the fragment so that its views exist.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        dialogView(activity, id).performClick();
        // The click may post dialogs, toasts or fragment changes, so the looper is idled before
        // the caller reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        // The shadow keeps each enqueued request under the id that enqueue returned, which is what
        // downloadid stores.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadEnqueuesTheAddressUnderTheTypedNameInThePickedFolder() {
        // Permissions are granted up front, so download takes the direct path. The request path is
        // tested separately below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The folder is created under the shadow external storage so that the folder picker can
        // list it.
        movies.mkdirs();
        catchVideo("http://example.com/v/clip.mp4");

        assertEquals("http://example.com/v/clip.mp4", dialogView(activity, R.id.editwebadress).getText().toString());
        // The default save name is "video_", eight digits, an underscore and six digits.
        assertTrue(dialogView(activity, R.id.editsaveas).getText().toString().matches("video_\\d{8}_\\d{6}"));
        // The format field shows the extension taken from the address path.
        assertEquals(".mp4", dialogView(activity, R.id.format).getText().toString());
        assertTrue(dialogView(activity, R.id.btndir).getText().toString().endsWith(activity.getString(R.string.foldername)));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The paste button replaces the address field with the clipboard's primary text.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "http://example.org/w/other.mp4?s=1"));
        click(R.id.btnpast);
        assertEquals("http://example.org/w/other.mp4?s=1", dialogView(activity, R.id.editwebadress).getText().toString());

        click(R.id.btndir);
        // The folder picker is the latest AlertDialog, and its view is a ListView whose items are
        // absolute folder paths.
        ListView folders = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        int position = 0;
        // The loop scans the rows for the one whose item equals the Movies path, since that row's
        // position depends on what storage holds.
        while (!folders.getAdapter().getItem(position).equals(movies.getAbsolutePath())) {
            position++;
        }
        // A null view is passed because the picker only needs the position.
        folders.performItemClick(null, position, position);
        // Picking a folder updates the button and also stores the folder in preferences as the new
        // download folder.
        assertEquals(movies.getAbsolutePath(), dialogView(activity, R.id.btndir).getText().toString());
        assertEquals(movies.getAbsolutePath(), activity.getSharedPreferences(activity.getString(R.string.pref_appname), 0)
                .getString(activity.getString(R.string.pref_dir), ""));

        // The dialog is held before the download so the test can check afterwards that it closed.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_downloader");
        // The dot in the typed name becomes an underscore, and the extension from the address is
        // added. So "my.clip" is saved as "my_clip.mp4".
        dialogView(activity, R.id.editsaveas).setText("my.clip");
        click(R.id.btndownload);

        assertEquals("Download Started...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivityVideoDownloder.downloadid.size());
        DownloadManager.Request request = downloads().getRequest(MainActivityVideoDownloder.downloadid.get(0));
        assertEquals(Uri.parse("http://example.org/w/other.mp4?s=1"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(movies, "my_clip.mp4")), shadowOf(request).getDestination());
        // The new history entry holds the address as its link, and its date field holds the
        // address's host.
        ArrayList<History> history = new DatabaseAdapter(activity).getHistory();
        assertEquals("http://example.org/w/other.mp4?s=1", history.get(0).getLink());
        assertEquals("example.org", history.get(0).getDate());
        // After a download the dialog is either gone or no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void aWebViewDownloadGoesToThePublicDownloadsFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        catchVideo("http://example.com/start.mp4");
        // The first dialog is cancelled so that the next dialogView call reads the dialog opened
        // by the listener.
        click(R.id.btncancel);
        WebView webView = activity.findViewById(R.id.webView);
        // The extension comes from the MIME type, so "video/webm" gives ".webm".
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/get?id=4", "agent", "", "video/webm", 2048);
        shadowOf(Looper.getMainLooper()).idle();

        dialogView(activity, R.id.editsaveas).setText("talk");
        click(R.id.btndownload);

        DownloadManager.Request request = downloads().getRequest(MainActivityVideoDownloder.downloadid.get(0));
        // A web view download is saved in the public Downloads folder, not in the folder chosen in
        // preferences.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "talk.webm")), shadowOf(request).getDestination());
    }

    @Test
    public void downloadWaitsForTheStoragePermissionAndSaysWhenItIsRefused() {
        catchVideo("http://example.com/v/clip.mp4");
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        click(R.id.btndownload);
        // With no permission granted, the download button asks for write access under request code
        // 6282.
        assertEquals(6282, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied result shows a toast starting "Permission denied" and enqueues nothing.
        activity.onRequestPermissionsResult(6282, write, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission denied"));
        assertEquals(0, downloads().getRequestCount());

        click(R.id.btndownload);
        // The grant is recorded in the application shadow as well as in the result. Both the
        // current permission state and the callback then report access, and the download goes
        // ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        activity.onRequestPermissionsResult(6282, write, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Started...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void aTextWithNoUsableAddressIsNotDownloadedAndSaysWhy() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        catchVideo("http://example.com/v/clip.mp4");
        // A text with no address in it is refused with a toast, and nothing is enqueued.
        dialogView(activity, R.id.editwebadress).setText("no address here");
        click(R.id.btndownload);

        assertEquals("Please Add URL to  Download!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        // A text where an address follows other words is refused with a different toast, and still
        // nothing is enqueued.
        dialogView(activity, R.id.editwebadress).setText("watch http://example.com/v/clip.mp4");
        click(R.id.btndownload);
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }
}
