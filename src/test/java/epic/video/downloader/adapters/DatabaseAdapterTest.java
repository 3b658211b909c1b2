/*
 * Exercises DatabaseAdapter against Robolectric's SQLite. The tests cover history order, deleting
 * one row or all rows, queue rows keyed by download id, and opening a version-1 file that holds
 * only the history table. Each test runs with a fresh application, so the database starts empty.
 */
package epic.video.downloader.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import epic.video.downloader.entitys.History;
import epic.video.downloader.entitys.QueueDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    private final DatabaseAdapter database = new DatabaseAdapter(RuntimeEnvironment.getApplication());

    @Test
    public void historyIsListedAndDeletedOneRowOrAllRows() {
        // The second argument is stored in the date column, as the assertion on getDate below
        // shows.
        database.insertHistory("http://a.com/1.mp4", "a.com");
        database.insertHistory("http://b.com/2.mp4", "b.com");
        database.insertHistory("http://c.com/3.mp4", "c.com");

        ArrayList<History> rows = database.getHistory();
        assertEquals(3, rows.size());
        assertEquals("http://a.com/1.mp4", rows.get(0).getLink());
        assertEquals("a.com", rows.get(0).getDate());

        // deleteId returns the number of rows removed: 1 the first time, then 0 for the same id.
        assertEquals(1, database.deleteId(rows.get(0).get_id()));
        assertEquals(0, database.deleteId(rows.get(0).get_id()));
        assertEquals("http://b.com/2.mp4", database.getHistory().get(0).getLink());

        // The test pins deleteAll's results: 1 when it clears the remaining rows, and -1 when the
        // table is already empty.
        assertEquals(1, database.deleteAll());
        assertEquals(0, database.getHistory().size());
        assertEquals(-1, database.deleteAll());
    }

    @Test
    public void queueRowsAreDeletedByTheirDownloadId() {
        database.insertManager("41", "a.mp4");
        database.insertManager("42", "b.mp4");

        assertEquals(1, database.deleteQueueDownload("41"));
        assertEquals(0, database.deleteQueueDownload("41"));
        ArrayList<QueueDownload> queue = database.getDownloadQueue();
        assertEquals(1, queue.size());
        assertEquals("42", queue.get(0).getDownloadId());
        assertEquals("b.mp4", queue.get(0).getName());
    }

    @Test
    public void anUpgradeKeepsTheHistoryAndMakesTheMissingTables() {
        // A database file is written by hand under the name DatabaseAdapter opens, holding only
        // the history table.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("downloader_manager", 0, null);
        old.execSQL("CREATE TABLE history(_id INTEGER PRIMARY KEY AUTOINCREMENT,date varchar(50),link text)");
        old.execSQL("INSERT INTO history(date, link) VALUES (?, ?)", new Object[]{"a.com", "http://a.com/1.mp4"});
        // Version 1 is below the adapter's version, so the next open runs the upgrade path on this
        // file.
        old.setVersion(1);
        old.close();

        assertEquals("http://a.com/1.mp4", database.getHistory().get(0).getLink());
        // The insert returns a positive row id only if the upgrade created the manager table.
        assertTrue(database.insertManager("41", "a.mp4") > 0);
        assertEquals("41", database.getDownloadQueue().get(0).getDownloadId());
    }
}
