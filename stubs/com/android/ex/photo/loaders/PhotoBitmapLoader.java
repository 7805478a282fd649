// Stand-in for the photo viewer library com.android.ex.photo (not served by any registry),
// written from the app's callers: a loader that decodes one photo in the background on a given
// executor and releases the drawable of a result it drops.
package com.android.ex.photo.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.loader.content.AsyncTaskLoader;

import java.util.concurrent.Executor;

public abstract class PhotoBitmapLoader extends AsyncTaskLoader<PhotoBitmapLoaderInterface.BitmapResult> {
    private final Executor executor;
    private PhotoBitmapLoaderInterface.BitmapResult result;

    public PhotoBitmapLoader(Context context, Executor executor, String photoUri) {
        super(context);
        this.executor = executor;
    }

    @Override
    protected Executor getExecutor() {
        return executor;
    }

    /** Frees what a result's drawable holds once nobody shows it. */
    protected abstract void onReleaseResources(Drawable drawable);

    @Override
    public void deliverResult(PhotoBitmapLoaderInterface.BitmapResult data) {
        if (isReset()) {
            release(data);
            return;
        }
        PhotoBitmapLoaderInterface.BitmapResult old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            release(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(PhotoBitmapLoaderInterface.BitmapResult data) {
        super.onCanceled(data);
        release(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        release(result);
        result = null;
    }

    private void release(PhotoBitmapLoaderInterface.BitmapResult data) {
        if (data != null) {
            onReleaseResources(data.drawable);
        }
    }
}
