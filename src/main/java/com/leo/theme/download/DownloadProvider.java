/*
 * Stores download tasks in one SQLite table, one row per task holding the url, path, texts and
 * byte sizes, and serves them through the ContentProvider calls.
 */
package com.leo.theme.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The download tasks behind Constant.DOWNLOAD_URI, one row a task. */
public class DownloadProvider extends ContentProvider {

	private static final String TABLE = "download";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Version 1; the table is created when the database is first opened.
		mHelper = new SQLiteOpenHelper(getContext(), "download.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, path TEXT,"
						+ " title TEXT, description TEXT, mime_type TEXT, total_size INTEGER, current_size INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is not consulted: every query, update and delete goes to the one table with the
		// caller's selection.
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the uri, where DownloadManager.insertTask reads it back.
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
