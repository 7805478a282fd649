package com.velvatra.esfile.fileexplorer.remote;

/**
 * Space of a location in bytes, and for lists without a disk behind them the number of items
 * (-1 when not counted).
 */
public class FileStat {
	public final long totalBytes;
	public final long usedBytes;
	public final long freeSpace;
	public int itemCount = -1;

	public FileStat(long totalBytes, long usedBytes) {
		this(totalBytes, usedBytes, totalBytes - usedBytes);
	}

	public FileStat(long totalBytes, long usedBytes, long freeSpace) {
		this.totalBytes = totalBytes;
		this.usedBytes = usedBytes;
		this.freeSpace = freeSpace;
	}

	public FileStat(int itemCount, long usedBytes) {
		this(0L, usedBytes, 0L);
		this.itemCount = itemCount;
	}
}
