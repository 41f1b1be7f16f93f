/*
 * Listens for DownloadManager's progress and completion broadcasts and turns them into one
 * notification per task. Its id is the task id cast to int, so the progress, done and failed
 * notifications replace one another. A task gets notifications only after addNotification has
 * stored its intents. Each posting reads the title and description from the task's row.
 */
package com.leo.theme.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.leo.theme.DownloadActivity;
import com.leo.theme.DownloadRetryActivity;
import com.leo.theme.sweet_kisses.R;
import com.leo.theme.utils.Constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The progress, done and failed notifications of download tasks, kept up by DownloadManager's broadcasts. */
public class DownloadNotifManager extends BroadcastReceiver {

	/**
	 * Indexes into each task's intent array.
	 */
	private static final int PROGRESS = 0;
	private static final int DONE = 1;
	private static final int FAILED = 2;

	private static DownloadNotifManager sInstance;

	private final Context mContext;
	private final NotificationManager mNotificationManager;

	/** of each task: the intent a tap on its progress, done and failed notification fires; none where not shown */
	private final Map<Long, Intent[]> mIntents = new ConcurrentHashMap<Long, Intent[]>();

	/**
	 * Registers itself for both actions on the application context that getInstance passes, so it
	 * keeps receiving for the life of the process.
	 */
	private DownloadNotifManager(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_PROGRESS);
		filter.addAction(DownloadManager.ACTION_COMPLETED);
		context.registerReceiver(this, filter);
	}

	public static synchronized DownloadNotifManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadNotifManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/** which notifications a task shows, and what a tap on each opens: null for the app's own screen */
	public void addNotification(long id, boolean showProgress, Intent progressIntent, boolean showDone,
			Intent doneIntent, boolean showFailed, Intent failedIntent) {
		// A null progress or failed intent falls back to DownloadActivity or
		// DownloadRetryActivity. A null done intent stays null, so no done notification is posted
		// even when showDone is true.
		mIntents.put(id, new Intent[] {
				showProgress ? (progressIntent != null ? progressIntent : new Intent(mContext, DownloadActivity.class)) : null,
				showDone ? doneIntent : null,
				showFailed ? (failedIntent != null ? failedIntent : new Intent(mContext, DownloadRetryActivity.class)) : null });
	}

	/**
	 * Posts from the sizes already in the row, without waiting for the next progress broadcast; a
	 * missing row posts nothing.
	 */
	public void showProgressNotifAtOnce(long id) {
		Cursor cursor = mContext.getContentResolver().query(Constant.DOWNLOAD_URI,
				new String[] { "total_size", "current_size" }, "_id=?", new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			showProgress(id, cursor.getLong(0), cursor.getLong(1));
		}
		cursor.close();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id reads as -1. A missing result also reads as -1 and lands in the failed
		// branch.
		long id = intent.getLongExtra("extra_id", -1);
		if (DownloadManager.ACTION_PROGRESS.equals(intent.getAction())) {
			showProgress(id, intent.getLongExtra("extra_total", 0), intent.getLongExtra("extra_current", 0));
			return;
		}
		int result = intent.getIntExtra("extra_result", -1);
		if (result == DownloadManager.RESULT_SUCCESS) {
			post(id, DONE, mContext.getString(R.string.download_done), null);
		} else if (result == DownloadManager.RESULT_STOPPED) {
			// Removes whichever notification the task is showing.
			mNotificationManager.cancel((int) id);
		} else {
			post(id, FAILED, mContext.getString(R.string.download_error), null);
		}
	}

	private void showProgress(long id, long total, long current) {
		// The percent is rounded down, so 512 of 2048 gives 25; an unknown or zero total gives 0.
		int progress = total > 0 ? (int) (100 * current / total) : 0;
		Intent[] intents = mIntents.get(id);
		if (intents != null && intents[PROGRESS] != null) {
			// The stored intent takes the latest numbers, and FLAG_UPDATE_CURRENT in post carries
			// them into the pending intent, so a tap opens the progress screen at the current
			// state.
			intents[PROGRESS].putExtra("extra_id", id).putExtra("extra_total", total)
					.putExtra("extra_current", current).putExtra("extra_progress", progress);
		}
		post(id, PROGRESS, null, new Notification.Builder(mContext).setProgress(100, progress, false)
				.setOngoing(true));
	}

	/** posts a task's notification of that kind, when it shows one, under its row's title */
	private void post(long id, int kind, String text, Notification.Builder builder) {
		Intent[] intents = mIntents.get(id);
		// Tasks with no intent for this kind get no notification.
		if (intents == null || intents[kind] == null) {
			return;
		}
		Cursor cursor = mContext.getContentResolver().query(Constant.DOWNLOAD_URI,
				new String[] { "title", "description" }, "_id=?", new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			if (builder == null) {
				builder = new Notification.Builder(mContext).setAutoCancel(true);
			}
			// The request code is the task id, so each task keeps its own pending intent. A null
			// text shows the row's description.
			builder.setSmallIcon(R.drawable.ic_appmaster).setContentTitle(cursor.getString(0))
					.setContentText(text != null ? text : cursor.getString(1))
					.setContentIntent(PendingIntent.getActivity(mContext, (int) id, intents[kind],
							PendingIntent.FLAG_UPDATE_CURRENT));
			mNotificationManager.notify((int) id, builder.build());
		}
		cursor.close();
	}
}
