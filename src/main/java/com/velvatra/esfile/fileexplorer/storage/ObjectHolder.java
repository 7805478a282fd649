package com.velvatra.esfile.fileexplorer.storage;

/**
 * Holds one untyped value set through setValue.
 */
public class ObjectHolder {

	Object value;

	public void dispatchEvent(DiskInfo target, int type, int extra, boolean flag) {
		// No implementation here; always throws a NullPointerException
		throw null;
	}

	public void setValue(Object value2) {
		value = value2;
	}
}
