/*
 * Answers file questions (exists, directory, child count, size, mtime) by running shell commands
 * as root via "su -c". run joins the arguments into one command line and returns its output lines.
 * A null entry in that list marks a failure: an IO error, an interruption or a non-zero exit. Each
 * query turns such a failure into its own fallback value, and paths are single-quoted before they
 * reach the shell.
 */
package com.velvatra.esfile.fileexplorer.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads attributes of system files the app cannot see itself through a root shell ("su").
 * Without root every query fails: false, -1 or 0.
 */
public class FallbackFileOps {

	/**
	 * Parts are joined with single spaces, so an empty part only adds an extra space; for example
	 * "ls", "", "'/x'" gives "ls  '/x'".
	 */
	private static List<String> run(String... command) {
		List<String> lines = new ArrayList<String>();
		Process process = null;
		try {
			StringBuilder sb = new StringBuilder();
			for (String part : command) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part);
			}
			String[] cmd = new String[] { "su", "-c", sb.toString() };
			process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			// A non-zero exit throws away any output and leaves just the null marker, so ok()
			// fails.
			if (process.waitFor() != 0) {
				lines.clear();
				lines.add(null);
			}
		} catch (IOException e) {
			// Lines read before the exception are kept; the appended null still makes ok() fail.
			lines.add(null);
		} catch (InterruptedException e) {
			lines.add(null);
		} finally {
			if (process != null) {
				// Runs on every path, so the su process is ended even after an error.
				process.destroy();
			}
		}
		return lines;
	}

	private static String quote(String path) {
		// Each ' becomes '\'' (close quote, escaped quote, reopen); for example it's becomes
		// 'it'\''s'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	private static boolean ok(List<String> lines) {
		return !lines.contains(null);
	}

	public static boolean exists(String path) {
		return ok(run("test", "-e", quote(path)));
	}

	public static boolean isDirectory(String path) {
		return ok(run("test", "-d", quote(path)));
	}

	/** Entries of the folder, dot files only with includeHidden; -1 on failure. */
	public static int countChildren(String path, boolean includeHidden) {
		// Without includeHidden, ls already omits dot files, and the loop below also skips them
		// and any empty lines.
		List<String> lines = run("ls", includeHidden ? "-A" : "", quote(path));
		if (!ok(lines)) {
			return -1;
		}
		int count = 0;
		for (String name : lines) {
			if (name.length() > 0 && (includeHidden || !name.startsWith("."))) {
				count++;
			}
		}
		return count;
	}

	public static long length(String path) {
		return statNumber("%s", path);
	}

	/** Milliseconds since the epoch, 0 when unknown. */
	public static long lastModified(String path) {
		long seconds = statNumber("%Y", path);
		// stat's %Y is in seconds; for example 1000 becomes 1,000,000 ms, and the failure value -1
		// becomes 0.
		return seconds < 0 ? 0 : seconds * 1000;
	}

	private static long statNumber(String format, String path) {
		List<String> lines = run("stat", "-c", format, quote(path));
		if (!ok(lines) || lines.isEmpty()) {
			// On failure size gives 0, while other formats give -1 so that lastModified can map it
			// to 0.
			return format.equals("%s") ? 0 : -1;
		}
		try {
			return Long.parseLong(lines.get(0).trim());
		} catch (NumberFormatException e) {
			return format.equals("%s") ? 0 : -1;
		}
	}
}
