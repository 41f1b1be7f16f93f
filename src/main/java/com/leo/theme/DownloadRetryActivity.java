/*
 * Opens as a retry dialog for the download stored under row id 1, with sizes read from the
 * download content provider, and switches to a progress window once a retry or progress update
 * arrives. The query in onCreate fills mTotal, mComplete and mProgress before showFailed builds
 * the dialog. A receiver filtered to id 1 turns progress and completion broadcasts into handler
 * messages. Progress messages swap in the progress layout and refresh it, the four listed failure
 * results bring the dialog back, and a progress of 100 closes the window. Each inflated layout is
 * kept and reused on later switches.
 */
package com.leo.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leo.theme.download.DownloadManager;
import com.leo.theme.download.DownloadNotifManager;
import com.leo.theme.sweet_kisses.R;
import com.leo.theme.utils.Constant;
import com.leo.theme.utils.StorageUtil;
import com.leo.theme.utils.TextFormater;

import java.io.File;

@SuppressLint("HandlerLeak")
public class DownloadRetryActivity extends Activity {

	private static final String TAG = DownloadRetryActivity.class.getSimpleName();

	/**
	 * Id that broadcasts must carry in "extra_id" to be handled, and the id the cancel button
	 * stops; onCreate fixes it at 1.
	 */
	private long mDownloadId;
	/**
	 * Bytes done and total bytes, first read from the provider row and then replaced by each
	 * progress update.
	 */
	private long mComplete = 0;
	private long mTotal = 0;

	private static final int MSG_UPDATE_PROGRESS = 0;
	private static final int MSG_DOWNLOAD_COMPLETED = 1;

	private ProgressBar mBar;
	private TextView tvSize;
	private TextView tvPercent;
	private View layoutFailed;
	
	private View layoutDownloading;
	
	/**
	 * Each show method runs only while its own flag is false, and it clears the other method's
	 * flag.
	 */
	private boolean downloadShowing;

	private boolean failedShowing;
	
	/**
	 * Percentage derived in onCreate from the stored sizes and used to seed the bar when the
	 * progress layout is first built.
	 */
	int mProgress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called with the same URL, save path and true as the retry task, before the row is read.
		DownloadManager.getInstance().isInDownloadTask("http://dl.themes.example/theme", 
				StorageUtil.getSdCardFile()+Constant.APPMASTER_SAVED_PATH, true);
		String[] projection = new String[] { "title", "mime_type", "total_size", "current_size" };

		// Only the row with id 1 is read. With a null cursor or no rows, both sizes stay 0.
		String selection = "_id=1";
		Cursor cursor = getContentResolver().query(Constant.DOWNLOAD_URI, projection, selection, null,
				"_id DESC");
		long totalSize = 0;
		long currentSize = 0;

		int count = null != cursor ? cursor.getCount() : 0;
		if (null != cursor && count > 0 && cursor.moveToFirst()) {

			// Column indices are looked up by name, so they do not depend on the order of the
			// projection.
			totalSize = cursor.getLong(cursor.getColumnIndex("total_size"));
			currentSize = cursor.getLong(cursor.getColumnIndex("current_size"));

		}
		// Closed whether or not a row was found.
		if (null != cursor) {
			cursor.close();
		}
		mDownloadId =1;
		mTotal = totalSize;
		mComplete = currentSize;
		// Progress stays 0 for an unknown total. For example, 1000 of 4000 bytes gives 25.
		if (mTotal > 0) {
			mProgress = (int) (mComplete * 100 / mTotal);
		}
		
		// The dialog comes up first, so mBar, tvSize and tvPercent stay null until a progress
		// message or a retry click runs showDownloading.
		showFailed();
		mDownloadReceiver = new DownloadReceiver(handler, mDownloadId);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.coco.launcher.download_progress");
		filter.addAction("com.coco.launcher.download_completed");

		// Balanced by the unconditional unregister in onDestroy.
		registerReceiver(mDownloadReceiver, filter);

	}

	/**
	 * Only calls super: the progress views may not exist yet, so nothing is redrawn here.
	 */
	@Override
	public void onResume(){
		super.onResume();
	}
	/**
	 * Writes the bar and both labels and stores the sizes, and a progress of exactly 100 closes
	 * the window. It needs showDownloading to have run first.
	 */
	private void updateProgress(long current, long total, int progress) {
		mBar.setProgress(progress);
		tvPercent.setText(" " + progress + "%");
		mComplete = current;
		mTotal = total;
		tvSize.setText(TextFormater.dataSizeFormat(mComplete) + "/"
				+ TextFormater.dataSizeFormat(mTotal));		
		if(100==progress)
			finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDownloadReceiver);
	}

	private void showFailed() {
		if (!failedShowing) {
			// Cleared so that a later progress message rebuilds the progress layout.
			downloadShowing = false;
			if (layoutFailed == null) {
				layoutFailed = LayoutInflater.from(this).inflate(R.layout.dialog_alarm, null);
			}
			setContentView(layoutFailed);

			TextView tvTitle = (TextView) findViewById(R.id.dlg_title);
			tvTitle.setText(getString(R.string.tips_title));
			TextView tvMsg = (TextView) findViewById(R.id.dlg_content);
			tvMsg.setText(getString(R.string.download_error));
			((ImageView) findViewById(R.id.dlg_left_icon)).setImageResource(R.drawable.ic_appmaster);
			TextView tvRetry = (TextView) findViewById(R.id.dlg_right_btn);
			tvRetry.setText(getString(R.string.retry));
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends arg1 = mTotal and arg2 = 0, so the handler swaps in the progress
					// layout at 0 percent straight away.
					handler.sendMessage(handler.obtainMessage(MSG_UPDATE_PROGRESS, (int) mTotal, 0));
					// After 500 ms, inserts a new task for the same URL and save path and attaches
					// a notification carrying the install intent.
					v.postDelayed(new Runnable() {

						@Override
						public void run() {
							String appName=getString(R.string.appmaster_name);
							String notifTip = getString(R.string.downloading,appName);
							long downId = DownloadManager.getInstance().insertTask(DownloadRetryActivity.this,
									"http://dl.themes.example/theme", StorageUtil.getSdCardFile()+Constant.APPMASTER_SAVED_PATH,
									"mime", appName, notifTip,
									false, true, 4);
							
							DownloadNotifManager.getInstance(DownloadRetryActivity.this).addNotification(
									downId, true, null, true,
									getInstallAppIntent(), true,
									null);
							DownloadNotifManager.getInstance(DownloadRetryActivity.this).showProgressNotifAtOnce(
									downId);
						}
					}, 500);

				}
			});
			TextView tvCancel = (TextView) findViewById(R.id.dlg_left_btn);
			tvCancel.setText(getString(R.string.cancel));
			tvCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	/**
	 * ACTION_VIEW on the saved file with the APK MIME type. FLAG_ACTIVITY_NEW_TASK lets it start
	 * from a non-activity context.
	 */
	private Intent getInstallAppIntent() {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent
				.setDataAndType(Uri.fromFile(new File(StorageUtil.getSdCardFile()+Constant.APPMASTER_SAVED_PATH)),
						"application/vnd.android.package-archive");

		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return installIntent;
	}
	private void showDownloading() {
		if (!downloadShowing) {
			failedShowing = false;			
			String appName=getString(R.string.appmaster_name);
			String downloadTip = getString(R.string.downloading,appName);
			if (layoutDownloading == null) {
				layoutDownloading = LayoutInflater.from(this).inflate(
						R.layout.dialog_progress_alarm_sdk, null);
			}
			setContentView(layoutDownloading);

			TextView tvTitle = (TextView) findViewById(R.id.dlg_title);
			tvTitle.setText(downloadTip);
			TextView tvContent = (TextView) findViewById(R.id.dlg_single_content);
			tvContent.setText(getString(R.string.appmaster_name));
			// The views are looked up again after each setContentView, because updateProgress
			// writes to these fields.
			mBar = (ProgressBar) findViewById(R.id.dlg_pro);
			mBar.setProgress(mProgress);
			mBar.setMax(100);
			tvSize = (TextView) findViewById(R.id.dlg_pro_state);
			tvSize.setText(TextFormater.dataSizeFormat(mComplete) + "/"
					+ TextFormater.dataSizeFormat(mTotal));
			tvPercent = (TextView) findViewById(R.id.dlg_pro_percent);
			// Guards the division. For example, 300 of 1200 bytes shows 25%, and a total of 0
			// shows 0%.
			if (mTotal == 0) {
				tvPercent.setText("0%");
			} else {
				tvPercent.setText((100 * mComplete / mTotal) + "%");
			}
			TextView tvCancel = (TextView) findViewById(R.id.dlg_left_btn);
			tvCancel.setText(getString(R.string.cancel));
			tvCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel stops task 1 before closing, while hide only closes and leaves the
					// download running.
					DownloadManager.getInstance().stopTask(DownloadRetryActivity.this, mDownloadId);
					finish();
				}
			});
			TextView tvHide = (TextView) findViewById(R.id.dlg_right_btn);
			tvHide.setText(getString(R.string.hide_download_window));
			tvHide.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Static, so it keeps only the handler and the id it filters on, not the activity.
	 */
	private static class DownloadReceiver extends BroadcastReceiver {

		public static final String TAG = "DownloadReceiver";

		private long mDownloadId;
		private Handler mHandler;

		public DownloadReceiver(Handler aHandler, long aDownloadId) {
			mHandler = aHandler;
			mDownloadId = aDownloadId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// A broadcast without an id reads as -1, which never equals 1 here.
			long id = intent.getLongExtra("extra_id", -1L);

			if (id == mDownloadId) {
				if (action.equals("com.coco.launcher.download_progress")) {
					long total = intent.getLongExtra("extra_total", 0);
					long current = intent.getLongExtra("extra_current", 0);
					// The sizes travel in the int arguments, and the cast keeps only the low 32
					// bits, so values above Integer.MAX_VALUE wrap.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, (int) total, (int) current));
				}

				if (action.equals("com.coco.launcher.download_completed")) {
					int result = intent.getIntExtra("extra_result", -1);
					// The result is boxed into obj as an Integer, which the handler unboxes.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_COMPLETED, result));
				}
			}
		}
	}

	DownloadReceiver mDownloadReceiver;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Called first so the progress views exist before updateProgress uses them, and so
				// that the retry dialog is left.
				showDownloading();
				long total = msg.arg1;
				long current = msg.arg2;
				int progress = 0;
				// For example, total 2000 and current 500 give 25, while a zero total or a current
				// beyond the total gives 0.
				if (total > 0 && total >= current) {
					progress = (int) (100 * current / total);
				}
				updateProgress(current, total, progress);
				break;
			case MSG_DOWNLOAD_COMPLETED:
				int result = (Integer) msg.obj;
				// these results offer a retry, any other closes the window
				if (result == DownloadManager.RESULT_NO_CONNECTION || result == DownloadManager.RESULT_FILE_ERROR
						|| result == DownloadManager.RESULT_HTTP_ERROR || result == DownloadManager.RESULT_BROKEN_READ) {
						showFailed();
				} else {
					finish();
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * True when the touch lies more than the window touch slop outside the decor view. With a slop
	 * of 16, any y below -16 or beyond height + 16 counts.
	 */
	private boolean isOutOfBounds(final Activity context, final MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Outside touches are consumed, so Activity's default handling, which can finish the
		// activity on such touches, is skipped.
		if (isOutOfBounds(this, event)) {

			return true;
		}
		return super.onTouchEvent(event);
	}
}
