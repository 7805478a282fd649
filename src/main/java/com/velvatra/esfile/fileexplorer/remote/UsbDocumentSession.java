package com.velvatra.esfile.fileexplorer.remote;

/**
 * The document tree of a USB drive's volume that the user granted; all behaviour is inherited from
 * DocumentFileSystem, the location (type and volume) tells the trees apart.
 */
public class UsbDocumentSession extends DocumentFileSystem {
}
