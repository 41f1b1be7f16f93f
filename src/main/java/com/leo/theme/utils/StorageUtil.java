/*
 * Returns the external storage root that the platform reports.
 */
package com.leo.theme.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtil {

	public static File getSdCardFile() {
		return Environment.getExternalStorageDirectory();
	}
}
