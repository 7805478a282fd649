/*
 * Provides the shared base for the file-browsing screens hosted in a FileActivity: the bottom
 * paste/select menu, the action mode, the status and action bar colors, sharing, properties,
 * launcher shortcuts, and an ad slot that exists only when the host is a MainActivity. File
 * actions such as share or pick pass their items to executeCommand, which fills a
 * DownloadTaskBuilder and hands it to onFileOperationDone. That method starts CommandService and
 * gives it the task, and the outcome comes back as a success callback or through
 * showCommandResult. Ads go from lifecycle calls through refreshAds, requestDesktopAds,
 * AdsInitTask, DesktopAdsTask, loadDesktopAds and finally showAdView, with the ad state and load
 * time kept by MainActivity. Subclasses supply the location, layout, selection and paste behavior
 * through the abstract methods.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.MimeFilter;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.FileActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.ResultActivity;
import com.velvatra.esfile.fileexplorer.ads.AdLoader;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.cache.DensityBitmapCache;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.dialog.FilePropertiesDialogFragment;
import com.velvatra.esfile.fileexplorer.dialog.ResultDialog;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.local.NavigationItem;
import com.velvatra.esfile.fileexplorer.remote.AppItem;
import com.velvatra.esfile.fileexplorer.remote.BaseFileProvider;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;
import com.velvatra.esfile.fileexplorer.storage.TintUtils;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.DownloadTaskBuilder;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.task.TransferState;
import com.velvatra.esfile.fileexplorer.user.AdPolicy;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.widget.BottomActionMenu;
import com.velvatra.esfile.fileexplorer.widget.BottomMenuController;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public abstract class BaseFileFragment extends Fragment implements DialogResultListener {
    /**
     * Every use of this logger is a diagnostic for the ad request and webview init paths.
     */
    private static final Logger logger = Logger.getLogger("FileManager.BaseFileFragment");
    /**
     * Bound to the main looper, so work posted from a background thread, such as the banner
     * creation in loadDesktopAds, runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * onLocationSettingsChanged delegates here to reload the listing with the new view settings.
     */
    public abstract void onRefresh();
    public abstract boolean hasSelection();
    public abstract void setSelectionMode(boolean enable);
    /**
     * pasteItems calls this only after it has confirmed that TransferState holds pending items,
     * and before it sends the paste analytics event.
     */
    public abstract void doPaste();
    public abstract void onFolderChanged(String path);
    /**
     * Runs from onActivityCreated, and again each time onHiddenChanged reports that the fragment
     * is visible.
     */
    public abstract void initPageData();
    public abstract int getLayoutId();
    public abstract String getTitleText();
    /**
     * Its getName() supplies the analytics "loc" parameter for paste, cancel, share and
     * properties, so it must be non-null whenever those run. It also seeds getCurrentLocation.
     */
    public abstract com.velvatra.esfile.fileexplorer.StorageLocation getLocation();
    /**
     * A no-op by default. In multi-pick mode the bottom "select" button calls it through
     * selectBottomMenuListener.
     */
    public void onSelectAll() {
    }
    public abstract boolean isSelectionEnabled();

    /**
     * Records the most recently checked list positions, so that a range between the last two
     * checks can be filled in, or every row checked, in one step.
     */
    static class SelectionTracker {
        /**
         * Newest position first, because updateSelection uses addFirst. checkRange reads only
         * elements 0 and 1.
         */
        private LinkedList<Integer> indices = new LinkedList<>();
        /**
         * True while checkAll or checkRange call setItemChecked. The check callbacks those calls
         * fire then return from updateSelection early, instead of feeding the bulk changes back
         * into indices.
         */
        private boolean ignoreChecks = false;
        /**
         * Stays true except during a bulk check, where it is false until just before the last
         * setItemChecked call. A listener can read it to tell the final change of a batch from the
         * earlier ones.
         */
        private boolean allChecked = true;
        public boolean isAllChecked() {
            return allChecked;
        }

        public boolean hasRangeSelected() {
            // Two recorded checks are enough to define a range. Older entries beyond the first two
            // are ignored.
            return indices.size() >= 2;
        }

        /**
         * Only the recorded positions and the ignore flag are reset. The list's own checked states
         * are untouched.
         */
        public void clearSelection() {
            indices.clear();
            ignoreChecks = false;
        }

        /**
         * Example with getCount() of 3: setItemChecked(0) and setItemChecked(1) run with
         * allChecked false, and setItemChecked(2) runs with it true. With an empty adapter the
         * loop is skipped and both flags are simply restored.
         */
        public void checkAll(AbsListView adapter) {
            ignoreChecks = true;
            allChecked = false;
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                if (i == count - 1) allChecked = true;
                adapter.setItemChecked(i, true);
            }
            ignoreChecks = false;
            allChecked = true;
        }

        /**
         * Works on the two most recent checks, then clears indices whether or not anything was
         * checked.
         */
        public void checkRange(AbsListView adapter) {
            if (hasRangeSelected()) {
                int i1 = indices.get(0);
                int i2 = indices.get(1);
                // After the swap i1 holds the larger position. Example: indices [3, 7] gives i1=3
                // and i2=7, which are swapped to i1=7 and i2=3. Positions 3 through 6 are then
                // checked, with allChecked true for 6. Position 7 was already checked by the user.
                // Equal positions give an empty loop.
                if (i1 <= i2) {
                    int tmp = i2;
                    i2 = i1;
                    i1 = tmp;
                }
                ignoreChecks = true;
                allChecked = false;
                // Only the larger position is checked against the adapter size. Example: with
                // getCount() of 5 and i1=7, nothing is checked, but indices is still cleared
                // below.
                if (i1 < adapter.getCount()) for (int i = i2; i < i1; i++) {
                    if (i == i1 - 1) allChecked = true;
                    adapter.setItemChecked(i, true);
                }
                ignoreChecks = false;
                allChecked = true;
                indices.clear();
            }
        }

        /**
         * A check pushes its position to the front. An uncheck of a recorded position removes it.
         * Because index is an Integer, remove(Object) runs and deletes that value, not the element
         * at that offset. An uncheck of an unrecorded position discards all tracking, so the next
         * range starts fresh.
         */
        public void updateSelection(int position, boolean checked) {
            if (ignoreChecks) return;
            Integer index = position;
            if (checked) indices.addFirst(index);
            else if (indices.contains(index)) indices.remove(index);
            else indices.clear();
        }
    }


    /**
     * Set true in onStart and false in onStop, so despite the name it means started rather than
     * resumed.
     */
    private boolean fragmentResumed;
    /**
     * Together with lastPasteTime, lets pasteItems tell an empty-transfer tap that follows a
     * recent cancel or paste apart from an unexpected one.
     */
    private long lastCancelPasteTime;
    private long lastPasteTime;

    /**
     * Non-null from onActionModeCreated until clearActionMode. finishActionMode finishes the mode
     * but leaves this reference for clearActionMode to drop.
     */
    private ActionMode actionMode;


    /**
     * Non-null while a desktop ad load is in flight. onPostExecute nulls it, which lets
     * requestDesktopAds start another load.
     */
    private DesktopAdsTask desktopAdsTask;
    /**
     * Non-null while the webview init check runs. startAdsInit starts no second one until this
     * finishes.
     */
    private AdsInitTask initTask;
    /**
     * Reset to false on each attach. It is raised only by setAdsSkipped.
     */
    private boolean skipAds;
    /**
     * Static, so it is shared by every fragment instance in the process. Once any
     * requestDesktopAds call sees native ads enabled it becomes true, and nothing here resets it.
     */
    private static boolean adsAllowed;
    /**
     * Built lazily by getCurrentLocation and then reused.
     */
    private StorageLocation currentLocation;
    /**
     * 0 while stopped. Otherwise it holds the time of the last onStart or onPause, which
     * shouldShowAdsAfterDelay compares against.
     */
    private long fragmentResumeTimeMillis;
    /**
     * Application context kept from onAttach. Toasts, shortcuts and the ResultActivity launch use
     * it even when getActivity() is null.
     */
    private Context appContext;
    /**
     * Saved and restored under the "extrainfo" key in onSaveInstanceState and onCreate.
     */
    private NavigationItem extraInfo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Page data is loaded only once the host activity exists, because subclasses may read it
        // through getBaseActivity.
        initPageData();
    }

    @Override
    public void onAttach(Context context) {
        skipAds = false;
        // The application context outlives the activity, so later callbacks that run after detach
        // still have a usable context.
        appContext = context.getApplicationContext();
        super.onAttach(context);
        // Bar colors are applied unless isHidden() is true.
        if (!isHidden()) {
            applyBarColors();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The bottom menu belongs to the activity, so whichever fragment was shown last owns its
        // listeners and contents. Becoming visible rebinds them, and reapplies bar colors, ads and
        // page data, for this fragment.
        if (!hidden) {
            updateBottomMenuListeners();
            refreshBottomMenu(true);
            applyBarColors();
            refreshAds();
            initPageData();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation and other configuration changes can alter the screen height, which the ad
        // visibility thresholds in updateBottomVisibility depend on.
        updateBottomVisibility(false);
    }

    Context getAppContext() {
        return appContext;
    }

    /**
     * Returns 0 when detached. setActionBarColor then does nothing anyway, because getActivity()
     * is also null.
     */
    protected int getActionBarColor() {
        if (getContext() == null) {
            return 0;
        }
        return androidx.core.content.ContextCompat.getColor(getContext(), R.color.actionbar_color);
    }

    /**
     * Below API 23 (M) a separate color resource is chosen. From 23 on, statusbar_color is used.
     */
    protected int getStatusBarColor() {
        if (getContext() == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return androidx.core.content.ContextCompat.getColor(getContext(), R.color.statusbar_color_before_23);
        } else {
            return androidx.core.content.ContextCompat.getColor(getContext(), R.color.statusbar_color);
        }
    }

    /**
     * Status bar first, then action bar. Each call returns silently when the fragment has no
     * activity.
     */
    void applyBarColors() {
        setStatusBarColor(getStatusBarColor());
        setActionBarColor(getActionBarColor());
    }

    protected void setActionBarColor(int color) {
        if (getActivity() != null) {
            getBaseActivity().setActionBarColor(color);
        }
    }

    protected void setStatusBarColor(int statusBarColor) {
        if (getActivity() != null) {
            // When tinting is off in AppSettings the window's status bar color is left as it is.
            // Light icons are considered only when tinting is on.
            if (AppSettings.isStatusBarTintEnabled()) {
                TintUtils.setStatusBarColor(getActivity().getWindow(), statusBarColor);
                if (AppSettings.isLightStatusBarEnabled()) {
                    View decorView = getActivity().getWindow().getDecorView();
                    int oldFlags = decorView.getSystemUiVisibility();
                    // Above 0.4 luminance the status bar counts as light.
                    // View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR switches to dark icons. Other
                    // flag bits are kept.
                    boolean lightStatusBar = UiUtils.getLuminance(statusBarColor) > 0.4f;
                    // Example: a white color with luminance 1.0 sets the light flag and gets dark
                    // icons, while black with luminance 0 clears it. OR and AND-NOT change only
                    // that one bit.
                    if (lightStatusBar) decorView.setSystemUiVisibility(oldFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    else decorView.setSystemUiVisibility(oldFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }
    }

    /**
     * The title goes to the activity, so it is visible only while this fragment is the one on
     * screen.
     */
    protected void setTitleText(String title) {
        if (getActivity() == null) return;
        getBaseActivity().setTitle(title);
    }

    /**
     * Returns false, meaning not handled, so the activity continues its own key processing.
     * Subclasses override this to consume keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The selection settings popup changed a setting; the shared bottom menu is redrawn with it.
     */
    public void onSelectionSettingsChanged() {
        refreshBottomMenu(false);
    }

    /**
     * The location's view settings (sort, view mode, hidden files, icon size) changed; the content
     * is loaded again with them.
     */
    public void onLocationSettingsChanged() {
        onRefresh();
    }

    /**
     * Lists the given folder of this fragment's location. Only folder browsers go there; the
     * others ignore it.
     */
    public void openPath(String path) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateBottomMenuListeners();
        refreshBottomMenu(true);
        refreshAds();
    }

    /**
     * MimeFilter.isMultiple chooses the mode. Multi-pick binds cancel and select, and the normal
     * mode binds cancel, paste and save. Buttons not bound keep whatever listener was set before.
     */
    public void updateBottomMenuListeners() {
        if (getActivity() == null) return;
        BottomMenuController menuController = getBaseActivity().getBottomMenu();
        if (getBaseActivity().getMimeFilter().isMultiple()) {
            menuController.setItemClickListener(R.id.bottom_menu_cancel, selectBottomMenuListener);
            menuController.setItemClickListener(R.id.bottom_menu_select, selectBottomMenuListener);
        } else {
            menuController.setItemClickListener(R.id.bottom_menu_cancel, normalBottomMenuListener);
            menuController.setItemClickListener(R.id.bottom_menu_paste, normalBottomMenuListener);
            menuController.setItemClickListener(R.id.bottom_menu_save, normalBottomMenuListener);
        }
    }

    /**
     * Cancel passes true, so the cancel_paste analytics event reports "manual". Paste and save
     * both go through pasteItems.
     */
    View.OnClickListener normalBottomMenuListener = new ClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.bottom_menu_cancel:
                    cancelPaste(true);
                    break;
                case R.id.bottom_menu_paste:
                case R.id.bottom_menu_save:
                    pasteItems();
                    break;
            }
        }
    };

    /**
     * Cancel here closes the whole picking activity with RESULT_CANCELED through cancelSelect,
     * rather than clearing a transfer.
     */
    View.OnClickListener selectBottomMenuListener = new ClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.bottom_menu_cancel:
                    cancelSelect();
                    break;
                case R.id.bottom_menu_select:
                    onSelectAll();
                    break;
            }
        }
    };

    /**
     * Only the activity's current fragment may change the shared menu. In multi-pick mode it
     * always shows select. Otherwise it is visible only with a pending transfer and no action
     * mode, and showPasteOrSave receives the save flag and hasSelection(). The ad slot's
     * visibility is recomputed at the end because menu space affects it.
     */
    public void refreshBottomMenu(boolean animateIn) {
        if (getActivity() == null) {
            return;
        }
        final FileActivity activity = getBaseActivity();
        final BottomActionMenu menu = activity.getBottomMenu();
        if (activity.getCurrentFragment() != this) {
            return;
        }
        if (getBaseActivity().getMimeFilter().isMultiple()) {
            menu.setVisibility(View.VISIBLE);
            if (animateIn) {
                menu.playEnterAnimation();
            }
            menu.showSelect(false);
        } else {
            if (TransferState.getInstance().hasPendingItems()) {
                if (isActionModeActive()) {
                    menu.setVisibility(View.GONE);
                } else {
                    menu.setVisibility(View.VISIBLE);
                    if (animateIn) {
                        menu.playEnterAnimation();
                    }

                    menu.showPasteOrSave(TransferState.getInstance().isSave(), hasSelection());
                }
            } else {
                menu.setVisibility(View.GONE);
            }
        }
        updateBottomVisibility(false);
    }

    public void pasteItems() {
        if (!TransferState.getInstance().hasPendingItems()) {
            // The report is sent only when both the last cancel and the last paste are over a
            // second old. Example: a tap 400 ms after a cancel is explained by that cancel and is
            // not reported.
            if (System.currentTimeMillis() - lastCancelPasteTime > 1000 && System.currentTimeMillis() - lastPasteTime > 1000) {
                ErrorReport report = Reporter.getInstance();
                report.setTag("PASTE");
                report.setMessage("" + ((System.currentTimeMillis() - lastCancelPasteTime) + "," + (System.currentTimeMillis() - lastPasteTime)));
                report.send();
            }
            // With nothing pending, this refresh hides the menu, so a stale paste button
            // disappears.
            refreshBottomMenu(true);
            return;
        }
        // Recorded before doPaste, so a second quick tap after the paste has emptied TransferState
        // falls inside the one-second window and is not reported.
        lastPasteTime = System.currentTimeMillis();
        doPaste();
        Analytics.EventBuilder eventBuilder = Analytics.getInstance().newEvent("menu_folder", "paste");
        eventBuilder.addParam("loc", getLocation().getName());
        eventBuilder.send();
    }

    public void cancelPaste(boolean requested) {
        // The pending transfer and cancel time are cleared before the getActivity() check, so they are reset
        // even when nothing else can run.
        TransferState.getInstance().reset2();
        // This timestamp lets pasteItems ignore an empty-transfer tap that follows within a
        // second.
        lastCancelPasteTime = System.currentTimeMillis();
        if (getActivity() == null) {
            return;
        }
        // The options menu is rebuilt because it can depend on whether a transfer is pending.
        getActivity().supportInvalidateOptionsMenu();
        refreshBottomMenu(true);
        // true marks a user tap on the cancel button ("manual"), and false marks a cancel started
        // by the app itself ("byapp").
        String info = requested ? "manual" : "byapp";
        Analytics.EventBuilder eventBuilder = Analytics.getInstance().newEvent("menu_folder", "cancel_paste");
        eventBuilder.addParam("loc", getLocation().getName());
        eventBuilder.addParam("info", info);
        eventBuilder.send();
    }

    /**
     * The analytics event is sent before finish(), so getLocation() must still be valid at this
     * point.
     */
    public void cancelSelect() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Analytics.EventBuilder eventBuilder = Analytics.getInstance().newEvent("menu_folder", "cancel_select");
        eventBuilder.addParam("loc", getLocation().getName());
        eventBuilder.send();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();

    }

    /**
     * Built once from getLocation() and getLayoutId(). Later calls return the same object even if
     * those values would now differ.
     */
    public StorageLocation getCurrentLocation() {
        if (currentLocation == null) {
            currentLocation = StorageLocation.of(getLocation(), getLayoutId());
        }
        return currentLocation;
    }

    /**
     * Returns true only for an SDCARD location that BaseFileProvider reports accessible, after
     * navigating to it. In every other case it returns false and the caller continues with its own
     * handling.
     */
    protected boolean handleSdcardAccess(StorageLocation location) {
        if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD) {
            if (BaseFileProvider.isAccessible(getContext(), location, null)) {
                getBaseActivity().navigateTo(3, location, null, false, true);
                return true;
            }
        }
        return false;
    }

    public void setExtraInfo(NavigationItem info) {
        extraInfo = info;
    }

    public NavigationItem getExtraInfo() {
        return extraInfo;
    }

    /**
     * A plain cast. It returns null when detached and throws ClassCastException if the host is not
     * a FileActivity.
     */
    public FileActivity getBaseActivity() {
        return (FileActivity) getActivity();
    }

    /**
     * Drops the reference without finishing the mode. isActionModeActive then returns false, and
     * refreshBottomMenu can show the menu again.
     */
    public void clearActionMode() {
        actionMode = null;
    }

    /**
     * The fragment must still be attached here, because updateBottomVisibility reads the
     * activity's screen height.
     */
    public void finishActionMode() {
        if (actionMode == null) {
            return;
        }
        actionMode.finish();
        updateBottomVisibility(false);
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    public void invalidateActionMode() {
        if (actionMode == null) {
            return;
        }
        actionMode.invalidate();
    }

    /**
     * Inflates and then turns on overflow icons, so the menu items show their icons next to the
     * text.
     */
    protected void inflateMenu(MenuInflater inflater, Menu menu, int menuId) {
        inflater.inflate(menuId, menu);
        showMenuIcons(menu);
    }

    private void showMenuIcons(Menu menu) {
        // setOptionalIconsVisible exists only on the AppCompat MenuBuilder. Other Menu
        // implementations are left unchanged.
        if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
            androidx.appcompat.view.menu.MenuBuilder menuBuilder = (androidx.appcompat.view.menu.MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
    }

    /**
     * Searches the whole window, because action mode bar views sit outside this fragment's view.
     * It goes from the last menu item to the first and returns the id of the first item whose view
     * is shown. It returns -1 when there is no mode, view, menu, or visible item view.
     */
    protected int getSelectedActionViewId() {
        if (getActionMode() == null) {
            return -1;
        }
        if (getView() == null) return -1;
        if (getActionMode().getMenu() == null) return -1;
        Menu menu = getActionMode().getMenu();


        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            final View view = getView().getRootView().findViewById(id);
            if (view != null && view.isShown()) {
                return view.getId();
            }
        }
        return -1;

    }

    protected ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * The mode is stored first, so isActionModeActive is already true when updateBottomVisibility
     * runs. The menu is cleared so that a re-created mode does not collect duplicate items, and a
     * menuId of 0 leaves it empty.
     */
    protected void onActionModeCreated(ActionMode mode, Menu menu, int menuId) {
        actionMode = mode;
        menu.clear();
        if (menuId != 0) {
            getActivity().getMenuInflater().inflate(menuId, menu);
        }
        updateBottomVisibility(false);
    }

    /**
     * Example: when the screen meets the enable threshold but is below the bottom-menu threshold,
     * the ad shows only with no action mode and no pending transfer. Passing true for adMovingUp
     * always hides the slot.
     */
    protected void updateBottomVisibility(boolean adMovingUp) {
        CoordinatorLayout bottomLayout = getBottomLayout();
        if (bottomLayout == null || getActivity() == null) return;
        boolean show = canShowAds()
                && !adMovingUp
                && AdPolicy.isDesktopNativeAdsEnabled()
                && DisplayUtils.getScreenHeight(getActivity()) >= AdsConfig.getInstance().getEnableAdsScreenHeight()
                && (DisplayUtils.getScreenHeight(getActivity()) >= AdsConfig.getInstance().getBottomMenuHeightForAds()
                || (!isActionModeActive() && !TransferState.getInstance().hasPendingItems()));
        int vis = show ? View.VISIBLE : View.GONE;
        bottomLayout.setVisibility(vis);
    }

    /**
     * Loads only while isAdded() holds and getActivity() is non-null. With forceNative false, shouldShowRandomAds
     * chooses between a native ad and a banner.
     */
    private void loadDesktopAds(boolean forceNative) {

        // Called from DesktopAdsTask.doInBackground, and again from the banner failure callback
        // with forceNative true.
        if (!isAdded()) return;
        if (getActivity() == null) return;
        if (forceNative || AdPolicy.shouldShowRandomAds()) {
            // The click handlers on both paths clear the slot, reset the last ad time to 0 and
            // refresh, so the next refreshAds can request a new ad.
            AdLoader.loadDesktopAd(getActivity(), new AdLoader.NativeAdCallback() {
                @Override
                public void onAdClicked() {
                    removeAds();
                    setLastAdTime(0);
                    refreshAds();
                }

                @Override
                public void onAdLoaded(View contentView) {
                    showAdView(contentView, false);
                }

                @Override
                public void onAdFailed(int error) {
                    Analytics.EventBuilder builder = Analytics.getInstance().newEvent("ads", "desktop_ads_failed");
                    builder.addParam("loc", "desktop");
                    builder.send();
                    // 3: no fill
                    if (error == 3) {
                        notifyAdState(AdLoader.AdState.AD_ERROR_NO_FILL);
                    } else {
                        notifyAdState(AdLoader.AdState.AD_ERROR);
                    }
                }

            });
        } else {
            // The banner is built on the main thread through mainHandler. The activity is checked
            // again inside because it may have detached before the runnable runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    AdLoader.createMainBannerAd(getActivity(), new AdLoader.BannerListener() {
                        @Override
                        public void onAdLoaded(View contentView) {
                            showAdView(contentView, true);
                        }

                        @Override
                        public void onAdFailed(View contentView, int error) {
                            // A banner failure retries once through the native path with
                            // forceNative true, which skips the random choice. A native failure
                            // only records AD_ERROR or AD_ERROR_NO_FILL and does not fall back.
                            loadDesktopAds(true);
                        }

                        @Override
                        public void onAdClicked(View contentView) {
                            removeAds();
                            setLastAdTime(0);
                            refreshAds();

                        }
                    });
                }
            });

        }
    }

    /**
     * Only a MainActivity provides the slot. For any other host this returns null, and every ad
     * method here does nothing.
     */
    private CoordinatorLayout getBottomLayout() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getBottomLayout();
        }
        return null;
    }

    /**
     * Destroys the first child, clears all views and the container background, then records
     * REMOVED. The options menu is invalidated even when there is no slot.
     */
    protected void removeAds() {
        ViewGroup bottomLayout = getBottomLayout();
        if (bottomLayout != null) {
            View contentView = bottomLayout.getChildAt(0);
            if (contentView != null) {
                AdLoader.destroyAd(contentView, getContext());
            }
            bottomLayout.removeAllViews();
            bottomLayout.setBackgroundResource(0);
            notifyAdState(AdLoader.AdState.REMOVED);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * These helpers forward to MainActivity and do nothing for other hosts.
     */
    private void setLastAdTime(long lastAdTime) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setLastAdTime(lastAdTime);
        }
    }

    private void notifyAdState(AdLoader.AdState adstatus) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).notifyAdState(adstatus);
        }
    }

    /**
     * Returns 0 and NOT_LOADED for hosts other than MainActivity. Those hosts never reach
     * refreshAds' timing checks anyway, because getBottomLayout is null for them.
     */
    private long getAdLoadTime() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdLoadTime();
        }
        return 0;
    }

    private AdLoader.AdState getAdState() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdState();
        }
        return AdLoader.AdState.NOT_LOADED;
    }

    /**
     * Ad callbacks can arrive after getActivity() becomes null or after native ads are turned off. In both
     * cases the loaded view is destroyed instead of being added.
     */
    private void showAdView(final View adView, boolean bannerStyle) {
        if (getActivity() == null) {
            AdLoader.destroyAd(adView, adView.getContext());
            return;
        }
        if (!AdPolicy.isDesktopNativeAdsEnabled()) {
            AdLoader.destroyAd(adView, adView.getContext());
            return;
        }
        final CoordinatorLayout bottomLayout = getBottomLayout();
        if (bottomLayout != null) {
            // The first child is taken as the ad currently shown. An empty container means the new
            // ad simply appears, with no transition.
            final View oldView = bottomLayout.getChildAt(0);
            boolean newView = true;
            final CoordinatorLayout finalBottomLayout = bottomLayout;
            if (oldView != null) {
                newView = false;
                int bottomLayoutHeight = bottomLayout.getHeight();
                // The old ad slides up by the full layout height and fades to 0.3 alpha over 300
                // ms. It is removed and destroyed only when the animation ends, so both views
                // overlap while it plays.
                oldView.animate().translationY(-1 * bottomLayoutHeight).alpha(0.3f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        finalBottomLayout.removeView(oldView);
                        AdLoader.destroyAd(oldView, getContext());
                    }
                });
                // The new ad starts one layout height below its place at 0.3 alpha and animates
                // into place at the same time as the old one leaves.
                int height = bottomLayout.getHeight();
                adView.setTranslationY(height);
                adView.setAlpha(0.3f);
                adView.animate().translationY(0).alpha(1f).setDuration(300);

            }
            // A view can have only one parent. addView would throw IllegalStateException if the ad
            // view were still attached somewhere else.
            if (adView.getParent() != null) {
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
            }
            bottomLayout.addView(adView);
            // Runs after addView, because the swipe behavior needs the CoordinatorLayout params
            // that adding the view assigns.
            addSwipeBehavior(adView);
            notifyAdState(AdLoader.AdState.LOADED);
            if (bannerStyle) {
                bottomLayout.setBackgroundResource(R.drawable.bg_desktop_banner_ads_container);
            } else {
                bottomLayout.setBackgroundResource(R.drawable.bg_desktop_native_ads_container);
            }

            if (getActivity() instanceof MainActivity) {
                // This applies only when the container was empty before. Passing true to
                // updateBottomVisibility hides the slot right after the first ad is added, when
                // MainActivity reports a free slot and prevent-surprise is enabled.
                if (newView && ((MainActivity) getActivity()).isAdsSlotAvailable() && AdsConfig.getInstance().isDesktopPreventSurpriseEnabled()) {
                    updateBottomVisibility(true);
                }
            }

        }
    }

    /**
     * Pins a launcher shortcut that opens the given file. It uses a bitmap icon when the device
     * supports one, and the plain icon resource otherwise.
     */
    protected void addFileShortcut(FileItem item) {
        Context context = getAppContext();
        Intent intent = FileIntents.createShortcutIntent(context, item);
        Drawable drawable;
        IconCompat icon;
        // The drawable is rendered at its intrinsic size into an ARGB_8888 bitmap. If loading
        // fails or bitmap icons are unsupported, icon stays null and the resource icon is used
        // instead.
        if (DeviceCapabilities.isBitmapIconSupported()
                && (drawable = DensityBitmapCache.loadDensityDrawable(context, item.getIconResource())) != null) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            icon = IconCompat.createWithBitmap(bitmap);
        } else {
            icon = null;
        }
        IconCompat shortcutIcon = icon == null ? IconCompat.createWithResource(context, item.getIconResource()) : icon;
        // The id joins hash codes and the storage key with "-". The same file always yields the
        // same id, while files that differ in location, path or name get different ids.
        String shortcutId = item.getLocation().getName().hashCode() + "-" + item.getStorageLocation().getKey() + "-"
                + item.getPath().hashCode() + "-" + item.getName().hashCode();
        androidx.core.content.pm.ShortcutInfoCompat.Builder builder = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, shortcutId);
        builder.setIntent(intent);
        builder.setIcon(shortcutIcon);
        builder.setShortLabel(item.getName());
        // The boolean result of requestPinShortcut is not checked. Launchers that cannot pin
        // shortcuts leave it as false, and no message is shown.
        androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
    }

    protected void createFolderShortcut(StorageLocation location, FileRecord record, boolean useShortcutIcon) {
        Context context = getAppContext();
        // A record with an empty or null path produces a shortcut to the location itself.
        Intent intent = record != null && !TextUtils.isEmpty(record.getPath())
                ? FileIntents.createFolderShortcutIntent(context, location, record.getPath())
                : FileIntents.createFolderShortcutIntent(context, location, null);
        // useShortcutIcon chooses the background drawable, and false chooses the shape drawable.
        // Either is converted to a bitmap icon.
        IconCompat icon = IconCompat.createWithBitmap(UiUtils.drawableToBitmap(useShortcutIcon
                ? LocationIcons.getBackgroundDrawable(context, location.getType(), null)
                : LocationIcons.getShapeDrawable(context, location.getType(), null)));
        String label = record == null ? location.getLabel(context) : record.getName();
        // The id is only the location key, so shortcuts for different folders of the same location
        // share one id.
        androidx.core.content.pm.ShortcutInfoCompat.Builder builder = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, location.getKey());
        builder.setIntent(intent);
        builder.setIcon(icon);
        builder.setShortLabel(label);
        androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
    }

    /**
     * The analytics event is sent before branching. An empty list only logs the event and shares
     * nothing.
     */
    protected void shareItems(FileSource source, List<FileItem> items) {
        String type = Analytics.EventTypeHelper.getType(items);
        Analytics.EventBuilder builder = Analytics.getInstance().newEvent("menu_folder", "share");
        builder.addParam("loc", getLocation().getName());
        builder.addParam("type", type);
        builder.send();
        if (items.size() > 1) {
            shareMultipleFiles(source, items);
        } else if (items.size() == 1) {
            shareSingleFile(source, items.get(0));
        }
    }

    /**
     * Analytics is sent even when showDialog declines because dialogs are not safe. In that case
     * no dialog appears.
     */
    protected void showProperties(FileSource source, List<FileItem> items) {
        String type = Analytics.EventTypeHelper.getType(items);
        Analytics.EventBuilder builder = Analytics.getInstance().newEvent("menu_folder", "properties");
        builder.addParam("loc", getLocation().getName());
        builder.addParam("type", type);
        builder.send();
        FilePropertiesDialogFragment dialog = new FilePropertiesDialogFragment();
        dialog.setFileItems(getAppContext(), source, items);
        showDialog(dialog, "properties", false);
    }

    /**
     * Virtual entries and placeholder entries are shared directly. Any other item first runs
     * through executeCommand and is shared only after SUCCESS.
     */
    private void shareSingleFile(final FileSource source, final FileItem item) {
        if (item == null) {
            return;
        }
        if (FileUtils.isVirtualEntry(item)) {
            FileIntents.shareFileItem(getActivity(), item);
        } else if (FileUtils.isPlaceholderEntry(item)) {
            // Placeholder entries are cast to AppItem, so anything that isPlaceholderEntry accepts
            // must be an AppItem.
            FileIntents.shareAppItem(getActivity(), (AppItem) item);
        } else {
            ArrayList<FileItem> items = new ArrayList<>();
            items.add(item);
            executeCommand(source, items, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    if (getActivity() == null) {
                        return;
                    }
                    // The activity is checked again because the command finishes asynchronously
                    // and the fragment may have detached by then.
                    FileIntents.shareFileItem(getActivity(), item);
                }
            });
        }
    }

    protected void refreshMainActivity() {
        if (getActivity() == null) return;
        getBaseActivity().refresh();
    }
    /**
     * Returns the chosen items to the activity that asked for them. Nothing happens for an empty
     * list, a detached fragment or a missing filter.
     */
    protected void finishWithResult(FileSource source, final List<FileItem> items) {
        if (items.size() == 0) {
            return;
        }
        final FileActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        final MimeFilter filter = activity.getMimeFilter();
        if (filter == null) {
            return;
        }
        // These values are read now and captured, because the callback below may run after the
        // filter has changed.
        final boolean isOpenDocument = filter.isOpenDocument();
        final String title = filter.getTitle();
        // Items that are all virtual need no command, so the result is set at once.
        if (FileUtils.allVirtualEntries(items)) {
            Intent intent = FileIntents.createMultipleShareIntent(activity, isOpenDocument, title, items);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            // The filter is reset only after the result has been set and finish() has been called.
            filter.reset();
            return;
        }
        executeCommand(source, items, new SuccessCallback() {
            @Override
            public void onSuccess() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = FileIntents.createMultipleShareIntent(activity, isOpenDocument, title, items);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                filter.reset();
            }
        });
    }

    /**
     * After the command succeeds, each item is resolved again through the helper for its own File.
     * Items whose lookup throws are printed and skipped, so the shared list can be shorter than
     * items.
     */
    private void shareMultipleFiles(final FileSource source, final List<FileItem> items) {
        if (FileUtils.allVirtualEntries(items)) {
            FileIntents.shareMultipleFiles(getActivity(), items);
        } else {
            executeCommand(source, items, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    if (getActivity() == null) {
                        return;
                    }
                    ArrayList<FileItem> paths = new ArrayList<>();
                    for (FileItem item : items) {
                        File requestedFile = item.getFile();
                        FileSource localSource = FileHelperFactory.getHelperForFile(requestedFile);
                        try {
                            paths.add(localSource.getFile(requestedFile.getAbsolutePath()));
                        } catch (FileSystemException e) {
                            e.printStackTrace();
                        }
                    }
                    FileIntents.shareMultipleFiles(getActivity(), paths);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                // Must use the same key that onSaveInstanceState writes with putParcelable.
                extraInfo = savedInstanceState.getParcelable("extrainfo");
            } catch (Exception e) {
                // a saved state that cannot be read is ignored
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null extraInfo is stored too, and restoring it gives null back.
        outState.putParcelable("extrainfo", extraInfo);
    }

    /**
     * Dialogs, snackbars and the result dialog all go through this check. When it fails they use
     * toasts, ResultActivity, or nothing.
     */
    public boolean isDialogSafe() {
        return DisplayUtils.isFragmentActive(this, true);
    }

    /**
     * Needs an attached activity, the ads-to-all policy, and a screen at least as tall as the
     * ads-to-all threshold.
     */
    protected boolean canShowAds() {
        if (getActivity() == null) return false;
        if (!AdPolicy.isAdsToAllEnabled()) {
            return false;
        }
        if (DisplayUtils.getScreenHeight(getActivity()) < AdsConfig.getInstance().getAdsToAllScreenHeight()) {
            return false;
        }
        return true;
    }

    protected boolean areAdsAllowed() {
        return adsAllowed;
    }

    /**
     * On a tall enough screen it initializes and then loads, unless a load is already running. On
     * a shorter screen it only sets a state while the current one is NOT_LOADED.
     */
    protected void requestDesktopAds() {
        if (getActivity() == null) return;
        if (AdPolicy.isDesktopNativeAdsEnabled()) {
            adsAllowed = true;
            int screenHeight = DisplayUtils.getScreenHeight(getActivity());
            if (screenHeight >= AdsConfig.getInstance().getEnableAdsScreenHeight()) {
                startAdsInit(new InitCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // A task that exists but is not FINISHED is still loading, so this
                            // request is dropped instead of starting a parallel load.
                            if (desktopAdsTask != null && desktopAdsTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                                logger.fine("request desktop ads skipped : already running");
                            } else {
                                // The time and the REQUESTED state are recorded before the task
                                // starts, so refreshAds measures its 30-second REQUESTED wait from
                                // this moment.
                                setLastAdTime(System.currentTimeMillis());
                                notifyAdState(AdLoader.AdState.REQUESTED);
                                desktopAdsTask = new DesktopAdsTask();
                                desktopAdsTask.executeParallel();
                            }
                        } else {
                            notifyAdState(AdLoader.AdState.FAILED);
                        }

                    }
                });
            } else {
                AdLoader.AdState state = getAdState();
                if (state == AdLoader.AdState.NOT_LOADED) {
                    // When getScreenRealHeight meets the threshold the state becomes SKIPPED,
                    // which refreshAds retries without waiting. Otherwise it becomes DISABLED,
                    // which refreshAds never retries.
                    if (DisplayUtils.getScreenRealHeight(getActivity()) >= AdsConfig.getInstance().getEnableAdsScreenHeight()) {
                        notifyAdState(AdLoader.AdState.SKIPPED);
                    } else {
                        notifyAdState(AdLoader.AdState.DISABLED);
                    }
                }
            }
        } else {
            logger.severe("DESKTOP ADS NOT ENABLED");
        }
    }

    /**
     * Calls back right away when the webview is already initialized. If an init task is still
     * running, this request's callback is dropped and never runs.
     */
    private void startAdsInit(final InitCallback callback) {
        if (UiUtils.isWebViewInitialized()) {
            callback.onResult(true);
        } else {
            if (initTask != null && initTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                logger.fine("init webview task skipped : already running");
            } else {
                initTask = new AdsInitTask(callback);
                initTask.execute();
            }
        }
    }

    /**
     * Only stored here. onAttach sets it back to false.
     */
    public void setAdsSkipped() {
        skipAds = true;
    }

    public boolean isAdsSkipped() {
        return skipAds;
    }

    /**
     * Runs at HIGHER priority through executeParallel. Its only job is to initialize the ad SDK
     * and start loadDesktopAds off the main thread.
     */
    private class DesktopAdsTask extends BackgroundTask<Void, Void, Object> {
        DesktopAdsTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Clearing the field lets requestDesktopAds start the next load.
            desktopAdsTask = null;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Context context = getContext();
            if (context == null) return null;
            // Under low memory it records FAILED and loads nothing. refreshAds retries that state
            // after one second.
            if (UiUtils.isLowMemory(context)) {
                notifyAdState(AdLoader.AdState.FAILED);
                return null;
            }
            AdLoader.initAds(context);
            loadDesktopAds(false);
            return null;
        }
    }

    /**
     * The behavior is added only when the view has CoordinatorLayout params. A view in any other
     * parent cannot be swiped away.
     */
    private void addSwipeBehavior(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) params;
            SwipeDismissBehavior<ViewGroup> behavior = new SwipeDismissBehavior<ViewGroup>() {
                @Override
                public boolean canSwipeDismissView(View child) {
                    return true;
                }
            };
            // The fade starts at 10% and ends at 60% of the view's width of swipe travel.
            behavior.setStartAlphaSwipeDistance(0.1f);
            behavior.setEndAlphaSwipeDistance(0.6f);
            // swipe in any direction
            behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
                @Override
                public void onDismiss(View view) {
                    // The listener only forwards the dismissal. Drag state changes are ignored.
                    onSwipeDismissed();
                }

                @Override
                public void onDragStateChanged(int state) {
                }
            });
            coordinatorLayoutParams.setBehavior(behavior);
        }
    }

    /**
     * The dismissed view stays in the container. Its alpha is restored to 1 and a layout is
     * requested, and the main bar is shown again with the tag "swipe" if it is currently shown.
     */
    private void onSwipeDismissed() {
        ViewGroup bottomLayout = getBottomLayout();
        if (bottomLayout != null) {
            View contentView = bottomLayout.getChildAt(0);
            if (contentView != null) {
                contentView.setAlpha(1f);
                contentView.requestLayout();
            }
        }
        if (isMainActivityBarShown()) {
            showMainActivityBar(true, "swipe");
        }
    }

    /**
     * Shows a long snackbar whose Open action logs analytics and then opens this fragment's
     * current location in MainActivity.
     */
    protected void showRecycleBinSnackbar(CharSequence text, List<String> paths) {
        if (getContext() == null) {
            return;
        }
        View snackbarContainer = getView().findViewById(R.id.snackbar_container);
        DisplayUtils.showSnackbar(snackbarContainer, text, Snackbar.LENGTH_LONG, R.string.menu_open, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Analytics.EventBuilder eventBuilder = Analytics.getInstance().newEvent("menu_folder", "open_recycle_bin");
                eventBuilder.addParam("by", "command_result_snackbar");
                eventBuilder.addParam("loc", getLocation().getName());
                eventBuilder.send();
                // Assumes getActivity() is a MainActivity. This cast throws for any other activity.
                MainActivity activity = (MainActivity) getActivity();
                activity.openFolder(getCurrentLocation(), "command_result_snackbar");
            }
        }).show();
    }

    /**
     * Casts to MainActivity after the null check, so any other host throws here.
     */
    protected boolean isMainActivityBarShown() {
        if (getActivity() == null) return false;
        return ((MainActivity) getActivity()).isMainActivityBarShown();
    }

    protected void showMainActivityBar(boolean show, String tag) {
        if (getActivity() == null) return;
        ((MainActivity) getActivity()).showMainActivityBar(show, tag);
    }

    /**
     * Example: with the last onStart at t, a call at t+3000 ms returns false and a call at t+4500
     * ms returns true. It always returns false while stopped, because the time is then 0.
     */
    protected boolean shouldShowAdsAfterDelay() {
        if (fragmentResumeTimeMillis == 0) {
            return false;
        }
        return System.currentTimeMillis() - fragmentResumeTimeMillis > 4000;
    }

    /**
     * executeCommand runs this only for a SUCCESS outcome.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * When getActivity() is null the fragment cannot close itself. Its detached, added and removing flags
     * are reported instead.
     */
    protected void finishSelf(String message) {
        if (getActivity() == null) {
            ErrorReport report = Reporter.getInstance();
            report.begin();
            report.setTitle("FINISH SELF NULL ACTIVITY");
            report.prepare();
            report.setMessage("Detached:" + isDetached() + ",Added:" + isAdded() + ",Removing:" + isRemoving());
            report.send();
            return;
        }
        // The activity closes this page using the location, the layout id and the message.
        getBaseActivity().closeWith(getLocation(), getLayoutId(), message);
    }

    /**
     * Only SUCCESS runs the callback. FAILURE and CANCELLED show the result. onStart does
     * nothing, so the callback never runs in that case.
     */
    protected void executeCommand(FileSource source, final List<FileItem> items, final SuccessCallback callback) {
        // The builder is filled with the source and items together with a callback. It is then
        // passed to onFileOperationDone as the command, with the progress display turned on.
        DownloadTaskBuilder service = DownloadTaskBuilder.create();
        service.setSourceFiles(source, items, new Command.Callback() {
            @Override
            public void onResult(Command.Outcome outcome, String title, String message, ArrayList<String> errorSources) {
                switch (outcome) {
                    case SUCCESS:
                        callback.onSuccess();
                        break;
                    case FAILURE:
                    case CANCELLED:
                        showCommandResult(outcome, title, message, errorSources);
                        break;
                }
            }


            @Override
            public void onStart() {
            }
        });
        onFileOperationDone(service, true);
    }

    /**
     * Turns a filled command into a FileOperation and runs it in CommandService. It does nothing
     * when detached.
     */
    @Override
    public void onFileOperationDone(Command command, final boolean showProgress) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // An unfilled command is reported but still processed, so the task below is built from
        // whatever state it has.
        if (command.getState() != Command.FillState.FILLED) {
            ErrorReport report = Reporter.getInstance();
            report.setTag("INFO NOT FILLED!!!");
            report.prepare();
            report.setMessage(command.getClass().getName() + " : " + command.getState().name());
            report.send();
        }
        // createTask must come before reset, because reset clears the state the task is built
        // from.
        final FileOperation operation = command.createTask();
        command.reset();
        Intent intent = new Intent(activity, CommandService.class);
        // The service is started before binding, so it keeps running after the unbind that follows
        // the handoff.
        DisplayUtils.startServiceCompat(activity, intent);
        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((CommandService.LocalBinder) binder).getService().execute(getActivity(), BaseFileFragment.this, operation, showProgress);
                // The binding is needed only to hand over the operation, so the connection is
                // released at once.
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * An empty or null title shows nothing at all. SUCCESS and CANCELLED use a snackbar, or a
     * toast when dialogs are not safe. FAILURE uses a dialog, or ResultActivity when dialogs are
     * not safe.
     */
    void showCommandResult(Command.Outcome result, String title, String message, ArrayList<String> errors) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        switch (result) {
            case SUCCESS:
            case CANCELLED:
                if (!isDialogSafe()) {
                    Toast.makeText(getAppContext(), title, Toast.LENGTH_LONG).show();
                    return;
                }
                View container = getView().findViewById(R.id.snackbar_container);
                DisplayUtils.makeSnackbar(container, title, Snackbar.LENGTH_LONG).show();
                break;
            case FAILURE:
                if (!isDialogSafe()) {
                    Intent intent = new Intent(getAppContext(), ResultActivity.class);
                    intent.putExtra(ResultActivity.EXTRA_RESULT, result);
                    intent.putExtra(ResultActivity.EXTRA_TITLE, title);
                    intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
                    // Only the first 1000 errors are put in the intent, to keep the extras within
                    // the Binder transaction size limit. Example: 2500 errors pass subList(0,
                    // 1000). The dialog path below passes the full list.
                    if (errors.size() > 1000) {
                        ArrayList<String> tempErrors = new ArrayList<>(errors.subList(0, 1000));
                        intent.putExtra(ResultActivity.EXTRA_ERRORS, tempErrors);
                    } else {
                        intent.putExtra(ResultActivity.EXTRA_ERRORS, errors);
                    }
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getAppContext().startActivity(intent);
                    return;
                }
                androidx.fragment.app.DialogFragment dialog = ResultDialog.newResultInstance(R.string.dialog_title_failure, title, message, errors);
                showDialog(dialog, "result", false);

                break;
        }
    }

    /**
     * Returns false without showing anything when the fragment is not in a state where a dialog
     * can be shown.
     */
    @Override
    public boolean showDialog(androidx.fragment.app.DialogFragment dialog, String tag, boolean addToBackstack) {
        if (!isDialogSafe()) {
            return false;
        }
        DisplayUtils.showDialog(getFragmentManager(), dialog, tag, addToBackstack);
        return true;
    }

    public boolean isFragmentResumed() {
        return fragmentResumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The resume time is also set in onStart(). onStop() resets it to 0 and clears fragmentResumed.
        fragmentResumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        fragmentResumed = false;
        fragmentResumeTimeMillis = 0;
    }

    @Override
    public void onStart() {
        // The flag is set before refreshAds. The resume time is recorded after it, so
        // shouldShowAdsAfterDelay measures from the end of onStart.
        super.onStart();
        fragmentResumed = true;
        refreshAds();
        fragmentResumeTimeMillis = System.currentTimeMillis();
    }

    protected void handleListMode(ListMode mode) {
        // Does nothing when detached. Otherwise it asks the activity to toggle its list mode.
        if (getActivity() == null) return;
        getBaseActivity().toggleListMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume logs the location name as the current screen, then lets UiUtils refresh the
        // activity's theme if needed.
        Analytics.getInstance().logScreen(getLocation().getName());
        UiUtils.refreshThemeIfNeeded(getBaseActivity());

    }

    public static enum ListMode {
        NONE, FILE_NORMAL, FILE_PICKER, SUBLOCATION
    }

    /**
     * Requests a new ad once enough time has passed for the current state. It needs the ads-to-all
     * policy, a visible fragment, and a visible slot in MainActivity.
     */
    protected void refreshAds() {
        if (!canShowAds()) {
            return;
        }
        // Nothing is refreshed while isHidden() is true.
        if (isHidden()) return;
        ViewGroup bottomLayout = getBottomLayout();
        if (bottomLayout == null) {
            return;
        }
        // With native ads turned off, any ad still shown is removed and nothing is requested.
        if (!AdPolicy.isDesktopNativeAdsEnabled()) {
            if (bottomLayout.getChildCount() > 0) {
                removeAds();
            }
            return;
        }
        // The slot's visibility is set by updateBottomVisibility. A hidden slot is never refilled.
        if (bottomLayout.getVisibility() != View.VISIBLE) return;
        AdLoader.AdState adState = getAdState();
        // Wait per state: REQUESTED and AD_ERROR 30 s, FAILED 1 s, SKIPPED none, SWIPED 30 min,
        // and REMOVED, LOADED and AD_ERROR_NO_FILL the policy interval. Example: FAILED at t gives
        // no request at t+800 ms and a request at t+1500 ms. States not listed, such as NOT_LOADED
        // and DISABLED, request nothing.
        switch (adState) {
            case REQUESTED:
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 1000) {
                    requestDesktopAds();
                }
                break;
            case FAILED:
                if (System.currentTimeMillis() - getAdLoadTime() > 1000) {
                    requestDesktopAds();
                }
                break;
            case SKIPPED:
                requestDesktopAds();
                break;
            case AD_ERROR:
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 1000) {
                    requestDesktopAds();
                }
                break;
            case SWIPED:
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 60 * 1000) {
                    requestDesktopAds();
                }
                break;
            case REMOVED:
            case LOADED:
            case AD_ERROR_NO_FILL:
                if (System.currentTimeMillis() - getAdLoadTime() > AdPolicy.getDesktopRefreshInterval()) {
                    requestDesktopAds();
                }
                break;
        }
    }

    /**
     * true means the webview side is ready and a desktop ad load may start.
     */
    private interface InitCallback {
        public void onResult(boolean success);
    }

    /**
     * Runs the blocking webview and memory checks in the background, then prepares the webview or
     * the theme on the main thread and reports the result to the callback.
     */
    private class AdsInitTask extends BackgroundTask<Void, Void, Object> {
        private InitCallback callback;
        private boolean lowMemory;
        private boolean adsEnabled;
        private boolean adsPossible;

        AdsInitTask(InitCallback callback) {
            super(TaskPriority.HIGH);
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Object result) {
            // When the activity is gone the callback never runs, and the method returns before
            // clearing initTask.
            if (getActivity() == null) return;
            // Success requires ads to be enabled and memory not low. Depending on adsPossible, it
            // either refreshes the theme or preloads the webview before reporting true.
            if (adsEnabled && !lowMemory) {
                if (adsPossible) {
                    UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) getActivity());
                } else {
                    UiUtils.preloadWebView(getActivity());
                }
                callback.onResult(true);
            } else {
                callback.onResult(false);
            }
            initTask = null;

        }

        @Override
        protected Object doInBackground(Void... params) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) return null;
            // Blocks until the webview data is unlocked. The returned flag decides whether ads may
            // be initialized at all.
            adsEnabled = UiUtils.waitForWebViewDataUnlock(activity);
            lowMemory = UiUtils.isLowMemory(activity);
            // adsPossible is computed only when the webview is not yet initialized, memory is fine
            // and ads are enabled. Otherwise it stays false.
            if (!UiUtils.isWebViewInitialized() && !lowMemory && adsEnabled) {
                adsPossible = UiUtils.isDarkMode(activity);
                if (adsPossible) {
                    UiUtils.warmUpWebViewUserAgent(activity);
                }
            }
            // Low memory is reported with the current ad state, because it silently stops ads from
            // loading.
            if (lowMemory) {
                ErrorReport report = Reporter.getInstance();
                report.begin();
                report.setSummary("LOW MEMORY NO ADS");
                report.setMessage("bottomadstatus:" + getAdState());
                report.send();
            }
            return null;
        }
    }
}
