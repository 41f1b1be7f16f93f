/*
 * Runs download tasks. insertTask creates or reuses a task row in DownloadProvider, then starts a
 * thread that fetches the url over HTTP into the path. After each chunk the worker writes the
 * row's sizes and broadcasts ACTION_PROGRESS, and at the end it broadcasts ACTION_COMPLETED with a
 * result code. mRunning maps each task id to its current worker, and a worker keeps reading only
 * while it is still that entry, which is how stopTask and a repeated insertTask end it. setContext
 * must run first, since every query goes through the resolver it stores.
 */
package com.leo.theme.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.leo.theme.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's download engine: tasks kept by DownloadProvider, each fetched over HTTP on a thread of its own. */
public class DownloadManager {

	/**
	 * Carries extra_id, extra_total and extra_current; the total is -1 when the server sends no
	 * length.
	 */
	public static final String ACTION_PROGRESS = "com.coco.launcher.download_progress";
	/**
	 * Carries extra_id and extra_result, one of the RESULT_ codes.
	 */
	public static final String ACTION_COMPLETED = "com.coco.launcher.download_completed";

	/** extra_result of ACTION_COMPLETED: the failures offer a retry */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_NO_CONNECTION = 1;
	public static final int RESULT_STOPPED = 2;
	public static final int RESULT_HTTP_ERROR = 3;
	public static final int RESULT_FILE_ERROR = 4;
	public static final int RESULT_BROKEN_READ = 5;

	private static DownloadManager sInstance;

	private ContentResolver mResolver;

	/** the worker of each running task */
	private final Map<Long, Thread> mRunning = new ConcurrentHashMap<Long, Thread>();

	public static synchronized DownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadManager();
		}
		return sInstance;
	}

	/** the app's context, from its start on */
	public void setContext(Context context) {
		mResolver = context.getContentResolver();
	}

	/**
	 * Returns the task's row id. A row with the same url and path is reused, with its texts and
	 * sizes reset; otherwise a new row is inserted. A worker already running for that id is
	 * replaced in mRunning, so its loop stops and it sends no completion.
	 */
	public long insertTask(Context context, final String url, final String path, String mimeType, String title,
			String description, boolean wifiOnly, boolean visible, int priority) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", description);
		values.put("mime_type", mimeType);
		values.put("total_size", 0);
		values.put("current_size", 0);
		long id = findTask(url, path);
		if (id < 0) {
			values.put("url", url);
			values.put("path", path);
			id = ContentUris.parseId(mResolver.insert(Constant.DOWNLOAD_URI, values));
		} else {
			mResolver.update(Constant.DOWNLOAD_URI, values, "_id=?", new String[] { String.valueOf(id) });
		}
		final Context appContext = context.getApplicationContext();
		final long taskId = id;
		Thread worker = new Thread() {

			@Override
			public void run() {
				int result = download(appContext, taskId, url, path);
				// Only the worker still registered reports, so a stopped or replaced worker sends
				// no second ACTION_COMPLETED.
				if (mRunning.remove(taskId, this)) {
					sendCompleted(appContext, taskId, result);
				}
			}
		};
		// Registered before start, so the worker's first loop check finds itself.
		mRunning.put(id, worker);
		worker.start();
		return id;
	}

	/**
	 * The worker stops at its next loop check, but the STOPPED broadcast goes out at once.
	 */
	public void stopTask(Context context, long id) {
		mRunning.remove(id);
		sendCompleted(context, id, RESULT_STOPPED);
	}

	/** whether a task has this url and path; with running, only one whose download goes on */
	public boolean isInDownloadTask(String url, String path, boolean running) {
		long id = findTask(url, path);
		return id >= 0 && (!running || mRunning.containsKey(id));
	}

	private long findTask(String url, String path) {
		Cursor cursor = mResolver.query(Constant.DOWNLOAD_URI, new String[] { "_id" }, "url=? AND path=?",
				new String[] { url, path }, null);
		try {
			// Gives -1 when no row matches; with several matches, the first row the cursor
			// returns.
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns a RESULT_ code. The server is reached before the file is opened, so an unreachable
	 * host or a non-200 answer never touches the path. A path that can't be opened, for example an
	 * existing directory, gives RESULT_FILE_ERROR.
	 */
	private int download(Context context, long id, String url, String path) {
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return RESULT_HTTP_ERROR;
			}
		} catch (IOException e) {
			return RESULT_NO_CONNECTION;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			conn.disconnect();
			return RESULT_FILE_ERROR;
		}
		long total = conn.getContentLengthLong();
		long current = 0;
		try (out) {
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			// The registration check comes before each read, so a stopped task reads nothing
			// further and returns RESULT_SUCCESS, which run() then drops.
			for (int n; mRunning.get(id) == Thread.currentThread() && (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				current += n;
				ContentValues values = new ContentValues();
				values.put("total_size", total);
				values.put("current_size", current);
				// Each chunk read updates the row and broadcasts; a 20000-byte body read as 8192,
				// 8192 and 3616 gives three progress events.
				mResolver.update(Constant.DOWNLOAD_URI, values, "_id=?", new String[] { String.valueOf(id) });
				context.sendBroadcast(new Intent(ACTION_PROGRESS).putExtra("extra_id", id)
						.putExtra("extra_total", total).putExtra("extra_current", current));
			}
		} catch (IOException e) {
			return RESULT_BROKEN_READ;
		} finally {
			conn.disconnect();
		}
		return RESULT_SUCCESS;
	}

	private void sendCompleted(Context context, long id, int result) {
		context.sendBroadcast(new Intent(ACTION_COMPLETED).putExtra("extra_id", id).putExtra("extra_result", result));
	}
}
