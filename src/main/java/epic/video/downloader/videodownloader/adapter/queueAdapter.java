package epic.video.downloader.videodownloader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import epic.video.downloader.R;
import epic.video.downloader.videodownloader.activity.MainActivityVideoDownloder;
import epic.video.downloader.videodownloader.utils.TextUtil;

import java.util.ArrayList;

/**
 * Lists queued DownloadManager ids and shows live progress for each row.
 */
public class queueAdapter extends RecyclerView.Adapter<queueAdapter.ViewHolder> {

    private ArrayList<Long> mData;
    Activity activity;
    /**
     * Titles longer than this many characters are cut to their first 19.
     */
    private int rmCharacter = 19;

    // data is passed into the constructor
    public queueAdapter(Activity actv ,ArrayList<Long> data) {
        this.mData = data;
        activity = actv ;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_downloader_item_queue_videos_new, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Returns null when the URL has no extension or the extension is unknown to MimeTypeMap.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
        }
        return type;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Any exception while binding leaves the row with its previous or default contents.
        try{
            Long downloadid = mData.get(position);

            // The row's earlier poll thread stops, so that only this download writes to it.
            if (holder.poller != null) {
                holder.poller.interrupt();
            }
            holder.poller = downloadOnProgress(holder.title,  holder.path,  holder.progress,  holder.megabyte,  holder.percentage,downloadid,activity,position);

        }catch (Exception e){
        }

    }

    // a recycled row stops polling until it is bound again
    @Override
    public void onViewRecycled(ViewHolder holder) {
        if (holder.poller != null) {
            holder.poller.interrupt();
        }
    }

    /**
     * Each bind starts its own thread that polls this download until it succeeds, fails, is gone
     * from DownloadManager or the thread is interrupted. An exception inside the loop also ends
     * the thread.
     */
    Thread downloadOnProgress(TextView title, TextView path,  ProgressBar progress, TextView megabyte, TextView percentage ,Long downloadid,Activity activity,int pos ){

        Thread poller = new Thread(new Runnable(){
            public  void run(){
                try {

                    while (true) {

                        DownloadManager manager = (DownloadManager)  activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query getTheByte = new DownloadManager.Query();
                        getTheByte.setFilterById(downloadid);
                        Cursor cursor = manager.query(getTheByte);
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            removeDownload(downloadid);
                            break;
                        }

                        long bytes_so_far = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total_size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        String fileTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        Log.d("JJJJJ", "JJJJJJJS" +cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));

                        Log.d("JJJJJ", "JJJJJJJSSSS" +pos);
                        // A finished or failed download is taken out of both this list and the
                        // shared id list, and polling stops.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            cursor.close();
                            removeDownload(downloadid);
                            break;
                        }

                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            cursor.close();
                            removeDownload(downloadid);
                            break;
                        }

                        // Uses long math so bytes*100 cannot overflow int. For example, 30,000,000
                        // bytes gives 3,000,000,000. With 5,000,000 of 20,000,000 bytes the result
                        // is 25. A total not yet known (0 or -1) gives 0.
                        final int dl_progress = total_size > 0 ? (int) (bytes_so_far * 100 / total_size) : 0;
                        // Views may only be changed on the main thread, so the values read here
                        // are posted to it.
                        activity.runOnUiThread(new Runnable() { public   @SuppressLint("SetTextI18n")
                        void run() {

                            title.setText(fileTitle.length() > rmCharacter ? fileTitle.substring(0,rmCharacter) : fileTitle);
                            path.setText(localUri);
                            megabyte.setText(TextUtil.progressText(dl_progress,total_size));
                            percentage.setText(String.valueOf(dl_progress)+"%");
                            progress.setProgress(dl_progress);
                        }
                        });

                        // Closed after each poll because a new cursor is queried on every pass.
                        cursor.close();
                        // A pause between polls, so that the posted updates do not flood the main thread.
                        Thread.sleep(250);
                    }

                } catch (Exception e) {
                    e.getMessage();
                }

            }
        });
        poller.start();
        return poller;
    }

    /**
     * Takes a download off this list, at the position it has now, and off the shared id list. It
     * runs on the main thread, since the list's views may only be changed there.
     */
    void removeDownload(final Long downloadid) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                int pos = mData.indexOf(downloadid);
                if (pos >= 0) {
                    mData.remove(pos);
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos, mData.size());
                }
                MainActivityVideoDownloder.downloadid.remove(downloadid);
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card_view ;
        TextView title ;
        TextView path ;
        LinearLayout remover;
        LinearLayout linPause;
        TextView megabyte ;
        TextView percentage;
        ProgressBar progress;
        Thread poller;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            path = itemView.findViewById(R.id.path);
            megabyte = itemView.findViewById(R.id.megabyte);
            percentage = itemView.findViewById(R.id.percentage);
            progress = itemView.findViewById(R.id.progress);
            remover = itemView.findViewById(R.id.remover);
            linPause = itemView.findViewById(R.id.linPause);
            remover.setOnClickListener(this);
            progress.setProgress(0);
            // A max of 100 lets the percentage from downloadOnProgress be used directly.
            progress.setMax(100);

            linPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system downloads screen instead of pausing in place.
                    Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    activity.startActivity(intent);
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (R.id.remover ==view.getId()){
                try{

                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    Long downloadid = mData.get(getAdapterPosition());
                    // DownloadManager.remove cancels the download and deletes any partial file.
                    downloadManager.remove(downloadid);
                    removeDownload(downloadid);

                }catch (Exception e){}
            }
        }
    }

}
