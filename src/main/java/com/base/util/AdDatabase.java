package com.base.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.base.json.JsonUtils;
import com.evlarex.widget.logging.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQLite store of JSON rows. Each table holds id, type (the row's "type" field), the JSON text
 * and the time it was written.
 */
public final class AdDatabase extends SQLiteOpenHelper {
    /**
     * Raising this calls onUpgrade, which changes nothing in existing tables.
     */
    private static final int VERSION = 1;

    private AdDatabase(Context context, String name) {
        super(context, name, null, VERSION);
    }

    public static AdDatabase open(Context context, String name) {
        // The application context stops the helper from holding on to an Activity. The given
        // context is used when it has none.
        Context app = context.getApplicationContext();
        return new AdDatabase(app != null ? app : context, name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created on demand by getTable.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; its tables are created on demand by getTable.
    }

    /**
     * The named table, created when missing.
     */
    public DataTable getTable(String name) {
        String quoted = quoteIdentifier(name);
        // This runs on every getTable call. An existing table is left as it is, even if its
        // columns differ.
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + quoted
                + " (id TEXT PRIMARY KEY, type TEXT, data TEXT, time INTEGER)");
        return new DataTable(quoted);
    }

    private static String quoteIdentifier(String name) {
        // Identifiers cannot be SQL parameters, so the name is quoted instead: my"t becomes
        // "my""t".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * One stored row: its id and its JSON data.
     */
    public static final class DataRecord {
        private final String id;
        private final JSONObject data;

        private DataRecord(String id, JSONObject data) {
            this.id = id;
            this.data = data;
        }

        public String getId() {
            return id;
        }

        public JSONObject getData() {
            return data;
        }
    }

    /**
     * Rows of one table. Values always go through SQL parameters.
     */
    public final class DataTable {
        private final String table;

        private DataTable(String quotedName) {
            // Already quoted, so it can go straight into the delete and query calls.
            this.table = quotedName;
        }

        /**
         * Stores data under id (insert or replace); a null id stores it under a new unique id,
         * a null data deletes the row with that id. Returns the id.
         */
        public String put(String id, JSONObject data) {
            SQLiteDatabase db = getWritableDatabase();
            if (data == null) {
                if (id != null) {
                    // A null data with a null id deletes nothing and returns null.
                    db.delete(table, "id = ?", new String[] { id });
                }
                return id;
            }
            String key = id != null ? id : UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("id", key);
            // A missing "type" is stored as "", so such rows match only query("", ...), never
            // null.
            values.put("type", data.optString("type"));
            values.put("data", data.toString());
            values.put("time", System.currentTimeMillis());
            // Replacing deletes the old row and inserts a new one, so the row gets a new rowid and
            // a new time.
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return key;
        }

        public int size() {
            // The long row count is narrowed to int.
            return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
        }

        /**
         * Rows of the type (null: all types), newest or oldest first by time and then insertion
         * order, at most limit of them (0: all).
         */
        public List<DataRecord> query(String type, boolean newestFirst, int limit) {
            String selection = type == null ? null : "type = ?";
            String[] args = type == null ? null : new String[] { type };
            // Rows written in the same millisecond are ordered by rowid.
            String order = newestFirst ? "time DESC, rowid DESC" : "time ASC, rowid ASC";
            // A limit of 0 or less returns every row.
            String max = limit > 0 ? String.valueOf(limit) : null;
            List<DataRecord> records = new ArrayList<DataRecord>();
            Cursor cursor = getReadableDatabase().query(table, new String[] { "id", "data" },
                    selection, args, null, null, order, max);
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    JSONObject data = JsonUtils.parse(cursor.getString(1));
                    // Skipped rows still count against the SQL limit, so fewer than limit records
                    // can come back.
                    if (data == null) {
                        Logger.warning("Skipping unreadable row " + id);
                        continue;
                    }
                    records.add(new DataRecord(id, data));
                }
            } finally {
                cursor.close();
            }
            return records;
        }
    }
}
