/*
 * Shows history rows in a RecyclerView, each with a delete control and a download control.
 * Deleting removes the row from the database through DatabaseAdapter.deleteId and then from the
 * in-memory list, and sends notifications so later rows rebind. Downloading first checks the
 * storage write permission. When it is granted, the link is queued with the system
 * DownloadManager; the returned download id and file name go into the manager table, and the link
 * and its host are written as a new history row.
 */
package epic.video.downloader.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import epic.video.downloader.R;
import epic.video.downloader.entitys.History;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private ArrayList<History> histories;
    private DatabaseAdapter adapter;
    private Context context;
    private SimpleDateFormat format;
    private DownloadManager downloadManager;
    /**
     * Holds the id from the most recent enqueue, and stays -1 until the first download.
     */
    private long enqueueId = -1;
    private DatabaseAdapter databaseAdapter ;

    public HistoryAdapter(Context context, ArrayList<History> histories) {
        this.context = context;
        this.histories = histories;
        adapter = new DatabaseAdapter(context);
        format = new SimpleDateFormat("MMM dd, yyyy");
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        databaseAdapter = new DatabaseAdapter(context);
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_history1, viewGroup, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder viewHolder, final int i) {

        // Listeners are set on every bind and capture this position and item, so a recycled holder
        // acts on the row it now shows.
        final History history = histories.get(i);
        viewHolder.tvLink.setText(history.getLink());
        viewHolder.tvUrl.setText(history.getDate());
        viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The database row goes first, then the list entry. If the delete throws, deleteId
                // returns -1, but the list entry is still removed.
                adapter.deleteId(history.get_id());
                remove(i);

            }
        });
        viewHolder.imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkPermissionDownloader(context)) {
                    downloadFile(history.getLink());
                }
            }
        });
    }
    /**
     * Needs an Activity context because of the casts below. It returns true only when the
     * permission is already granted. Otherwise both branches ask for it with request code 102 and
     * return false, so that tap downloads nothing and the user must tap again after granting.
     */
    public boolean checkPermissionDownloader(Context activity) {

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions((Activity) activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);

            } else {

                ActivityCompat.requestPermissions((Activity) activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
                // app-defined int constant

            }
            return false;
        } else {
            return true;
        }
    }

    SimpleDateFormat sdf;

    /**
     * Saves into an Epic Video Download folder at the root of external storage, creating the
     * folder if it is absent. The file name is "My Video " plus a timestamp down to the second
     * plus ".mp4", so it does not depend on the URL.
     */
    public void downloadFile(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "Epic Video Download");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format(new Date());
        String title = "My Video " + timeStamp;
        String fileName = title + ".mp4";
        request.setTitle(fileName);
        request.setMimeType("video/mp4");
        request.setDestinationUri(Uri.parse("file://"
                + Environment.getExternalStorageDirectory()
                + File.separator + "Epic Video Download" +
                File.separator + fileName));
        request.allowScanningByMediaScanner();
        // Hidden visibility means the system shows no notification for this download.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        enqueueId = downloadManager.enqueue(request);
        // The enqueue id is stored as text so deleteQueueDownload can match it later. The new
        // history row is written to the database only and is not added to this adapter's list.
        databaseAdapter.insertManager(enqueueId+"",fileName);
        databaseAdapter.insertHistory(url,Uri.parse(url).getAuthority());
    }

    public void remove(int i) {
        histories.remove(i);
        notifyItemRemoved(i);
        // Rebinding from i to the end refreshes the positions captured by later rows' click
        // listeners. Without it, those rows would keep their old, now shifted index.
        notifyItemRangeChanged(i, histories.size());
    }

    @Override
    public int getItemCount() {
        Log.i("aaaaaaaa", "aaaaaaa" + histories.size());
        return histories.size();
    }

    /**
     * Each holder looks up its four views once, when it is created, and binding reuses them.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView tvLink;
        private TextView tvUrl;
        private RelativeLayout imgDelete;
        private LinearLayout imgDownload;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLink = itemView.findViewById(R.id.tv_link);
            tvUrl = itemView.findViewById(R.id.tv_url);
            imgDelete = itemView.findViewById(R.id.rl_delete);
            imgDownload = itemView.findViewById(R.id.ll_finish);
        }
    }
}
