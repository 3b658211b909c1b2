/*
 * Checks the TextUtil and UrlUtil helpers with fixed inputs. The cases cover pattern matching,
 * HTML cleaning, video-address detection, name and extension extraction, address finding, size and
 * progress text, and MIME-type and user-agent lookups.
 */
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
public class UtilTest {

    @Test
    public void matchesTakeGroupOneAndEmptyWhenNone() {
        // findMatch returns group one of the first match. The pattern takes the run of non-slash
        // characters at the end, which is "clip".
        assertEquals("clip", TextUtil.findMatch("https://vimeo.com/a/clip", "(((?!/).)+)$"));
        // The text has no dotted token ending in letters, so findMatch returns an empty string.
        assertEquals("", TextUtil.findMatch("just words", "((http(s)?://)?(.+?\\.)?[^\\s]+\\.[A-Za-z]{1,7}(/)?)"));
        // findAllMatches collects group one of every match in order.
        assertEquals(Arrays.asList("a", "b"), TextUtil.findAllMatches("x=a; x=b;", "x=(\\w)"));
    }

    @Test
    public void cleanHtmlLetTheLinkSearchFindEveryQuotedMp4() {
        String page = "<video src='http://h/a.mp4'></video><div data-v=\"{&quot;u&quot;:&quot;http://h/b.mp4?x=1&amp;y=2&quot;}\">"
                + "<script>var s = \"{\\\"u\\\":\\\"http:\\/\\/h\\/c.mp4\\\"}\";</script><a href=\"http://h/page.html\">";
        // cleanHtml turns the single quotes around a.mp4 into double quotes and decodes &quot; and
        // &amp;, so the attribute yields b with a plain "&". The script's escaped quotes become
        // plain quotes, but its escaped slashes stay. The html link is not matched because it does
        // not contain ".mp4".
        assertEquals(Arrays.asList("http://h/a.mp4", "http://h/b.mp4?x=1&y=2", "http:\\/\\/h\\/c.mp4"),
                TextUtil.findAllMatches(TextUtil.cleanHtml(page), "\"(http([^\"]+)?\\.mp4([^\"]+)?)\""));
    }

    @Test
    public void videoUrlsAreTheAddressesOfVideoFiles() {
        // The extension check ignores letter case, the query and the fragment. The extension must
        // end the path, so an extension in a query parameter or before ".html" does not count.
        assertTrue(TextUtil.isVideoUrl("http://h/v/clip.MP4"));
        assertTrue(TextUtil.isVideoUrl("https://h/clip.webm?token=1#t=3"));
        assertFalse(TextUtil.isVideoUrl("http://h/watch?file=clip.mp4"));
        assertFalse(TextUtil.isVideoUrl("http://h/clip.mp4.html"));
        assertFalse(TextUtil.isVideoUrl("http://h/"));
    }

    @Test
    public void fileNamesAndExtensionsComeFromTheAddressPath() {
        // Name and extension come from the last path segment, so the dot in the query is ignored.
        assertEquals("clip", UrlUtil.getFileName("http://h/a/clip.mp4?x=1.2"));
        assertEquals(".mp4", UrlUtil.getFileExtension("http://h/a/clip.mp4?x=1.2"));
        // Escaped slashes still separate path segments.
        assertEquals("c", UrlUtil.getFileName("http:\\/\\/h\\/c.mp4"));
        assertEquals("", UrlUtil.getFileName("http://h.com"));
        assertEquals("", UrlUtil.getFileExtension("http://h.com/watch"));
        assertTrue(TextUtil.defaultFileName().matches("video_\\d{8}_\\d{6}"));
    }

    @Test
    public void addressesAreFoundInTextAndEmptyWhenNone() {
        // The address is cut out of the surrounding words and ends at the space.
        assertEquals("https://h/p?q=1", UrlUtil.findUrl("see https://h/p?q=1 now"));
        // Text without a scheme is not taken as an address.
        assertEquals("", UrlUtil.findUrl("h/p.mp4"));
        assertEquals("", UrlUtil.findUrl(""));
    }

    @Test
    public void sizesAndProgressUse1024BasedUnits() {
        // 1572864 / 1024² = 1.5, so the result is 1.50 MB. 512 bytes is under 1024², so it is
        // shown as 512 / 1024 = 0.50 KB.
        assertEquals("1.50 MB", TextUtil.formatSize(1572864));
        assertEquals("0.50 KB", TextUtil.formatSize(512));
        // 25 percent of 20971520 bytes is 5242880 bytes. Both values are shown in MB: 5.00 of
        // 20.00.
        assertEquals("5.00 MB / 20.00 MB", TextUtil.progressText(25, 20971520));
    }

    @Test
    public void mimeTypesGiveExtensionsWithTheirDot() {
        assertEquals(".mp4", UrlUtil.getExtension("video/mp4"));
        // An unknown MIME type gives null, not an empty extension.
        assertNull(UrlUtil.getExtension("application/x-no-such-type"));
        assertTrue(UrlUtil.getUserAgent("Desktop").contains("Macintosh"));
        assertTrue(UrlUtil.getUserAgent("mobile").contains("Mobile"));
    }
}
