/*
 * Drives the downloads screen through the main activity, as a user would. A test catches videos in
 * its WebView, downloads them through the dialog, opens the downloads screen from the toolbar
 * menu, and then checks the file list, the queue and the history. Shadows of DownloadManager,
 * dialogs, toasts and the media metadata retriever take the place of the platform services. Queue
 * rows are polled on background threads, so assertions on them wait with await rather than reading
 * at once.
 */
package epic.video.downloader.activities;

import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.await;
import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.dialogView;
import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import epic.video.downloader.R;
import epic.video.downloader.adapters.DatabaseAdapter;
import epic.video.downloader.entitys.History;
import epic.video.downloader.entitys.QueueDownload;
import epic.video.downloader.videodownloader.activity.MainActivityVideoDownloder;
import epic.video.downloader.videodownloader.adapter.queueAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class DownloadActivityTest {

    private MainActivityVideoDownloder main;

    @Before
    public void startTheApp() {
        // downloadid is static and outlives each activity. Without clearing it, ids from an
        // earlier test would stay in the queue and break the count assertions.
        MainActivityVideoDownloder.downloadid.clear();
        main = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();
        // The storage permissions are granted once the activity exists, so later download actions
        // find them granted instead of asking.
        shadowOf(main.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as the work that follows a dialog click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Catches a video while browsing and downloads it through the dialog; returns its id. */
    private long download(String video) {
        enter((EditText) main.findViewById(R.id.myEditText), "example.com");
        WebView webView = main.findViewById(R.id.webView);
        // Calling shouldOverrideUrlLoading directly follows the same path as the catcher script's
        // navigation, so the main activity offers the video in its dialog.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video);
        idle();
        dialogView(main, R.id.btndownload).performClick();
        idle();
        // The new download is taken to be the last id appended to the shared list.
        return MainActivityVideoDownloder.downloadid.get(MainActivityVideoDownloder.downloadid.size() - 1);
    }

    private DownloadActivity openDownloads() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.downloadsButton, 0);
        // The menu action starts DownloadActivity. The screen is then built from that very intent,
        // so the navigation itself is tested.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows not laid out yet. That is why text
     * accepts a null row and the tests wait for rows with await.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The threads that are polling a queued download now. */
    private static Set<Thread> pollers() {
        // A thread counts as a poller when any frame of its stack belongs to one of queueAdapter's
        // nested or anonymous classes. The set keeps each thread once.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(queueAdapter.class.getName() + "$")) {
                    threads.add(thread);
                }
            }
        });
        return threads;
    }

    /**
     * Opens a row's settings dialog and taps an item by position; the tests use 0 to rename, 1 to
     * delete and 2 to share.
     */
    private static void settings(View row, int item) {
        row.findViewById(R.id.iv_studio_settings).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, item, item);
        idle();
    }

    private static void rename(View row, String name) {
        settings(row, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void downloadedVideosShowPlayRenameShareAndDelete() throws Exception {
        File folder = new File(main.getSharedPreferences(main.getString(R.string.pref_appname), 0)
                .getString(main.getString(R.string.pref_dir), ""));
        File video = new File(folder, "holiday.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 512 bytes is half a kilobyte, which the row shows as "0.50KB".
            out.write(new byte[512]);
        }
        // A non-video file sits beside the video to prove the list leaves it out, so the count
        // below is 1.
        new File(folder, "notes.txt").createNewFile();
        // 3725000 ms is 1 h 2 min 5 s, which the row shows as "01:02:05".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");

        DownloadActivity screen = openDownloads();
        ListView videos = screen.findViewById(R.id.listVideos);
        assertEquals(1, videos.getAdapter().getCount());
        View row = videos.getAdapter().getView(0, null, videos);
        assertEquals("holiday", text(row, R.id.tv_studio_name));
        assertEquals("0.50KB", text(row, R.id.tv_fileSize));
        assertEquals("01:02:05", text(row, R.id.tv_studio_duration));

        row.findViewById(R.id.ll_studio_info).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(video.getAbsolutePath(), play.getData().toString());
        assertEquals("video/*", play.getType());

        // A name of only spaces is refused with the war_new_name toast, and the file stays under
        // its old name.
        rename(row, "  ");
        assertEquals(screen.getString(R.string.war_new_name), ShadowToast.getTextOfLatestToast());
        assertTrue(video.exists());
        rename(row, "trip");
        File renamed = new File(folder, "trip.mp4");
        assertTrue(renamed.exists() && !video.exists());
        // The view is fetched again so that it reflects the renamed entry.
        row = videos.getAdapter().getView(0, null, videos);
        assertEquals("trip", text(row, R.id.tv_studio_name));

        settings(row, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());

        // With checkActivities on, starting an intent that no activity resolves fails, so tapping
        // the thumbnail ends in the cannot_open toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        row.findViewById(R.id.iv_studio_thumb).performClick();
        assertEquals(screen.getString(R.string.cannot_open), ShadowToast.getTextOfLatestToast());

        // The delete item removes both the file and its entry from the list.
        settings(row, 1);
        assertFalse(renamed.exists());
        assertEquals(0, videos.getAdapter().getCount());
    }

    @Test
    public void theQueueFollowsEachDownloadUntilItEndsOrIsRemoved() throws Exception {
        long a = download("http://example.com/a.mp4");
        long b = download("http://example.com/b.mp4");
        long c = download("http://example.com/c.mp4");
        // Each request is set to 1 MB of 4 MB while running, which gives "25%" and "1.00 MB / 4.00
        // MB" through progressText.
        for (long id : new long[]{a, b, c}) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
            request.setTotalSize(4 * 1024 * 1024);
            request.setBytesSoFar(1024 * 1024);
            request.setStatus(DownloadManager.STATUS_RUNNING);
        }

        // Pollers that already exist are recorded first, so later counts see only the threads
        // started for this screen.
        Set<Thread> before = pollers();
        DownloadActivity screen = openDownloads();
        RecyclerView queue = screen.findViewById(R.id.listQueue);
        await(() -> "25%".equals(text(row(queue, 2), R.id.percentage)));
        assertEquals("1.00 MB / 4.00 MB", text(row(queue, 2), R.id.megabyte));
        assertTrue(text(row(queue, 2), R.id.title).matches("video_\\d{8}_\\d{4}"));

        // A finished download leaves both the adapter and the shared id list, and b and c keep
        // their order.
        shadowOf(downloads().getRequest(a)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> queue.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList(b, c), MainActivityVideoDownloder.downloadid);
        // The rows that moved up are polled by one thread each, once their views are rebound.
        await(() -> {
            // idleFor moves the main looper's clock forward so that the rebinding work posted for
            // the moved rows can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Set<Thread> now = pollers();
            now.removeAll(before);
            return now.size() == 2;
        });
        // A failed download is dropped in the same way as a successful one.
        shadowOf(downloads().getRequest(c)).setStatus(DownloadManager.STATUS_FAILED);
        await(() -> queue.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList(b), MainActivityVideoDownloder.downloadid);

        await(() -> row(queue, 0) != null);
        row(queue, 0).findViewById(R.id.linPause).performClick();
        // linPause opens the system downloads screen rather than pausing anything itself.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(screen).getNextStartedActivity().getAction());
        // The remover clears the row, the shared id and the DownloadManager request together.
        row(queue, 0).findViewById(R.id.remover).performClick();
        idle();
        assertEquals(0, queue.getAdapter().getItemCount());
        assertTrue(MainActivityVideoDownloder.downloadid.isEmpty());
        assertNull(downloads().getRequest(b));
    }

    @Test
    public void historyRowsDeleteAndDownloadAgain() throws Exception {
        // Two downloads from different hosts leave two history rows, in the order they were made.
        download("http://example.com/a.mp4");
        download("http://example.org/b.mp4");
        DatabaseAdapter database = new DatabaseAdapter(main);

        DownloadActivity screen = openDownloads();
        RecyclerView history = screen.findViewById(R.id.listHistory);
        await(() -> row(history, 1) != null);
        assertEquals("http://example.com/a.mp4", text(row(history, 0), R.id.tv_link));
        // tv_url shows the host, which the history keeps in its date column.
        assertEquals("example.com", text(row(history, 0), R.id.tv_url));

        // Deleting a row removes it from the adapter and from the database alike.
        row(history, 0).findViewById(R.id.rl_delete).performClick();
        idle();
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(1, database.getHistory().size());

        await(() -> "http://example.org/b.mp4".equals(text(row(history, 0), R.id.tv_link)));
        // ll_finish downloads the link again. It adds one queue row, makes a new request for the
        // same address with type video/mp4 aimed at the "Epic Video Download" folder under a "My
        // Video " name, and appends a fresh history row at the end.
        row(history, 0).findViewById(R.id.ll_finish).performClick();
        ArrayList<QueueDownload> queued = database.getDownloadQueue();
        assertEquals(1, queued.size());
        DownloadManager.Request again = downloads().getRequest(Long.parseLong(queued.get(0).getDownloadId()));
        assertEquals(Uri.parse("http://example.org/b.mp4"), shadowOf(again).getUri());
        assertEquals("video/mp4", shadowOf(again).getMimeType().toString());
        assertTrue(shadowOf(again).getDestination().getPath().contains("/Epic Video Download/My Video "));
        ArrayList<History> rows = database.getHistory();
        assertEquals(2, rows.size());
        assertEquals("http://example.org/b.mp4", rows.get(1).getLink());
    }
}
