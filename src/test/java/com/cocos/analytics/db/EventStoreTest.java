/*
 * Checks the SQLite event store against a real database in Robolectric's sandbox. It covers
 * opening the file in the cache folder, refusing to open without a Context, and the cycle of
 * queueing, counting, reading a batch as a JSON array string and dropping that batch. It also pins
 * the batch cap of 100, the trim to 1000 rows, and the logging no-op when the store is used before
 * it is opened.
 */
package com.cocos.analytics.db;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    // The connection and the saved ids are statics that outlive a test in Robolectric's sandbox
    @Before
    public void reset() throws Exception {
        // Reflection reaches the private static fields by name, so renaming either one makes every
        // test fail here with NoSuchFieldException.
        Field database = EventStore.class.getDeclaredField("database");
        database.setAccessible(true);
        // A connection left by an earlier test is closed before the field is nulled, so it is not
        // dropped while still open.
        if (database.get(null) != null) {
            ((SQLiteDatabase) database.get(null)).close();
        }
        database.set(null, null);
        Field recordIds = EventStore.class.getDeclaredField("recordIds");
        recordIds.setAccessible(true);
        recordIds.set(null, null);
        CAAgent.sharedInstance().init(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
    }

    private static void queue(String value) {
        EventStore.insertOneRecordToTable("event", value.getBytes(UTF_8));
    }

    private static boolean logged(String message) {
        // Only an exact match of the whole message, among lines under the store's tag, counts.
        return ShadowLog.getLogsForTag("CocosAnalytics").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void opensDatabaseInCacheFolder() {
        assertFalse(EventStore.isDatabaseOpen());
        assertTrue(EventStore.initDatabase());
        assertTrue(EventStore.isDatabaseOpen());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cocos_analytics.db").exists());
    }

    @Test
    public void refusesToOpenWithoutContext() {
        CAAgent.sharedInstance().init(null);
        assertFalse(EventStore.initDatabase());
        assertFalse(EventStore.isDatabaseOpen());
        assertTrue(logged("Please init sdk first!"));
    }

    @Test
    public void queueCountReadAndDrop() throws Exception {
        EventStore.initDatabase();
        assertEquals(0, EventStore.queryRecordsCount());
        // An empty table reads as null, not as an empty array.
        assertNull(EventStore.queryRecordsByCount(10));

        queue("{\"event\":\"start\"}");
        // An unparseable row is stored and counted, 3 rows here, but is left out of the batch,
        // which holds 2.
        queue("not json");
        queue("{\"event\":\"level\",\"n\":2}");
        assertEquals(3, EventStore.queryRecordsCount());

        JSONArray batch = new JSONArray(EventStore.queryRecordsByCount(10));
        assertEquals(2, batch.length());
        assertEquals("start", batch.getJSONObject(0).getString("event"));
        assertEquals(2, batch.getJSONObject(1).getInt("n"));

        queue("{\"event\":\"later\"}");
        // This drops the ids saved by the last read, the unparseable row among them: 4 rows minus
        // 3 leaves only the row queued after that read.
        EventStore.delRecordsByCount();
        assertEquals(1, EventStore.queryRecordsCount());
        assertEquals("later", new JSONArray(EventStore.queryRecordsByCount(10)).getJSONObject(0).getString("event"));
    }

    @Test
    public void batchHoldsAtMostHundredRows() throws Exception {
        EventStore.initDatabase();
        for (int i = 0; i < 101; i++) {
            queue("{\"n\":" + i + "}");
        }
        // With 101 rows, a read returns rows 0 to 99, and the argument 1 does not shrink the
        // batch.
        assertEquals(100, new JSONArray(EventStore.queryRecordsByCount(1)).length());
        EventStore.delRecordsByCount();
        assertEquals(100, new JSONArray(EventStore.queryRecordsByCount(1)).getJSONObject(0).getInt("n"));
    }

    @Test
    public void trimsOldestRowsOnceOverThousand() throws Exception {
        EventStore.initDatabase();
        for (int i = 0; i < 1001; i++) {
            queue("{\"n\":" + i + "}");
        }
        assertEquals(1001, EventStore.queryRecordsCount());
        queue("{\"n\":1001}");
        // At 1001 rows, the next insert trims the two oldest rows, n 0 and 1, so 1000 remain and
        // the head is n 2.
        assertEquals(1000, EventStore.queryRecordsCount());
        assertEquals(2, new JSONArray(EventStore.queryRecordsByCount(1)).getJSONObject(0).getInt("n"));
    }

    @Test
    public void callsBeforeInitLogAndChangeNothing() {
        queue("{\"event\":\"early\"}");
        // Before initDatabase, an insert only logs, and the queries give 0 and null.
        assertTrue(logged("insertOneRecordToTable: database wasn't initialized!"));
        assertEquals(0, EventStore.queryRecordsCount());
        assertNull(EventStore.queryRecordsByCount(10));
        EventStore.initDatabase();
        // The count is still 0 after opening, so the early record was not kept for later.
        assertEquals(0, EventStore.queryRecordsCount());
    }
}
