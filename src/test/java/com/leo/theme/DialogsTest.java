/*
 * Drives DownloadRetryActivity and DownloadActivity under Robolectric and checks what their
 * dialogs show and when they close. Each progress dialog starts from an intent shaped like the one
 * the progress notification fires. It is then fed DownloadManager's broadcasts, delivered by
 * idling the main looper. Checked cases are launch, progress of one task only, failure versus
 * success at completion, and full progress closing either dialog.
 */
package com.leo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leo.theme.sweet_kisses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the extras that DownloadNotifManager.showProgress puts on a progress tap intent.
	 */
	static Intent progressIntent(long id, long total, long current, int progress) {
		return new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("extra_id", id)
				.putExtra("extra_total", total).putExtra("extra_current", current).putExtra("extra_progress", progress);
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers run on the main looper, so idling it delivers the broadcast before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsFailedDialogAndCancelClosesIt() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The app's launcher entry is the retry dialog.
		assertEquals(DownloadRetryActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(DownloadRetryActivity.class, launch).setup().get();
		assertEquals("Tips", text(activity, R.id.dlg_title));
		assertEquals(app.getString(R.string.download_error), text(activity, R.id.dlg_content));
		assertEquals(R.drawable.ic_appmaster, shadowOf(
				((ImageView) activity.findViewById(R.id.dlg_left_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("Retry", text(activity, R.id.dlg_right_btn));
		// The left button cancels.
		activity.findViewById(R.id.dlg_left_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressDialogFollowsOnlyItsOwnTask() {
		// An intent already at 2048 of 2048 closes the dialog during create.
		assertTrue(Robolectric.buildActivity(DownloadActivity.class, progressIntent(7, 2048, 2048, 100)).create().get()
				.isFinishing());
		Activity activity = Robolectric.buildActivity(DownloadActivity.class, progressIntent(7, 2048, 512, 25))
				.setup().get();
		assertEquals("Downloading Companion App", text(activity, R.id.dlg_title));
		assertEquals("Companion App", text(activity, R.id.dlg_single_content));
		// 512 stays in bytes, and 2048 / 1024 gives 2.0KB.
		assertEquals("512B/2.0KB", text(activity, R.id.dlg_pro_state));
		assertEquals(" 25%", text(activity, R.id.dlg_pro_percent));

		Intent progress = new Intent("com.coco.launcher.download_progress").putExtra("extra_total", 2048L)
				.putExtra("extra_current", 1536L);
		// The copy goes to task 8 and must leave task 7's dialog at 25%. The original is then
		// given id 7, for 1536 / 2048 = 75%.
		broadcast(new Intent(progress).putExtra("extra_id", 8L));
		assertEquals(" 25%", text(activity, R.id.dlg_pro_percent));
		broadcast(progress.putExtra("extra_id", 7L));
		assertEquals(75, ((ProgressBar) activity.findViewById(R.id.dlg_pro)).getProgress());
		assertEquals("1.5KB/2.0KB", text(activity, R.id.dlg_pro_state));
		assertEquals(" 75%", text(activity, R.id.dlg_pro_percent));

		long now = SystemClock.uptimeMillis();
		// A touch far outside the dialog must not close it.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -500, -500, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -500, -500, 0));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.dlg_right_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void completionOffersRetryOnFailureAndClosesOtherwise() {
		Activity activity = Robolectric.buildActivity(DownloadActivity.class, progressIntent(7, 2048, 512, 25))
				.setup().get();
		Intent completed = new Intent("com.coco.launcher.download_completed").putExtra("extra_id", 7L);
		// 3 is RESULT_HTTP_ERROR, which turns the dialog into a retry offer.
		broadcast(new Intent(completed).putExtra("extra_result", 3));
		assertEquals(activity.getString(R.string.download_error), text(activity, R.id.dlg_content));
		assertEquals("Retry", text(activity, R.id.dlg_right_btn));
		assertFalse(activity.isFinishing());
		// 0 is RESULT_SUCCESS.
		broadcast(completed.putExtra("extra_result", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullProgressClosesEitherDialog() {
		// The retry dialog is built without an intent, yet closes on task 1's full progress too.
		Activity retry = Robolectric.buildActivity(DownloadRetryActivity.class).setup().get();
		Activity activity = Robolectric.buildActivity(DownloadActivity.class, progressIntent(1, 2048, 512, 25))
				.setup().get();
		broadcast(new Intent("com.coco.launcher.download_progress").putExtra("extra_id", 1L)
				.putExtra("extra_total", 2048L).putExtra("extra_current", 2048L));
		assertEquals(" 100%", text(activity, R.id.dlg_pro_percent));
		assertTrue(activity.isFinishing());
		assertTrue(retry.isFinishing());
	}
}
