/*
 * Keeps a small SQLite store named downloader_manager, at schema version 2, with three tables: a
 * history table of links, a manager table that maps download-service ids to file names, and a
 * bookmark table. Each public method gets the database from the inner helper, which creates the
 * tables on first open. It then runs one insert, query or delete and maps any rows to History or
 * QueueDownload objects. Ids cross this API as strings, and the three delete methods turn any
 * exception into a return of -1.
 */
package epic.video.downloader.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import epic.video.downloader.entitys.History;
import epic.video.downloader.entitys.QueueDownload;

import java.util.ArrayList;

public class DatabaseAdapter {

    /**
     * Every read and write goes through this one helper, which opens the database on the first
     * get…Database call and keeps that connection for later calls.
     */
    private DatabaseAdapter.DatabaseHelper databaseHelper;
    public DatabaseAdapter(Context context) {
        databaseHelper = new DatabaseAdapter.DatabaseHelper(context);
    }
    class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "downloader_manager";
        private Context context;
        private static final String CREATE_HISTORY = "CREATE TABLE history(_id INTEGER PRIMARY KEY AUTOINCREMENT,date varchar(50),link text)";
        private static final String CREATE_DOWNLOAD = "CREATE TABLE manager(_id INTEGER PRIMARY KEY AUTOINCREMENT,download_id varchar(50),name varchar(35))";
        private static final String CREATE_BOOKMARK = "CREATE TABLE bookmark(_id INTEGER PRIMARY KEY AUTOINCREMENT,link text)";

        public DatabaseHelper(Context context) {
            // With version 2, a brand-new install gets onCreate, and a database that was created
            // at version 1 gets onUpgrade the next time it is opened.
            super(context, DATABASE_NAME, null, 2);
            this.context = context;
        }
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Any exception is swallowed. Each CREATE TABLE has its own try, so a table that
            // already exists does not keep the others from being made.
            for (String create : new String[]{CREATE_HISTORY, CREATE_DOWNLOAD, CREATE_BOOKMARK}) {
                try {
                    db.execSQL(create);
                } catch (Exception e) {

                }
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // Upgrading just re-runs the CREATE statements and drops nothing, so existing rows
                // survive a version change and missing tables are made.
                onCreate(db);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the new row id, or -1 if the insert fails. download_id holds the download service's
     * id as text, so deleteQueueDownload can later match it exactly.
     */
    public long insertManager(String id , String name){
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("download_id",id);
        values.put("name",name);
        return db.insert("manager", null, values);
    }

    /**
     * The domain argument is stored in the date column, and getHistory reads it back through
     * History.setDate, so callers see the domain as the row's date.
     */
    public void insertHistory(String link,String domain){
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date",domain);
        values.put("link",link);
        db.insert("history", null, values);

    }
    public ArrayList<History> getHistory(){
        ArrayList<History> histories = new ArrayList<>();

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them. An empty
        // table yields an empty list, not null.
        Cursor cursor=db.rawQuery("SELECT * FROM history",null);

        while(cursor.moveToNext()){
            History history= new History();
            history.setDate(cursor.getString(cursor.getColumnIndex("date")));
            history.set_id(cursor.getString(cursor.getColumnIndex("_id")));
            history.setLink(cursor.getString(cursor.getColumnIndex("link")));
            histories.add(history);
        }
        cursor.close();
        return histories;
    }

    /**
     * Returns the number of rows deleted: 1 for a matching _id, 0 when none matches, or -1 if
     * opening the database or deleting throws.
     */
    public long deleteId(String id){
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            return db.delete("history", "_id = ?", new String[]{id});
        }catch (Exception e){

        }
        return -1;
    }

    /**
     * Walks a query over history and deletes each row by its _id. It returns the count from the
     * last delete only, so the result is 1 when rows existed and -1 when the table was empty or
     * anything threw.
     */
    public long deleteAll(){
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM history", null);
            long delete = -1;
            while (cursor.moveToNext()) {
                History history = new History();
                history.setDate(cursor.getString(cursor.getColumnIndex("date")));
                history.set_id(cursor.getString(cursor.getColumnIndex("_id")));
                history.setLink(cursor.getString(cursor.getColumnIndex("link")));
                delete = db.delete("history", "_id = ?", new String[]{history.get_id()});

            }
            cursor.close();
            return delete;
        }catch (Exception e){
        }
        return -1;
    }

    /**
     * _id is the local row key, while download_id is the download service's id; both are read as
     * strings.
     */
    public ArrayList<QueueDownload> getDownloadQueue(){
        ArrayList<QueueDownload>downloads=new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT * FROM manager",null);
        while (cursor.moveToNext()){
            QueueDownload queueDownload=new QueueDownload();
            queueDownload.setName(cursor.getString(cursor.getColumnIndex("name")));
            queueDownload.setId(cursor.getString(cursor.getColumnIndex("_id")));
            queueDownload.setDownloadId(cursor.getString(cursor.getColumnIndex("download_id")));
            downloads.add(queueDownload);
        }
        cursor.close();
        return downloads;
    }

    /**
     * Matches on download_id, not _id, so the argument must be the service id that was given to
     * insertManager.
     */
    public long deleteQueueDownload(String id){
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            return db.delete("manager", "download_id = ?", new String[]{id});
        }catch (Exception e){
        }
        return -1;
    }

}
