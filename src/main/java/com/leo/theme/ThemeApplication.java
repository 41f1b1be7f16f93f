package com.leo.theme;

import android.app.Application;

import com.leo.theme.download.DownloadManager;

/** Hands the download tasks their provider before any screen asks for them. */
public class ThemeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any screen, so DownloadManager has its resolver before any task is inserted
		// or looked up.
		DownloadManager.getInstance().setContext(this);
	}
}
