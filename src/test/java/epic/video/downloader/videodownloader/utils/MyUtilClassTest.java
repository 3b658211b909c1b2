package epic.video.downloader.videodownloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The address, link and name rules that browsing, the link search and the download dialog rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MyUtilClassTest {

    @Test
    public void matchesTakeGroupOneAndEmptyWhenNone() {
        assertEquals("clip", MyUtilClass3.findMatch("https://vimeo.com/a/clip", "(((?!/).)+)$"));
        assertEquals("", MyUtilClass3.findMatch("just words", "((http(s)?://)?(.+?\\.)?[^\\s]+\\.[A-Za-z]{1,7}(/)?)"));
        assertEquals(Arrays.asList("a", "b"), MyUtilClass3.findAllMatches("x=a; x=b;", "x=(\\w)"));
    }

    @Test
    public void cleanHtmlLetTheLinkSearchFindEveryQuotedMp4() {
        String page = "<video src='http://h/a.mp4'></video><div data-v=\"{&quot;u&quot;:&quot;http://h/b.mp4?x=1&amp;y=2&quot;}\">"
                + "<script>var s = \"{\\\"u\\\":\\\"http:\\/\\/h\\/c.mp4\\\"}\";</script><a href=\"http://h/page.html\">";
        assertEquals(Arrays.asList("http://h/a.mp4", "http://h/b.mp4?x=1&y=2", "http:\\/\\/h\\/c.mp4"),
                MyUtilClass3.findAllMatches(MyUtilClass3.cleanHtml(page), "\"(http([^\"]+)?\\.mp4([^\"]+)?)\""));
    }

    @Test
    public void videoUrlsAreTheAddressesOfVideoFiles() {
        assertTrue(MyUtilClass3.isVideoUrl("http://h/v/clip.MP4"));
        assertTrue(MyUtilClass3.isVideoUrl("https://h/clip.webm?token=1#t=3"));
        assertFalse(MyUtilClass3.isVideoUrl("http://h/watch?file=clip.mp4"));
        assertFalse(MyUtilClass3.isVideoUrl("http://h/clip.mp4.html"));
        assertFalse(MyUtilClass3.isVideoUrl("http://h/"));
    }

    @Test
    public void fileNamesAndExtensionsComeFromTheAddressPath() {
        assertEquals("clip", MyUtilClassD.m41a("http://h/a/clip.mp4?x=1.2"));
        assertEquals(".mp4", MyUtilClassD.m43b("http://h/a/clip.mp4?x=1.2"));
        assertEquals("c", MyUtilClassD.m41a("http:\\/\\/h\\/c.mp4"));
        assertEquals("", MyUtilClassD.m41a("http://h.com"));
        assertEquals("", MyUtilClassD.m43b("http://h.com/watch"));
        assertTrue(MyUtilClass3.m7a().matches("video_\\d{8}_\\d{6}"));
    }

    @Test
    public void addressesAreFoundInTextAndEmptyWhenNone() {
        assertEquals("https://h/p?q=1", MyUtilClassD.m45d("see https://h/p?q=1 now"));
        assertEquals("", MyUtilClassD.m45d("h/p.mp4"));
        assertEquals("", MyUtilClassD.m45d(""));
    }

    @Test
    public void sizesAndProgressUse1024BasedUnits() {
        assertEquals("1.50 MB", MyUtilClass3.m10a(1572864));
        assertEquals("0.50 KB", MyUtilClass3.m10a(512));
        assertEquals("5.00 MB / 20.00 MB", MyUtilClass3.m8a(25, 20971520));
    }

    @Test
    public void mimeTypesGiveExtensionsWithTheirDot() {
        assertEquals(".mp4", MyUtilClassD.getExtension("video/mp4"));
        assertNull(MyUtilClassD.getExtension("application/x-no-such-type"));
        assertTrue(MyUtilClassD.getUserAgent("Desktop").contains("Macintosh"));
        assertTrue(MyUtilClassD.getUserAgent("mobile").contains("Mobile"));
    }
}
