package com.velvatra.esfile.fileexplorer.remote;

/**
 * What a content uri tells about its file: display name, size (-1 unknown) and, for media
 * uris, the real path (else null).
 */
public class ResolvedInfo {
	public final String name;
	public final long size;
	public final String path;

	public ResolvedInfo(String name, long size, String path) {
		this.name = name;
		this.size = size;
		this.path = path;
	}
}
