/*
 * Opens a file through a resolver and sends the outcome to analytics. openWith passes the file's
 * URI to ResolverFragment along with this fragment, which implements ResolverCallback. The
 * callbacks then launch the chosen intent or show a toast when no app can open the file, and they
 * finish the activity when finishActivityWhenDone is set. An open requested before attach is
 * stored by setPendingOpen and replayed in onAttach, after the LOCATION argument from newInstance
 * has been read.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.Analytics.EventBuilder;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.IntentHelper;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.dialog.ResolverFragment;
import com.velvatra.esfile.fileexplorer.dialog.ResolverFragment.ResolverCallback;
import com.velvatra.esfile.fileexplorer.local.LaunchTarget.LaunchType;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;

public class FileOpenFragment extends Fragment implements ResolverCallback {
    String location;

    static {
        FileLog.logFor(FileOpenFragment.class);
    }

    /**
     * Stores the location in the fragment arguments under LOCATION so it is kept across
     * recreation; onAttach reads it back and it becomes the loc analytics parameter.
     */
    public static FileOpenFragment newInstance(String location) {
        FileOpenFragment f = new FileOpenFragment();
        Bundle args = new Bundle();
        args.putString("LOCATION", location);
        f.setArguments(args);
        return f;
    }



    /**
     * The file_open event's result is success or failure depending on what
     * launchIntentFromFragment returned; the int source is passed to it unchanged.
     */
    private void openFile(Intent intentLaunch, int source, String extension) {
        boolean launched = IntentHelper.launchIntentFromFragment(this, intentLaunch, source, false);
        String result = launched?"success":"failure";

        // With no extension given, it is taken from the intent's data path; for the plugin
        // LAUNCH_FILE_URI action it comes from the URI string in the DATA extra instead, and it
        // becomes an empty string when that extra is null.
        if(extension==null) {
            if(intentLaunch.getData()!=null) {
                String filename = PathUtils.getFileNameChecked(intentLaunch.getData().getPath());
                extension = PathUtils.getExtensionLower(filename);
            } else {
                String filename;
                if("com.velvatra.plugin.action.LAUNCH_FILE_URI".equals(intentLaunch.getAction()) &&
                        intentLaunch.hasExtra("com.velvatra.plugin.extra.DATA")){
                    String uri=intentLaunch.getStringExtra("com.velvatra.plugin.extra.DATA");
                    if(uri!=null){
                        filename=PathUtils.getFileNameChecked(Uri.parse(uri).getPath());
                        extension=PathUtils.getExtensionLower(filename);
                    } else {
                        extension="";
                    }
                } else {
                    // Any other intent without data is reported through AssertHelper and logged
                    // with an empty extension.
                    AssertHelper.failWithMessage("What case is this?");
                    extension="";
                }
            }
        }

        EventBuilder b = Analytics.getInstance().newEvent("command", "file_open");
        b.addParam("loc", location);
        b.addParam("ext", extension);
        b.addParam("result", result);
        b.send();
    }

    @Override
    public void onIntentResolved(int resultCode, Intent intentLaunch) {
        // A null intent or a detached fragment returns here without launching, logging or
        // finishing the activity.
        if(intentLaunch==null || getActivity()==null) return;
        openFile(intentLaunch, resultCode, null);
        if(finishActivityWhenDone) {
            getActivity().finish();
        }
    }

    /**
     * When true, each of the three resolver callbacks finishes the host activity after handling
     * its outcome; it defaults to false.
     */
    boolean finishActivityWhenDone;

    public void setFinishActivityWhenDone(boolean value) {
        finishActivityWhenDone = value;
    }

    @Override
    public void onIntentNotResolved() {
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
        if(finishActivityWhenDone) {
            getActivity().finish();
        }
    }
    @Override
    public void onResolveCancelled() {
        if (getActivity() == null) return;
        if(finishActivityWhenDone) {
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        location = args.getString("LOCATION");
        // location is read first so it is already set when the replayed open reaches openFile.
        if (pendingFile != null) {
            openWith(pendingSource, pendingFile, pendingName, pendingFlag1, pendingFlag2);
            // Clearing pendingFile stops a later attach from opening the same file a second time.
            pendingFile = null;
            pendingName = null;
        }
    }

    public void openWith(LaunchType source, FileItem file, String tempPath, boolean extractFeatures, boolean optimized) {
        Uri d = ResolverFragment.getUriForFileInfo(file);
        ResolverFragment.resolveAndOpen(this, source, d, tempPath, tempPath, extractFeatures, optimized);
    }

    /**
     * Arguments of an open requested before attach; a non-null pendingFile is what marks a request
     * as pending.
     */
    FileItem pendingFile;
    String pendingName;
    LaunchType pendingSource;
    boolean pendingFlag1, pendingFlag2;

    /**
     * Only stores the arguments; nothing is opened until onAttach runs.
     */
    public void setPendingOpen(LaunchType source, FileItem file, String tempPath, boolean extractFeatures, boolean optimized) {
        pendingSource = source;
        pendingFile = file;
        pendingName = tempPath;
        pendingFlag1 = extractFeatures;
        pendingFlag2 = optimized;
    }

}
