/*
 * Stores each device's schedules and one countdown timer in a local SQLite database and hands read
 * results back through listener callbacks. A private SQLiteOpenHelper subclass creates both tables
 * on first open, using table and column names held as fields of the outer class. Every public
 * method is synchronized on the repository. Each one opens a database from the shared helper, does
 * its reads or writes, and closes it. Read methods then call the listener synchronously, after the
 * database is closed. Schedule rows are addressed by device id plus a per-device integer id, while
 * the timer table keys rows by device id alone.
 */
package com.galdador.smartplug.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Implements ScheduleTimerRepository on top of the Android SQLite API. It returns results through
 * listener calls rather than return values.
 */
public class ScheduleTimerRepositoryImpl implements ScheduleTimerRepository{

    private Context mContext;
    /**
     * Created once in the constructor and shared by every method; each method opens its own
     * database from it and closes that database before returning.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Declared as a non-static inner class so that onCreate can read the outer instance's table
     * and column name fields when formatting the CREATE statements.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DB_FILE = "new_Schedule.db";
        /**
         * SQLiteOpenHelper calls onCreate only when the database file does not exist yet; it calls
         * onUpgrade when this number is raised above the stored version.
         */
        private static final int DB_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DB_FILE, null, DB_VERSION);
        }

        /** Create Table **/
        private final String SQLCMD_CREATE_TABLE_SCHEDULE =
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER NOT NULL, " +
                        "%s VARCHAR(200) NOT NULL, " +
                        "%s LONG NOT NULL, " +
                        "%s LONG NOT NULL, " +
                        "%s VARCHAR(100) NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL)";

        /**
         * The device id is this table's primary key, so it holds at most one timer per device and
         * a second insert for the same device throws. The schedule table above declares no key, so
         * the table itself does not reject two rows with the same device id and _ID.
         */
        private final String SQLCMD_CREATE_TABLE_TIMER =
                "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s VARCHAR(200) NOT NULL PRIMARY KEY, " +
                        "%s LONG NOT NULL, " +
                        "%s LONG NOT NULL, " +
                        "%s LONG NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL)";

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The arguments fill the %s placeholders in order, table name first. Reordering them
            // would pair column names with the wrong declared types.
            db.execSQL(String.format(SQLCMD_CREATE_TABLE_SCHEDULE,
                    TABLE_SCHEDULE,
                    COLUMN_ID,
                    COLUMN_DEVICE_ID,
                    COLUMN_ACTUAL_START_TIME_MILL,
                    COLUMN_ACTUAL_END_TIME_MILL,
                    COLUMN_REPEAT_DATE,
                    COLUMN_START_TIME_OPERATION,
                    COLUMN_ENABLE_STATE
            ));

            db.execSQL(String.format(SQLCMD_CREATE_TABLE_TIMER,
                    TABLE_TIMER,
                    COLUMN_DEVICE_ID,
                    COLUMN_ORIGINAL_TIME,
                    COLUMN_PAUSE_TIME,
                    COLUMN_ACTUAL_START_TIME_MILL,
                    COLUMN_START_TIME_OPERATION,
                    COLUMN_ENABLE_STATE
            ));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** Database Table Name Declare **/
    private final String TABLE_SCHEDULE = "Schedule";
    private final String TABLE_TIMER = "Timer";

    /** Column Name Declare **/
    private final String COLUMN_ID = "_ID";
    private final String COLUMN_DEVICE_ID = "_DEVICE_ID";
    private final String COLUMN_ACTUAL_START_TIME_MILL = "_ACTUAL_START_TIME_MILL";
    private final String COLUMN_ACTUAL_END_TIME_MILL = "_ACTUAL_END_TIME_MILL";
    private final String COLUMN_REPEAT_DATE = "_REPEAT_DATE";
    private final String COLUMN_START_TIME_OPERATION = "_START_TIME_OPERATION";
    private final String COLUMN_ENABLE_STATE = "ENABLE_STATE";

    private final String COLUMN_ORIGINAL_TIME = "_ORIGINAL_TIME";
    private final String COLUMN_PAUSE_TIME = "_PAUSE_TIME";

    /** SQL Command Declare **/
    private final String SQLCMD_DROP_TABLE = "DROP TABLE IF EXISTS %s";
    /**
     * Yields the next id for one device. If the device's ids are 1, 2 and 5, MAX gives 5 and the
     * result is 6. If the device has no rows, MAX is NULL, IFNULL turns it into 0, and the result
     * is 1.
     */
    private final String SQLCMD_QUERY_MAX_ID = "SELECT IFNULL(MAX(%s), 0) + 1 FROM %s WHERE %s = ?";

    /**
     * The helper does not open or create the database here; that happens on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public ScheduleTimerRepositoryImpl(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Lists every schedule of the device, enabled ones first, in the order set by querySchedule.
     * If listener is null, the list is built and then discarded.
     */
    @Override
    public synchronized void getScheduleList(String deviceId, ScheduleListListener listener) {
        ArrayList<ScheduleInfo> list;

        //Open DB
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        list = querySchedule(db, deviceId);

        //Close DB
        db.close();

        if (listener != null) listener.getList(list);
    }

    @Override
    public synchronized void getEnabledScheduleList(String deviceId, ScheduleListListener listener) {
        ArrayList<ScheduleInfo> list = new ArrayList<>();

        //Open DB
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;

        c = db.query(
                TABLE_SCHEDULE,
                null,
                COLUMN_DEVICE_ID + " = ? AND " + COLUMN_ENABLE_STATE + " = ?",
                new String[]{deviceId, String.valueOf(1)},
                null,
                null,
                COLUMN_ACTUAL_START_TIME_MILL + " ASC");

        while (c.moveToNext()) {

            // Builds each ScheduleInfo with the same column-to-constructor mapping as
            // querySchedule, so a column change must be made in both places.
            list.add(new ScheduleInfo(
                    c.getInt(c.getColumnIndex(COLUMN_ID)),
                    c.getString(c.getColumnIndex(COLUMN_DEVICE_ID)),
                    c.getLong(c.getColumnIndex(COLUMN_ACTUAL_START_TIME_MILL)),
                    c.getLong(c.getColumnIndex(COLUMN_ACTUAL_END_TIME_MILL)),
                    c.getString(c.getColumnIndex(COLUMN_REPEAT_DATE)),
                    c.getInt(c.getColumnIndex(COLUMN_START_TIME_OPERATION)),
                    c.getInt(c.getColumnIndex(COLUMN_ENABLE_STATE))));
        }

        c.close();

        //Close DB
        db.close();

        if (listener != null) listener.getList(list);
    }

    @Override
    public synchronized void refreshScheduleList(String deviceId, ArrayList<ScheduleInfo> list) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        //Remove all schedules with deviceId
        db.delete(TABLE_SCHEDULE, COLUMN_DEVICE_ID + " = ?", new String[]{deviceId});

        for (ScheduleInfo item : list) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_ID, item.getId());
            values.put(COLUMN_DEVICE_ID, item.getDevId());
            values.put(COLUMN_ACTUAL_START_TIME_MILL, item.getActStartTimeMill());
            values.put(COLUMN_ACTUAL_END_TIME_MILL, item.getActEndTimeMill());
            values.put(COLUMN_REPEAT_DATE, item.getRepeatDate());
            values.put(COLUMN_START_TIME_OPERATION, item.getOperation());
            values.put(COLUMN_ENABLE_STATE, item.getEnableState());
            db.insertOrThrow(TABLE_SCHEDULE, null, values);
        }
        db.close();
    }

    @Override
    public synchronized void insertSchedule(ScheduleInfo insertInfo) {
        int id;
        Cursor c;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        //Query next free id (max id + 1) of the device
        c = db.rawQuery(String.format(SQLCMD_QUERY_MAX_ID, COLUMN_ID, TABLE_SCHEDULE, COLUMN_DEVICE_ID), new String[]{insertInfo.getDevId()});
        // An aggregate query always returns exactly one row, so this move succeeds even when the
        // device has no schedules yet.
        c.moveToFirst();
        id = c.getInt(0);
        insertInfo.setId(id);
        c.close();

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_DEVICE_ID, insertInfo.getDevId());
        values.put(COLUMN_ACTUAL_START_TIME_MILL, insertInfo.getActStartTimeMill());
        values.put(COLUMN_ACTUAL_END_TIME_MILL, insertInfo.getActEndTimeMill());
        values.put(COLUMN_REPEAT_DATE, insertInfo.getRepeatDate());
        values.put(COLUMN_START_TIME_OPERATION, insertInfo.getOperation());
        values.put(COLUMN_ENABLE_STATE, insertInfo.getEnableState());

        db.insertOrThrow(TABLE_SCHEDULE, null, values);
        db.close();
    }

    @Override
    public synchronized void updateSchedule(ScheduleInfo updateInfo) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, updateInfo.getId());
        values.put(COLUMN_DEVICE_ID, updateInfo.getDevId());
        values.put(COLUMN_ACTUAL_START_TIME_MILL, updateInfo.getActStartTimeMill());
        values.put(COLUMN_ACTUAL_END_TIME_MILL, updateInfo.getActEndTimeMill());
        values.put(COLUMN_REPEAT_DATE, updateInfo.getRepeatDate());
        values.put(COLUMN_START_TIME_OPERATION, updateInfo.getOperation());
        values.put(COLUMN_ENABLE_STATE, updateInfo.getEnableState());
        db.update(
                TABLE_SCHEDULE,
                values,
                COLUMN_DEVICE_ID + " = ? AND " + COLUMN_ID + " = ?",
                new String[]{updateInfo.getDevId(), String.valueOf(updateInfo.getId())});

        db.close();
    }

    @Override
    public synchronized void deleteSchedule(ScheduleInfo scheduleInfo) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(TABLE_SCHEDULE, COLUMN_DEVICE_ID + " = ? AND " + COLUMN_ID + " = ?", new String[]{scheduleInfo.getDevId(), String.valueOf(scheduleInfo.getId())});
        db.close();
    }

    @Override
    public synchronized void getTimerInfo(String deviceId, TimerInfoListener listener) {
        TimerInfo timerInfo = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        timerInfo = queryTimer(db, deviceId);
        db.close();

        if (listener != null) listener.getInfo(timerInfo);
    }

    @Override
    public synchronized void refreshTimerInfo(String deviceId, TimerInfo timerInfo) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        //Remove the timer with deviceId
        db.delete(TABLE_TIMER, COLUMN_DEVICE_ID + " = ?", new String[]{deviceId});

        if (timerInfo == null) {
            db.close();
            return;
        }

        ContentValues values = new ContentValues();

        values.put(COLUMN_DEVICE_ID, timerInfo.getDevId());
        values.put(COLUMN_ORIGINAL_TIME, timerInfo.getOrigTime());
        values.put(COLUMN_PAUSE_TIME, timerInfo.getPauseTime());
        values.put(COLUMN_ACTUAL_START_TIME_MILL, timerInfo.getActualTime());
        values.put(COLUMN_START_TIME_OPERATION, timerInfo.getOperation());
        values.put(COLUMN_ENABLE_STATE, timerInfo.getEnableState());

        db.insertOrThrow(TABLE_TIMER, null, values);
        db.close();
    }

    @Override
    public synchronized void getScheduleListAndTimer(String deviceId, ScheuldTimerListener listener) {
        ArrayList<ScheduleInfo> schedules = null;
        TimerInfo timerInfo = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        schedules = querySchedule(db, deviceId);
        timerInfo = queryTimer(db, deviceId);
        db.close();

        if (listener != null) listener.getAll(schedules, timerInfo);
    }

    /**
     * The caller owns opening and closing db. Rows are sorted by enable state descending, so 1
     * comes before 0, and ties are broken by start time. For (0, 100), (1, 300) and (1, 200) the
     * order is 200, 300, 100.
     */
    private ArrayList<ScheduleInfo> querySchedule(SQLiteDatabase db, String deviceId) {
        ArrayList<ScheduleInfo> schedList = new ArrayList<>();
        Cursor cursorSched;

        //Get the relative schedule list from DB
        cursorSched = db.query(
                TABLE_SCHEDULE,
                null,
                COLUMN_DEVICE_ID + " = ?",
                new String[]{deviceId},
                null,
                null,
                COLUMN_ENABLE_STATE + " DESC, " + COLUMN_ACTUAL_START_TIME_MILL + " ASC");

        while (cursorSched.moveToNext()) {
            ScheduleInfo info = new ScheduleInfo(
                    cursorSched.getInt(cursorSched.getColumnIndex(COLUMN_ID)),
                    cursorSched.getString(cursorSched.getColumnIndex(COLUMN_DEVICE_ID)),
                    cursorSched.getLong(cursorSched.getColumnIndex(COLUMN_ACTUAL_START_TIME_MILL)),
                    cursorSched.getLong(cursorSched.getColumnIndex(COLUMN_ACTUAL_END_TIME_MILL)),
                    cursorSched.getString(cursorSched.getColumnIndex(COLUMN_REPEAT_DATE)),
                    cursorSched.getInt(cursorSched.getColumnIndex(COLUMN_START_TIME_OPERATION)),
                    cursorSched.getInt(cursorSched.getColumnIndex(COLUMN_ENABLE_STATE)));

            schedList.add(info);
        }

        cursorSched.close();
        return schedList;
    }

    /**
     * Reads at most one row, which the primary key guarantees for a device, and returns null when
     * the device has none.
     */
    private TimerInfo queryTimer(SQLiteDatabase db, String deviceId) {
        TimerInfo timerInfo = null;
        Cursor cursorTimer;

        cursorTimer = db.query(
                TABLE_TIMER,
                null,
                COLUMN_DEVICE_ID + " = ?",
                new String[]{deviceId},
                null,
                null,
                null);

        // A new cursor starts before the first row, so a single moveToNext reaches the first row
        // if there is one.
        if (cursorTimer.moveToNext()) {
            timerInfo = new TimerInfo(
                    cursorTimer.getString(cursorTimer.getColumnIndex(COLUMN_DEVICE_ID)),
                    cursorTimer.getLong(cursorTimer.getColumnIndex(COLUMN_ORIGINAL_TIME)),
                    cursorTimer.getLong(cursorTimer.getColumnIndex(COLUMN_PAUSE_TIME)),
                    cursorTimer.getLong(cursorTimer.getColumnIndex(COLUMN_ACTUAL_START_TIME_MILL)),
                    cursorTimer.getInt(cursorTimer.getColumnIndex(COLUMN_START_TIME_OPERATION)),
                    cursorTimer.getInt(cursorTimer.getColumnIndex(COLUMN_ENABLE_STATE))
            );
        }

        cursorTimer.close();
        return timerInfo;
    }

}
