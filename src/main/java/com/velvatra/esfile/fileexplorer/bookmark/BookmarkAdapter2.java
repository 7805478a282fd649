/*
 * Shows saved bookmarks in a list view, filled from the bookmark content provider by a background
 * task. The constructor starts a LoadBookmarksTask. That task queries rows whose type is 2, builds
 * Bookmark objects and hands the list to onPostExecute. onPostExecute swaps in the new list and
 * calls notifyDataSetChanged so getView redraws the rows. Until the first load finishes the list
 * is empty, and reloadBookmarks repeats the whole query.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter2 extends BaseAdapter {

    /**
     * Replaced as a whole by each finished load rather than edited in place; it starts empty, so
     * getCount is 0 before the first load.
     */
    private List<Bookmark> bookmarks;

    private Context context;

    public BookmarkAdapter2(Context c) {
        context = c;
        bookmarks = new ArrayList<Bookmark>();
        reloadBookmarks();
    }

    public void reloadBookmarks() {
        new LoadBookmarksTask().execute();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they do not follow a bookmark across reloads that
        // reorder or drop rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Bookmark b = (Bookmark) getItem(position);
        // Recycled rows come back with the last row's state, so every branch below sets both
        // content and visibility; a branch that left one unset would show stale data.
        View view = convertView;
        if (view == null) {
            LayoutInflater Inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = Inflater.inflate(R.layout.nav_bookmarklist_item, null);
        }

        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        ImageView subicon = (ImageView) view.findViewById(R.id.subicon);

        iv.setImageDrawable(b.getIcon(context));

        // Main-storage bookmarks get no badge; any other category shows its category icon in the
        // sub-icon view.
        if (b.getCategory() == StorageLocation.MAINSTORAGE) {
            subicon.setVisibility(View.GONE);
        } else {
            subicon.setVisibility(View.VISIBLE);
            subicon.setImageResource(LocationIcons.getIconRes(b.getCategory(), null));
        }

        TextView tv1 = (TextView) view.findViewById(R.id.filename);
        tv1.setText(b.getDisplayName());
        String primaryLocationName = StorageLocation.getStorageDescription(context, b.getLocation());
        String secondaryLocationName = StorageLocation.getStorageLabel(context, b.getLocation());
        TextView tv3 = (TextView) view.findViewById(R.id.location);

        // show only external location
        if (b.getCategory() == StorageLocation.MAINSTORAGE) {
            // The text is filled in both branches and only visibility differs, so main-storage
            // rows hide the location line.
            tv3.setText(primaryLocationName);
            tv3.setVisibility(View.GONE);
        } else {
            tv3.setText(primaryLocationName);
            tv3.setVisibility(View.VISIBLE);
        }

        // A label X is shown as "(X)"; a null label hides the view so a recycled row does not keep
        // an old label.
        if (secondaryLocationName != null) {
            TextView tv4 = (TextView) view.findViewById(R.id.secondary_name);
            tv4.setText("(" +  secondaryLocationName + ")");
            view.findViewById(R.id.secondary_name).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.secondary_name).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Runs the provider query in doInBackground and applies the result in onPostExecute; the
     * returned list is never null and is empty when the query fails.
     */
    class LoadBookmarksTask extends BackgroundTask<Void, Void, List<Bookmark>> {
        LoadBookmarksTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        @Override
        protected List<Bookmark> doInBackground(Void... params) {
            // This local list shadows the adapter field; only onPostExecute writes the field.
            List<Bookmark> bookmarks = new ArrayList<Bookmark>();
            Cursor c = null;
            try {
                // Selects only rows whose type column is 2, with no sort order, so rows arrive in
                // the provider's default order.
                c = context.getContentResolver()
                        .query(BookmarkProvider.CONTENT_URI, BookmarkProvider.ALL_COLUMNS,
                                "type = 2",
                                null,
                                null);
            } catch (SQLiteException e) {
                // A full disk can appear directly as SQLiteFullException or as the cause of
                // another SQLiteException; both cases warn the user, and every SQLiteException is
                // then reported.
                if (e instanceof SQLiteFullException) {
                    // The toast is posted to the main looper because UI calls must run on the main
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (e.getCause() instanceof SQLiteFullException) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                ErrorReport report = Reporter.newReport();
                report.markImportant();
                report.setMessage("Favorite Load Error");
                report.addDetail(e.getMessage());
                report.send();
            } catch (SecurityException e) {
                ErrorReport report = Reporter.newReport();
                report.setMessage("Favorite Load Security Error");
                report.addDetail(e.getMessage());
                report.send();
            }

            // c stays null when either catch ran, which skips reading and returns the empty list.
            if (c != null) {
                while (c.moveToNext()) {
                    final Bookmark b = Bookmark.fromCursor(c);
                    // A non-null display_name column replaces whatever name fromCursor set.
                    if (! c.isNull(c.getColumnIndex("display_name"))) {
                        b.setDisplayName(c.getString(c.getColumnIndex("display_name")));
                    }
                    bookmarks.add(b);
                }
                c.close();
            }
            return bookmarks;
        }

        @Override
        protected void onPostExecute(List<Bookmark> result) {
            // Here bookmarks is the adapter field, not the local list from doInBackground.
            bookmarks = result;
            notifyDataSetChanged();
        }
    }


}
