package com.leo.theme.utils;

public class TextFormater {

	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/** bytes as a short readable size: 0B, 512B, 1.5KB, 12.3MB */
	public static String dataSizeFormat(long size) {
		int unit = 0;
		double value = size;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// String.format uses the default locale, so the decimal separator can differ.
		return unit == 0 ? size + UNITS[0] : String.format("%.1f%s", value, UNITS[unit]);
	}
}
