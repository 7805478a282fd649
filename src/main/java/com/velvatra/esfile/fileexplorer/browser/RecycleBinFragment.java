/*
 * Shows the recycle bin as one card page: a summary card built from the recycle-bin
 * CardDataSource, an optional native ad card, and a bottom padding view. The source is registered
 * on attach, and RecycleBinLoader loads it in the background. When a load reports a change and the
 * bin is empty, the fragment finishes itself; it shows a toast only for the first changed load
 * after attach. Ad loading and data loading meet in a shared LoadState: loadAdCard sets ready, and
 * the loader then waits on the latch up to 1.5 seconds, until an ad success or failure releases
 * it.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.ads.AdLoader;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.DeleteOperation;
import com.velvatra.esfile.fileexplorer.user.AdPolicy;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RecycleBinFragment extends CardListFragment {

    static {
        FileLog.logFor(RecycleBinFragment.class);
    }

    /**
     * Ad container. loadAdCard inflates it hidden, showCard fills and shows it, and showCards adds
     * it to the page only while recycle-bin ads are enabled.
     */
    private CardView cardView;
    /**
     * The ad view placed in cardView, kept so it can be destroyed in onDestroy or after a click.
     */
    private View cachedView;
    private LoadState loadState = new LoadState();

    /**
     * The latch is created once with a count of 1, so after the first countDown every later await
     * returns at once.
     */
    static class LoadState {
        /**
         * Volatile because loadAdCard and releaseLoadWait write it while loadInBackground reads it
         * on the loader's worker thread.
         */
        volatile boolean ready;
        CountDownLatch latch = new CountDownLatch(1);
    }

    private CardDataSource analysis;
    /**
     * True from attach until the first changed load, so the empty toast appears at most once per
     * attach.
     */
    boolean pendingEmptyCheck;

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.RECYCLE_BIN_CARD;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    @Override
    protected void showCards() {
        LinearLayout container = getCurrentContainer();
        // The container is cleared first, so each call rebuilds the whole page instead of adding
        // to it.
        container.removeAllViews();
        CardDataSource cds = getDataSource();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View boardView = buildHeader(inflater, container, cds);
        boardView.requestFocus();
        addCardView(boardView);
        // cardView is null when loadAdCard returned early because the context was gone, memory was
        // low or ads were disabled.
        if (cardView != null && AdPolicy.isRecycleBinAdsEnabled()) {
            addCardView(cardView);
        }
        View padding = inflater.inflate(R.layout.card_last_padding, container, false);
        addCardView(padding);
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed and taken out of cardView only if showCard placed one there.
        if (cachedView != null) {
            AdLoader.destroyAd(cachedView, getContext());
            cardView.removeView(cachedView);
            cachedView = null;
        }
        super.onDestroy();
    }

    @Override
    public String getTitleText() {
        return getCurrentLocation().getLabel(getAppContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pendingEmptyCheck = true;
        analysis = CardDataSource.recycleBin();
        analysis.register();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (analysis != null) {
            analysis.unregister();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {

            CardDataSource cds = getDataSource();
            // The source is invalidated each time the fragment becomes hidden; becoming visible
            // does nothing here.
            cds.invalidate();
        }
    }

    @Override
    protected CardDataSource getDataSource() {
        return analysis;
    }

    @Override
    protected androidx.loader.content.AsyncTaskLoader<Boolean> createLoader() {
        // Each loader gets this fragment's LoadState instance, so it sees the ready flag and latch
        // that the ad code sets.
        return new RecycleBinLoader(getActivity(), getDataSource(), loadState);
    }

    public static boolean isRecycleBinEmpty(CardDataSource analysis) {
        List<CardDataSource.AnalysisItem> images = analysis.getItems();
        // A missing item list raises an assertion failure and counts as empty, which makes
        // onLoadFinished close the fragment after a changed load.
        if (images == null) {
            AssertHelper.failWithMessage("no recycle bin info in analysis");
            return true;
        }

        // Empty needs both a total size of 0 and zero items; a bin that holds items of size 0 is
        // not empty.
        return analysis.getTotalSize() == 0 && analysis.getItems().size() == 0;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Boolean> loader, Boolean isChanged) {
        super.onLoadFinished(loader, isChanged);
        // A null result, returned when the loader had no context, or an unchanged result leaves
        // the page alone and keeps pendingEmptyCheck set.
        if (isChanged == null || !isChanged) {
            return;
        }
        if (isRecycleBinEmpty(getDataSource())) {
            // isAdded only guards the toast; finishSelf runs in either case.
            if (pendingEmptyCheck && isAdded()) {
                Toast.makeText(getContext(), R.string.recycle_bin_is_empty, Toast.LENGTH_LONG).show();
            }
            finishSelf("empty_recycle_bin");
        }
        pendingEmptyCheck = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    View buildHeader(LayoutInflater inflater, ViewGroup container, CardDataSource cds) {
        View emptySessionsView;
        // The two branches differ only in the text argument: the empty message or null.
        if (isRecycleBinEmpty(cds)) {
            emptySessionsView = createFileCard(
                    inflater, container, cds, R.string.recycle_bin,
                    getString(R.string.recycle_bin_is_empty),
                    cds.getTotalSize(),
                    cds.getItems(),
                    4, true);
        } else {
            emptySessionsView = createFileCard(
                    inflater, container, cds, R.string.recycle_bin, null,
                    cds.getTotalSize(),
                    cds.getItems(),
                    4, true);
        }

        // When no card is built, no listeners are wired and null is returned.
        if (emptySessionsView != null) {
            Button hide = emptySessionsView.findViewById(R.id.clear);
            hide.setVisibility(View.VISIBLE);
            hide.setText(R.string.menu_empty);
            // The card's clear button is reused as the empty-bin action.
            hide.setOnClickListener(new ClickListener(350) {
                @Override
                public void onSingleClick(View v) {
                    // With a non-zero layout id, the mapped location goes to handleSdcardAccess
                    // first, and emptying is skipped when that call returns true.
                    if (getLayoutId() != 0) {
                        com.velvatra.esfile.fileexplorer.remote.StorageLocation volume = CardDataSource.getLocation(getLayoutId());
                        if (handleSdcardAccess(volume)) {
                            return;
                        }
                    }
                    emptyRecycleBin();
                }
            });
            // Tapping the card or its more view opens the full recycle bin as a bookmark, tagged
            // with the "recycle_bin_card" source.
            ClickListener clickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Bookmark recycleBookmark = Bookmark.forLocation(getActivity(), StorageLocation.RECYCLE_BIN, getLayoutId());
                    MainActivity activity = (MainActivity) getActivity();
                    activity.openBookmark(getCurrentLocation(), true, recycleBookmark, "recycle_bin_card");
                }
            };
            View more = emptySessionsView.findViewById(R.id.more);
            more.setOnClickListener(clickListener);
            emptySessionsView.setOnClickListener(clickListener);
        }
        return emptySessionsView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadAdCard();
    }

    private void releaseLoadWait() {
        // Clearing ready before counting down means a loader that has not yet checked the flag
        // skips the wait.
        loadState.ready = false;
        loadState.latch.countDown();
    }

    private void removeCard() {
        // After an ad click the old ad is destroyed, a new load starts with a fresh hidden
        // cardView, and the page is rebuilt around it.
        if (cachedView != null) {
            AdLoader.destroyAd(cachedView, getContext());
            cachedView = null;
        }
        cardView = null;
        loadAdCard();
        showCards();
    }

    private void showCard(View adView) {
        // The wait is released before the policy check, so the loader stops waiting even if ads
        // have been turned off since the request.
        releaseLoadWait();
        if (!AdPolicy.isRecycleBinAdsEnabled()) {
            return;
        }
        cachedView = adView;
        cardView.setVisibility(View.VISIBLE);
        cardView.addView(adView);
    }

    private void loadAdCard() {
        if (getContext() == null) {
            return;
        }
        // On low memory no ad is requested and ready is not set, so the loader does not wait.
        if (UiUtils.isLowMemory(getContext())) {
            return;
        }
        if (AdPolicy.isRecycleBinAdsEnabled()) {
            loadState.ready = true;
            // ready is set before the request, so any load that starts after this point waits on
            // the latch.
            cardView = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.card_ads, getCurrentContainer(), false);
            cardView.setVisibility(View.GONE);
            // A click replaces the ad, success shows it, and failure only releases the loader's
            // wait.
            AdLoader.loadRecycleBinAd(getActivity(), new AdLoader.NativeAdCallback() {
                @Override
                public void onAdClicked() {
                    removeCard();
                }

                @Override
                public void onAdLoaded(View view) {
                    showCard(view);
                }

                @Override
                public void onAdFailed(int i) {
                    releaseLoadWait();
                }
            });
        }
    }

    @Override
    protected boolean canShowAds() {
        return false;
    }

    @Override
    protected int getPageCount() {
        return 1;
    }

    public static class RecycleBinLoader extends androidx.loader.content.AsyncTaskLoader<Boolean> {

        CardDataSource analysis;
        RecycleBinFragment.LoadState state;

        public RecycleBinLoader(Context context, CardDataSource allImages, RecycleBinFragment.LoadState state) {
            super(context);
            this.analysis = allImages;
            this.state = state;
        }

        @Override
        public Boolean loadInBackground() {
            // A null result is ignored by onLoadFinished.
            if (getContext() == null) {
                return null;
            }
            boolean changed;
            // Data that is already loaded counts as changed without reloading; otherwise the
            // result of reload decides.
            if (analysis.isLoaded()) {
                changed = true;
            } else {
                changed = analysis.reload();
            }
            // Give a pending ad load up to 1.5 s before delivering the result.
            if (this.state.ready) {
                try {
                    // Timeout and interruption both just end the wait. For example, an ad that
                    // arrives after 400 ms ends the wait then, and with no ad the load returns
                    // after 1500 ms. ready is then cleared so later loads do not wait.
                    this.state.latch.await(1500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                this.state.ready = false;
            }
            return changed;
        }

        @Override
        protected void onStartLoading() {
            // Each start forces a new background load rather than reusing an earlier result.
            forceLoad();
        }
    }

    private void emptyRecycleBin() {
        // The analytics event is sent before the delete starts, whatever its outcome.
        Analytics.getInstance().newEvent("menu_recycle_bin", "empty_recycle_bin").send();
        DeleteOperation.emptyRecycleBin(this, null, new Command.Callback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Command.Outcome result, String failMessageId, String info, ArrayList<String> extra) {
                if (result == Command.Outcome.FAILURE) {
                    // A missing storage permission passes MAIN_LOCATION to handleSdcardAccess and
                    // returns without leaving selection mode; any other result, success or
                    // failure, ends selection mode.
                    if ("NEED_STORAGE_PERMISSION".equals(failMessageId)) {
                        handleSdcardAccess(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION);
                        return;
                    }
                }
                setSelectionMode(false);
            }

        });
    }
}
