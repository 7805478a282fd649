/*
 * Receives ACTION_SEND and ACTION_SEND_MULTIPLE shares and turns each shared stream or text into a
 * SourceEntry, then hands them on to a save screen. onCreate rejects other actions, shows a
 * progress view and starts ShareLoadTask. On a background thread the task calls collectItems,
 * which calls addUri for each stream URI and builds text entries directly. A non-empty list is
 * stored through TransferState.setupSave before the task starts the save screen. An empty list
 * shows an error toast instead, and the activity finishes either way.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.ResolvedInfo;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.task.CopyCommand.SourceEntry;
import com.velvatra.esfile.fileexplorer.task.TransferState;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SaveToActivity extends AppCompatActivity {

    static {
        FileLog.logFor(SaveToActivity.class);
    }

    /**
     * Set in onCreate and toggled by ShareLoadTask before and after loading; the task null-checks
     * it because findViewById may return null.
     */
    View progressView;

    /**
     * Opens a read descriptor for one URI and appends an entry only on success. A
     * FileNotFoundException is skipped quietly, and a RuntimeException is reported; in both cases
     * nothing is added, so an all-failing share ends as an empty list and the error toast.
     */
    private void addUri(List<SourceEntry> items, Uri uri) {
        String scheme = uri.getScheme();
        // Any other scheme, such as http, is dropped without a report.
        if ("file".equals(scheme) == false && "content".equals(scheme) == false) {
            return;
        }
        try {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            String mimetype = resolver.getType(uri);
            String fname;
            long size;
            Uri localFileUri = null;

            if ("file".equals(uri.getScheme())) {
                fname = PathUtils.getFileNameChecked(uri.getPath());
                File file = new File(uri.getPath());
                // A file URI pointing into this app's own data folders is refused, so a share
                // cannot make the app copy out its private files.
                if (isPrivateFile(this, file)) {
                    return;
                }
                // File.length gives 0 for a missing file; the open below then throws
                // FileNotFoundException and the URI is skipped.
                size = file.length();
            } else {
                ResolvedInfo info = FileUtils.queryFileInfo(this, uri);
                fname = sanitizeName(info.name);
                size = info.size;
                // A raw local path is tried only when settings allow it and the file exists; any
                // failure is swallowed, so the content URI stays the fallback.
                if (info.path != null && AppSettings.canOpenRawFiles()) {
                    try {
                        File file = new File(info.path);
                        if (file.exists()) {
                            localFileUri = FileIntents.getRawFileUri(file);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            AssetFileDescriptor descriptor = null;
            // The raw descriptor is kept only when isSameFile confirms it is the very file behind
            // the content URI. Otherwise it is closed so it does not leak, and the content URI is
            // opened instead.
            if (localFileUri != null) {
                try {
                    AssetFileDescriptor raw = resolver.openAssetFileDescriptor(localFileUri, "r");
                    if (raw != null && isSameFile(raw, uri)) {
                        descriptor = raw;
                    } else if (raw != null) {
                        raw.close();
                    }
                } catch (Exception e) {
                }
            }
            if (descriptor == null) {
                // Throws FileNotFoundException when the provider cannot open the URI; the outer
                // catch handles that.
                descriptor = resolver.openAssetFileDescriptor(uri, "r");
            }
            if (descriptor != null) {
                SourceEntry entry = new SourceEntry(uri, descriptor, mimetype, fname, size);
                items.add(entry);
            } else {
                // A null descriptor without an exception is reported, and the URI adds no entry.
                ErrorReport report = Reporter.newReport();
                report.prepare();
                report.setMessage("SaveTo no file uri !!");
                report.addDetail("uri :" + uri);
                report.send();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ErrorReport report = Reporter.newReport();
            report.prepare();
            report.setFailureMessage("!! AddUri in SaveToActivity !!");
            report.setException(e);
            report.addDetail("uri : " + uri.toString());
            report.send();
        }
    }

    /** Whether the file lies in this app's own data folders, which a sender may not reach. */
    public static boolean isPrivateFile(Context context, File file) {
        try {
            // Canonical paths resolve symlinks and "..". The trailing separator on both sides
            // makes the check match whole folders, e.g. "/data/user/0/pkg/" is not a prefix of
            // "/data/user/0/pkg2/a/".
            String path = file.getCanonicalPath() + File.separator;
            List<String> dirs = new ArrayList<String>();
            dirs.add(context.getApplicationInfo().dataDir);
            // deviceProtectedDataDir exists only from API 24, so older devices check dataDir
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dirs.add(context.getApplicationInfo().deviceProtectedDataDir);
            }
            for (String dir : dirs) {
                if (dir != null && path.startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // A path that cannot be resolved counts as private, so the file is refused rather than
            // copied.
            return true;
        }
    }

    /**
     * Opens the URI a second time and compares the device and inode numbers of both descriptors
     * from fstat. Any failure gives false. Only the second descriptor is closed here; the caller
     * still owns raw and must close it.
     */
    private boolean isSameFile(AssetFileDescriptor raw, Uri uri) {
        AssetFileDescriptor shared = null;
        try {
            shared = getContentResolver().openAssetFileDescriptor(uri, "r");
            if (shared == null) {
                return false;
            }
            StructStat a = Os.fstat(raw.getFileDescriptor());
            StructStat b = Os.fstat(shared.getFileDescriptor());
            return a.st_dev == b.st_dev && a.st_ino == b.st_ino;
        } catch (Exception e) {
            return false;
        } finally {
            if (shared != null) {
                try {
                    shared.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds the entries for one share intent. Stream extras take priority over text extras.
     * Multiple texts are numbered in order, skipping nulls without using up a number. For example,
     * three texts and no subject give shared_text01.txt, shared_text02.txt and shared_text03.txt.
     */
    private List<SourceEntry> collectItems(Intent intent) {
        List<SourceEntry> items = new ArrayList<SourceEntry>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    addUri(items, uri);
                }
            } else {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    // A single text becomes one entry named prefix plus ".txt", e.g.
                    // shared_text.txt when there is no subject.
                    SourceEntry entry = new SourceEntry(text.toString(), getSubjectPrefix(intent) + ".txt");
                    items.add(entry);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (Uri uri : uris) {
                        if (uri != null) {
                            addUri(items, uri);
                        }
                    }
                }
            } else {
                ArrayList<CharSequence> texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
                String prefix = getSubjectPrefix(intent);
                if (texts != null) {
                    int count = 1;
                    for (CharSequence text : texts) {
                        if (text != null) {
                            String fname = prefix + String.format(Locale.US, "%02d", count) + ".txt";
                            SourceEntry entry = new SourceEntry(text.toString(), fname);
                            items.add(entry);
                            count++;
                        }
                    }
                }
            }
        } else {
            // Reached only for an action other than the two send actions, which onCreate already
            // turns away.
            AssertHelper.failWithMessage("INVALID ARGUMENT");
        }
        return items;
    }

    /**
     * Uses the sanitized subject as the text file name prefix, or "shared_text" when the intent
     * has no subject.
     */
    private String getSubjectPrefix(Intent intent) {
        String prefix = "shared_text";
        CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        if (subject != null) {
            prefix = sanitizeName(subject.toString());
        }
        return prefix;
    }

    /**
     * For a normalized path, only its last name component is sanitized. If that component is
     * empty, or the input is not normalized, the whole string is sanitized instead.
     */
    private String sanitizeName(String filename) {
        if (PathUtils.isNormalized(filename)) {
            filename = PathUtils.getFileNameChecked(filename);
            if (!TextUtils.isEmpty(filename)) {
                return PathUtils.sanitizeFileName(filename);
            }
        }
        return PathUtils.sanitizeFileName(filename);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        // Other actions finish at once, before any layout is set.
        if (!(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
            finish();
            return;
        }
        setContentView(R.layout.activity_transparent_progress);
        progressView = findViewById(R.id.progress);
        // Queries and descriptor opens touch providers and storage, so they run in the task rather
        // than on the main thread.
        ShareLoadTask loadTask = new ShareLoadTask(this, intent);
        loadTask.execute();
    }

    /**
     * Runs at HIGHER priority. It shares progressView and the activity's finish with the enclosing
     * activity.
     */
    private class ShareLoadTask extends BackgroundTask<Void, Void, Boolean> {

        Context context;
        Intent intent;

        ShareLoadTask(Context context, Intent intent) {
            super(TaskPriority.HIGHER);
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            List<SourceEntry> items = collectItems(intent);
            if (items.size() > 0) {
                // The intent and the open descriptors are held in TransferState for the save
                // screen that onPostExecute starts.
                TransferState.getInstance().setupSave(intent, items);
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // A null result shows neither the toast nor the save screen; the activity only
            // finishes.
            if (result != null) {
                if (!result) {
                    Toast.makeText(context, R.string.error_file_load, Toast.LENGTH_LONG).show();
                } else {
                    FileIntents.startSaveFile(context);
                }
            }
            // The activity always finishes here, because it exists only to show progress while the
            // share loads.
            finish();
        }

    }

}
