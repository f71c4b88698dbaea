/*
 * A ContentProvider that keeps one SQLite database holding a single device table plus any number
 * of history tables, one per history URI, each named from the URI's last path segment. Every CRUD
 * call matches the URI against URI_MATCHER to get a table type, resolves the table name and runs
 * the statement through the shared DatabaseHelper. Insert paths first look the table up in
 * sqlite_master and create it and its indexes when absent. Delete with no selection drops the
 * table instead of deleting rows. The nested HistoryTable and DeviceTable classes hold the SQL
 * templates, column names and column positions.
 */
package com.galdador.smartplug.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

public class CacheProvider extends ContentProvider {
    private static final String TAG = CacheProvider.class.getSimpleName();

    private static final String AUTHORITY = "com.galdador.smartplug.data.CacheProvider";
    private static final String SQLITE_MASTER_TABLE = "sqlite_master";
    /**
     * Match codes returned by URI_MATCHER; each CRUD method switches on them to choose the naming
     * rule and SQL templates.
     */
    private static final int TABLE_TYPE_HISTORY = 1;
    private static final int TABLE_TYPE_DEVICE = 2;
    private static final UriMatcher URI_MATCHER;

    static final int BULK_INSERT_LIMIT = 300;

    static {
        // NO_MATCH is the root code, so any unregistered URI yields NO_MATCH, which every CRUD
        // method turns into an IllegalArgumentException.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // The "*" wildcard matches exactly one extra segment of any text, e.g. history/ab-12, and
        // that segment becomes the table-name suffix.
        URI_MATCHER.addURI(AUTHORITY,
                HistoryTable.TABLE_NAME + "/*",
                TABLE_TYPE_HISTORY);
        // Registered without a wildcard, so only the bare device path matches and device URIs
        // carry no id.
        URI_MATCHER.addURI(AUTHORITY,
                DeviceTable.TABLE_NAME,
                TABLE_TYPE_DEVICE);
    }

    /**
     * Base URI; callers append "device" or "history/<id>" to address a table.
     */
    final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Set in onCreate, so every CRUD method relies on onCreate having run first.
     */
    private DatabaseHelper mDatabase = null;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file; SQLiteOpenHelper opens it, and runs
        // onUpgrade if needed, on the first getReadableDatabase or getWritableDatabase call.
        mDatabase = new DatabaseHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int tableType = URI_MATCHER.match(uri);
        if (tableType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // Only resolves the name and never creates the table, unlike the insert paths.
        String tableName = getTableName(tableType, uri);
        Cursor cursor = null;
        // SQL errors are logged and the method returns null, so reading a history id that was
        // never inserted into (no such table) gives null rather than an empty cursor.
        if (tableName != null)
            try {
                SQLiteDatabase db = mDatabase.getReadableDatabase();
                cursor = db.query(quoteIdentifier(tableName), projection, selection, selectionArgs, null, null, sortOrder);
            } catch (SQLException e) {
                Log.e(TAG, "query SQLException! uri = " + uri);
                e.printStackTrace();
            }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int tableType = URI_MATCHER.match(uri);
        if (tableType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // Creating the table on demand lets a caller insert into a brand-new history id without
        // any setup step.
        String tableName = getTableNameAndCreateIfNotExist(tableType, uri);

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        if (values == null) {
            values = new ContentValues();
        }

        // -1 is both the starting value and SQLiteDatabase.insert's failure result, so a caught
        // exception and a reported failure both end with a null return.
        long recordId = -1;
        try {
            recordId = db.insert(quoteIdentifier(tableName), null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
        }

        // On failure no URI is built and observers are not notified.
        Uri resultUri = null;
        if (recordId == -1) {
        } else {
            resultUri = ContentUris.withAppendedId(uri, recordId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int tableType = URI_MATCHER.match(uri);
        if (tableType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        String tableName = getTableNameAndCreateIfNotExist(tableType, uri);

        int result = 0;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // One transaction means the batch commits once rather than once per row.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (value == null) {
                    Log.e(TAG, "values is null");
                } else if (db.insert(quoteIdentifier(tableName), null, value) >= 0L) {
                    result++;
                } else {
                    Log.e(TAG, "bulkInsert() : Insert data to database failed.");
                }
            }

            // Marks the transaction for commit; an SQLException thrown inside the loop skips this,
            // so endTransaction rolls the whole batch back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
        } finally {
            // endTransaction commits when the transaction was marked successful and rolls back
            // otherwise; its own failure is only logged.
            try {
                if (db != null)
                    db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, "endTransaction SQLException!");
                e.printStackTrace();
            }
        }
        Log.i(TAG, "result = " + result);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int tableType = URI_MATCHER.match(uri);
        if (tableType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        String tableName = getTableName(tableType, uri);
        int count = -1;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // With no selection and no arguments the whole table is dropped, not emptied, and count
        // stays -1. DROP ... IF EXISTS makes this harmless when the table is absent.
        if (selection == null && selectionArgs == null) {
            switch (tableType) {
                case TABLE_TYPE_HISTORY:
                    // escapeIdentifier rather than quoteIdentifier, because the templates already
                    // wrap %1$s in double quotes. The indexes are dropped before their table.
                    db.execSQL(String.format(HistoryTable.DELETE_INDEX_DATE_TIME_SQL, escapeIdentifier(tableName)));
                    db.execSQL(String.format(HistoryTable.DELETE_INDEX_TIMESTAMP_SQL, escapeIdentifier(tableName)));
                    db.execSQL(String.format(HistoryTable.DELETE_TABLE_SQL, escapeIdentifier(tableName)));
                    break;
                case TABLE_TYPE_DEVICE:
                    db.execSQL(DeviceTable.DELETE_TABLE_SQL);
                    break;
            }
        } else {
            try {
                // With a selection, only matching rows are removed and db.delete returns how many
                // were removed.
                count = db.delete(quoteIdentifier(tableName), selection, selectionArgs);
            } catch (SQLException e) {
                Log.e(TAG, "delete SQLException! uri = " + uri);
                e.printStackTrace();
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int tableType = URI_MATCHER.match(uri);
        if (tableType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        // Like query, update never creates a missing table.
        String tableName = getTableName(tableType, uri);

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int count = 0;
        try {
            count = db.update(quoteIdentifier(tableName), values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        }
        // Observers are notified on the request URI itself, and only when at least one row
        // changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Doubles every embedded double quote, e.g. a"b becomes a""b, so the name is safe inside a
     * quoted identifier; null passes through as null.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * Wraps the escaped name in double quotes, e.g. history_ab_12 becomes "history_ab_12", so
     * names holding SQL keywords or symbols still parse.
     */
    private static String quoteIdentifier(String name) {
        return name == null ? null : "\"" + escapeIdentifier(name) + "\"";
    }

    private String getTableFullName(String prefix, Uri uri) {
        String tableName;
        tableName = null;
        List<String> segmentList = uri.getPathSegments();
        if (segmentList != null && segmentList.size() > 1) {
            int size = segmentList.size();
            String id = segmentList.get(size - 1);
            tableName = prefix + id;
        }
        return tableName.replace("-", "_");
    }

    /**
     * Maps a match code to a table name without touching the database: history names are derived
     * from the URI, and the device name is fixed.
     */
    private String getTableName(int tableType, Uri uri) {
        String tableName = null;
        switch (tableType) {
            case TABLE_TYPE_HISTORY:
                tableName = getTableFullName(HistoryTable.TABLE_PREFIX, uri);
                break;
            case TABLE_TYPE_DEVICE:
                tableName = DeviceTable.TABLE_NAME;
                break;
        }
        return tableName;
    }

    /**
     * Returns the table name for the URI, creating the table, plus both indexes for history, when
     * sqlite_master does not list it. A failed creation is only logged and the name is still
     * returned, so the caller's insert reports the failure.
     */
    private String getTableNameAndCreateIfNotExist(int tableType, Uri uri) {
        String prefix = null;
        String tableName = null;
        switch (tableType) {
            case TABLE_TYPE_HISTORY:
                prefix = HistoryTable.TABLE_PREFIX;
                break;
            case TABLE_TYPE_DEVICE:
                tableName = DeviceTable.TABLE_NAME;
                break;
        }
        if (prefix != null) {
            tableName = getTableFullName(prefix, uri);
        }
        if (!isTableExists(tableName) && tableName != null) {
            try {
                SQLiteDatabase db = mDatabase.getReadableDatabase();
                switch (tableType) {
                    case TABLE_TYPE_HISTORY:
                        // The index names embed the table name, e.g. idx_timestamp_history_ab_12,
                        // so each history table gets its own pair of indexes.
                        db.execSQL(String.format(HistoryTable.CREATE_TABLE_SQL, escapeIdentifier(tableName)));
                        db.execSQL(String.format(HistoryTable.CREATE_INDEX_TIMESTAMP_SQL, escapeIdentifier(tableName)));
                        db.execSQL(String.format(HistoryTable.CREATE_INDEX_DATE_TIME_SQL, escapeIdentifier(tableName)));
                        break;
                    case TABLE_TYPE_DEVICE:
                        // The device template leaves %1$s unquoted, so the raw name is passed in.
                        db.execSQL(String.format(DeviceTable.CREATE_TABLE_SQL, tableName));
                        break;
                }
            } catch (SQLException e) {
                Log.e(TAG, "insert new table SQLException! tableName = " + tableName);
                e.printStackTrace();
            }
        }

        return tableName;
    }

    /**
     * Looks the unquoted name up in sqlite_master with type 'table'; any returned row means the
     * table exists. A null name or any exception counts as absent, and the cursor is always
     * closed.
     */
    private boolean isTableExists(String tableName) {
        if (tableName == null) {
            return false;
        }
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String selection = "type = 'table' AND name = ?";
        boolean isExists = false;
        Cursor cursor = null;
        try {
            cursor = db.query(SQLITE_MASTER_TABLE, null, selection, new String[]{tableName}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                isExists = true;
            }
        } catch (Exception e) {
            isExists = false;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * onCreate is empty because the provider creates every table lazily on first insert.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes the next open call onUpgrade.
         */
        private static final int DATABASE_VERSION = 5;
        private static final String DATABASE_NAME = "cache.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the device table is dropped; history tables and their rows survive an upgrade.
            // The next device insert recreates the device table from the current CREATE_TABLE_SQL.
            if (newVersion > oldVersion) {
                db.execSQL(DeviceTable.DELETE_TABLE_SQL);
            }
        }
    }


    /**
     * Schema for the per-id history tables. TABLE_NAME is the URI path segment that URI_MATCHER
     * matches, while TABLE_PREFIX starts each actual SQL table name.
     */
    public static class HistoryTable {
        static String TABLE_PREFIX = "history_";
        static String TABLE_NAME = "history";

        /**
         * date_time is UNIQUE, so a second row with the same date_time breaks the constraint.
         * insert then returns null, and bulkInsert leaves that row out of its count.
         */
        private static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
                "\"%1$s\" " +
                "(" +
                "_id INTEGER PRIMARY KEY, " +
                "date_time INTEGER UNIQUE, " +
                "timestamp INTEGER, " +
                "value_total DOUBLE, " +
                "data_count INTEGER, " +
                "type INTEGER" +
                ")";

        /**
         * %1$s appears twice, so one format argument fills both the index name and the table name.
         */
        private static final String CREATE_INDEX_TIMESTAMP_SQL = "CREATE INDEX IF NOT EXISTS \"idx_timestamp_%1$s\" ON \"%1$s\"(timestamp)";
        private static final String CREATE_INDEX_DATE_TIME_SQL = "CREATE INDEX IF NOT EXISTS \"idx_date_time_%1$s\" ON \"%1$s\"(date_time)";
        private static final String DELETE_INDEX_TIMESTAMP_SQL = "DROP INDEX IF EXISTS \"idx_timestamp_%1$s\"";
        private static final String DELETE_INDEX_DATE_TIME_SQL = "DROP INDEX IF EXISTS \"idx_date_time_%1$s\"";

        private static String DELETE_TABLE_SQL = "DROP TABLE IF EXISTS \"%1$s\"";

        public static class Column {
            public static final String ID = "_id";
            public static final String DATE_TIME = "date_time";
            public static final String TIMESTAMP = "timestamp";
            public static final String VALUE_TOTAL = "value_total";
            public static final String DATA_COUNT = "data_count";
            public static final String TYPE = "type";
        }

        /**
         * Positions follow CREATE_TABLE_SQL's column order, so they hold only for a cursor queried
         * with a null projection, which returns every column in declared order.
         */
        public static class ColumnIdx {
            public static final int ID = 0;
            public static final int DATE_TIME = 1;
            public static final int TIMESTAMP = 2;
            public static final int VALUE_TOTAL = 3;
            public static final int DATA_COUNT = 4;
            public static final int TYPE = 5;
        }
    }

    /**
     * A single shared table for devices, addressed by the bare device URI.
     */
    public static class DeviceTable {
        static String TABLE_NAME = "device";

        /**
         * device_being_id is UNIQUE, so inserting a second row with an existing device_being_id
         * fails. The unquoted %1$s takes the plain name supplied by
         * getTableNameAndCreateIfNotExist.
         */
        private static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
                "%1$s " +
                "(" +
                "_id INTEGER PRIMARY KEY, " +
                "being_name TEXT, " +
                "device_being_id TEXT UNIQUE, " +
                "partner_id TEXT, " +
                "create_time INTEGER, " +
                "version_time INTEGER, " +
                "country TEXT, " +
                "display_name TEXT, " +
                "secure_device_class TEXT, " +
                "manufacturer_code TEXT, " +
                "model_code TEXT, " +
                "serial_number TEXT, " +
                "device_location TEXT, " +
                "ip_addr TEXT, " +
                "port INTEGER, " +
                "timezone TEXT, " +
                "being_info_link TEXT, " +
                "home_datacenter_prefix TEXT, " +
                "home_mqtt_prefix TEXT, " +
                "ssid TEXT, " +
                "monthly_usage_target INTEGER, " +
                "standby_threshold DOUBLE, " +
                "notification_power_on INTEGER, " +
                "notification_power_off INTEGER, " +
                "notification_overload_value DOUBLE, " +
                "notification_max_duration INTEGER, " +
                "state INTEGER, " +
                "product_serial_number TEXT, " +
                "mac_address TEXT, " +
                "firmware_version TEXT, " +
                "new_firmware_status INTEGER, " +
                "update_firmware_status INTEGER, " +
                "dot_type INTEGER, " +
                "dot_brand TEXT, " +
                "dot_model TEXT, " +
                "photo_raw_data TEXT, " +
                "is_my_device INTEGER, " +
                "ap_ssid TEXT, " +
                "apl_status INTEGER," +
                "firmware_schedule_time INTEGER," +
                "firmware_schedule_status INTEGER" +
                ")";

        /**
         * Built during class initialization from TABLE_NAME, which is declared above it and so is
         * already set.
         */
        private static String DELETE_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static class Column {
            public static final String ID = "_id";
            public static final String BEING_NAME = "being_name";
            public static final String DEVICE_BEING_ID = "device_being_id";
            public static final String PARTNER_ID = "partner_id";
            public static final String CREATE_TIME = "create_time";
            public static final String VERSION_TIME = "version_time";
            public static final String COUNTRY = "country";
            public static final String DISPLAY_NAME = "display_name";
            public static final String SECURE_DEVICE_CLASS = "secure_device_class";
            public static final String MANUFACTURER_CODE = "manufacturer_code";
            public static final String MODEL_CODE = "model_code";
            public static final String SERIAL_NUMBER = "serial_number";
            public static final String DEVICE_LOCATION = "device_location";
            public static final String IP_ADDR = "ip_addr";
            public static final String PORT = "port";
            public static final String TIMEZONE = "timezone";
            public static final String BEING_INFO_LINK = "being_info_link";
            public static final String HOME_DATACENTER_PREFIX = "home_datacenter_prefix";
            public static final String HOME_MQTT_PREFIX = "home_mqtt_prefix";
            public static final String SSID = "ssid";
            public static final String MONTHLY_USAGE_TARGET = "monthly_usage_target";
            public static final String STANDBY_THRESHOLD = "standby_threshold";
            public static final String NOTIFICATION_POWER_ON = "notification_power_on";
            public static final String NOTIFICATION_POWER_OFF = "notification_power_off";
            public static final String NOTIFICATION_OVERLOAD_VALUE = "notification_overload_value";
            public static final String NOTIFICATION_MAX_DURATION = "notification_max_duration";
            public static final String STATE = "state";
            public static final String PRODUCT_SERIAL_NUMBER = "product_serial_number";
            public static final String MAC_ADDRESS = "mac_address";
            public static final String FIRMWARE_VERSION = "firmware_version";
            public static final String NEW_FIRMWARE_STATUS = "new_firmware_status";
            public static final String UPDATE_FIRMWARE_STATUS = "update_firmware_status";
            public static final String DOT_TYPE = "dot_type";
            public static final String DOT_BRAND = "dot_brand";
            public static final String DOT_MODEL = "dot_model";
            public static final String PHOTO_RAW_DATA = "photo_raw_data";
            public static final String IS_MY_DEVICE = "is_my_device";
            public static final String AP_SSID = "ap_ssid";
            public static final String APL_STATUS = "apl_status";
            public static final String FIRMWARE_SCHEDULE_TIME = "firmware_schedule_time";
            public static final String FIRMWARE_SCHEDULE_STATUS = "firmware_schedule_status";
        }

        /**
         * These positions must track CREATE_TABLE_SQL. A new column needs appending here, in
         * Column and in the CREATE statement, and a higher DATABASE_VERSION, because CREATE TABLE
         * IF NOT EXISTS leaves an existing device table unchanged until onUpgrade drops it.
         */
        public static class ColumnIdx {
            public static final int ID = 0; // INTEGER PRIMARY KEY
            public static final int BEING_NAME = 1; // TEXT
            public static final int DEVICE_BEING_ID = 2; // TEXT UNIQUE
            public static final int PARTNER_ID = 3; // TEXT
            public static final int CREATE_TIME = 4; // INTEGER
            public static final int VERSION_TIME = 5; // INTEGER
            public static final int COUNTRY = 6; // TEXT
            public static final int DISPLAY_NAME = 7; // TEXT
            public static final int SECURE_DEVICE_CLASS = 8; // TEXT
            public static final int MANUFACTURER_CODE = 9; // TEXT
            public static final int MODEL_CODE = 10; // TEXT
            public static final int SERIAL_NUMBER = 11; // TEXT
            public static final int DEVICE_LOCATION = 12; // TEXT
            public static final int IP_ADDR = 13; // TEXT
            public static final int PORT = 14; // INTEGER
            public static final int TIMEZONE = 15; // TEXT
            public static final int BEING_INFO_LINK = 16; // TEXT
            public static final int HOME_DATACENTER_PREFIX = 17; // TEXT
            public static final int HOME_MQTT_PREFIX = 18; // TEXT
            public static final int SSID = 19; // TEXT
            public static final int MONTHLY_USAGE_TARGET = 20; // INTEGER
            public static final int STANDBY_THRESHOLD = 21; // DOUBLE
            public static final int NOTIFICATION_POWER_ON = 22; // INTEGER
            public static final int NOTIFICATION_POWER_OFF = 23; // INTEGER
            public static final int NOTIFICATION_OVERLOAD_VALUE = 24; // DOUBLE
            public static final int NOTIFICATION_MAX_DURATION = 25;// INTEGER
            public static final int STATE = 26;// INTEGER
            public static final int PRODUCT_SERIAL_NUMBER = 27;// TEXT
            public static final int MAC_ADDRESS = 28;// TEXT
            public static final int FIRMWARE_VERSION = 29;// TEXT
            public static final int NEW_FIRMWARE_STATUS = 30;// INTEGER
            public static final int UPDATE_FIRMWARE_STATUS = 31;// INTEGER
            public static final int DOT_TYPE = 32;// INTEGER
            public static final int DOT_BRAND = 33;// TEXT
            public static final int DOT_MODEL = 34;// TEXT
            public static final int PHOTO_RAW_DATA = 35;// TEXT
            public static final int IS_MY_DEVICE = 36;// INTEGER
            public static final int AP_SSID = 37; // TEXT
            public static final int APL_STATUS = 38; // INTEGER
            public static final int FIRMWARE_SCHEDULE_TIME = 39; // INTEGER
            public static final int FIRMWARE_SCHEDULE_STATUS = 40; // INTEGER
        }
    }
}
