/*
 * Builds the downloads screen from three sources: the video files in the folder named by the saved
 * directory preference, the ids in MainActivityVideoDownloder's static downloadid list, and the
 * history rows read through DatabaseAdapter. onCreate reads each source once and hands it to its
 * own adapter: a ListView for files and two RecyclerViews for the queue and the history.
 */
package epic.video.downloader.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.video.downloader.R;
import epic.video.downloader.adapters.DatabaseAdapter;
import epic.video.downloader.adapters.HistoryAdapter;
import epic.video.downloader.adapters.ListViewDownloadAdapter;
import epic.video.downloader.entitys.VideoFile;
import epic.video.downloader.util.VideoControl;
import epic.video.downloader.videodownloader.activity.MainActivityVideoDownloder;
import epic.video.downloader.videodownloader.adapter.queueAdapter;
import epic.video.downloader.videodownloader.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the video files of the download folder, the download queue and the history.
 */
public class DownloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // When no directory preference is saved, the folder falls back to the external storage
        // root joined with the foldername string.
        String folder = getSharedPreferences(getString(R.string.pref_appname), MODE_PRIVATE)
                .getString(getString(R.string.pref_dir),
                        Environment.getExternalStorageDirectory() + File.separator + getString(R.string.foldername));
        ArrayList<VideoFile> videos = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, and the check below then
        // leaves the file list empty instead of failing.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                // isVideoUrl ignores case, so "a.MP4" is listed, while "notes.txt" and subfolders
                // are skipped.
                if (file.isFile() && TextUtil.isVideoUrl(file.getName())) {
                    String name = file.getName();
                    // The video-extension match needs a dot, so lastIndexOf never returns -1 here:
                    // "holiday.mp4" gives "holiday". Each file's duration is read from its
                    // metadata while the screen is created.
                    videos.add(new VideoFile(name.substring(0, name.lastIndexOf('.')), file.getAbsolutePath(),
                            file.length(), file.lastModified(), VideoControl.getDuration(this, Uri.fromFile(file))));
                }
            }
        }
        ListView listVideos = findViewById(R.id.listVideos);
        listVideos.setAdapter(new ListViewDownloadAdapter(this, videos));

        RecyclerView listQueue = findViewById(R.id.listQueue);
        listQueue.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets a copy of the shared id list rather than the static list itself.
        listQueue.setAdapter(new queueAdapter(this, new ArrayList<Long>(MainActivityVideoDownloder.downloadid)));

        RecyclerView listHistory = findViewById(R.id.listHistory);
        listHistory.setLayoutManager(new LinearLayoutManager(this));
        listHistory.setAdapter(new HistoryAdapter(this, new DatabaseAdapter(this).getHistory()));
    }
}
