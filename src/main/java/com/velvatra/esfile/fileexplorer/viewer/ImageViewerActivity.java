/*
 * Pages through a cached list of pictures in a ViewPager and loads each page's image in the
 * background. onCreate looks up the list and start position in ViewerCache, builds a file source
 * from the intent's location extras and acquires it, and onDestroy releases it. Each page the
 * adapter creates is an ImageView tagged with its position, and a loader with that same id is
 * started for it. The loader callbacks find the page again through that tag and set its image. The
 * title follows the selected page, and Properties opens the EXIF dialog for the shown file.
 */
package com.velvatra.esfile.fileexplorer.viewer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.BaseActivity;
import com.velvatra.esfile.fileexplorer.dialog.ExifInfoDialogFragment;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

import java.util.List;

/**
 * Shows the pictures of a list (handed over through ViewerCache under EXTRA_VIEWER_KEY) one page
 * each, swiping to the next; each page's picture comes from a PhotoBitmapLoader.
 */
public class ImageViewerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<BitmapResult> {
    /**
     * Intent extra holding the ViewerCache key; the caller must have stored an entry under that
     * key before starting the activity, or onCreate finishes at once.
     */
    public static final String EXTRA_VIEWER_KEY = "viewer_key";

    private ViewPager pager;
    private List<FileItem> items;
    private FileSource source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewerCache.Entry entry = ViewerCache.getInstance().get(getIntent().getStringExtra(EXTRA_VIEWER_KEY));
        com.velvatra.esfile.fileexplorer.StorageLocation type =
                (com.velvatra.esfile.fileexplorer.StorageLocation) getIntent().getSerializableExtra("location");
        // Without a cached list or a location there is nothing to show; returning here leaves
        // source null, which is why onDestroy checks it.
        if (entry == null || type == null) {
            finish();
            return;
        }
        items = entry.items;
        // The location key defaults to 0 when the intent does not carry it.
        source = FileHelperFactory.getOrCreateHelper(StorageLocation.of(type, getIntent().getIntExtra("location_key", 0)));
        // Acquired only after both checks pass, and balanced by the release in onDestroy.
        source.acquire();
        setContentView(R.layout.activity_image_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView view = new ImageView(container.getContext());
                // The position tag is how the loader callbacks find this page, since each page's
                // loader id equals its position.
                view.setTag(position);
                container.addView(view);
                // restartLoader drops any earlier loader with this id, so a page created again at
                // a position it had before loads anew instead of reusing an old result.
                LoaderManager.getInstance(ImageViewerActivity.this).restartLoader(position, null, ImageViewerActivity.this);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
                // Stops the page's load when it leaves the pager, so running loaders match the
                // pages the pager keeps.
                LoaderManager.getInstance(ImageViewerActivity.this).destroyLoader(position);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(items.get(position).getName());
            }
        });
        // Jumps without animation; ViewPager keeps the index within the adapter's range.
        pager.setCurrentItem(entry.position, false);
        // Set here because onPageSelected is not called when the start position is already the
        // current item (e.g. 0); reading getCurrentItem uses the index the pager settled on.
        setTitle(items.get(pager.getCurrentItem()).getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_properties, Menu.NONE, R.string.menu_properties);
        return true;
    }

    /** Properties shows the picture's media info (EXIF). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_properties) {
            // The file of the page shown now, not the one the activity opened with.
            FileItem file = items.get(pager.getCurrentItem());
            ExifInfoDialogFragment.newInstance(source, file, file).show(getSupportFragmentManager(), "exif");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (source != null) {
            source.release();
        }
    }

    @NonNull
    @Override
    public Loader<BitmapResult> onCreateLoader(int position, Bundle args) {
        FileItem item = items.get(position);
        // The id handed to onCreateLoader is the page position, so the list index and the loader
        // line up.
        return new PhotoBitmapLoader(this, source, item, item.getUri(), false, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<BitmapResult> loader, BitmapResult result) {
        // The view is looked up by tag rather than kept per loader; it is null when the page was
        // removed before its load finished, and the result is then dropped.
        ImageView view = (ImageView) pager.findViewWithTag(loader.getId());
        if (view == null || result == null) {
            return;
        }
        // A drawable wins over a bitmap; a result with neither shows the broken-image icon.
        if (result.drawable != null) {
            view.setImageDrawable(result.drawable);
        } else if (result.bitmap != null) {
            view.setImageBitmap(result.bitmap);
        } else {
            view.setImageResource(R.drawable.ic_broken_image);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<BitmapResult> loader) {
        // Clears the page's image if the page is still in the pager.
        ImageView view = (ImageView) pager.findViewWithTag(loader.getId());
        if (view != null) {
            view.setImageDrawable(null);
        }
    }
}
