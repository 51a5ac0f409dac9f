/*
 * Keeps one SQLite table of text rows, each tagged with an integer type. putLine appends one row
 * and clearTable empties the table; getWritableDatabase opens the database on first use.
 */
package com.nornenix.tech.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the lines of the downloaded server CSV files; type 0 is the base file, 1 the premium one.
 */
public class Friend_DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "servers.db";
    private static final String TABLE = "server_lines";

    public Friend_DBHelper(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which drops the table with all its rows and
        // recreates it empty.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void clearTable() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Rows are never deduplicated, so storing the same line twice keeps two rows.
     */
    public void putLine(String row, int type) {
        ContentValues values = new ContentValues();
        values.put("line", row);
        values.put("type", type);
        getWritableDatabase().insert(TABLE, null, values);
    }
}
