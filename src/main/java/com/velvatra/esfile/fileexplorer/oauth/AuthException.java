/*
 * Checked Throwable that carries an authentication failure message to AuthCallback.onError.
 */
package com.velvatra.esfile.fileexplorer.oauth;

public class AuthException extends Throwable {
    public AuthException(String msg){
        super(msg);
    }

    public AuthException(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
