package epic.video.downloader.videodownloader.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    private static final Pattern VIDEO_URL = Pattern.compile(
            "^[^?#]+\\.(mp4|m4v|webm|3gp|mkv|mov|avi|flv|wmv|mpg|mpeg)([?#].*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 of the first match of regex in text, or "" when there is none.
     */
    public static String findMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Group 1 of every match of regex in text, in order.
     */
    public static ArrayList<String> findAllMatches(String text, String regex) {
        ArrayList<String> matches = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            matches.add(matcher.group(1));
        }
        return matches;
    }

    /**
     * Makes the quotes of page text plain double quotes, so that links in attributes, entities and
     * escaped script strings are all found by a search for quoted links. "\/" stays as it is.
     */
    public static String cleanHtml(String html) {
        if (html == null) {
            return "";
        }
        return html.replace("\\\"", "\"").replace("&quot;", "\"").replace("&#34;", "\"")
                .replace("'", "\"").replace("&amp;", "&");
    }

    /**
     * True when the address's path, before any query or fragment, ends in a video extension.
     */
    public static boolean isVideoUrl(String url) {
        return url != null && VIDEO_URL.matcher(url).matches();
    }

    /**
     * A default file name from the current time, such as "video_20261217_173813".
     */
    public static String defaultFileName() {
        return "video_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * The downloaded and total megabytes, such as "5.00 MB / 20.00 MB" for 25 percent of
     * 20,971,520 bytes.
     */
    public static String progressText(int percent, long totalBytes) {
        DecimalFormat format = new DecimalFormat("0.00");
        double total = totalBytes / (1024.0 * 1024.0);
        return format.format(total * percent / 100) + " MB / " + format.format(total) + " MB";
    }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String clipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    /**
     * A size in bytes in 1024-based units with two decimals, such as "1.50 MB".
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + " MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + " GB";
    }
}
