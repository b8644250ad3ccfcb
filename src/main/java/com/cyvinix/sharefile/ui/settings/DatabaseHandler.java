/*
 * Manages the single SQLite table of transfer history through SQLiteOpenHelper. The helper creates
 * the file and calls onCreate on first open, or calls onUpgrade or onDowngrade when
 * DATABASE_VERSION differs from the stored one. insertRecord, getRecord, deleteRecord and
 * deleteTableData each open the database, run one statement and close it. getAllRecords returns
 * every row, newest first. ShareFragment lists the records and SettingsFragment wipes them, with
 * rows keyed by TransferHistory's millisecond timestamp.
 */
package com.cyvinix.sharefile.ui.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.cyvinix.sharefile.model.TransferHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The created table's column order is timestamp, mode, recipient, files, totalfiles; getAllRecords
 * reads SELECT * by position and depends on that order.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "sharedroid.db";
    // Table Create Statement
    private static final String TABLE_CREATION = "CREATE TABLE " + TransferHistory.TABLE + " (" + TransferHistory.COLUMN_TS + " NUMBER PRIMARY KEY," + TransferHistory.COLUMN_MODE + " TEXT," + TransferHistory.COLUMN_RECIPIENT + " TEXT," + TransferHistory.COLUMN_FILES + " TEXT," + TransferHistory.COLUMN_TOTALFILES + " TEXT)";
    // Table Delete Statement
    private static final String TABLE_DELETION = "DROP TABLE IF EXISTS " + TransferHistory.TABLE;

    /**
     * Opening is lazy: no database file is touched until the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public DatabaseHandler(@Nullable Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // creating required tables
        sqLiteDatabase.execSQL(TABLE_CREATION);
    }

    /**
     * Any version change rebuilds the table empty, so stored history is discarded rather than
     * migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // On upgrade drop older tables
        sqLiteDatabase.execSQL(TABLE_DELETION);

        // Re-create the table
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades take the same drop-and-recreate path; without this override,
        // SQLiteOpenHelper's default onDowngrade throws.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Because timestamp is the primary key, a record whose timestamp already exists is not stored.
     * SQLiteDatabase.insert signals that by returning -1 instead of throwing, and the log line
     * prints either way.
     */
    public void insertRecord(TransferHistory hist) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(TransferHistory.COLUMN_TS, hist.getTimestamp());
        contentValues.put(TransferHistory.COLUMN_MODE, hist.getMode());
        contentValues.put(TransferHistory.COLUMN_RECIPIENT, hist.getRecipient());
        contentValues.put(TransferHistory.COLUMN_TOTALFILES, hist.getTotalFiles());
        contentValues.put(TransferHistory.COLUMN_FILES, hist.getFiles());

        db.insert(TransferHistory.TABLE, null, contentValues);
        Log.d("ShareDroid", "Record Inserted.");
        db.close();
    }

    /**
     * The timestamp arrives as a bound string argument, e.g. getRecord("1234") looks for the row
     * stored with timestamp 1234; only the first matching row is read.
     */
    TransferHistory getRecord(String timestamp) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TransferHistory.TABLE, new String[]{TransferHistory.COLUMN_MODE, TransferHistory.COLUMN_RECIPIENT, TransferHistory.COLUMN_TOTALFILES, TransferHistory.COLUMN_FILES, TransferHistory.COLUMN_TS}, TransferHistory.COLUMN_TS + "=?", new String[]{timestamp}, null, null, null, null);
        // A timestamp that matches no row gives null.
        TransferHistory hist = null;
        if (cursor.moveToFirst()) {
            // Column 2 is totalfiles and column 3 is files; the constructor takes files before totalFiles
            hist = new TransferHistory(cursor.getLong(4), cursor.getString(0), cursor.getString(1), cursor.getString(3), cursor.getString(2));
        }
        // The cursor is closed before its database so no open cursor outlives the connection.
        cursor.close();

        db.close();
        return hist;
    }

    /**
     * Returns an empty list, never null, when the table has no rows.
     */
    public List<TransferHistory> getAllRecords() {
        List<TransferHistory> list = new ArrayList<>();

        String queryString = "SELECT  * FROM " + TransferHistory.TABLE + " ORDER BY " + TransferHistory.COLUMN_TS + " DESC;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryString, null); // Executing query with no parameterized values

        // moveToFirst is false on an empty result, which skips the do-while entirely; otherwise
        // moveToNext advances one row per pass until it runs out.
        if(cursor.moveToFirst()) {
            do{
                Log.d("ShareDroid", "Inside cursor loop");
                // Positions 0 to 4 follow the CREATE TABLE order, which matches the constructor's
                // files-then-totalFiles order; adding or reordering columns changes what each
                // index reads.
                TransferHistory hist = new TransferHistory(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
                list.add(hist);
            }while(cursor.moveToNext());
        }
        cursor.close();
        Log.d("ShareDroid","getAllRecords executed");
        return list;
    }

    // Delete single record
    public void deleteRecord(String timestamp) {
        // A timestamp with no matching row deletes nothing and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();

        // Deleting the row
        db.delete(TransferHistory.TABLE, TransferHistory.COLUMN_TS + " = ?", new String[]{timestamp});

        db.close();
    }

    /**
     * Drops and recreates the table instead of deleting rows, leaving an empty table with the same
     * schema.
     */
    public void deleteTableData() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete complete Table
        db.execSQL(TABLE_DELETION);
        // Recreation has to follow the drop, or later inserts and queries would find no table.
        db.execSQL(TABLE_CREATION);

        db.close();
    }
}
