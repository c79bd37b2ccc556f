/*
 * Provides a base SQLite-backed content provider. Subclasses map each Uri to a table name and
 * supply the database helper and the query logic. onCreate stores the helper from createDatabase,
 * and insert, bulkInsert, update and delete all write through it to the table that getTable picks
 * for the Uri. After each write, observers of that Uri are notified unless notifications are
 * turned off. Single inserts use a configurable conflict algorithm that ignores conflicts by
 * default, while bulk inserts run in one transaction that succeeds or fails as a whole.
 */
package com.meltetec.mcapp.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

public abstract class MCContentProvider extends ContentProvider {
    /**
     * When true, insert goes through insertWithOnConflict with insertConflictAlgorithm; when
     * false, it uses insertOrThrow.
     */
    private boolean insertOnConflict = true;
    private int insertConflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
    private boolean notifyChanges = true;

    private SQLiteOpenHelper dbHelper;

    @Override
    public abstract Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder);

    protected abstract String getTable(Uri uri);

    protected abstract SQLiteOpenHelper createDatabase();

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id;
        String table = getTable(uri);
        if (insertOnConflict) {
            id = dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, insertConflictAlgorithm);
        } else {
            id = dbHelper.getWritableDatabase().insertOrThrow(table, null, values);
        }
        if (notifyChanges) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        // Under CONFLICT_IGNORE a skipped row yields id -1, so the returned Uri then ends with the
        // segment -1.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // The insertOnConflict setting is ignored here. A failing row throws, so
                // setTransactionSuccessful is skipped and endTransaction rolls back every row
                // inserted so far.
                long newID = db.insertOrThrow(table, null, cv);
                if (newID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
            // Observers are told only after every row has gone in.
            if (notifyChanges) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    protected void setInsertOnConflict(boolean insertOnConflict) {
        // Passing true selects CONFLICT_IGNORE; passing false keeps the current algorithm, which
        // insert then does not use.
        setInsertOnConflict(insertOnConflict, insertOnConflict ? SQLiteDatabase.CONFLICT_IGNORE : insertConflictAlgorithm);
    }

    protected void setInsertOnConflict(boolean insertOnConflict, int insertConflictAlgorithm) {
        this.insertOnConflict = insertOnConflict;
        this.insertConflictAlgorithm = insertConflictAlgorithm;
    }

    protected void setNotifyChanges(boolean notifyChanges) {
        this.notifyChanges = notifyChanges;
    }

    protected SQLiteOpenHelper getDatabase() {
        return dbHelper;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int result = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (notifyChanges) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Every write method reads dbHelper, so they all rely on this having run first; the
        // database itself opens lazily on the first getWritableDatabase call.
        dbHelper = createDatabase();
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int rows = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (notifyChanges) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return rows;
    }
}
