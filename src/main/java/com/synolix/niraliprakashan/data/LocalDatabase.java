/*
 * Keeps one SQLiteOpenHelper per application context over the store's cache database, which holds
 * a top-sold product table and a category table. Callers write through execute or insertRows and
 * read with query, which returns every column of each row as a string map. needsReset opens the
 * file directly to compare its stored version with DATABASE_VERSION. reset closes the helper,
 * deletes the file and reopens it so that onCreate builds the tables again.
 */
package com.synolix.niraliprakashan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;

/**
 * The app's SQLite database, holding the store's cache tables. The database records the version
 * that it was made with; an older one is reset, not upgraded.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "synolix.db";
    /**
     * Raising this makes needsReset report true for any database file made at a lower version.
     */
    public static final int DATABASE_VERSION = 2;

    private static LocalDatabase instance;

    private final Context context;

    private LocalDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * One instance for the application context.
     */
    public static synchronized LocalDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is replaced only when the application context differs, so callers passing
        // an Activity still share one helper.
        if (instance == null || instance.context != appContext) {
            instance = new LocalDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS listing_top_sold_products(id INTEGER PRIMARY KEY,product_id TEXT,image TEXT,name TEXT,price_1 TEXT,price_2 TEXT,href TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS store_category(id INTEGER PRIMARY KEY,name TEXT,parent_name TEXT,url TEXT,level INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate's statements use IF NOT EXISTS, so an upgrade leaves existing tables and rows
        // untouched and only adds missing tables.
        onCreate(db);
    }

    public void execute(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Inserts all rows in one transaction.
     */
    public void insertRows(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        // The batch commits together: if the loop throws, endTransaction runs without
        // setTransactionSuccessful, and none of the rows are kept.
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                db.insert(table, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every column of each row, for an SQL tail such as " WHERE level = 0"; a limit of -1 means
     * no limit.
     */
    public List<HashMap<String, String>> query(String table, String where, String[] args, int limit) {
        // where is appended as-is, so it must start with a space. Table "store_category", where "
        // WHERE level = ?" and limit 5 give "SELECT * FROM store_category WHERE level = ? LIMIT
        // 5".
        String sql = "SELECT * FROM " + table + (where != null ? where : "") + (limit >= 0 ? " LIMIT " + limit : "");
        List<HashMap<String, String>> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                HashMap<String, String> record = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as text, so INTEGER columns such as id come back as
                    // decimal strings and SQL NULL as null.
                    record.put(cursor.getColumnName(i), cursor.getString(i));
                }
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Runs the CREATE statement, then says whether the table holds a row.
     */
    public static boolean hasRows(Context context, String table, String createSql) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.execSQL(createSql);
        return DatabaseUtils.queryNumEntries(db, table) > 0;
    }

    /**
     * Whether the database on the device was made with an older version than this one.
     */
    public static boolean needsReset(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        // With no file there is nothing to reset; the helper will create it at the current
        // version.
        if (!file.exists()) {
            return false;
        }
        // Opened read-only and apart from the helper, so the check never runs onCreate or
        // onUpgrade.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion() < DATABASE_VERSION;
        } finally {
            db.close();
        }
    }

    /**
     * Deletes the database and makes it anew at the current version.
     */
    public static synchronized void reset(Context context) {
        // The helper is closed before the file is deleted. The following getWritableDatabase call
        // then creates the file and runs onCreate.
        getInstance(context).close();
        context.deleteDatabase(DATABASE_NAME);
        getInstance(context).getWritableDatabase();
    }
}
