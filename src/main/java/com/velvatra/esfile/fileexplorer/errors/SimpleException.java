/*
 * Extends Exception directly, so catch blocks for FileSystemException do not catch it.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class SimpleException extends Exception {
    public SimpleException(String message) {
        super(message);
    }
}
