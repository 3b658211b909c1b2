package epic.video.downloader.videodownloader.utils;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;

public class UrlUtil {

    /**
     * The file extension of a mime type with its dot, such as ".mp4" for "video/mp4", or null when
     * the type is unknown.
     */
    public static String getExtension(String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? null : "." + extension;
    }

    /**
     * The desktop browser's user agent for "Desktop", else a mobile one.
     */
    public static String getUserAgent(String type) {
        if (type.equalsIgnoreCase("Desktop")) {
            return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
        }
        return "Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36";
    }

    /**
     * The entries of an m3u8 playlist: each line that is neither empty nor a # tag.
     */
    public static ArrayList<String> findM3u8Links(String playlist) {
        ArrayList<String> links = new ArrayList<>();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                links.add(line);
            }
        }
        return links;
    }

    /**
     * The last path segment of an address, without query, fragment or scheme and host.
     */
    private static String lastSegment(String url) {
        String path = url.replaceFirst("^[A-Za-z]+:(\\\\?/){2}", "").replaceFirst("[?#].*$", "");
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(slash + 1);
    }

    /**
     * The file name of an address without its extension, such as "clip" for
     * "http://host/a/clip.mp4?x=1"; "" when the address names no file.
     */
    public static String getFileName(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The extension of an address's file with its dot, such as ".mp4"; "" when it has none.
     */
    public static String getFileExtension(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The first http or https address in a text, or "" when there is none.
     */
    public static String findUrl(String text) {
        return TextUtil.findMatch(text, "(https?://[^\\s\"'<>]+)");
    }
}
