/*
 * Calls ParcelFileDescriptor.seekTo by reflection, looking the method up once, caching it in
 * static fields, and returning the Long the call yields; failures surface as IOException.
 */
package com.velvatra.esfile.fileexplorer.storage;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SeekCompat {

	private static Method seekToMethod;
	/**
	 * Set after the first lookup whether it succeeded or not, so a missing method is never
	 * searched for again.
	 */
	private static boolean seekToResolved;

	public static Long seekTo(ParcelFileDescriptor descriptor, long offset) throws IOException {
		Long invocationResult = 0L;
		if (!seekToResolved) {
			try {
				seekToMethod = ParcelFileDescriptor.class.getMethod("seekTo", new Class[]{Long.TYPE});
				seekToMethod.setAccessible(true);
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
			seekToResolved = true;
		}
		Method method = seekToMethod;
		if (method == null) {
			throw new IOException("Cannot invoke seekTo via reflection");
		}
		try {
			invocationResult = (Long) method.invoke(descriptor, new Object[]{offset});
		} catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
			Log.i("CompatV15", "Failed to invoke seekTo via reflection", e);
			// Clearing the cached method while the flag stays set makes every later call throw
			// IOException at once.
			seekToMethod = null;
			throw new IOException(e);
		}
		return invocationResult;
	}
}
