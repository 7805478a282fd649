/*
 * AuthDialog preset for the NEXT_CLOUD flow, with no token URL or client credentials. It finishes
 * from the user and password pairs that RedirectClient reads off the redirect URL.
 * createCancelable adds a listener so cancelling the dialog reports onCancelled to the callback.
 */
package com.velvatra.esfile.fileexplorer.oauth;

import android.app.Activity;
import android.content.DialogInterface;

public class NextCloudDialog extends AuthDialog{

    public NextCloudDialog(Activity activity, String url, String redirectUri, AuthCallback authCallback) {
        super(activity, AuthType.NEXT_CLOUD, url, null, null, null, redirectUri, authCallback);
    }

    public static NextCloudDialog createCancelable(Activity activity, String url, String redirectUri, final AuthCallback callback) {
        NextCloudDialog dialog = new NextCloudDialog(activity, url, redirectUri, callback);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });
        return dialog;
    }
}
