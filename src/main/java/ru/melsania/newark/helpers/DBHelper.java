/*
 * Defines the SQLite database that caches news items: one table whose column names are public
 * constants shared with the code that reads and writes it. The platform helper calls onCreate when
 * the database file is new and onUpgrade when the stored version is lower than DB_VERSION.
 */
package ru.melsania.newark.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DBHelper extends SQLiteOpenHelper
{
    /**
     * Raising this runs onUpgrade on existing installs, and that discards all cached news.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "SiteReader";
    public static final String TABLE_NEWS = "news";
    public static final String TABLE_NEWS_ID = "id";
    public static final String TABLE_NEWS_TITLE = "title";
    public static final String TABLE_NEWS_LINK = "link";
    public static final String TABLE_NEWS_DESCRIPTION = "description";
    public static final String TABLE_NEWS_CONTENT = "content";
    public static final String TABLE_NEWS_ENCLOSURE = "enclosure";
    public static final String TABLE_NEWS_DATE = "date";
    public static final String TABLE_NEWS_RSS_NAME = "rss_name";
    public static final String TABLE_NEWS_RSS_ICO = "rss_ico";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column aliases SQLite's rowid, so inserts that omit it get a new id. The declared
        // type LONG gives date NUMERIC affinity, which keeps millisecond values as integers so
        // they order numerically.
        db.execSQL("create table " + TABLE_NEWS + " (" + TABLE_NEWS_ID + " integer primary key," + TABLE_NEWS_TITLE  + " text," + TABLE_NEWS_LINK  + " text," + TABLE_NEWS_DESCRIPTION  + " text," + TABLE_NEWS_CONTENT  + " text," + TABLE_NEWS_ENCLOSURE  + " text," + TABLE_NEWS_DATE  + " LONG," + TABLE_NEWS_RSS_NAME  + " text," + TABLE_NEWS_RSS_ICO  + " text" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
        onCreate(db);
    }
}
