/*
 * Shows analysis results as cards on a ViewPager of pages inside a pull-to-refresh layout.
 * Subclasses supply the loader, the CardDataSource, the page count and the card drawing. loadCards
 * starts loader 0, and onLoadFinished then calls showCards on success or showErrorCard otherwise;
 * both draw into the current page's container. A pull, or updateContent on stale data, goes
 * through setSelectionMode, which clears the data source and the page's views and loads again.
 * Folder changes that arrive while the fragment is not added are held in refreshPending until
 * onResume.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.MediaTypeResolver;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.widget.CardPagerAdapter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.List;

public abstract class CardListFragment extends BaseFileFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Boolean> {
    /**
     * Set by onFolderChanged when the fragment is not added; onResume clears it and replays the
     * change.
     */
    boolean refreshPending = false;
    /**
     * True while a page other than the first is selected; the scroll-up callback then reports
     * true, so pull-to-refresh can only start on page 0.
     */
    boolean pageScrolled;

    ViewPager viewPager;
    LinearLayout topContainer;

    private CardPagerAdapter pagerAdapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Cached layout id read from the arguments; -1 means it has not been read yet.
     */
    private int location = -1;

    /**
     * Its Boolean result says whether loading succeeded; onCreateLoader hands it to the
     * LoaderManager.
     */
    protected abstract androidx.loader.content.AsyncTaskLoader<Boolean> createLoader();

    protected abstract void showCards();
    protected abstract CardDataSource getDataSource();
    protected abstract int getPageCount();

    @Override
    public androidx.loader.content.Loader<Boolean> onCreateLoader(int arg0, Bundle arg1) {
        return createLoader();
    }

    /**
     * Builds one card page per index, tagged and titled by that index: a count of 2 gives
     * TAG0/TITLE0 and TAG1/TITLE1.
     */
    private CardPagerAdapter createPagerAdapter(int pageCount) {
        CardPagerAdapter adapter = new CardPagerAdapter(getContext());

        for (int i = 0; i < pageCount; i++) {
            adapter.addCard(viewPager, "TAG" + i, "TITLE" + i);
        }

        return adapter;
    }

    @Override
    public int getLayoutId() {
        // Reads the argument only on the first call, and later calls return the cached value; the
        // arguments must hold location_key.
        if (location < 0) {
            location = getArguments().getInt("location_key");
        }
        return location;
    }

    /**
     * loadOnStart only sets the spinner state for the load, and onLoadFinished turns the spinner
     * off.
     */
    private void loadCards(boolean loadOnStart) {
        if (!isAdded()) {
            return;
        }
        setRefreshingState(loadOnStart);
        // Loader id 0 is created on first use; later calls restart it so a fresh load runs instead
        // of handing back the finished result.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    protected void addCardView(View view) {
        if (view != null) {
            // A view can have only one parent, so it is detached first; a null view, such as a
            // skipped createFileCard, is ignored.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            getCurrentContainer().addView(view);
        }
    }

    protected void showErrorCard() {
        LinearLayout cardContainer = getCurrentContainer();
        // Clears earlier cards so the error replaces them rather than stacking below them.
        cardContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Add an error message
        View messageCard = createMessageView(inflater, cardContainer, R.string.error_loading, 0);
        cardContainer.addView(messageCard);
        // The padding card goes after the message as the page's last child.
        View lastPaddingCard = inflater.inflate(R.layout.card_last_padding, cardContainer, false);
        cardContainer.addView(lastPaddingCard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card, null);
    }

    protected View createFileItemView(LayoutInflater inflater, ViewGroup container, CardDataSource dataSource, CardDataSource.AnalysisItem item) {
        View itemView = inflater.inflate(R.layout.card_component_file_item, container, false);
        String path = item.getPath();
        Drawable icon = null;
        // Directories get the folder icon from LocationIcons; files get an icon chosen from their
        // path.
        if (item.isDirectory()) {
            icon = LocationIcons.getItemIcon(getContext(), null, true, false);
        } else {
            icon = MediaTypeResolver.getFileIcon(getContext(), path, false);
        }
        ((ImageView) itemView.findViewById(R.id.icon)).setImageDrawable(icon);
        // The root path has no file name, so it is shown as "/" itself.
        if ("/".equals(path)) {
            ((TextView) itemView.findViewById(R.id.name)).setText("/");
        } else {
            ((TextView) itemView.findViewById(R.id.name)).setText(PathUtils.getFileNameChecked(path));
        }
        ((TextView) itemView.findViewById(R.id.path)).setText(PathUtils.getParentPath(path));

        // Item rows use formatSize, while the card header uses formatSizeInfo.
        String sizeText = formatSize(item.getSize());
        ((TextView) itemView.findViewById(R.id.size)).setText(sizeText);
        return itemView;
    }

    /**
     *
     * @param max max items to display
     */
    protected View createFileCard(LayoutInflater inflater,
                                  ViewGroup container,
                                  CardDataSource dataSource,
                                  int titleId,
                                  String description,
                                  long totalSize,
                                  List<CardDataSource.AnalysisItem> files,
                                  int max,
                                  boolean forceDisplay) {
        // Returns null for an empty total unless forceDisplay is set; addCardView then adds
        // nothing, so the card is skipped.
        if (totalSize == 0 && !forceDisplay) {
            return null;
        }
        View card = inflater.inflate(R.layout.card_files, container, false);
        ((TextView) card.findViewById(R.id.title)).setText(titleId);

        String sizeInfo = formatSizeInfo(totalSize);
        ((TextView) card.findViewById(R.id.size_info)).setText(sizeInfo);

        // A null description hides the description view.
        if (description != null) {
            ((TextView) card.findViewById(R.id.card_description)).setText(description);
        } else {
            ((TextView) card.findViewById(R.id.card_description)).setVisibility(View.GONE);
        }


        LinearLayout filesContainer = (LinearLayout) card.findViewById(R.id.files_container);

        // Shows at most max rows and stops at the end of the list: max 5 with 3 files adds 3 rows,
        // and indexes past files.size() are skipped. A null entry adds no row and is reported
        // instead, with the list size and the index.
        for (int i = 0; i < max; i++) {
            if (files.size() > i) {
                CardDataSource.AnalysisItem item = files.get(i);
                if (item != null) {
                    View itemView = createFileItemView(inflater, filesContainer, dataSource, item);
                    filesContainer.addView(itemView);
                } else {
                    ErrorReport report = Reporter.newReport();
                    report.prepare();
                    report.setMessage("!!!! CARD FRAGMENT LIST ITEM NULL !!!!");
                    report.setDetail("files : " + files.size() + ", i : " + i);
                    report.submit();
                }
            }
        }
        return card;
    }

    /**
     * A subMessageId of 0 means no sub-message and hides its view; showErrorCard passes 0.
     */
    View createMessageView(LayoutInflater inflater, ViewGroup container, int messageId, int subMessageId) {
        View card = inflater.inflate(R.layout.card_message, container, false);
        ((TextView) card.findViewById(R.id.main_message)).setText(messageId);
        TextView subMessageTextView = (TextView) card.findViewById(R.id.sub_message);
        if (subMessageId != 0) {
            subMessageTextView.setVisibility(View.VISIBLE);
            subMessageTextView.setText(subMessageId);
        } else {
            subMessageTextView.setVisibility(View.GONE);
        }
        return card;
    }

    protected void updateContent() {
        CardDataSource dataSource = getDataSource();
        // Loaded, current data is redrawn without loading; otherwise setSelectionMode(false)
        // clears the data and the page's views and starts a load without invalidating first.
        if (dataSource.isLoaded() && !dataSource.isOutdated()) {
            showCards();
        } else {
            setSelectionMode(false);
        }
    }

    @Override
    public String getTitleText() {
        return null;
    }

    /**
     * Size text for the card header; requireContext throws if the fragment has no context.
     */
    String formatSizeInfo(long size) {
        return FileUtils.formatMediumFileSize(requireContext(), size);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws from already loaded data only when the fragment becomes visible again, and
        // loads again when a screen opened from a card outdated it (updateContent; showCards drew
        // the outdated data, a slip).
        if (hidden) {
            return;
        }
        CardDataSource dataSource = getDataSource();
        if (dataSource != null && dataSource.isLoaded()) {
            updateContent();
        }
    }

    String formatSize(long size) {
        return FileUtils.formatFileSize(requireContext(), size);
    }

    protected LinearLayout getCurrentContainer() {
        // pagerAdapter is set in onViewCreated; calling this earlier throws NullPointerException.
        return pagerAdapter.getCardContainer(viewPager.getCurrentItem());
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Boolean> arg0) {
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Boolean> arg0, Boolean success) {
        // The spinner is stopped before the isAdded check, and setRefreshingState itself does
        // nothing when the fragment is not added.
        setRefreshingState(false);
        if (!isAdded()) {
            return;
        }
        // A null result counts as a failure and shows the error card.
        if (success != null && success) {
            showCards();
        } else {
            showErrorCard();
        }
    }

    protected void setRefreshingState(final boolean status) {
        if (!isAdded()) {
            return;
        }
        // Posted to the view's message queue so it runs on the UI thread; setRefreshing is called
        // only when the state actually differs.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh.isRefreshing() != status) {
                    swipeRefresh.setRefreshing(status);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the call, because onFolderChanged sets it again whenever the fragment is
        // not added.
        if (refreshPending) {
            refreshPending = false;
            onFolderChanged("");
        }
    }

    @Override
    public void setSelectionMode(boolean loadOnStart) {
        // Does nothing without a context, so a call after detaching leaves the data source
        // untouched.
        if (getContext() == null) {
            return;
        }
        // Passing true also invalidates the data source, as a pull does; either way the page is
        // emptied and the load starts with the spinner on.
        getDataSource().clear();
        if (loadOnStart) {
            getDataSource().invalidate();
        }
        getCurrentContainer().removeAllViews();
        loadCards(true);
    }

    @Override
    public void doPaste() {
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void onFolderChanged(String path) {
        // The path is not used; any change redraws or reloads through updateContent.
        if (!isAdded()) {
            // Defer the refresh until the fragment is resumed
            refreshPending = true;
            return;
        }
        updateContent();
    }
    
    @Override
    public void initPageData() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topContainer = (LinearLayout) view.findViewById(R.id.top_container);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The adapter must exist before getCurrentContainer or the scroll-up callback can use it.
        pagerAdapter = createPagerAdapter(getPageCount());
        viewPager.setAdapter(pagerAdapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A pull invalidates the data and reloads it through setSelectionMode(true).
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setSelectionMode(true);
            }
        });
        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parentView, View childView) {
                // Returning true blocks the pull gesture; on page 0 the pull is allowed only when
                // the page's card view is scrolled to its top.
                if (pageScrolled) {
                    return true;
                } else {
                    View sv = pagerAdapter.getCardView(viewPager.getCurrentItem());
                    return sv.canScrollVertically(-1);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Read by the scroll-up callback above.
                pageScrolled = position != 0;
            }
        });

        setHasOptionsMenu(true);
    }
}
