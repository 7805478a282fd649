/*
 * Carries no message or cause, so only its type sets it apart.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class EmptyException extends FileSystemException {
}
