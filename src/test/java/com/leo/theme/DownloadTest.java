/*
 * Runs DownloadManager against a real HTTP server on loopback that serves 20000 zero bytes in two
 * writes. A request with a query string is held after the first 8192 bytes until the release latch
 * opens, which keeps a task running long enough to stop it. A receiver collects every progress and
 * completion broadcast, and last() polls that list. The tests check the saved bytes, the sizes and
 * ids, each failure code, stopping from the dialog, and the notifications that follow.
 */
package com.leo.theme;

import static com.leo.theme.DialogsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.leo.theme.download.DownloadManager;
import com.leo.theme.download.DownloadNotifManager;
import com.leo.theme.sweet_kisses.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * 20000 bytes is 19.5KB in TextFormater's terms (20000 / 1024 = 19.53).
	 */
	private static final byte[] APK = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadManager manager = DownloadManager.getInstance();
	private final CountDownLatch release = new CountDownLatch(1);
	private final String path = new File(app.getFilesDir(), "sd/theme.apk").getPath();
	private final List<Intent> received = new ArrayList<Intent>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/apk", exchange -> {
			// The declared length becomes the download's total.
			exchange.sendResponseHeaders(200, APK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(APK, 0, 8192);
				// Flushed so the client can read the first chunk while the handler waits.
				out.flush();
				if (exchange.getRequestURI().getQuery() != null) {
					release.await();
				}
				out.write(APK, 8192, APK.length - 8192);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// the app's one notification manager lives as long as its process: here, one test
		Field instance = DownloadNotifManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Clearing the singleton makes getInstance build a new one, registered on this test's
		// application.
		instance.set(null, null);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_PROGRESS);
		filter.addAction(DownloadManager.ACTION_COMPLETED);
		// Broadcasts reach this list only when the main looper runs, so it is filled on the test
		// thread.
		app.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Frees any handler still held, so stopping the server doesn't wait on it.
		release.countDown();
		server.stop(0);
	}

	private String url(String file) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + file;
	}

	private long insert(String url) {
		return manager.insertTask(app, url, path, "mime", "Theme", "Downloading Theme", false, true, 4);
	}

	/** the last broadcast of that action that the app has received, once it has received one */
	private Intent last(String action) throws Exception {
		// Waits without limit, idling the main looper every 10 ms so queued broadcasts reach the
		// list.
		for (;; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent last = null;
			for (Intent intent : received) {
				last = action.equals(intent.getAction()) ? intent : last;
			}
			if (last != null) {
				return last;
			}
		}
	}

	private int download(String url) throws Exception {
		// Cleared first, so last() can only see this run's completion.
		received.clear();
		insert(url);
		return last(DownloadManager.ACTION_COMPLETED).getIntExtra("extra_result", -1);
	}

	private Notification notification(long id) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) id);
	}

	@Test
	public void downloadKeepsBytesAndSizesAndReusesItsTask() throws Exception {
		assertEquals(DownloadManager.RESULT_SUCCESS, download(url("/apk")));
		assertArrayEquals(APK, Files.readAllBytes(new File(path).toPath()));
		Intent progress = last(DownloadManager.ACTION_PROGRESS);
		assertEquals(APK.length, progress.getLongExtra("extra_total", 0));
		assertEquals(APK.length, progress.getLongExtra("extra_current", 0));
		assertEquals(1, last(DownloadManager.ACTION_COMPLETED).getLongExtra("extra_id", 0));
		received.clear();
		// Same url and path, so the row is reused and the id stays 1.
		assertEquals(1, insert(url("/apk")));
		assertEquals(DownloadManager.RESULT_SUCCESS, last(DownloadManager.ACTION_COMPLETED).getIntExtra("extra_result", -1));

		// the retry screen reads task 1's sizes from the provider
		Activity retry = Robolectric.buildActivity(DownloadRetryActivity.class).setup().get();
		retry.findViewById(R.id.dlg_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 0 bytes of 20000 shows as 0B/19.5KB.
		assertEquals("0B/19.5KB", text(retry, R.id.dlg_pro_state));
	}

	@Test
	public void failuresGiveRetryCodes() throws Exception {
		// The server answers 404 for a path with no context.
		assertEquals(DownloadManager.RESULT_HTTP_ERROR, download(url("/missing")));
		// The path becomes a directory, so the server answers but the file can't be opened.
		new File(path).mkdirs();
		assertEquals(DownloadManager.RESULT_FILE_ERROR, download(url("/apk")));
		String closed = url("/apk");
		// With the server gone the connection is refused.
		server.stop(0);
		assertEquals(DownloadManager.RESULT_NO_CONNECTION, download(closed));
	}

	@Test
	public void cancelOnProgressDialogStopsItsDownload() throws Exception {
		// The held response keeps the task running after its first progress event.
		long id = insert(url("/apk?slow"));
		last(DownloadManager.ACTION_PROGRESS);
		Activity activity = Robolectric.buildActivity(DownloadActivity.class,
				DialogsTest.progressIntent(id, APK.length, 8192, 40)).setup().get();
		activity.findViewById(R.id.dlg_left_btn).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(manager.isInDownloadTask(url("/apk?slow"), path, true));
		assertTrue(manager.isInDownloadTask(url("/apk?slow"), path, false));
		release.countDown();
		// After release the stopped worker ends without a broadcast, so the last completion stays
		// STOPPED.
		Thread.sleep(300);
		assertEquals(DownloadManager.RESULT_STOPPED, last(DownloadManager.ACTION_COMPLETED).getIntExtra("extra_result", -1));
	}

	@Test
	public void retryPostsProgressThenFailedNotification() throws Exception {
		Activity retry = Robolectric.buildActivity(DownloadRetryActivity.class).setup().get();
		retry.findViewById(R.id.dlg_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Running one more queued main-looper task lets task 1's progress notification be posted.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Intent tap = shadowOf(notification(1).contentIntent).getSavedIntent();
		assertEquals(1, tap.getLongExtra("extra_id", 0));
		Activity progress = Robolectric.buildActivity(DownloadActivity.class, tap).setup().get();
		assertEquals("Downloading Companion App", text(progress, R.id.dlg_title));

		// the download host in the code can't be reached here
		assertEquals(DownloadManager.RESULT_NO_CONNECTION, last(DownloadManager.ACTION_COMPLETED).getIntExtra("extra_result", -1));
		// The failed notification replaced the progress one under the same id, with the default
		// retry intent.
		assertEquals(app.getString(R.string.download_error), notification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(DownloadRetryActivity.class.getName(),
				shadowOf(notification(1).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void doneNotificationInstallsAndStopRemovesIt() throws Exception {
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The held response keeps the task from finishing before its notifications are registered.
		long id = insert(url("/apk?slow"));
		DownloadNotifManager.getInstance(app).addNotification(id, true, null, true, install, true, null);
		release.countDown();
		last(DownloadManager.ACTION_COMPLETED);
		assertEquals(install, shadowOf(notification(id).contentIntent).getSavedIntent());
		manager.stopTask(app, id);
		shadowOf(Looper.getMainLooper()).idle();
		// A STOPPED completion cancels the task's notification.
		assertEquals(null, notification(id));
	}
}
