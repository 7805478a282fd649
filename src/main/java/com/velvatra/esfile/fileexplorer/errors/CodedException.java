/*
 * Carries an int code read back through getCode; no message or cause is set.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class CodedException extends FileSystemException {
    int code;

    public CodedException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
