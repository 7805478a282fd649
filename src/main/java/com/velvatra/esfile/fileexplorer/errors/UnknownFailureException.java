/*
 * Plain Exception with no message or cause, outside the FileSystemException hierarchy.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class UnknownFailureException extends Exception {
}
