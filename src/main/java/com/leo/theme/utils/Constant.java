package com.leo.theme.utils;

import android.net.Uri;

public class Constant {

	/** where the companion app's apk is saved, below the SD card */
	public static final String APPMASTER_SAVED_PATH = "/download/appmaster.apk";

	/** the tasks of com.leo.theme.download.DownloadProvider */
	public static final Uri DOWNLOAD_URI = Uri.parse("content://com.leo.theme.sweet_kisses.download/download");
}
