/*
 * Stores tasks in a local SQLite table and exposes them through a content provider, and also fills
 * that table from calendar events. Requests by URI go to the TxDb helper. It filters incoming
 * values to the known task columns and stamps each change with a modification time and an action
 * code: A for add, U for update, D for delete. List queries hide rows marked D instead of the rows
 * being removed. One TxDb instance is shared through a static field by the provider and the static
 * getters. A chain of asynchronous calendar queries copies events whose titles begin with ':::'
 * into the table, one type index at a time from 0 to 9.
 */
package org.cydelin.tx;

import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;

import org.cydelin.ex.ExControlRecord;
import org.cydelin.ex.ExHelper;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class TxContentProvider extends ContentProvider {

    public static final String AUTHORITY = "org.cydelin.tx";
    public static final String PRIMARY_KEY = "_id";
    public static final String VERTICAL_TYPE_INDEX = "typeIndex";
    public static final String _TASK_TABLE_NAME = "GTask";
    /**
     * typeIndex is a table column but is not in TASK_PROJECTION, so filterContentValues strips it
     * from incoming values and only re-adds it when it can derive it from dtstart.
     */
    public static final String _DB_CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS " + _TASK_TABLE_NAME + " ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", GlobalID TEXT"
                    + ", ModifiedDate TEXT"
                    + ", LastAction TEXT"
                    + // Action code: U:Update, D:Delete, A:Add

                    ", title TEXT"
                    + ", description TEXT"
                    + ", calendar_id INTEGER"
                    + ", dtstart INTEGER"
                    + ", dtend INTEGER"
                    + ", duration TEXT"
                    + ", deleted TEXT"
                    + ", eventTimezone TEXT"
                    + ", eventColor INTEGER"
                    + ", calendar_color INTEGER"
                    + ", " + VERTICAL_TYPE_INDEX + " INTEGER "
                    + " )";
    // DONOT add , after last field

    private static final int _DB_VERSION = 11;
    private static final String _TASK_DB_FILENAME = "task.db";
    private static final String CONTENT_TYPE_SINGLE_ITEM = "vnd.android.cursor.item/vnd." + AUTHORITY + ".gtask";
    private static final String CONTENT_TYPE_MULTIPLE_ITEMS = "vnd.android.cursor.dir/vnd." + AUTHORITY + ".gtask";
    private static final String TAG = "TxContentProvider";
    private static final String CONTENT_KEY = "gtask";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_KEY);
    private static final int URI_MATCH_SINGLE_ITEM = 1;
    private static final int URI_MATCH_MULTIPLE_ITEMS = 2;
    private static final UriMatcher mUriMatcher;
    /**
     * Set of allowed column names, built from TASK_PROJECTION on the first call to
     * filterContentValues.
     */
    private static ContentValues mFieldsName;
    /**
     * Shared helper; the provider's onCreate replaces it, and the static getters create one only
     * if none exists yet.
     */
    private static TxDb mTxDb = null;
    public static final String[] TASK_PROJECTION = new String[]{
            /* 0 */PRIMARY_KEY,
            /* 1 */"GlobalID",
            /* 2 */"ModifiedDate",
            /* 3 */"LastAction",
            /* 4 */"title",
            /* 5 */"description",
            /* 6 */"calendar_id",
            /* 7 */"dtstart",
            /* 8 */"dtend",
            /* 9 */"duration",
            /*10 */"deleted",
            /*11 */"eventTimezone",
            /*12 */"eventColor",
            /*13 */"calendar_color",
    };

    static {
        // Any other path gives NO_MATCH. getType throws for it, while query, update and delete
        // treat it like the table-wide URI.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, CONTENT_KEY + "/#", URI_MATCH_SINGLE_ITEM);
        mUriMatcher.addURI(AUTHORITY, CONTENT_KEY, URI_MATCH_MULTIPLE_ITEMS);
    }

    /**
     * Cleared by the first non-empty calendar result in this process. That result drops and
     * recreates the table before inserting, so results for later type indexes add to the table
     * rather than wiping it.
     */
    private static boolean mFirstFoundRecords = true;

    public static Uri gGetUri() {
        return CONTENT_URI;
    }

    public static Uri gGetUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Both getters create the shared helper with the given context if the provider has not done so
     * yet.
     */
    public static SQLiteDatabase getGTaskDbDatabase(Context context) {
        if (mTxDb == null) {
            mTxDb = new TxDb(context);
        }

        return mTxDb.getWritableDatabase();
    }

    public static TxDb getGTaskDbInstance(Context context) {
        if (mTxDb == null) {
            mTxDb = new TxDb(context);
        }

        return mTxDb;
    }

    /**
     * Starts the copy at type index 0; each completed query starts the next one until index 9.
     */
    public static void moveDataFromCalendarToLocalDb(final Context context) {
        moveDataFromCalendarToLocalDb(context, 0);
    }

    /**
     * Selects events whose start time lies between the begin and end times ExControlRecord gives
     * for this type index, and whose title begins with ':::', sorted by start time. The query runs
     * asynchronously, and its rows are handled in MoveDataQueryHandler.onQueryComplete with topic
     * index 0.
     */
    private static synchronized void moveDataFromCalendarToLocalDb(final Context context, int typeIndex) {
        String selection = "(" +
                CalendarContract.Events.DTSTART + " >= " + ExControlRecord.getTasksBegTime(typeIndex) + " AND " +
                CalendarContract.Events.DTSTART + " <= " + ExControlRecord.getTasksEndTime(typeIndex) + ")  AND " +
                "(" + CalendarContract.Events.TITLE + " LIKE ':::%' " +
                ")";

        MoveDataQueryHandler movQueryHandler = new MoveDataQueryHandler(context.getContentResolver(), context, 0, typeIndex);
        movQueryHandler.startQuery(0, null, CalendarContract.Events.CONTENT_URI,
                ExHelper.EVENT_PROJECTION, selection, null, " " + CalendarContract.Events.DTSTART + " ASC ");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = null;
        if (mUriMatcher.match(uri) == URI_MATCH_SINGLE_ITEM) {
            id = uri.getPathSegments().get(1);
        }

        if (id == null) {
            return mTxDb.softDeleteMultipleTask(selection, selectionArgs);
        } else {
            return mTxDb.softDeleteSingleTask(id);
        }
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case URI_MATCH_SINGLE_ITEM:
                return CONTENT_TYPE_SINGLE_ITEM;
            case URI_MATCH_MULTIPLE_ITEMS:
                return CONTENT_TYPE_MULTIPLE_ITEMS;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not inspected; any failure, including a rejected insert, returns null instead
        // of a row URI.
        try {
            long id = mTxDb.addNewTask(values);
            return gGetUri(id);

        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Replaces any helper the static getters created earlier with one bound to the provider's
        // context.
        mTxDb = new TxDb(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection would be present all columns
        String id = null;
        if (mUriMatcher.match(uri) == URI_MATCH_SINGLE_ITEM) {
            id = uri.getPathSegments().get(1);
        }

        return mTxDb.getTasks(id, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id = null;
        if (mUriMatcher.match(uri) == URI_MATCH_SINGLE_ITEM) {
            id = uri.getPathSegments().get(1);
        }

        return mTxDb.updateTask(id, values, selection, selectionArgs);
    }

    public static class TxDb extends SQLiteOpenHelper {

        private final Context mContext;

        public TxDb(Context context) {
            super(context, _TASK_DB_FILENAME, null, _DB_VERSION);
            mContext = context;
        }

        /**
         * Any caller-supplied _id is dropped so SQLite assigns one, a GlobalID is generated when
         * none is given, and the row is stamped 'A' with the current time. SQLiteDatabase.insert
         * returns -1 on failure, and that result becomes an SQLException here.
         */
        public long addNewTask(ContentValues values) throws SQLException {
            ContentValues value = filterContentValues(values);
            value.remove(PRIMARY_KEY);

            if (!value.containsKey("GlobalID")) {
                value.put("GlobalID", MyApp.getGlobalID());
            }

            value.put("LastAction", "A");
            value.put("ModifiedDate", MyDB.getCurrentTime());

            SQLiteDatabase db = getWritableDatabase();
            long newID = db.insert(_TASK_TABLE_NAME, "", value);
            if (newID > 0) {
                return newID;
            }

            throw new SQLException("Failed to add task");
        }

        // Keep only the known task fields and normalize the time related values
        public ContentValues filterContentValues(ContentValues values) {
            if (mFieldsName == null) {
                mFieldsName = new ContentValues();
                for (String fieldName : TASK_PROJECTION) {
                    mFieldsName.put(fieldName, fieldName);
                }
            }

            // Collect wrong fieldName key
            ArrayList<String> removeKeys = new ArrayList<>();
            for (Map.Entry<String, Object> s : values.valueSet()) {
                String s_key = s.getKey().toString();
                if (!mFieldsName.containsKey(s_key)) {
                    removeKeys.add(s_key);
                }
            }

            // Remove invalid keys
            for (int i = 0; i < removeKeys.size(); i++) {
                values.remove(removeKeys.get(i));
            }

            // Set vertical type index from the start time
            if (values.containsKey(CalendarContract.Events.DTSTART)) {
                long newDtStart;

                try {
                    newDtStart = (Long) values.get(CalendarContract.Events.DTSTART);
                } catch (Exception e1) {
                    try {
                        newDtStart = Long.valueOf((String) values.get(CalendarContract.Events.DTSTART));
                    } catch (Exception e2) {
                        newDtStart = ExHelper.getNewEventStartTime(mContext, 0, 0);
                    }
                }

                int typeIndex = ExControlRecord.getVerticalIndexNbrByTime(newDtStart);
                values.put(VERTICAL_TYPE_INDEX, typeIndex);
            }

            //Remove field dtend if it contains
            if (values.containsKey(CalendarContract.Events.DTEND)) {
                values.remove(CalendarContract.Events.DTEND);
            }

            //Set 'duration' = 1 sec
            if (values.containsKey(CalendarContract.Events.DURATION)) {
                values.put(CalendarContract.Events.DURATION, "P1S");
            }

            //Always set default time zone UTC
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");

            if (!values.containsKey("ModifiedDate")) {
                values.put("ModifiedDate", MyDB.getCurrentTime());
            }

            return values;
        }

        /**
         * Looks up by id, so a soft-deleted row is still returned.
         */
        public Cursor getTask(long id) {
            return getTasks(String.valueOf(id), TASK_PROJECTION, null, null, null);
        }

        /**
         * The id is appended straight into the WHERE clause; through the provider it comes from a
         * gtask/# path, so it is numeric. The default sort is start time. For list queries the
         * caller's selection is wrapped in parentheses before the deleted-row filter is ANDed on,
         * so an OR inside it cannot get past that filter.
         */
        public Cursor getTasks(String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
            sqlBuilder.setTables(_TASK_TABLE_NAME);

            if (id != null) {
                sqlBuilder.appendWhere(PRIMARY_KEY + " = " + id);
            }

            if (sortOrder == null || sortOrder.isEmpty()) {
                sortOrder = CalendarContract.Events.DTSTART;
            }

            if (id == null) {
                if (TextUtils.isEmpty(selection)) {
                    selection = "LastAction" + " <> 'D' ";
                } else {
                    selection = "(" + selection + ") AND " + "LastAction" + " <> 'D' ";
                }
            }

            SQLiteDatabase db = getReadableDatabase();
            return sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            AxDebug.error(TAG, "onCreate DB");
            db.execSQL(_DB_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AxDebug.error(TAG, "onUpgrade DB");
            if (newVersion > oldVersion) {
                String strUpgrade = "DROP TABLE IF EXISTS " + _TASK_TABLE_NAME;
                db.execSQL(strUpgrade);
                onCreate(db);
            }
        }

        /**
         * The same drop-and-create as an upgrade; it runs when the first calendar results arrive.
         */
        public void reCreateTable() {
            SQLiteDatabase db = getWritableDatabase();
            String strUpgrade = "DROP TABLE IF EXISTS " + _TASK_TABLE_NAME;
            db.execSQL(strUpgrade);
            onCreate(db);
        }

        /**
         * Soft-deletes one row by id with a raw UPDATE statement, marking it 'D' with the current
         * time.
         */
        public void removeTrashCheckedItems(long _id) {
            String strSql = "UPDATE " + _TASK_TABLE_NAME
                    + " SET ModifiedDate = " + MyDB.getCurrentTime() + " "
                    + ", LastAction = 'D' "
                    + " WHERE _id = " + _id;
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(strSql);
        }

        public int softDeleteMultipleTask(@Nullable String selection) {
            return softDeleteMultipleTask(selection, null);
        }

        /**
         * An empty selection soft-deletes every row. The result is 1 when the update ran and 0
         * when it threw, not the number of rows changed.
         */
        private int softDeleteMultipleTask(@Nullable String selection, @Nullable String[] selectionArgs) {
            try {
                AxDebug.info(TAG, "Delete " + selection);
                SQLiteDatabase db = getWritableDatabase();
                db.update(_TASK_TABLE_NAME, softDeleteValues(),
                        TextUtils.isEmpty(selection) ? null : "(" + selection + ")", selectionArgs);
                return 1;
            } catch (Exception ex) {
                AxDebug.error(TAG, ex.getMessage());
                return 0;
            }
        }

        /**
         * The id is bound as an argument. As with multiple deletes, the result is 1 or 0 rather
         * than a row count.
         */
        public int softDeleteSingleTask(@Nullable String id) {
            try {
                AxDebug.info(TAG, "Delete " + id);
                SQLiteDatabase db = getWritableDatabase();
                db.update(_TASK_TABLE_NAME, softDeleteValues(), PRIMARY_KEY + " = ?", new String[]{id});
                return 1;
            } catch (Exception ex) {
                AxDebug.error(TAG, ex.getMessage());
                return 0;
            }
        }

        private ContentValues softDeleteValues() {
            ContentValues value = new ContentValues();
            value.put("ModifiedDate", String.valueOf(MyDB.getCurrentTime()));
            value.put("LastAction", "D");
            return value;
        }

        /**
         * Returns the number of rows changed, or 0 if filtering or the update threw.
         */
        public int updateTask(@Nullable String id, ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
            try {
                ContentValues value = filterContentValues(values);
                value.put("ModifiedDate", MyDB.getCurrentTime());
                value.put("LastAction", "U");

                SQLiteDatabase db = getWritableDatabase();
                int ret;
                if (id == null) {
                    AxDebug.warn(TAG, "updateTask selection=" + selection);
                    ret = db.update(_TASK_TABLE_NAME, value, selection, selectionArgs);
                } else {
                    AxDebug.warn(TAG, "updateTask id=" + id);
                    ret = db.update(_TASK_TABLE_NAME, value, PRIMARY_KEY + "=?", new String[]{id});
                }

                return ret;
            } catch (Exception ex) {
                AxDebug.error(TAG, ex.getMessage());
                return 0;
            }
        }
    }

    /**
     * Receives the calendar events for one type index, inserts each as a new local task and then
     * starts the query for the next index. topicIndex is written into calendar_id of every copied
     * row.
     */
    private static class MoveDataQueryHandler extends AsyncQueryHandler {
        private final int mTopicIndexNbr;
        private final int mTypeIndexNbr;
        private final Context mContext;

        public MoveDataQueryHandler(ContentResolver cr, Context context, int topicIndex, int typeIndex) {
            super(cr);
            mTopicIndexNbr = topicIndex;
            mTypeIndexNbr = typeIndex;
            mContext = context;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            // Returning here also ends the chain, since no query for the next index is started.
            if (cursor == null) {
                AxDebug.error(TAG, "Move data query returned no cursor");
                return;
            }

            ContentValues values;
            int count = cursor.getCount();
            int itemNum = 0;

            if (count != 0) {
                ArrayList<TxListItem> list = new ArrayList<>();

                // A separate helper instance is used for this batch and closed once all rows are
                // inserted.
                TxDb txDB = new TxDb(mContext);

                if (mFirstFoundRecords) {
                    mFirstFoundRecords = false;
                    txDB.reCreateTable();
                }

                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    values = new ContentValues();

                    // Copies the projection columns by name as strings and skips the ones this
                    // table manages itself: the id, the deletion flag, the sync fields and
                    // typeIndex. A column missing from the calendar cursor is logged and left out.
                    for (String fieldname : TASK_PROJECTION) {
                        if (fieldname.equalsIgnoreCase(CalendarContract.Events._ID)) {
                            continue;
                        }
                        if (fieldname.equalsIgnoreCase(CalendarContract.Events.DELETED)) {
                            continue;
                        }
                        if (fieldname.equalsIgnoreCase("GlobalID")) {
                            continue;
                        }
                        if (fieldname.equalsIgnoreCase("ModifiedDate")) {
                            continue;
                        }
                        if (fieldname.equalsIgnoreCase("LastAction")) {
                            continue;
                        }
                        if (fieldname.equalsIgnoreCase(VERTICAL_TYPE_INDEX)) {
                            continue;
                        }

                        int columnIndex = cursor.getColumnIndex(fieldname);
                        if (columnIndex < 0) {
                            AxDebug.error(TAG, "cannot find field=" + fieldname);
                            continue;
                        }
                        String column = cursor.getString(columnIndex);
                        values.put(fieldname, column);
                    }

                    values.put(VERTICAL_TYPE_INDEX, mTypeIndexNbr);
                    values.put(CalendarContract.Events.CALENDAR_ID, mTopicIndexNbr);
                    values.put("ModifiedDate", MyDB.getCurrentTime());
                    values.put("LastAction", "U");
                    // Each event becomes a new row; addNewTask filters the values and sets
                    // GlobalID, LastAction and ModifiedDate.
                    txDB.addNewTask(values);
                    itemNum++;
                    cursor.moveToNext();
                }

                txDB.close();
            }

            cursor.close();
            AxDebug.info(TAG, "Move data topic=" + mTopicIndexNbr + " (" + itemNum + ")");
            //Continue with next type index

            if (mTypeIndexNbr == 9) {
                AxDebug.info(TAG, "Move data COMPLETED !");
            } else {
                AxTools.runFollow(new Runnable() {
                    @Override
                    public void run() {
                        moveDataFromCalendarToLocalDb(mContext, mTypeIndexNbr + 1);
                    }
                });
            }
        }
    }
}
