/*
 * A DocumentFileSystem subclass that adds nothing of its own.
 */
package com.velvatra.esfile.fileexplorer.remote;

public class RecentFilesLocation extends DocumentFileSystem {
}
