/*
 * Opens or creates the SQLite file Value.db at schema version 1 with one table, valuetable. The
 * table holds an autoincrement testid plus testvalue, testdate and testtime, the columns
 * ValueStore reads and writes.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ValueDbHelper extends SQLiteOpenHelper {
    public ValueDbHelper(Context context) {
        super(context, "Value.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //创建表的执行语句间要有分号隔开
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS valuetable (testid INTEGER primary key autoincrement, testvalue INTEGER, testdate text, testtime text);");
    }

    /**
     * When the version passed to super is raised, valuetable is dropped and recreated empty, so
     * every stored record is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //删掉旧表就版本更新
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS valuetable");
        //重新创建新表
        onCreate(sqLiteDatabase);
    }

}
