package com.velvatra.esfile.fileexplorer.remote;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the file systems on a document-provider tree that the user granted (SD card, USB,
 * optical and other volumes): entries are documents of the tree, reached through the content
 * resolver.
 */
public abstract class BaseDocumentFileSystem extends FileHelperBase {

    /** Whether the tree grant was found and the tree can be used. */
    public abstract boolean isReady();

    /** Opens the document at path for writing, truncated or (append) at its end. */
    public abstract OutputStream openOutputStream(String path, boolean append) throws IOException;

    @Override
    public boolean isConnected() {
        return isReady();
    }

    @Override
    public boolean requiresAccess() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
