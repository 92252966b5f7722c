/*
 * Queues analytics events in a SQLite table in the app cache directory, through one static handle
 * that all methods share and that each method guards by synchronizing on the class. initDatabase
 * must succeed first; the other operations log an error and do nothing, or return 0 or null, while
 * the handle is missing or closed. Inserting first trims the table to its size cap. Reading
 * returns up to 100 rows as a JSON array string and remembers their row ids, which
 * delRecordsByCount deletes later. Each operation runs in its own transaction and goes through the
 * NBS SQLite wrappers.
 */
package com.cocos.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
final class EventStore {
    /**
     * Set only by initDatabase and never closed here, so it stays null until that call succeeds.
     */
    private static SQLiteDatabase database = null;
    // Row ids returned by the last queryRecordsByCount, removed again by delRecordsByCount
    private static ArrayList recordIds;

    /**
     * Reports false both when initDatabase has never produced a handle and when the handle has
     * since been closed.
     */
    static synchronized boolean isDatabaseOpen() {
        boolean open = false;
        if (database != null) {
            open = database.isOpen();
        }
        Logger.debug("isDataBaseOpen : " + open);
        return open;
    }

    /**
     * Once the handle is set, later calls skip all setup and return true without needing a
     * context. The first call needs CAAgent to hold a context, or it returns false.
     */
    static synchronized boolean initDatabase() {
        if (EventStore.database == null) {
            Context context = CAAgent.sharedInstance().getContext();
            if (context == null) {
                Logger.error("Please init sdk first!");
                return false;
            }

            // The file lives in the cache directory, which the system may clear, and queued events
            // would go with it.
            File file = new File(context.getCacheDir().getAbsolutePath() + "/cocos_analytics.db");
            // The empty file is created up front; if createNewFile fails or throws, setup stops
            // with false.
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        Logger.error("create SQLite db file failed!");
                        return false;
                    }
                } catch (IOException e) {
                    Logger.exception(e);
                    return false;
                }
            }

            try {
                EventStore.database = SQLiteDatabase.openOrCreateDatabase(file, null);
                Logger.debug("open or create table in database ...");
                SQLiteDatabase db = EventStore.database;
                if (!(db instanceof SQLiteDatabase)) {
                    // The autoincrement _id keeps rows in insertion order, what holds the record
                    // name and value holds the raw event bytes that parseRecord later reads. IF
                    // NOT EXISTS keeps rows from earlier runs.
                    db.execSQL("CREATE TABLE IF NOT EXISTS event_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB);");
                }else {
                    NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS event_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB);");
                }
            } catch (Exception e) {
                Logger.exception(e);
                return false;
            }
        }

        return EventStore.database != null;
    }

    /**
     * Returns false instead of throwing, so callers skip their work when the handle is null or the
     * transaction can't start. Each true result is paired with endTransaction in a finally block.
     */
    private static boolean beginTransaction(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.beginTransaction();
                return true;
            } catch (Exception e) {
                Logger.exception(e);
            }
        }

        return false;
    }

    /**
     * On Android, endTransaction commits only if setTransactionSuccessful ran after begin;
     * otherwise it rolls back the work. Errors are logged and reported as false.
     */
    private static boolean endTransaction(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.endTransaction();
                return true;
            } catch (Exception e) {
                Logger.exception(e);
            }
        }

        return false;
    }

    /**
     * Trims the table through queryMaxDel, then inserts the event name and bytes. If the database
     * is missing or closed, the event is logged and dropped.
     */
    static synchronized void insertOneRecordToTable(String record, byte[] data) {
        if (EventStore.database == null) {
            Logger.error("insertOneRecordToTable: database wasn't initialized!");
        } else if (!EventStore.database.isOpen()) {
            Logger.error("insertOneRecordToTable: database wasn't open!");
        } else {
            queryMaxDel();
            ContentValues value = new ContentValues();
            value.put("what", record);
            value.put("value", data);
            if (beginTransaction(EventStore.database)) {
                try {
                    SQLiteDatabase db = EventStore.database;
                    if (!(db instanceof SQLiteDatabase)) {
                        db.insert("event_table", null, value);
                    }else {
                        NBSSQLiteInstrumentation.insert(db, "event_table", null, value);
                    }
                    // Skipped when the insert throws, in which case endTransaction rolls the row
                    // back and the event is lost.
                    EventStore.database.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.exception(e);
                } finally {
                    endTransaction(EventStore.database);
                }
            }
        }
    }

    /**
     * Returns 0 when the database is missing or closed, the query fails, or reading the cursor
     * throws.
     */
    static synchronized int queryRecordsCount() {
        int dataCount = 0;

        if (EventStore.database == null) {
            Logger.error("queryRecordsCount: database wasn't initialized!");
        } else if (!EventStore.database.isOpen()) {
            Logger.error("queryRecordsCount: database wasn't open!");
        } else if (beginTransaction(EventStore.database)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = EventStore.database;
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery("SELECT count(*) FROM event_table", null);
                }else {
                    cursor = NBSSQLiteInstrumentation.rawQuery(db, "SELECT count(*) FROM event_table", null);
                }
                EventStore.database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.exception(e);
            } finally {
                endTransaction(EventStore.database);
            }

            // The cursor is read after the transaction ends and is closed in finally whether or
            // not the read succeeds.
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    dataCount = cursor.getInt(0);
                } catch (Exception e) {
                    Logger.exception(e);
                    dataCount = 0;
                } finally {
                    cursor.close();
                }
            }
        }

        return dataCount;
    }

    // The query is always limited to 100 rows; the count argument is not used
    static synchronized String queryRecordsByCount(int count) {
        // Stays null for an empty table, an unusable database or a read error; otherwise it
        // becomes a JSON array string of the parsed events.
        String records = null;
        if (EventStore.database == null) {
            Logger.error("queryRecordsByCount: database wasn't initialized!");
        } else if (!EventStore.database.isOpen()) {
            Logger.error("queryRecordsByCount: database wasn't open!");
        } else if (beginTransaction(EventStore.database)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = EventStore.database;
                String[] args = new String[1];
                args[0] = "100";
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery("SELECT * FROM event_table limit ?", args);
                }else {
                    cursor = NBSSQLiteInstrumentation.rawQuery(db, "SELECT * FROM event_table limit ?", args);
                }
                EventStore.database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.exception(e);
            } finally {
                endTransaction(EventStore.database);

            }
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // The id list is replaced only when rows are found, so an empty result
                        // leaves the ids from the previous call in place.
                        recordIds = new ArrayList();
                        JSONArray array = new JSONArray();
                        while (cursor.moveToNext()) {
                            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            byte[] blob = cursor.getBlob(cursor.getColumnIndex("value"));
                            // Each row id is kept even when its blob fails to parse and is left
                            // out of the array, so delRecordsByCount removes those rows too.
                            recordIds.add(rowId);
                            JSONObject object = parseRecord(blob);
                            if (object != null) {
                                Logger.debug("query log record, row id is :" + rowId);
                                array.put(object);
                            }
                        }
                        records = !(array instanceof JSONArray) ? array.toString(): NBSJSONArrayInstrumentation.toString(array);
                    }
                } catch (Exception e) {
                    Logger.exception(e);
                    records = null;
                } finally {
                    cursor.close();
                }
            }
        }
        return records;
    }

    /**
     * Decodes the blob as text in the platform default charset and parses it as one JSON object.
     * Returns null for a null blob or on a read or JSON error.
     */
    private static JSONObject parseRecord(byte[] data) {
        JSONObject result = null;
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader, 8192);
            StringBuilder builder = new StringBuilder();

            try {
                while(true) {
                    String line;
                    // Lines are joined without their line breaks; for example, a two-line object
                    // is rebuilt as one string before parsing.
                    if ((line = reader.readLine()) == null) {
                        result = NBSJSONObjectInstrumentation.init(builder.toString());
                        break;
                    }

                    builder.append(line);
                }
            } catch (IOException | JSONException e) {
                Logger.exception(e);
            }
        }

        return result;
    }

    /**
     * Deletes the ids stored by the last queryRecordsByCount, so it belongs after that call, once
     * the returned batch has been handled. All deletes share one transaction, so an exception
     * rolls back the whole batch. The list is not cleared afterwards, so calling it again repeats
     * the same deletes.
     */
    static synchronized void delRecordsByCount() {
        if (EventStore.database == null) {
            Logger.error("delRecordsByCount: database wasn't initialized!");
        } else if (!EventStore.database.isOpen()) {
            Logger.error("delRecordsByCount: database wasn't open!");
        } else if (beginTransaction(EventStore.database)) {
            try {
                if (recordIds != null) {
                    for(int i = 0; i < recordIds.size(); ++i) {
                        String sql = "delete from event_table where _id = " + recordIds.get(i);
                        SQLiteDatabase db = EventStore.database;
                        if (!(db instanceof SQLiteDatabase)) {
                            db.execSQL(sql);
                        }else {
                            NBSSQLiteInstrumentation.execSQL(db, sql);
                        }
                    }
                }
                EventStore.database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.exception(e);
            } finally {
                endTransaction(EventStore.database);
            }

        }
    }


    // Drops the oldest rows once the table holds more than 1000 records
    private static synchronized void queryMaxDel() {
        // Loads every row in one query. The cursor is walked after the transaction ends, and each
        // delete runs in its own transaction through delOneRecord.
        if (EventStore.database == null) {
            Logger.error("queryMaxDel: database wasn't initialized!");
        } else if (!EventStore.database.isOpen()) {
            Logger.error("queryMaxDel: database wasn't open!");
        } else if (beginTransaction(EventStore.database)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = EventStore.database;
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("event_table", null, null, null, null, null, null);
                }else {
                    cursor = NBSSQLiteInstrumentation.query(db, "event_table", null, null, null, null, null, null);
                }
                EventStore.database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.exception(e);
            } finally {
                endTransaction(EventStore.database);
            }

            if (cursor != null) {
                try {
                    // For example, with 1003 rows excess is 3. Rows are deleted in cursor order,
                    // each one counted, and the loop stops once the count exceeds 3 or the rows
                    // run out.
                    if (cursor.getCount() > 1000) {
                        int excess = cursor.getCount() - 1000;
                        int count = 0;

                        while(true) {
                            if (!cursor.moveToNext()) {
                                break;
                            }

                            delOneRecord(cursor.getInt(cursor.getColumnIndex("_id")));
                            ++count;
                            if (count > excess) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.exception(e);
                } finally {
                    cursor.close();
                }
            }

        }
    }

    /**
     * Deletes one row in its own transaction, with the int id joined into the SQL text. The call
     * from queryMaxDel already holds the class lock, which works because Java monitors are
     * reentrant.
     */
    private static synchronized void delOneRecord(int id) {
        if (EventStore.database == null) {
            Logger.error("delOneRecord: database wasn't initialized!");
        } else if (!EventStore.database.isOpen()) {
            Logger.error("delOneRecord: database wasn't open!");
        } else if (beginTransaction(EventStore.database)) {
            // A failed delete is logged and rolled back, and the row stays in the table.
            String sql = "delete from event_table where _id  = " + id;
            try {
                SQLiteDatabase db = EventStore.database;
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(sql);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, sql);
                }
                EventStore.database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.exception(e);
            } finally {
                endTransaction(EventStore.database);
            }

        }
    }
}
