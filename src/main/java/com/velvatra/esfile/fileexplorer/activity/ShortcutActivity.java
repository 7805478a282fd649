/*
 * Handles a shortcut intent by checking its action and location uri. Directories are forwarded to
 * the main screen. Files are resolved through their storage helper and handed to a
 * FileOpenFragment added by tag. Every path that does not add the fragment finishes at once, while
 * that fragment is told to finish the activity when done.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.browser.FileOpenFragment;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.local.LaunchTarget;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

/**
 * Opens a home-screen shortcut (OPEN_SHORTCUT with a location uri): a folder in the main screen,
 * a file with an app.
 */
public class ShortcutActivity extends BaseActivity {
    public static final String ACTION_OPEN_SHORTCUT = "com.velvatra.esfile.fileexplorer.OPEN_SHORTCUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager has already restored any added fragment, so nothing
        // is redone.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A wrong action, no data or an invalid location closes the activity without any message.
        if (!ACTION_OPEN_SHORTCUT.equals(intent.getAction()) || data == null || !FileLocation.isValidUri(data)) {
            finish();
            return;
        }
        // Directories are not resolved here, and the main intent carries the same action and uri.
        if (intent.getBooleanExtra("IS_DIRECTORY", false)) {
            startActivity(FileIntents.createMainIntent(this, ACTION_OPEN_SHORTCUT, data));
            finish();
            return;
        }
        FileLocation location = FileLocation.fromUri(data);
        FileSource source = FileHelperFactory.getOrCreateHelper(location.getStorage());
        FileItem item;
        // A FileSystemException is treated the same as a missing file, so it ends in the not-found
        // toast.
        try {
            item = source.getFile(location.getPath());
        } catch (FileSystemException e) {
            item = null;
        }
        if (item == null || !item.exists()) {
            Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        FileOpenFragment fragment = FileOpenFragment.newInstance(location.getStorage().getType().getName());
        fragment.setFinishActivityWhenDone(true);
        // the third value is the mime type the app is resolved for
        fragment.setPendingOpen(LaunchTarget.LaunchType.GENERAL, item, item.getMimeType(), false, false);
        // Added with only a tag and no container view.
        getSupportFragmentManager().beginTransaction().add(fragment, "open").commit();
    }
}
