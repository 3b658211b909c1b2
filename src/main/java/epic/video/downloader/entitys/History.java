package epic.video.downloader.entitys;

/**
 * One row of the history table: a downloaded address and the text kept in its date column.
 */
public class History {

    private String _id;
    private String date;
    private String link;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
