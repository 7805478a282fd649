package com.velvatra.esfile.fileexplorer.remote;

/**
 * Kind of a file's content. GROUP_DOCUMENT stands for all document kinds together.
 */
public enum FileCategory {
	IMAGE,
	VIDEO,
	AUDIO,
	TEXT,
	DOCUMENT,
	PRESENTATION,
	SPREADSHEET,
	ARCHIVE,
	APK,
	GROUP_DOCUMENT,
	OTHER;

	public boolean isDocument() {
		return this == TEXT || this == DOCUMENT || this == PRESENTATION || this == SPREADSHEET;
	}
}
