package epic.video.downloader.entitys;

/**
 * One row of the manager table: a queued DownloadManager id and its file name.
 */
public class QueueDownload {

    private String id;
    private String downloadId;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
