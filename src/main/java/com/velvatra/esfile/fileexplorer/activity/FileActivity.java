package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.example.android.uamp.MusicService;
import com.velvatra.esfile.fileexplorer.MimeFilter;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.widget.BottomActionMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen that hosts file fragments: the shared bottom menu, the picking filter and navigation
 * between locations. The subclasses say where a location opens.
 */
public abstract class FileActivity extends BaseActivity {

    private final MimeFilter mimeFilter = new MimeFilter();
    private FileItem selectedMedia;

    public MimeFilter getMimeFilter() {
        return mimeFilter;
    }

    public abstract BottomActionMenu getBottomMenu();

    public abstract Fragment getCurrentFragment();

    /**
     * Opens location at path (its root when null). mode says who asked; addToBackStack keeps the
     * current location to come back to, clearTop drops the locations opened after it.
     */
    public abstract void navigateTo(int mode, com.velvatra.esfile.fileexplorer.remote.StorageLocation location, String path,
                                    boolean addToBackStack, boolean clearTop);

    /**
     * Closes the fragment of that location, for example when its storage went away, and goes
     * back.
     */
    public abstract void closeWith(StorageLocation type, int index, String reason);

    public abstract void toggleListMode();

    public void refresh() {
        invalidateOptionsMenu();
    }

    public void setActionBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * An action mode took over the screen: the shared bottom menu steps aside.
     */
    public void onSelectionStarted() {
        BottomActionMenu menu = getBottomMenu();
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * The action mode ended: the current fragment sets the shared bottom menu up again.
     */
    public void onSelectionEnded() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment).refreshBottomMenu(false);
        }
    }

    /**
     * Plays the folder's audio files in the music service from the chosen file (its place among
     * them; position when it is not among files); with resume the list is restored without
     * starting. The tap on a file and the resume after a restart both come here, so both give
     * the same queue.
     */
    public void showMediaList(FileItem media, String folderUri, List<FileItem> files, boolean resume, int position) {
        selectedMedia = media;
        List<FileItem> audio = new ArrayList<>();
        for (FileItem file : files == null ? Collections.<FileItem>emptyList() : files) {
            boolean chosen = file.getPath().equals(media.getPath());
            if (chosen) {
                position = audio.size();
            }
            if (chosen || file.getCategory() == FileCategory.AUDIO) {
                audio.add(file);
            }
        }
        files = audio;
        if (files.isEmpty()) {
            files = Collections.singletonList(media);
            position = 0;
        }
        ArrayList<String> uris = new ArrayList<>();
        ArrayList<String> mediaIds = new ArrayList<>();
        for (FileItem file : files) {
            uris.add(FileIntents.resolveItemUri(file).toString());
            mediaIds.add(file.getUri());
        }
        Intent intent = new Intent(this, MusicService.class).setAction(MusicService.ACTION_PLAY)
                .putStringArrayListExtra(MusicService.EXTRA_URIS, uris)
                .putStringArrayListExtra(MusicService.EXTRA_MEDIA_IDS, mediaIds)
                .putExtra(MusicService.EXTRA_FOLDER_URI, folderUri)
                .putExtra(MusicService.EXTRA_POSITION, Math.max(0, Math.min(position, files.size() - 1)))
                .putExtra(MusicService.EXTRA_START, !resume);
        startService(intent);
    }

    /** The media last handed to showMediaList, or null. */
    public FileItem getSelectedMedia() {
        return selectedMedia;
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }
}
