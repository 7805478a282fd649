/*
 * Builds a storage analysis screen as a vertical stack of cards for one storage root: usage by
 * file type, an optional native ad, large files, large folders, recycle bin and app caches. The
 * root is resolved lazily, as the main location when the layout id is 0 and otherwise from the
 * layout id, and each root's shared CardDataSource is registered once and unregistered on detach.
 * AnalysisLoader loads the source in the background, and showCards draws nothing until that source
 * reports it is loaded. On main storage with a recycle bin, two pages and a tab strip switch
 * between main storage and SD card, which changes the root and its source before the content is
 * refreshed. The ad card is inflated in onViewCreated and inflated again after each ad click.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.CardDataSource.AnalysisItem;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.ads.AdLoader;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.receiver.StorageCheckReceiver;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileStat;
import com.velvatra.esfile.fileexplorer.user.AdPolicy;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Show statistics about the storage
 */
public class StorageAnalysisFragment extends CardListFragment {
    static {
        // Runs once, when the class is first initialized.
        FileLog.logFor(StorageAnalysisFragment.class);
    }

    /**
     * Sources registered by updateCurrentSource. The contains check keeps each one in the list
     * once, and onDetach unregisters every entry.
     */
    private List<CardDataSource> sources = new ArrayList<>();
    /**
     * Source for the selected root; getDataSource returns it, so it stays null until onAttach
     * calls updateCurrentSource.
     */
    private com.velvatra.esfile.fileexplorer.CardDataSource currentSource;
    /**
     * Null until getSelectedLocation resolves it; after that only setSelectedLocation changes it,
     * so a tab choice is kept.
     */
    private com.velvatra.esfile.fileexplorer.remote.StorageLocation selectedLocation;

    // 当前正在展示的广告View
    private View adsView;
    /**
     * Null when loadAds made no card and for a moment inside removeAdsView; the ad callbacks
     * ignore results while it is null.
     */
    private CardView adsCard;
    // 广告加载时显示的Progress
    private View adsProgress;
    // 本次是否需要显示广告加载视图
    private boolean analysisProgressShown;

    /**
     * Inflates a two-tab strip (main storage, SD card) and puts it first in topContainer. Each tab
     * carries its root as its tag, and the strip and the view pager follow each other in both
     * directions. It is only called when hasMultiplePages is true.
     */
    private void addLocationTabs() {
        // Inflate tabs
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Not attached here; the view is added at index 0 further down so the tabs sit above the
        // rest of topContainer.
        View v = inflater.inflate(R.layout.analysis_tab, topContainer, false);

        // Set tabs to TabLayout
        TabLayout tabLayout = v.findViewById(R.id.tab_layout);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(R.string.location_mainstorage);
        // Main storage is added first, so tab position 0 matches pager page 0.
        tab1.setTag(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION);
        tabLayout.addTab(tab1);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(R.string.location_sdcard);
        com.velvatra.esfile.fileexplorer.remote.StorageLocation location = com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION;
        tab2.setTag(location);
        tabLayout.addTab(tab2);
        // The first added tab starts selected. The SD card tab is selected only when the resolved
        // root is SD card, and because the listener is added afterwards, this select does not run
        // onTabSelected.
        if (getSelectedLocation() == location) {
            tab2.select();
        }

        // Process the tab switch
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position and pager page line up: 0 is main storage, 1 is SD card.
                viewPager.setCurrentItem(tab.getPosition(), true);
                com.velvatra.esfile.fileexplorer.remote.StorageLocation location = (com.velvatra.esfile.fileexplorer.remote.StorageLocation) tab.getTag();
                // The root and currentSource change before updateContent, so the refresh reads the
                // newly chosen root's source.
                setSelectedLocation(location);
                updateContent();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        if (v != null) {
            topContainer.addView(v, 0);
        }
        // Pager swipes move the tab indicator; together with the tab listener above, the two stay
        // in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Logs the action with the location name, then resolves every cache entry of nonzero size to a
     * file under the source's cache path through the APP_CACHES helper for the current storage
     * index. DeleteOperation asks for confirmation with the clear_cache strings before deleting,
     * and any outcome ends selection mode.
     */
    private void confirmClearCaches(final CardDataSource dataSource) {
        Analytics.EventBuilder event = Analytics.getInstance()
                .newEvent("menu_analysis", "delete_all_cache");
        event.addParam("loc", getLocation().getName());
        event.send();

        List<com.velvatra.esfile.fileexplorer.remote.FileItem> items = new ArrayList<>();
        // Iterates a copy of the list as returned here.
        List<AnalysisItem> list = new ArrayList<>(dataSource.getCacheItems());
        com.velvatra.esfile.fileexplorer.remote.FileSource source = FileHelperFactory.getHelper(
                com.velvatra.esfile.fileexplorer.StorageLocation.APP_CACHES, getStorageIndex());
        for (AnalysisItem item : list) {
            // Zero-size entries are left out, e.g. an app whose cache is 0 bytes never reaches the
            // delete list.
            if (item.getSize() > 0) {
                try {
                    // A lookup that throws drops only that entry; the remaining entries are still
                    // offered for deletion.
                    items.add(source.getFile(com.velvatra.esfile.fileexplorer.remote.PathUtils.joinPath(dataSource.getCachePath(), item.getName())));
                } catch (Exception e) {
                    // skip entries that cannot be resolved
                }
            }
        }
        com.velvatra.esfile.fileexplorer.task.DeleteOperation.deleteWithConfirm(this, source, items, 1,
                true, R.string.clear_cache_title, R.string.clear_cache_message, new com.velvatra.esfile.fileexplorer.task.Command.Callback() {
                    @Override
                    public void onResult(com.velvatra.esfile.fileexplorer.task.Command.Outcome outcome, String title,
                                           String ticker, ArrayList<String> outputFiles) {
                        // Runs for every outcome, success or not.
                        setSelectionMode(false);
                    }

                    @Override
                    public void onStart() {
                    }
                });
    }

    /**
     * Logs the action and asks DeleteOperation to empty the recycle bin of the currently selected
     * root; whatever the outcome, selection mode is turned off afterwards.
     */
    private void confirmEmptyRecycleBin() {
        Analytics.getInstance().newEvent("menu_analysis", "empty_recycle_bin")
                .send();
        com.velvatra.esfile.fileexplorer.task.DeleteOperation.emptyRecycleBin(this, getSelectedLocation(), new com.velvatra.esfile.fileexplorer.task.Command.Callback() {
            @Override
            public void onResult(com.velvatra.esfile.fileexplorer.task.Command.Outcome outcome, String title, String ticker, ArrayList<String> outputFiles) {
                setSelectionMode(false);
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Resolves the root once and keeps it. On main storage (layout id 0) it defaults to
     * MAIN_LOCATION; otherwise CardDataSource maps the layout id to a root.
     */
    private com.velvatra.esfile.fileexplorer.remote.StorageLocation getSelectedLocation() {
        if (isMainStorage()) {
            if (selectedLocation == null) {
                selectedLocation = com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION;
            }
            return selectedLocation;
        } else {
            if (selectedLocation == null) {
                selectedLocation = com.velvatra.esfile.fileexplorer.CardDataSource.getLocation(getLayoutId());
            }
            return selectedLocation;
        }
    }

    /**
     * Index of the selected root, passed to the file helper and to every bookmark this screen
     * opens.
     */
    private int getStorageIndex() {
        return com.velvatra.esfile.fileexplorer.CardDataSource.getIndexForRoot(getSelectedLocation());
    }

    /**
     * Layout id 0 marks the main-storage instance of this fragment.
     */
    private boolean isMainStorage() {
        return getLayoutId() == 0;
    }

    /**
     * Points currentSource at the shared instance for the selected root. Each instance is
     * registered only the first time this fragment meets it, e.g. switching main, SD card, main
     * registers two sources, not three.
     */
    private void updateCurrentSource() {
        this.currentSource = com.velvatra.esfile.fileexplorer.CardDataSource.getInstance(getSelectedLocation());
        if (!this.sources.contains(currentSource)) {
            currentSource.register();
            this.sources.add(this.currentSource);
        }
    }

    /**
     * Both getPageCount and the tab strip depend on this, so SD card paging exists only on main
     * storage with a recycle bin.
     */
    private boolean hasMultiplePages() {
        return isMainStorage() && com.velvatra.esfile.fileexplorer.local.LocalManager.getInstance().isRecycleBinAvailable();
    }

    /**
     * Used after an ad click: destroys the clicked ad view, drops its card, inflates a new card
     * with a fresh load, and rebuilds all cards so the new card takes the old one's place.
     */
    private void removeAdsView() {
        if (adsView != null) {
            AdLoader.destroyAd(adsView, getContext());
            adsView = null;
        }
        adsCard = null;

        loadAds();
        showCards();
    }

    /**
     * Does nothing if analysis ads are off when the ad arrives. In progress mode the card is
     * already visible, so only the spinner is hidden; otherwise the card was GONE and becomes
     * visible now that it has content.
     */
    private void showAdsView(View adsView) {
        if (!AdPolicy.isAnalysisAdsEnabled()) {
            return;
        }
        if (analysisProgressShown) {
            if (adsProgress != null) {
                adsProgress.setVisibility(View.GONE);
            }
        } else {
            adsCard.setVisibility(View.VISIBLE);
        }
        this.adsView = adsView;
        adsCard.addView(adsView);
    }

    /**
     * Setting the root always re-points currentSource, so the two never disagree.
     */
    private void setSelectedLocation(com.velvatra.esfile.fileexplorer.remote.StorageLocation location) {
        this.selectedLocation = location;
        updateCurrentSource();
    }

    /**
     * No ad card is made when getContext() is null, memory is low, or analysis ads are off. The card is
     * not attached here; showCards adds it.
     */
    private void loadAds() {
        // Without a context nothing can be inflated, so adsCard keeps its current value.
        if (getContext() == null) {
            return;
        }
        if (UiUtils.isLowMemory(getContext())) {
            return;
        }

        if (AdPolicy.isAnalysisAdsEnabled()) {
            adsCard = (CardView) LayoutInflater.from(getContext())
                    .inflate(R.layout.card_ads, getCurrentContainer(), false);
            adsProgress = adsCard.findViewById(R.id.ads_progress);
            // In progress mode the card appears at once with a spinner until the ad arrives;
            // otherwise it stays hidden until onAdLoaded.
            if (analysisProgressShown) {
                adsCard.setVisibility(View.VISIBLE);
                // 进度条显示
                if (adsProgress != null) {
                    adsProgress.setVisibility(View.VISIBLE);
                }
            } else {
                adsCard.setVisibility(View.GONE);
            }
            AdLoader.loadAnalysisAd(
                    getActivity(),
                    new AdLoader.NativeAdCallback() {
                        @Override
                        public void onAdClicked() {
                            // A clicked ad is replaced by a newly loaded one.
                            removeAdsView();
                        }

                        @Override
                        public void onAdLoaded(View adView) {
                            // Late results are dropped while no ad card exists.
                            if (adsCard == null) {
                                return;
                            }
                            showAdsView(adView);
                        }

                        @Override
                        public void onAdFailed(int errorCode) {
                            if (adsCard == null) {
                                return;
                            }
                            // On failure the card, including any spinner, is hidden, so no empty
                            // card remains.
                            adsCard.setVisibility(View.GONE);
                        }
                    }
            );
        }
    }

    /**
     * Returns null when the total cache size is 0, so no cache card is shown. Up to the first two
     * entries are listed, the second only if its size is above 0. Clear starts the confirmation in
     * confirmClearCaches, and tapping the card or More opens the APP_CACHES bookmark.
     */
    View createCacheCard(LayoutInflater inflater, ViewGroup parent,
                         final CardDataSource dataSource) {
        // calculation total caches size
        long totalSize = dataSource.getTotalCacheSize();
        List<AnalysisItem> cacheItems = dataSource.getCacheItems();
        if (totalSize == 0) {
            return null;
        }

        View card = inflater.inflate(R.layout.card_files, parent, false);
        ((TextView) card.findViewById(R.id.title)).setText(R.string.app_caches);
        String sizeStr = formatSizeInfo(totalSize);
        ((TextView) card.findViewById(R.id.size_info)).setText(sizeStr);
        ((TextView) card.findViewById(R.id.card_description)).setText(R.string.app_caches_desc);

        LinearLayout fileContainer = card.findViewById(R.id.files_container);
        if (cacheItems.size() > 0) {
            // The first entry is shown without a size check; here the total is above 0.
            AnalysisItem item = cacheItems.get(0);
            fileContainer.addView(createAppItem(inflater, fileContainer,
                    dataSource, item.getName(), item.getSize()));
        }
        if (cacheItems.size() > 1) {
            AnalysisItem item = cacheItems.get(1);
            if (item.getSize() > 0) {
                fileContainer.addView(createAppItem(inflater, fileContainer,
                        dataSource, item.getName(), item.getSize()));
            }
        }

        // "Clear" 按钮
        Button clearBtn = card.findViewById(R.id.clear);
        clearBtn.setVisibility(View.VISIBLE);
        clearBtn.setText(R.string.menu_clear);
        clearBtn.setOnClickListener(new ClickListener(350L) {
            @Override
            public void onSingleClick(View v) {
                // When handleSdcardAccess returns true, nothing is cleared for this tap.
                if (handleSdcardAccess(getSelectedLocation())) {
                    return;
                }
                confirmClearCaches(dataSource);
            }
        });

        if (card != null) {
            ClickListener onClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Bookmark bookmark = Bookmark.forLocation(getActivity(),
                            com.velvatra.esfile.fileexplorer.StorageLocation.APP_CACHES, getStorageIndex());
                    ((MainActivity) getActivity()).openBookmark(getCurrentLocation(), true, bookmark, "analysis");
                }
            };
            card.findViewById(R.id.more).setOnClickListener(onClickListener);
            card.setOnClickListener(onClickListener);
        }
        return card;
    }

    /**
     * Derives a package name from the entry name. If AppInfoHelper knows that package, its icon
     * and label are shown; otherwise a folder icon and the raw package name.
     */
    View createAppItem(LayoutInflater inflater, ViewGroup parent,
                       final CardDataSource dataSource, String appName, long size) {
        final String packageName = AppInfoHelper.extractPackageName(appName);

        View vg = inflater.inflate(R.layout.card_component_app_item, parent, false);

        AppItem item = com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper.getInstance(getContext()).getAppItem(packageName);
        if (item != null) {
            // 应用存在
            ((ImageView) vg.findViewById(R.id.icon))
                    .setImageDrawable(item.getIcon());
            ((TextView) vg.findViewById(R.id.name))
                    .setText(item.getLabel());
        } else {
            ((ImageView) vg.findViewById(R.id.icon))
                    .setImageResource(R.drawable.icon_folder_full_s);
            ((TextView) vg.findViewById(R.id.name))
                    .setText(packageName);
        }

        String sizeStr = formatSize(size);
        ((TextView) vg.findViewById(R.id.size)).setText(sizeStr);
        return vg;
    }

    View createLargeFilesCard(LayoutInflater inflater, ViewGroup parent,
                              final CardDataSource dataSource) {
        // 10 * 1024 * 1024 = 10,485,760 bytes, formatted only for the card's description text.
        String headerText = getString(R.string.large_files_desc, formatSize(10 * 1024 * 1024));
        View card = createFileCard(inflater, parent, dataSource, R.string.large_files,
                headerText, dataSource.getLargeFilesSize(), dataSource.getLargeFiles(), 2, false);
        // createFileCard may return null; listeners are attached only when a card exists.
        if (card != null) {
            ClickListener onClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Bookmark bookmark = Bookmark.forLocation(getActivity(),
                            com.velvatra.esfile.fileexplorer.StorageLocation.LARGE_FILES, getStorageIndex());
                    ((MainActivity) getActivity()).openBookmark(getCurrentLocation(), true, bookmark, "analysis");
                }
            };
            card.findViewById(R.id.more).setOnClickListener(onClickListener);
            card.setOnClickListener(onClickListener);
        }
        return card;
    }

    /** The folders of the storage, biggest first; the card's size is the biggest one's. */
    View createLargeFoldersCard(LayoutInflater inflater, ViewGroup parent,
                                final CardDataSource dataSource) {
        List<CardDataSource.AnalysisItem> folders = dataSource.getItems();
        View card = createFileCard(inflater, parent, dataSource, R.string.large_folders, null,
                folders.isEmpty() ? 0 : folders.get(0).getSize(), folders, 2, false);
        if (card != null) {
            ClickListener onClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Bookmark bookmark = Bookmark.forLocation(getActivity(),
                            com.velvatra.esfile.fileexplorer.StorageLocation.LARGE_FOLDERS, getStorageIndex());
                    ((MainActivity) getActivity()).openBookmark(getCurrentLocation(), true, bookmark, "analysis");
                }
            };
            card.findViewById(R.id.more).setOnClickListener(onClickListener);
            card.setOnClickListener(onClickListener);
        }
        return card;
    }

    /**
     * Recycle bin card, sized from the source's recycle bin total. Empty runs
     * confirmEmptyRecycleBin unless handleSdcardAccess returns true, and tapping the card or More
     * opens the RECYCLE_BIN bookmark.
     */
    View createRecycleBinCard(LayoutInflater inflater, ViewGroup parent,
                              final CardDataSource dataSource) {
        View card = createFileCard(inflater, parent, dataSource, R.string.recycle_bin,
                null, dataSource.getRecycleBinSize(), dataSource.getRecycleBinFiles(), 2, false);

        if (card != null) {
            Button clearBtn = card.findViewById(R.id.clear);
            clearBtn.setVisibility(View.VISIBLE);
            clearBtn.setText(R.string.menu_empty);
            clearBtn.setOnClickListener(new ClickListener(350L) {
                @Override
                public void onSingleClick(View v) {
                    if (handleSdcardAccess(getSelectedLocation())) {
                        return;
                    }
                    confirmEmptyRecycleBin();
                }
            });
            ClickListener onClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Bookmark bookmark = Bookmark.forLocation(getActivity(),
                            com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN, getStorageIndex());
                    ((MainActivity) getActivity()).openBookmark(getCurrentLocation(), true, bookmark, "analysis");
                }
            };
            card.findViewById(R.id.more).setOnClickListener(onClickListener);
            card.setOnClickListener(onClickListener);
        }
        return card;
    }

    /**
     * Usage card for the source's root. A null FileStat counts as 0 total and 0 used, so free is
     * also 0. Per-category sizes fill the type rows, and tapping anywhere opens the root itself.
     */
    View createStorageTypeCard(LayoutInflater inflater, ViewGroup parent,
                               final CardDataSource dataSource) {
        final com.velvatra.esfile.fileexplorer.remote.StorageLocation location = dataSource.getRoot();
        final android.view.View card = inflater.inflate(R.layout.card_analysis_type_size, parent, false);
        String title = location.getLabel(getAppContext());
        ((android.widget.TextView) card.findViewById(R.id.title)).setText(title);

        FileStat fs = dataSource.getFileStat();
        long totalSize, usedSize;
        if (fs == null) {
            totalSize = usedSize = 0;
        } else {
            totalSize = fs.totalBytes;
            usedSize = fs.usedBytes;
        }
        long free = totalSize - usedSize;

        int progress = 0;
        if (totalSize != 0) {
            // Bar steps are tenths of a percent: 30 GB used of 64 GB gives 1000 * 30 / 64 = 468 in
            // long arithmetic, a 46.8% bar, while the text uses the exact 46.875%.
            progress = (int) (1000 * usedSize / totalSize);
        }
        double percent = usedSize * 100.0d / totalSize;
        String percentStr = com.velvatra.esfile.fileexplorer.async.DisplayUtils.formatPercent((float) percent);
        String freeStr = com.velvatra.esfile.fileexplorer.remote.FileUtils.formatFreeSpace(getAppContext(), free, com.velvatra.esfile.fileexplorer.remote.FileUtils.SizeStyle.NORMAL);
        ((android.widget.TextView) card.findViewById(R.id.size_info)).setText(freeStr);
        ((android.widget.ProgressBar) card.findViewById(R.id.used_progress)).setMax(1000);
        ((android.widget.ProgressBar) card.findViewById(R.id.used_progress)).setProgress(progress);
        ((android.widget.TextView) card.findViewById(R.id.used_percent)).setText(percentStr);

        ((android.widget.TextView) card.findViewById(R.id.size_image)).setText(formatSize(dataSource.getCategorySize(com.velvatra.esfile.fileexplorer.remote.FileCategory.IMAGE)));
        ((android.widget.TextView) card.findViewById(R.id.size_music)).setText(formatSize(dataSource.getCategorySize(com.velvatra.esfile.fileexplorer.remote.FileCategory.AUDIO)));
        ((android.widget.TextView) card.findViewById(R.id.size_video)).setText(formatSize(dataSource.getCategorySize(com.velvatra.esfile.fileexplorer.remote.FileCategory.VIDEO)));
        ((android.widget.TextView) card.findViewById(R.id.size_document)).setText(formatSize(dataSource.getCategorySize(com.velvatra.esfile.fileexplorer.remote.FileCategory.GROUP_DOCUMENT)));
        ((android.widget.TextView) card.findViewById(R.id.size_archive)).setText(formatSize(dataSource.getCategorySize(com.velvatra.esfile.fileexplorer.remote.FileCategory.ARCHIVE)));
        ((android.widget.TextView) card.findViewById(R.id.size_others)).setText(formatSize(dataSource.getCategorySize(FileCategory.OTHER)));

        ClickListener onClickListener = new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Bookmark bookmark = Bookmark.forStorageRoot(getActivity(), location);
                ((MainActivity) getActivity()).openBookmark(getCurrentLocation(), true, bookmark, "analysis");
            }
        };
        card.findViewById(R.id.more).setOnClickListener(onClickListener);
        card.setOnClickListener(onClickListener);
        return card;
    }

    /**
     * The source is chosen here, before the loader or showCards can call getDataSource, and the
     * progress-mode flag is read again on each attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        updateCurrentSource();

        analysisProgressShown = AdsConfig.getInstance().isAnalysisProgressShown();
    }

    @Override
    public com.velvatra.esfile.fileexplorer.StorageLocation getLocation() {
        return com.velvatra.esfile.fileexplorer.StorageLocation.STORAGE_ANALYSIS;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    /**
     * Shows nothing until the current source is loaded; each call rebuilds every card.
     */
    @Override
    protected void showCards() {
        CardDataSource ds = getDataSource();
        if (!ds.isLoaded()) {
            return;
        }

        LinearLayout container = getCurrentContainer();
        // Cards are rebuilt from scratch in a fixed order: type, ad, large files, large folders, recycle bin,
        // caches, padding.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View typeCard = createStorageTypeCard(inflater, container, ds);
        typeCard.requestFocus();
        addCardView(typeCard);

        // Analysis ads are checked again here, since the card may have been inflated before the
        // policy changed.
        if (adsCard != null && com.velvatra.esfile.fileexplorer.user.AdPolicy.isAnalysisAdsEnabled()) {
            addCardView(adsCard);
        }

        addCardView(createLargeFilesCard(inflater, container, ds));
        addCardView(createLargeFoldersCard(inflater, container, ds));
        addCardView(createRecycleBinCard(inflater, container, ds));
        // May add null when there is no cache to show.
        addCardView(createCacheCard(inflater, container, ds));

        // 最后的padding
        addCardView(inflater.inflate(R.layout.card_last_padding, container, false));
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed and detached from its card before super.onDestroy(). adsView is only set in
        // showAdsView, after adsCard is inflated.
        if (adsView != null) {
            AdLoader.destroyAd(adsView, getContext());
            // The card no longer holds the destroyed view.
            adsCard.removeView(adsView);
            adsView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Unregisters every source this fragment registered and clears the list, so the next
        // attach registers again.
        super.onDetach();
        for (CardDataSource ds : sources) {
            ds.unregister();
        }
        sources.clear();
    }

    @Override
    protected boolean canShowAds() {
        // This screen's ad comes only through loadAds and adsCard.
        return false;
    }

    @Override
    protected com.velvatra.esfile.fileexplorer.CardDataSource getDataSource() {
        return currentSource;
    }

    @Override
    protected int getPageCount() {
        // Two pages: main storage and SD card.
        if (hasMultiplePages()) {
            return 2;
        }
        return 1;
    }

    @Override
    protected androidx.loader.content.AsyncTaskLoader<Boolean> createLoader() {
        // The loader keeps the root selected when it is created.
        return new AnalysisLoader(getActivity(), getSelectedLocation());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The storage check uses the root selected at the time super.onResume() returns.
        StorageCheckReceiver.checkStorage(getContext(), getSelectedLocation());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad card is inflated before any cards are built, so showCards can place it after the
        // type card.
        loadAds();
        if (hasMultiplePages()) {
            addLocationTabs();
        }
    }

    /**
     * Returns null when getContext() is null. Returns true if the source was already loaded or loads now,
     * and false on FileSystemException. Other exceptions are not caught.
     */
    public static class AnalysisLoader extends androidx.loader.content.AsyncTaskLoader<Boolean> {
        /**
         * Fixed at construction; a new root needs a new loader.
         */
        com.velvatra.esfile.fileexplorer.remote.StorageLocation location;

        public AnalysisLoader(Context context, com.velvatra.esfile.fileexplorer.remote.StorageLocation location) {
            super(context);
            this.location = location;
        }

        @Override
        public Boolean loadInBackground() {
            if (getContext() == null) {
                return null;
            }
            // The same shared instance that the fragment registers for this root.
            CardDataSource ds = com.velvatra.esfile.fileexplorer.CardDataSource.getInstance(location);
            if (!ds.isLoaded()) {
                try {
                    com.velvatra.esfile.fileexplorer.CardDataSource.getInstance(location).load();
                    return true;
                } catch (com.velvatra.esfile.fileexplorer.errors.FileSystemException error) {
                    // load failed
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onStartLoading() {
            // Every start reruns loadInBackground; a source that is already loaded returns true
            // without loading again.
            forceLoad();
        }
    }
}
