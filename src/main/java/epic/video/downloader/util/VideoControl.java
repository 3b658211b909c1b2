/*
 * Reads a video's length in milliseconds with MediaMetadataRetriever and formats a millisecond
 * count as a zero-padded hours:minutes:seconds string.
 */
package epic.video.downloader.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class VideoControl {

    public static long getDuration(Context context, Uri videoUri){
        long duration = 0;
        // Any failure returns 0. This includes an unreadable source, and a missing duration entry,
        // where parseLong(null) throws. The retriever is released either way.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context,videoUri);

            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            duration = Long.parseLong(time);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration ;
    }

    /**
     * Splits the count into whole seconds, minutes and hours, for example 3,723,000 ms gives 3723
     * s, so 3 seconds, 62 minutes kept as 2, and 1 hour, giving "01:02:03". Hours are not wrapped,
     * so 100 hours prints as "100".
     */
    public static String getDurationInSecond(long millliseconds) {
        long second = (millliseconds / 1000) % 60;
        long minute = (millliseconds/ (1000 * 60)) % 60;
        long hour = millliseconds / (1000 * 60 * 60);

        String time =
                (hour < 10 ? "0" + Long.toString(hour) : Long.toString(hour))
                        + ":" + (minute < 10 ? "0" + Long.toString(minute) : Long.toString(minute))
                        + ":" + (second < 10 ? "0" + Long.toString(second) : Long.toString(second));

        return time ;
    }
}
