// Stand-in for the Dropbox Core SDK's Android sign-in (com.dropbox.core.android.Auth, not served
// here). The real class opens Dropbox's sign-in page and hands the token back when the app
// resumes. This stand-in opens nothing and reaches no server: a sign-in that was started is
// completed only by a test's own call to completeSignIn(token); nothing completes it by default.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static boolean started;
    private static String token;

    private Auth() {
    }

    /** Starts a sign-in (the real SDK shows Dropbox's page); the token arrives later, if ever. */
    public static synchronized void startOAuth2Authentication(Context context, String appKey) {
        started = true;
        token = null;
    }

    /** The token of the last completed sign-in, or null when none completed. */
    public static synchronized String getOAuth2Token() {
        return token;
    }

    /** Stand-in only: completes a started sign-in with token, as the user's approval would. */
    public static synchronized void completeSignIn(String accessToken) {
        if (started) {
            token = accessToken;
            started = false;
        }
    }
}
