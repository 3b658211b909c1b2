package epic.video.downloader.entitys;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A downloaded video file. The name is the file name without its extension; the type is the
 * extension, read from the path.
 */
public class VideoFile {

    private String name;
    private String path;
    private long fileSize;
    private long lastModified;
    private long duration;

    public VideoFile(String name, String path, long fileSize, long lastModified, long duration) {
        this.name = name;
        this.path = path;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Names longer than length are cut to their first length characters, followed by "...".
     */
    public String getNameByLength(int length) {
        return name.length() > length ? name.substring(0, length) + "..." : name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getLastModifiedString() {
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date(lastModified));
    }

    public long getDuration() {
        return duration;
    }
}
