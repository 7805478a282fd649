/*
 * Shows an "open with" chooser for a file, content or http Uri and hands the chosen launch Intent
 * back to a target fragment through ResolverCallback. resolveAndOpen is the entry point: unless a
 * chooser is forced, it first tries buildResolvedIntent against saved LaunchTargets and answers
 * the caller directly, and otherwise it shows this dialog. onAttach reads the arguments and
 * settings, loadArguments queries activities for one or more view intents and may resolve or give
 * up without showing anything, and createDialog lists the results from resolveList. Taps and the
 * two buttons go through buildItemIntent, which rewrites the Uri or wraps the intent for the file
 * Uri plugin, sends analytics and can persist defaults and usage counts.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.DefaultsSettingsActivity;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.listener.ItemClickListener;
import com.velvatra.esfile.fileexplorer.local.IntentResolver;
import com.velvatra.esfile.fileexplorer.local.LaunchTarget;
import com.velvatra.esfile.fileexplorer.remote.AppItem;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.MediaUriUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.service.HttpServerService;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.CompatibilitySettings;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Also receives the button presses of the plugin install dialog that showInstallPluginDialog opens
 * with this fragment as its target.
 */
public class ResolverFragment extends BaseDialogFragment implements ButtonsDialog.ButtonListener {
    private static final Logger LOG = Logger.getLogger("FileManager.FileIntent");
    IntentResolver resolver;
    ResolverAdapter adapter;
    /**
     * Lowercased extension of the Uri path, set in onAttach; together with mimeType it forms the
     * resolver key, and saveChoice refuses to save when it is empty, except for a Uri whose path
     * passes isGoogleDriveUri.
     */
    private String extension;
    /**
     * Used to build the resolver key, while openMimeType is the type put into view intents and
     * stored with saved defaults.
     */
    String mimeType;
    /**
     * Launch type stored with every LaunchTarget that saveSchemeChoices writes.
     */
    private LaunchTarget.LaunchType conditionType;
    String openMimeType;
    Uri uri;
    /**
     * Key derived from mimeType and extension in onAttach; used to sort the list and to look up
     * the saved default component.
     */
    String resolverKey;
    private List<IntentResolver.ResolvedIntent> resolveList;
    /**
     * Scheme class of the original Uri, not of the intent finally launched; buildItemIntent
     * compares the two to spot a file Uri that was turned into a content Uri.
     */
    SchemeType schemeType;
    /**
     * True forces the list to show: it skips the saved-default shortcut and the single-entry auto
     * launch, and no saved default is pre-checked.
     */
    boolean showChooser;
    /**
     * False when the mime type is unknown and there is no extension; then the "always" button
     * stays disabled and a normal tap launches at once.
     */
    boolean canSetDefault;
    boolean newTask;
    private ListView listView;
    /**
     * -1 until a row is chosen; a second tap on the row already chosen launches it.
     */
    private int checkedPosition = -1;
    /**
     * Set in createDialog when the saved default component is in the list; it enables both buttons
     * on show and makes a single normal tap launch.
     */
    boolean hasSavedDefault;
    /**
     * Read once in onAttach; gates all plugin wrapping and file-to-content or media Uri rewriting
     * in this fragment.
     */
    boolean fileUriPluginEnabled;

    /**
     * getSchemeType tests file first, then FileIntents.isSupportedScheme (HTTP), then content.
     */
    public enum SchemeType {
        FILE, CONTENT, HTTP
    }

    /**
     * The target fragment must implement this; onIntentResolved receives the request code set with
     * setTargetFragment, which resolveAndOpen always passes as 0.
     */
    public interface ResolverCallback {
        void onIntentResolved(int reqCode, Intent intent);

        void onIntentNotResolved();

        void onResolveCancelled();
    }

    /**
     * Holds the same list object as resolveList, so http checkbox changes made in rows are seen
     * when buildItemIntent later reads the entries.
     */
    class ResolverAdapter extends BaseAdapter {
        private Context context;
        private List<IntentResolver.ResolvedIntent> items;
        private IntentResolver resolver;
        private PackageManager packageManager;
        /**
         * True when compatibility mode is on; it hides the compatibility warning on every row.
         */
        private boolean hideCompatIndicator;

        ResolverAdapter(Context context, IntentResolver resolver, List<IntentResolver.ResolvedIntent> intents) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.items = intents;
            this.resolver = resolver;
        }

        @Override
        public IntentResolver.ResolvedIntent getItem(int position) {
            return items.get(position);
        }

        /**
         * Redraws all rows; it is called from createDialog and again from onResume so the warnings
         * follow a change made in the settings screen.
         */
        public void setHideCompatIndicator(boolean hide) {
            hideCompatIndicator = hide;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Rows are recycled, so every branch below resets visibility and listeners instead of
            // relying on the row's previous state.
            final ViewHolder vh;
            if (view != null) {
                vh = (ViewHolder) view.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_resolver_list, parent, false);
                vh = new ViewHolder(view);
                view.setTag(vh);
            }

            IntentResolver.ResolvedIntent info = getItem(position);

            // Hidden entries are not backed by PackageManager data: their title and icon resource
            // ids come from int extras on the first intent, and they never get a warning or
            // checkbox.
            if (info.isHidden()) {
                Intent intent = info.getIntent(0);
                vh.title.setText(intent.getIntExtra("title_resource", 0));
                vh.icon.setImageResource(intent.getIntExtra("icon_resource", 0));
                vh.compatWarning.setVisibility(View.GONE);
            } else {
                ResolveInfo ri = info.getResolveInfo(0);
                vh.title.setText(info.getLabel(packageManager));
                Drawable icon = resolver.getIcon(ri);
                // The icon is bounded to a 32dp square before it is set; a null icon is passed
                // through and clears the image.
                if (icon != null) {
                    int iconSize = DisplayUtils.dpToPx(context, 32);
                    icon.setBounds(0, 0, iconSize, iconSize);
                }
                vh.icon.setImageDrawable(icon);

                // The warning needs all three: the plugin setting on, a raw file Uri with
                // compatibility mode off, and an entry that IntentResolver reports as visible or
                // as an ignored package.
                boolean needWarning = fileUriPluginEnabled &&
                        (schemeType == SchemeType.FILE && !hideCompatIndicator) &&
                        (IntentResolver.isVisible(info) || IntentResolver.isIgnoredPackage(context, info.component));

                if (needWarning) {
                    vh.compatWarning.setVisibility(View.VISIBLE);
                } else {
                    vh.compatWarning.setVisibility(View.GONE);
                }
                // The http checkbox only appears when the entry prefers http and has a second
                // intent to fall back on; its state decides in buildItemIntent whether the http
                // intent or the second one is launched.
                if (info.isHttpPreferred() && info.getIntentCount() > 1) {
                    vh.httpSchemeCheck.setVisibility(View.VISIBLE);
                    // detach the listener of a recycled row before changing its state
                    vh.httpSchemeCheck.setOnCheckedChangeListener(null);
                    vh.httpSchemeCheck.setChecked(info.isHttpLink());
                    vh.httpSchemeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes straight into the shared ResolvedIntent, so the choice
                            // survives scrolling because getView reads isHttpLink back.
                            info.setHttpLink(isChecked);
                        }
                    });
                } else {
                    vh.httpSchemeCheck.setVisibility(View.GONE);
                    vh.httpSchemeCheck.setOnCheckedChangeListener(null);
                }
            }

            // An icon tap is treated as ICON, so onItemChosen launches only when this row is
            // already chosen or hidden; otherwise it checks the row and enables the buttons.
            vh.icon.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    onItemChosen(position, ClickType.ICON);
                }
            });
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Caches the row's child views once per inflated row; the adapter stores it as the row's tag.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        View compatWarning;
        CheckBox httpSchemeCheck;

        ViewHolder(View row) {
            icon = (ImageView) row.findViewById(R.id.icon);
            title = (TextView) row.findViewById(android.R.id.text1);
            compatWarning = row.findViewById(R.id.need_compatibility_mode);
            row.findViewById(R.id.choice_indicator);

            httpSchemeCheck = (CheckBox) row.findViewById(R.id.use_http_scheme);
            httpSchemeCheck.setButtonDrawable(R.drawable.checkbox_http);

            // Tapping the warning opens the defaults settings when the plugin is installed and
            // offers to install it otherwise; the context check skips taps after the fragment has
            // detached.
            compatWarning.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getContext() == null) {
                        return;
                    }
                    if (FileIntents.isFileUriPluginInstalled(getContext())) {
                        openDefaultsSettings();
                    } else {
                        showInstallPluginDialog();
                    }
                }
            });
        }
    }

    /**
     * Local files map to their raw file Uri and app items to their own Uri; any other FileItem
     * type trips AssertHelper and gives null if that call returns.
     */
    public static Uri getUriForFileInfo(FileItem fileInfo) {
        if (fileInfo instanceof LocalFileInfo) {
            return FileIntents.getRawFileUri((((LocalFileInfo) fileInfo).getJavaFile()));
        } else if (fileInfo instanceof AppItem) {
            return FileIntents.getAppItemUri((AppItem) fileInfo);
        } else {
            AssertHelper.failWithMessage("Not allowed fileinfo : " + fileInfo.getClass().getName());
            return null;
        }
    }

    /**
     * Same rule as queryHandlers: for example an unknown mime with extension "pdf" gives true, and
     * an unknown mime with an empty extension gives false.
     */
    private static boolean canSetDefault(String mimeType, String extension) {
        return !FileUtils.isUnknownMime(mimeType) || !TextUtils.isEmpty(extension);
    }

    /**
     * The positive button is forced off while canSetDefault is false, whatever enabled says; the
     * negative button always follows enabled; either button may be absent.
     */
    private void setButtonsEnabled(AlertDialog dialog, boolean enabled) {
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            if (!canSetDefault) {
                positiveButton.setEnabled(false);
            } else {
                positiveButton.setEnabled(enabled);
            }
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setEnabled(enabled);
        }
    }

    /**
     * Returns the first saved target whose scheme and launch type both match;
     * PLAY_VIDEO_IN_IMAGE_VIEWER falls back to one GENERAL lookup, which cannot recurse again.
     */
    private static LaunchTarget findHandler(List<LaunchTarget> handlers, LaunchTarget.LaunchType condition, String scheme) {
        for (LaunchTarget h : handlers) {
            if (h.scheme.equals(scheme) && condition == h.launchType) {
                return h;
            }
        }
        if (condition == LaunchTarget.LaunchType.PLAY_VIDEO_IN_IMAGE_VIEWER) {
            return findHandler(handlers, LaunchTarget.LaunchType.GENERAL, scheme);
        }
        return null;
    }

    private void notifyIntentNotResolved() {
        LOG.fine("onIntentNotResolved");

        if (getTargetFragment() instanceof ResolverCallback) {
            ((ResolverCallback) getTargetFragment()).onIntentNotResolved();
        }
    }

    /**
     * Builds a launch intent from the saved default targets without any UI; null means nothing
     * saved or usable, so resolveAndOpen moves on to the chooser.
     */
    public static Intent buildResolvedIntent(Context context, LaunchTarget.LaunchType launchType, Uri uri, String mimeType, boolean newTask) {

        List<LaunchTarget> handlers = queryHandlers(context, uri, mimeType);
        if (handlers == null || handlers.size() == 0) {
            return null;
        }

        Uri httpUri = null;
        Uri contentUri = null;

        boolean fileUriPluginEnabled = AppSettings.isFileUriPluginEnabled();

        boolean useFileUriPlugin = false;

        // Uri rewriting only happens for raw file Uris with the plugin setting on; other Uris are
        // launched as given.
        if (FileIntents.isFileUri(uri) && fileUriPluginEnabled) {
            if (FileIntents.isFileUriPluginInstalled(context)) {
                // The plugin route is taken only when the plugin is installed and the saved file
                // target was stored with useFileUriPlugin.
                LaunchTarget fileTarget = findHandler(handlers, launchType, "file");
                if (fileTarget != null && fileTarget.useFileUriPlugin) {
                    useFileUriPlugin = true;
                }
            }
            if (!useFileUriPlugin) {
                // check http first
                String ext = PathUtils.getExtensionLowerSimple(uri.getPath());
                if (FileIntents.isHtmlMimeType(ext)) {
                    httpUri = FileIntents.getHttpUri(context, new File(uri.getPath()));
                }
                contentUri = toProviderUri(context, uri);
            }
        }

        // Covers non-file Uris, the plugin route, and a provider lookup that returned null.
        if (contentUri == null) {
            contentUri = uri;
        }

        LaunchTarget targetHandler = null;

        // The http Uri is kept only if a target was saved for its scheme; otherwise it is dropped
        // and the content or original Uri is tried.
        if (httpUri != null) {
            targetHandler = findHandler(handlers, launchType, httpUri.getScheme());
            if (targetHandler == null) {
                httpUri = null;
            }
        }

        if (targetHandler == null) {
            targetHandler = findHandler(handlers, launchType, contentUri.getScheme());
        }

        if (targetHandler == null) {
            return null;
        }

        Uri checkUri = httpUri == null ? contentUri : httpUri;

        Intent intent = FileIntents.createViewIntent(checkUri, targetHandler.mimeType, newTask);
        intent.setComponent(targetHandler.componentName);

        // Resolve Check
        ActivityInfo resolved = intent.resolveActivityInfo(context.getPackageManager(), 0);

        if (resolved == null) {
            return null;
        }

        // Without the plugin, a file Uri that became a content Uri is swapped for a media Uri when
        // MediaUriUtils finds one, keeping the provider Uri otherwise.
        if (useFileUriPlugin) {
            intent = FileIntents.toFileUriPluginIntent(intent);
        } else if (fileUriPluginEnabled) {
            SchemeType oldType = getSchemeType(uri);
            SchemeType newType = getSchemeType(checkUri);

            if (oldType == SchemeType.FILE && newType == SchemeType.CONTENT) {
                Uri mediaUri = MediaUriUtils.getMediaUriForPath(context, uri.getPath());
                if (mediaUri != null) {
                    intent.setData(mediaUri);
                }
            }
        }
        // Analytics records the original mime type, not the handler's, with the package that will
        // open it.
        reportResolved(mimeType, targetHandler.componentName.getPackageName());
        return intent;
    }

    private static Uri toProviderUri(Context context, Uri uri) {
        return FileIntents.getProviderUri(context, new File(uri.getPath()));
    }

    /**
     * Returns null when the mime type is unknown and there is no extension, since no resolver key
     * can be formed; otherwise the saved targets for that key.
     */
    private static List<LaunchTarget> queryHandlers(Context context, Uri uri, String mimeType) {
        String extension = PathUtils.getExtensionLowerSimple(uri.getPath());
        if (!FileUtils.isUnknownMime(mimeType) || !TextUtils.isEmpty(extension)) {

            String openKey = CompatibilitySettings.getResolverKey(mimeType, extension);
            return CompatibilitySettings.getLaunchTargets(context, openKey);
        } else {
            return null;
        }
    }

    /**
     * saveChoices persists the choice; selectComponent true (single tap or "use once") adds 1 to
     * the usage count, while false ("always") also saves per-scheme targets and adds 5; enableHttp
     * carries the compatibility mode flag.
     */
    private Intent buildItemIntent(IntentResolver.ResolvedIntent rc, boolean saveChoices, boolean selectComponent, boolean enableHttp) {
        Context context = getContext();

        // A copy, so the component and data changes below do not alter the entry's first intent.
        Intent intent = new Intent(rc.getIntent(0));
        ResolveInfo info = rc.getResolveInfo(0);

        // An editor always uses the second intent for http; any other entry uses it unless it
        // prefers http and its checkbox is ticked.
        if (intent.getData() != null && "http".equals(intent.getData().getScheme()) && rc.getIntentCount() > 1) {
            if (IntentResolver.isEditorPackage(context, rc.component)) {
                intent = new Intent(rc.getIntent(1));
                info = rc.getResolveInfo(1);
            } else if (!rc.isHttpPreferred() || !rc.isHttpLink()) {
                intent = new Intent(rc.getIntent(1));
                info = rc.getResolveInfo(1);
            }
        }

        // Hidden entries return their stored intent unchanged, with no analytics or saving.
        if (rc.isHidden()) {
            return rc.getIntent(0);
        }

        intent.setComponent(rc.component);

        boolean useFileUriPlugin = false;
        // Taken from the possibly switched intent, so it can differ from schemeType.
        SchemeType newType = getSchemeType(intent.getData());
        // stays null unless the file uri plugin wraps the intent
        Intent launchIntent = null;
        // A raw file Uri under the plugin setting can only be launched through the plugin; without
        // it the result is null and callers show the install dialog.
        if (fileUriPluginEnabled && newType == SchemeType.FILE && getContext() != null) {
            if (!FileIntents.isFileUriPluginInstalled(getContext())) {
                return null;
            }
            launchIntent = FileIntents.toFileUriPluginIntent(intent);
            useFileUriPlugin = true;
        }

        if (enableHttp && fileUriPluginEnabled) {
            // With compatibility mode on, a file that was offered as a content Uri is sent as a
            // file Uri through the plugin instead, unless content Uris are preferred, the app is a
            // document viewer, or no second file intent or installed plugin exists.
            if (schemeType == SchemeType.FILE && newType == SchemeType.CONTENT) {

                if (!AppSettings.isContentUriPreferred()) {
                    if (!IntentResolver.isDocumentViewer(context, rc.component)) {
                        if (rc.getIntentCount() > 1) {
                            Intent link = rc.getIntent(1);
                            SchemeType type = getSchemeType(link.getData());
                            if (type == SchemeType.FILE) {
                                if (FileIntents.isFileUriPluginInstalled(context)) {
                                    link.setComponent(rc.component);
                                    launchIntent = FileIntents.toFileUriPluginIntent(link);
                                    info = rc.getResolveInfo(1);
                                    intent = link;
                                    useFileUriPlugin = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without the plugin, the same file-to-content case gets a media Uri when one exists, as
        // in buildResolvedIntent.
        if (fileUriPluginEnabled && !useFileUriPlugin) {
            if (schemeType == SchemeType.FILE && newType == SchemeType.CONTENT) {
                Uri mediaUri = MediaUriUtils.getMediaUriForPath(getContext(), uri.getPath());
                if (mediaUri != null) {
                    intent.setData(mediaUri);
                }
            }
        }

        // The plugin wrapper is launched when one was made; otherwise the rewritten intent itself.
        if (launchIntent == null) {
            launchIntent = intent;
        }

        reportResolved(openMimeType, rc.component.getPackageName());

        // The default component is saved on every saving call; per-scheme launch targets only on
        // "always".
        if (saveChoices) {
            String openKey = CompatibilitySettings.getResolverKey(mimeType, extension);
            CompatibilitySettings.saveDefaultComponent(context, openKey, openMimeType, uri.getScheme(), rc.component);

            if (selectComponent) {
                CompatibilitySettings.addUsageCount(context, rc.component, 1);
            } else {
                // Saved before the usage count, using the intent and ResolveInfo actually chosen,
                // which may be the second intent.
                saveSchemeChoices(intent, info, useFileUriPlugin);
                CompatibilitySettings.addUsageCount(context, rc.component, 5);
            }
        }
        return launchIntent;
    }

    /**
     * Order matters: a Uri that passes isSupportedScheme is HTTP even if isContentUri would also
     * hold; anything else trips AssertHelper and yields null.
     */
    private static SchemeType getSchemeType(Uri uri) {
        if (FileIntents.isFileUri(uri)) {
            return SchemeType.FILE;
        } else if (FileIntents.isSupportedScheme(uri)) {
            return SchemeType.HTTP;
        } else if (FileIntents.isContentUri(uri)) {
            return SchemeType.CONTENT;
        } else {
            AssertHelper.fail();
            return null;
        }
    }

    /**
     * Reports whether a saved default alone would open the item, using the internal server's Uri
     * when internalServer is set and GENERAL launch type with a new task.
     */
    public static boolean canResolveFileInfo(Context context, FileItem fileInfo, boolean internalServer) {

        Uri uri;
        if (internalServer) {
            uri = HttpServerService.getFileUri(0, fileInfo);
        } else {
            uri = FileIntents.resolveItemUri(fileInfo);
        }
        Intent i = ResolverFragment.buildResolvedIntent(context, LaunchTarget.LaunchType.GENERAL, uri, fileInfo.getMimeType(), true);
        return i != null;
    }

    /**
     * False for unknown or directory mime types and for a Uri without a path; otherwise a
     * substring match of the path against the storage location name.
     */
    private boolean isGoogleDriveUri(String mimeType, Uri uri) {
        if (FileUtils.isUnknownMime(mimeType) || FileUtils.isDirectoryMime(mimeType)
                || uri == null || uri.getPath() == null) { return false; }
        return uri.getPath().contains(StorageLocation.GOOGLEDRIVE.getName());
    }

    /**
     * Saves the chosen scheme with its plugin flag, then, for non-html types, copies the same
     * component to the other schemes its filter declares without the plugin flag. Example: a
     * filter with content and http and an intent on content adds one extra target for http.
     */
    private void saveSchemeChoices(Intent intent, ResolveInfo rc, boolean enableFileUriPlugin) {
        Context context = getContext();
        boolean isHtmlMime = FileIntents.isHtmlMimeType(extension);
        saveChoice(context, mimeType, conditionType, intent.getScheme(), openMimeType, extension, intent.getComponent(), enableFileUriPlugin, isHtmlMime);

        if (!isHtmlMime && rc.filter != null) {
            List<String> schemes = new ArrayList<String>();
            // A filter declaring no schemes is treated as accepting both file and content.
            if (rc.filter.countDataSchemes() == 0) {
                schemes.add("file");
                schemes.add("content");
            } else {
                for (int i = 0; i < rc.filter.countDataSchemes(); i++) {
                    String scheme = rc.filter.getDataScheme(i);
                    if (isSupportedScheme(scheme)) { schemes.add(scheme); }
                }
            }
            for (String scheme : schemes) {
                // Skips the intent's own scheme so its entry, which may carry the plugin flag, is
                // not overwritten.
                if (scheme != null && !scheme.equals(intent.getScheme())) {
                    saveChoice(context, mimeType, conditionType, scheme, openMimeType, extension, intent.getComponent(), false, false);
                }
            }
        }
    }

    private static boolean isSupportedScheme(String scheme) { return "file".equals(scheme) || "content".equals(scheme) || "http".equals(scheme); }

    private void onIntentResolved(Intent intent) {
        LOG.fine("onIntentResolved : " + intent);
        notifyResolved(getTargetFragment(), getTargetRequestCode(), intent);
    }

    /**
     * Grants the chosen package read and write access to the Uri before the callback; a refused
     * grant throws SecurityException, which is ignored so the callback still runs.
     */
    private static void notifyResolved(Fragment targetFragment, int reqCode, Intent intent) {
        if (targetFragment != null && targetFragment.getContext() != null &&
                intent.getComponent() != null && intent.getData() != null) {
            try {
                targetFragment.getContext().grantUriPermission(intent.getComponent().getPackageName(), intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
            }
        }
        if (targetFragment instanceof ResolverCallback) {
            ((ResolverCallback) targetFragment).onIntentResolved(reqCode, intent);
        }
    }

    /**
     * The argument keys set here are read back in onAttach.
     */
    private static ResolverFragment newInstance(Fragment targetFragment, int reqCode, LaunchTarget.LaunchType conditionType, Uri uri,
                                                String mimeType, String openMimeType, boolean showChooser, boolean newTask) {

        LOG.fine("open mimetype : " + mimeType);
        ResolverFragment f = new ResolverFragment();
        Bundle args = new Bundle();
        args.putParcelable("URI", uri);
        args.putString("MIME_TYPE", mimeType);
        args.putString("OPEN_MIME_TYPE", openMimeType);
        args.putBoolean("SHOW_CHOOSER", showChooser);
        args.putBoolean("NEW_TASK", newTask);
        args.putSerializable("CONDITION", conditionType);
        f.setArguments(args);
        f.setTargetFragment(targetFragment, reqCode);
        return f;
    }

    /**
     * Answers straight to the target when a saved default resolves, cancels when the target has no
     * context or is inactive, and otherwise shows the chooser dialog.
     */
    public static void resolveAndOpen(Fragment targetFragment, LaunchTarget.LaunchType conditionType, Uri uri, String mimeType, String openMimeType, boolean showChooser, boolean newTask) {
        AssertHelper.assertTrue(isSupportedScheme(uri.getScheme()));

        LOG.fine("open mimetype : " + mimeType);
        int reqCode = 0;
        // The target must implement ResolverCallback, since every outcome is reported through it.
        if (!(targetFragment instanceof ResolverCallback)) {
            AssertHelper.fail();
            return;
        }

        if (targetFragment.getContext() == null) {
            LOG.severe("onIntentResolveCancelled : no context");
            ((ResolverCallback) targetFragment).onResolveCancelled();
            return;
        }

        // The saved-default shortcut is skipped when a chooser is forced or
        // DisplayUtils.canUseDefault refuses the mime pair; a video-in-image-viewer request that
        // fails is retried as GENERAL.
        if (!showChooser && DisplayUtils.canUseDefault(mimeType, openMimeType)) {
            Intent intent = buildResolvedIntent(targetFragment.getContext(), conditionType, uri, mimeType, newTask);
            if (intent == null && conditionType == LaunchTarget.LaunchType.PLAY_VIDEO_IN_IMAGE_VIEWER) {
                intent = buildResolvedIntent(targetFragment.getContext(), LaunchTarget.LaunchType.GENERAL, uri, mimeType, newTask);
            }

            if (intent != null) {
                LOG.fine("onIntentResolved by default : " + intent);
                notifyResolved(targetFragment, reqCode, intent);
                return;
            }
        }

        // Showing a dialog on an inactive fragment is avoided; the caller is told the request was
        // cancelled.
        if (!DisplayUtils.isFragmentActive(targetFragment, false)) {
            LOG.severe("onIntentResolveCancelled: not active state");
            ((ResolverCallback) targetFragment).onResolveCancelled();
            return;
        }

        ResolverFragment f = newInstance(targetFragment, reqCode, conditionType, uri, mimeType, openMimeType, showChooser, newTask);
        DisplayUtils.showDialog(targetFragment.getParentFragmentManager(), f, "resolver", true);
    }

    private static void reportResolved(String mimeType, String packageName) {

        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("general", "app_resolved");
        builder.addParam("type", mimeType);
        builder.addParam("result", packageName);
        builder.send();
    }

    /**
     * onItemChosen launches on NORMAL only in the cases it tests, on ICON when the row is already
     * chosen, and on any type for a hidden entry except LONG and CHOICE, which never launch.
     */
    enum ClickType {
        NORMAL, LONG, CHOICE, ICON
    }

    /**
     * Example with no saved default and canSetDefault true: a first tap on row 2 enables the
     * buttons and sets checkedPosition to 2; a second tap on row 2 launches it with "use once"
     * saving.
     */
    private void onItemChosen(int which, ClickType type) {

        Context context = getContext();
        if (context == null) {
            return;
        }
        if (getDialog() == null) {
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        IntentResolver.ResolvedIntent info = adapter.getItem(which);

        // With a saved default, or when no default can be set, a single normal tap launches at
        // once.
        if (type != ClickType.LONG && type != ClickType.CHOICE
                && (type == ClickType.NORMAL && (hasSavedDefault || !canSetDefault) || checkedPosition == which || info.isHidden())) {
            Intent intent = buildItemIntent(info, true, true, CompatibilitySettings.isCompatibilityModeEnabled(context));
            if (intent != null) {
                onIntentResolved(intent);
                dismiss();
            } else {
                showInstallPluginDialog();
            }
        } else {
            setButtonsEnabled(dialog, true);
        }
        // Normal taps do not call setItemChecked here; the other types mark the row themselves.
        if (type != ClickType.NORMAL) {
            listView.setItemChecked(which, true);
        }
        checkedPosition = which;
    }

    /**
     * Builds the view intents in the order http (html files only), provider content Uri, raw file
     * Uri when the plugin setting is on; otherwise a single intent for the Uri as given.
     */
    @Override
    public void loadArguments() {
        super.loadArguments();
        FragmentActivity context = getActivity();
        List<Intent> shareIntents = new ArrayList<Intent>();

        if (schemeType == SchemeType.FILE) {
            if (fileUriPluginEnabled) {
                File f = new File(uri.getPath());
                String ext = PathUtils.getExtensionLowerSimple(uri.getPath());

                if (FileIntents.isHtmlMimeType(ext)) {
                    Uri httpUri = FileIntents.getHttpUri(context, f);
                    if (httpUri != null) {
                        shareIntents.add(FileIntents.createViewIntent(httpUri, openMimeType, newTask));
                    }
                }
                shareIntents.add(FileIntents.createViewIntent(FileIntents.getProviderUri(context, f), openMimeType, newTask));
                shareIntents.add(FileIntents.createViewIntent(uri, openMimeType, newTask));
            } else {
                shareIntents.add(FileIntents.createViewIntent(uri, openMimeType, newTask));
            }
        } else {
            shareIntents.add(FileIntents.createViewIntent(uri, openMimeType, newTask));
        }
        // Sorting uses resolverKey and openMimeType, so the list order can depend on saved choices
        // for this key.
        resolveList = resolver.queryResolves(true, false, shareIntents);
        if (resolveList != null) {
            resolver.sortIntents(context, uri, resolverKey, openMimeType, resolveList);
        }
        // With no match the caller is told, and setShowsDialog(false) stops an empty dialog from
        // being shown before dismiss.
        if (resolveList == null || resolveList.size() == 0) {
            notifyIntentNotResolved();
            setShowsDialog(false);
            dismiss();
            return;
        } else if (resolveList.size() == 1 && !showChooser) {
            Intent intent = buildItemIntent(resolveList.get(0), false, true, CompatibilitySettings.isCompatibilityModeEnabled(context));
            if (intent != null) {
                onIntentResolved(intent);
                setShowsDialog(false);
                dismiss();
            }
        }
    }

    /**
     * Relies on resolveList and the fields set by onAttach and loadArguments having run first.
     */
    @Override
    public Dialog createDialog() {
        final FragmentActivity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        adapter = new ResolverAdapter(context, resolver, resolveList);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_resolver, null, false);
        listView = (ListView) view.findViewById(R.id.list);
        adapter.setHideCompatIndicator(CompatibilitySettings.isCompatibilityModeEnabled(context));
        listView.setAdapter(adapter);

        // Pre-checks the saved default row; if the component appears more than once, the last
        // match sets checkedPosition.
        hasSavedDefault = false;
        if (!showChooser) {
            ComponentName compName = CompatibilitySettings.getDefaultComponent(context, resolverKey, openMimeType, uri.getScheme());
            if (compName != null) {
                for (int i = 0; i < resolveList.size(); i++) {
                    if (compName.equals(resolveList.get(i).component)) {
                        hasSavedDefault = true;
                        listView.setItemChecked(i, true);
                        checkedPosition = i;
                    }
                }
            }
        }
        // Listeners are attached in onShow instead, which replaces the dialog's own handler so a
        // click that shows the install dialog does not close the chooser.
        builder.setNegativeButton(R.string.activity_resolver_use_once, null);
        builder.setPositiveButton(R.string.activity_resolver_use_always, null);
        builder.setTitle(R.string.menu_open_with);
        builder.setCancelable(true);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // "Always": saves per-scheme targets; an out-of-range checked position is reported
                // and the click does nothing.
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View v) {

                        if (getContext() == null) {
                            return;
                        }
                        // Reads the list's checked row, not the checkedPosition field it shadows.
                        int checkedPosition = listView.getCheckedItemPosition();
                        if (checkedPosition < 0 || checkedPosition >= adapter.getCount()) {
                            ErrorReport report = Reporter.newReport();
                            report.markError();
                            report.setMessage("RESOLVE DIALOG INEXT OUT OF BOUND");
                            report.setDetails("pos:" + checkedPosition);
                            report.send();
                            return;
                        }

                        Intent intent = buildItemIntent(adapter.getItem(checkedPosition), true, false, CompatibilitySettings.isCompatibilityModeEnabled(context));
                        if (intent != null) {
                            onIntentResolved(intent);
                            dismiss();
                        } else {
                            showInstallPluginDialog();
                        }
                    }
                });

                // "Use once": saves the default component with the smaller usage increment but no
                // per-scheme targets.
                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (getContext() == null) {
                            return;
                        }
                        int selectedPosition = listView.getCheckedItemPosition();
                        Intent intent = buildItemIntent(adapter.getItem(selectedPosition), true, true, CompatibilitySettings.isCompatibilityModeEnabled(context));
                        if (intent != null) {
                            onIntentResolved(intent);
                            dismiss();
                        } else {
                            showInstallPluginDialog();
                        }
                    }
                });

                // Both buttons start enabled only when a saved default was pre-checked.
                if (!hasSavedDefault) { setButtonsEnabled(dialog, false); } else { setButtonsEnabled(dialog, true); }
            }
        });

        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int which, long i) {
                onItemChosen(which, ClickType.NORMAL);
            }
        });
        // A long press checks the row and opens the app's system details screen; a missing screen
        // shows a toast, and returning true consumes the press.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int which, long id) {
                if (getActivity() == null) {
                    return false;
                }
                onItemChosen(which, ClickType.LONG);
                Intent intent = FileIntents.createAppDetailsIntent(adapter.getItem(which).component.getPackageName());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        return dialog;
    }

    /**
     * Must run before loadArguments and createDialog, which read every field set here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fileUriPluginEnabled = AppSettings.isFileUriPluginEnabled();

        this.resolver = new IntentResolver(context);
        Bundle args = getArguments();
        mimeType = args.getString("MIME_TYPE");
        conditionType = (LaunchTarget.LaunchType) args.getSerializable("CONDITION");
        openMimeType = args.getString("OPEN_MIME_TYPE");
        uri = args.getParcelable("URI");
        showChooser = args.getBoolean("SHOW_CHOOSER");
        newTask = args.getBoolean("NEW_TASK");

        // Derived from the original Uri and kept fixed for the whole dialog.
        schemeType = getSchemeType(uri);

        extension = PathUtils.getExtensionLowerSimple(uri.getPath());
        canSetDefault = canSetDefault(mimeType, extension);
        resolverKey = CompatibilitySettings.getResolverKey(mimeType, extension);
    }

    private void openDefaultsSettings() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), DefaultsSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * This fragment is set as the target so the install dialog's buttons arrive at onPositive and
     * onNegative.
     */
    private void showInstallPluginDialog() {
        ButtonsDialog ButtonDialog = ButtonsDialog.newInstance(0, R.string.msg_need_file_uri_plugin, R.string.menu_install, android.R.string.cancel, true);
        ButtonDialog.setTargetFragment(this, 0);
        DisplayUtils.showDialog(getParentFragmentManager(), ButtonDialog, "fileuri", true);
    }

    /**
     * Opens the plugin's store page; with no store app to handle the market Uri a toast is shown.
     */
    @Override
    public void onPositive(ButtonsDialog dialog) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alphainventor.plugin.fileuri"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNegative(ButtonsDialog dialog) {

    }

    /**
     * Back presses and outside taps arrive here; dismiss calls made by this class do not, so they
     * never report a cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyResolveCancelled();
    }

    private void notifyResolveCancelled() {
        LOG.fine("onIntentResolveCancelled");

        if (getTargetFragment() instanceof ResolverCallback) {
            ((ResolverCallback) getTargetFragment()).onResolveCancelled();
        }
    }

    /**
     * Refreshes the warnings after returning from the settings screen, where compatibility mode
     * may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setHideCompatIndicator(CompatibilitySettings.isCompatibilityModeEnabled(getContext()));
        }
    }

    /**
     * Saves only when there is an extension or the Uri passes isGoogleDriveUri; otherwise an error
     * is reported and nothing is stored.
     */
    private void saveChoice(Context context, String mimeType, LaunchTarget.LaunchType conditionType, String scheme, String openMimeType, String extension, ComponentName compName, boolean useFileUriPlugin, boolean isHtmlMime) {

        if (!TextUtils.isEmpty(extension) || isGoogleDriveUri(mimeType, uri)) {
            String openKey = CompatibilitySettings.getResolverKey(mimeType, extension);
            LaunchTarget h = LaunchTarget.create(conditionType, scheme, openMimeType, extension, compName, useFileUriPlugin);
            CompatibilitySettings.saveLaunchTarget(context, openKey, h, isHtmlMime);
        } else {
            ErrorReport report = Reporter.newReport();
            report.markError();
            report.setMessage("RESOLVER INVALID EXTENSION");
            report.setDetails("mimetype:" + mimeType + ",uri:" + uri);
            report.send();
        }
    }
}
