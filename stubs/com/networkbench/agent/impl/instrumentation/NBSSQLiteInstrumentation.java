// Stand-in for the APM agent's SQLite wrappers: each runs the call it wraps on the database it is
// handed and returns its result, without timing it.
package com.networkbench.agent.impl.instrumentation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NBSSQLiteInstrumentation {
    public static void execSQL(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
}
