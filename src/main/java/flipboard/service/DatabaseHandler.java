package flipboard.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import flipboard.app.AppContext;

/**
 * The app's SQLite database (the followed sections and the user state), and a reader for the
 * current row of a query over it, as Section.fromDatabase reads it. Values go in as parameters.
 */
public class DatabaseHandler {
    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private final Cursor cursor;

    private DatabaseHandler(Cursor cursor) {
        this.cursor = cursor;
    }

    public byte[] getBlob(String column) {
        return cursor.getBlob(cursor.getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /** Opened for the current application context; a new context (a new app) opens its own. */
    static synchronized SQLiteDatabase getDatabase() {
        Context context = AppContext.getContext();
        if (helper == null || helperContext != context) {
            helperContext = context;
            helper = new SQLiteOpenHelper(context, "flipboard.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, remoteid TEXT, descriptor BLOB, pos INTEGER)");
                    db.execSQL("CREATE TABLE userstate (id INTEGER PRIMARY KEY, state BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    interface RowReader {
        void read(DatabaseHandler row);
    }

    /** Hands each row of the table, in orderBy order, to rowReader. */
    static void query(String table, String orderBy, RowReader rowReader) {
        try (Cursor cursor = getDatabase().query(table, null, null, null, null, null, orderBy)) {
            DatabaseHandler row = new DatabaseHandler(cursor);
            while (cursor.moveToNext()) {
                rowReader.read(row);
            }
        }
    }

    /** Writes values into the row's row of its table. */
    static void update(DatabaseRow row, ContentValues values) {
        getDatabase().update(row.getTableName(), values, "id = ?", new String[]{String.valueOf(row.getRowId())});
    }

    /** Adds a row; returns its id. */
    static int insert(String table, ContentValues values) {
        return (int) getDatabase().insert(table, null, values);
    }

    static void delete(DatabaseRow row) {
        getDatabase().delete(row.getTableName(), "id = ?", new String[]{String.valueOf(row.getRowId())});
    }

    static void replace(String table, ContentValues values) {
        getDatabase().replace(table, null, values);
    }

    static void deleteAll(String table) {
        getDatabase().delete(table, null, null);
    }
}
