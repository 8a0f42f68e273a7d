/*
 * Reads and writes heart-rate records in valuetable through a writable database opened once in the
 * constructor; opening it creates the table on first use. insert maps a HeartRecord's fields to
 * columns, and queryAll turns every row back into a record.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ValueStore {
    private ValueDbHelper dbHelper;
    private SQLiteDatabase database;

    public ValueStore(Context context) {
        this.dbHelper = new ValueDbHelper(context);
        this.database = this.dbHelper.getWritableDatabase();
    }

    // Returns all records, newest first
    public List<HeartRecord> queryAll(){
        // Rows are collected in cursor order, then copied in reverse once the cursor is exhausted.
        // An empty table gives an empty list. The cursor is closed before returning, and testid is
        // not read.
        ArrayList<HeartRecord> records = new ArrayList<HeartRecord>();
        Cursor cursor = queryCursor();
        while (true) {
            if (!cursor.moveToNext()) {
                cursor.close();
                ArrayList<HeartRecord> reversed = new ArrayList<HeartRecord>();
                int i = records.size() - 1;
                while (true) {
                    if (i < 0) {
                        return reversed;
                    }
                    reversed.add(records.get(i));
                    i--;
                }
            }
            HeartRecord record = new HeartRecord();
            record.setValue(cursor.getInt(cursor.getColumnIndex("testvalue")));
            record.setTime(cursor.getString(cursor.getColumnIndex("testtime")));
            record.setDate(cursor.getString(cursor.getColumnIndex("testdate")));
            records.add(record);
        }
    }

    public void insert(HeartRecord record) {
        ContentValues values = new ContentValues();
        values.put("testvalue", record.getValue());
        values.put("testtime", record.getTime());
        values.put("testdate", record.getDate());
        this.database.insert("valuetable", null, values);
    }

    /**
     * Returns every row and column. The caller owns the returned cursor and must close it.
     */
    public Cursor queryCursor()
    {
        return this.database.rawQuery("SELECT * FROM valuetable", null);
    }

}
