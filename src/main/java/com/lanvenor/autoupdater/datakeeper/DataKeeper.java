/*
 * Persists download-task records in one SQLite table keyed by user and task, so they can be listed
 * again later. Every operation opens the database through the shared helper, runs one statement or
 * query, and closes the helper in a finally block, so no connection stays open between calls.
 * Saving, deleting and the private query are all synchronized on the instance, so one thread's
 * close cannot land in the middle of another thread's call on the same keeper.
 */
package com.lanvenor.autoupdater.datakeeper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvenor.autoupdater.datakeeper.bean.SQLDownLoadInfo;

import java.util.ArrayList;

/**
 * Keeps the download tasks in SQLite, so that an unfinished one can be recovered.
 */
public class DataKeeper {
    private static final String DB_NAME = "autoupdater_download.db";
    private static final String TABLE = "downloadinfo";

    private final SQLiteOpenHelper mHelper;

    public DataKeeper(Context context) {
        // Schema version 1 is passed here; onUpgrade runs only when this number is raised above
        // the version a device already has.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The composite primary key makes each (userID, taskID) pair unique, which is what
                // lets saveDownLoadInfo's CONFLICT_REPLACE overwrite a task's row instead of
                // adding a second one.
                db.execSQL("CREATE TABLE " + TABLE + " (userID TEXT NOT NULL, taskID TEXT NOT NULL,"
                        + " url TEXT, filePath TEXT, fileName TEXT, fileSize INTEGER,"
                        + " downloadSize INTEGER, PRIMARY KEY (userID, taskID))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Inserts the task, or updates it when it is kept already. */
    public synchronized void saveDownLoadInfo(SQLDownLoadInfo info) {
        ContentValues values = new ContentValues();
        values.put("userID", info.getUserID());
        values.put("taskID", info.getTaskID());
        values.put("url", info.getUrl());
        values.put("filePath", info.getFilePath());
        values.put("fileName", info.getFileName());
        values.put("fileSize", info.getFileSize());
        values.put("downloadSize", info.getDownloadSize());
        try {
            // CONFLICT_REPLACE removes the row with the same userID and taskID before inserting,
            // so saving a task repeatedly as its progress advances leaves one row holding the
            // latest sizes.
            mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            mHelper.close();
        }
    }

    /**
     * Removes at most one row, since userID and taskID together form the key; a pair with no row
     * deletes nothing and raises no error.
     */
    public synchronized void deleteDownLoadInfo(String userID, String taskID) {
        try {
            mHelper.getWritableDatabase().delete(TABLE, "userID = ? AND taskID = ?",
                    new String[]{userID, taskID});
        } finally {
            mHelper.close();
        }
    }

    public ArrayList<SQLDownLoadInfo> getAllDownLoadInfo() {
        return query(null, null);
    }

    public ArrayList<SQLDownLoadInfo> getUserDownLoadInfo(String userID) {
        return query("userID = ?", new String[]{userID});
    }

    /**
     * Serves both public getters: a null selection with null args reads every row, while "userID =
     * ?" binds the ID as an argument instead of splicing it into the SQL. When nothing matches,
     * the result is an empty list, never null.
     */
    private synchronized ArrayList<SQLDownLoadInfo> query(String selection, String[] args) {
        ArrayList<SQLDownLoadInfo> list = new ArrayList<SQLDownLoadInfo>();
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, selection, args, null,
                null, null);
        try {
            while (cursor.moveToNext()) {
                SQLDownLoadInfo info = new SQLDownLoadInfo();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                // rather than returning -1 and reading the wrong one.
                info.setUserID(cursor.getString(cursor.getColumnIndexOrThrow("userID")));
                info.setTaskID(cursor.getString(cursor.getColumnIndexOrThrow("taskID")));
                info.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                info.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
                info.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
                info.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("fileSize")));
                info.setDownloadSize(cursor.getLong(cursor.getColumnIndexOrThrow("downloadSize")));
                list.add(info);
            }
        } finally {
            // The cursor is closed before the helper, and both are in finally, so an exception
            // while reading still releases them.
            cursor.close();
            mHelper.close();
        }
        return list;
    }
}
