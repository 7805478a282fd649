/*
 * Restores an earlier playback session when the fragment's activity has no selected media and the
 * music service is idle. Saved state is read from PlaybackSaver, which must hold a media URI that
 * has not expired. The storage helper for that file is connected first when needed, except for
 * archive viewer storage. ResumeTask then looks up the media file and lists and sorts its saved
 * folder off the main thread. It hands both, with the saved position, to the activity's
 * showMediaList. The helper is acquired before the task runs and released one second after results
 * are delivered.
 */
package com.velvatra.esfile.fileexplorer.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.example.android.uamp.MusicService;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.FileActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileSystem;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;

import java.util.List;
import java.util.logging.Logger;

public class MusicPlayerControl {
    private static final Logger logger = Logger.getLogger("FileManager.MusicPlayerControl");

    /**
     * musicExpireTime is a maximum age in milliseconds for the saved state, and 0 means it never
     * expires (see PlaybackSaver.isExpired).
     */
    public static void resumeIfNeeded(BaseFileFragment fragment , long musicExpireTime) {
        // Without an attached activity there is nothing to show the media list in, so the call
        // does nothing.
        if (fragment.getBaseActivity() == null) {
            return;
        }

        // resume only when the activity has no selected media and the music service is not playing
        if (fragment.getBaseActivity().getSelectedMedia() == null && !MusicService.isPlaying()) {
            resume(fragment.getBaseActivity(), musicExpireTime);
        }
    }

    // 恢复播放媒体
    private static void resume(FileActivity activity, long expiredTime) {
        final PlaybackSaver saver = PlaybackSaver.getInstance(activity);
        // restore reloads the fields from preferences, so the checks below see the last persisted
        // state rather than stale in-memory values.
        saver.restore();

        if (!saver.hasMedia()) {
            return;
        }

        if (saver.isExpired(expiredTime)) {
            return;
        }

        final FileLocation file = saver.getCurrentFile();
        if (file == null) {
            return;
        }

        final FileSource fileSource = FileHelperFactory.getOrCreateHelper(file.getStorage());
        if (!fileSource.isConnected()) {
            // An unconnected archive viewer source is not connected here, so resuming is
            // abandoned.
            if (fileSource.getLocation() == StorageLocation.ARCHIVE_VIEWER) {
                return;
            }

            // The task starts only after a successful connect, and a failed or cancelled connect
            // silently drops the resume.
            fileSource.connect(new FileSystem.Callback() {
                @Override
                public void onResult(boolean success, Object output) {
                    if (success) {
                        new ResumeTask(activity, activity, fileSource, saver, file).execute();
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
        } else {
            new ResumeTask(activity, activity, fileSource, saver, file).execute();
        }
    }

    /**
     * Yields the sorted listing of the saved folder, or null when it cannot be built, and keeps
     * the looked-up media file in mediaInfo for onPostExecute.
     */
    private static class ResumeTask extends BackgroundTask<Void, Integer, List<FileItem>> {
        private FileSource folder;
        private PlaybackSaver saver;
        private FileLocation file;
        private Context context;
        private FileActivity browser;
        private FileItem mediaInfo;

        ResumeTask(Context context, FileActivity browser, FileSource folder, PlaybackSaver saver,
                   FileLocation file) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.folder = folder;
            this.saver = saver;
            this.file = file;
            this.context = context;
            this.browser = browser;
        }

        @Override
        protected void onPreExecute() {
            // Pairs with the delayed release posted at the end of onPostExecute.
            folder.acquire();
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            try {
                String mediaPath = file.getPath();
                // If this lookup throws, mediaInfo stays null and onPostExecute shows nothing.
                mediaInfo = folder.getFile(mediaPath);
                String folderUri = saver.folderUri;
                // Without a saved folder URI the task returns null, but the media file is still
                // shown with an empty list.
                if (folderUri != null) {
                    FileLocation dirFile = FileLocation.fromUri(Uri.parse(folderUri));
                    FileItem dirFileItem = folder.getFile(dirFile.getPath());

                    // A saved folder path that is no longer a directory also yields null.
                    if (dirFileItem.isDirectory()) {
                        List<FileItem> mediaFilesTmp = folder.listFiles(dirFileItem);
                        if (mediaFilesTmp != null) {
                            // 排序，获取音频列表，很重要
                            StorageLocation storageLocation = folder.getLocation();
                            int accountKey = folder.getStorageIndex();
                            // Uses the same sort label the file list uses for this storage,
                            // account and path, so list positions should line up with the saved
                            // mediaPosition. When no label exists, the listing keeps the order
                            // listFiles returned.
                            String sortKey = FileListFragment.getSortLabel(context, storageLocation, accountKey, dirFileItem.getPath(), false);
                            if (sortKey != null) {
                                mediaFilesTmp = FileUtils.sortFiles(mediaFilesTmp, FileList.create(sortKey));
                            }
                        }
                        return mediaFilesTmp;
                    }
                }
            } catch (FileSystemException e) {
                // Errors are only printed, and the task falls through to return null.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FileItem> utilFiles) {
            if (mediaInfo != null) {
                // For example, a 12-item list logs "size=12", and a null list logs "size=0".
                String strSize = utilFiles != null ? utilFiles.size() + "" : "0";
                logger.fine("media file info : " + mediaInfo.getPath() + ",size=" + strSize +",position:"+saver.mediaPosition);
                // 调用显示媒体列表
                browser.showMediaList(
                        mediaInfo,
                        saver.folderUri,
                        utilFiles,
                        true,
                        saver.mediaPosition
                );
            }

            // The release is posted on the main looper 1000 ms later, whether or not anything was
            // shown.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ResumeTask.this.folder.release();
                }
            } , 1000);

        }
    }
}
