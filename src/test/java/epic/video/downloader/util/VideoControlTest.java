/*
 * Checks how VideoControl reads a video's length from its metadata and prints milliseconds as
 * hours, minutes and seconds. Robolectric's shadow retriever returns the metadata or exception
 * that is registered for each data source.
 */
package epic.video.downloader.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoControlTest {

    @Test
    public void durationIsReadFromTheMetadataAndZeroWhenUnreadable() {
        Context context = RuntimeEnvironment.getApplication();
        Uri known = Uri.parse("file:///videos/known.mp4");
        Uri untimed = Uri.parse("file:///videos/untimed.mp4");
        Uri broken = Uri.parse("file:///videos/broken.mp4");
        // known carries a duration. untimed carries only a title, so its duration key is missing.
        // broken throws when it is opened. The last two must both give 0.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, known),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, untimed),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "no length");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(context, broken),
                new IllegalArgumentException("unreadable"));

        assertEquals(3725000, VideoControl.getDuration(context, known));
        assertEquals(0, VideoControl.getDuration(context, untimed));
        assertEquals(0, VideoControl.getDuration(context, broken));
    }

    @Test
    public void millisecondsPrintAsHoursMinutesSeconds() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s. 999 ms truncates to 0 s. 360000000 ms is
        // 100 h, which shows that hours are not capped at two digits.
        assertEquals("01:02:05", VideoControl.getDurationInSecond(3725000));
        assertEquals("00:00:00", VideoControl.getDurationInSecond(999));
        assertEquals("100:00:00", VideoControl.getDurationInSecond(360000000));
    }
}
