package com.velvatra.esfile.fileexplorer.remote;

import java.util.Locale;

/**
 * Byte counts as text without the platform formatter: units of 1024 (KB, MB ...), or of 1000
 * with si.
 */
public class FileSizeFormatter {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private static String format(long size, boolean si, int decimals) {
		double unit = si ? 1000.0 : 1024.0;
		double value = size;
		int i = 0;
		while (value >= unit && i < UNITS.length - 1) {
			value /= unit;
			i++;
		}
		if (i == 0) {
			return size + " " + UNITS[0];
		}
		return String.format(Locale.getDefault(), "%." + decimals + "f %s", value, UNITS[i]);
	}

	/** Two decimals: "1.25 MB". */
	public static String format(long size, boolean si) {
		return format(size, si, 2);
	}

	/** One decimal: "1.2 MB". */
	public static String formatMedium(long size, boolean si) {
		return format(size, si, 1);
	}

	/** No decimals from 10 up, one below: "12 MB", "1.2 MB". */
	public static String formatShort(long size, boolean si) {
		double unit = si ? 1000.0 : 1024.0;
		double value = size;
		while (value >= unit) {
			value /= unit;
		}
		return format(size, si, value >= 10 ? 0 : 1);
	}
}
