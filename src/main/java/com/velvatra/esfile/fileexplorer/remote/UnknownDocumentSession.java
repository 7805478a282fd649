package com.velvatra.esfile.fileexplorer.remote;

/**
 * The document tree of a volume of an unknown kind that the user granted; all behaviour is inherited from
 * DocumentFileSystem, the location (type and volume) tells the trees apart.
 */
public class UnknownDocumentSession extends DocumentFileSystem {
}
