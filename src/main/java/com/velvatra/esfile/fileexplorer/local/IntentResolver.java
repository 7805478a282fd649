/*
 * Finds the activities that can handle a set of intents, groups them into one ResolvedIntent per
 * component, loads their icons and orders them for display. queryResolves asks the package manager
 * about each intent, filters out unsuitable results and passes the rest to addResolves, which
 * merges results for an activity already in the list. sortIntents then orders that list with
 * IntentComparator. The package sets used to classify components are static, shared by all
 * instances, and filled together by initSets on the first check that finds its set null.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.CompatibilitySettings;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class IntentResolver {
    private static final Logger logger = Logger.getLogger("FileManager.IntentResolver");

    /**
     * Starts empty in initSets, so isIgnoredPackage returns false for every component.
     */
    private static HashSet<String> ignoredPackages;
    private static HashSet<String> documentViewerPackages;
    private static HashSet<String> editorPackages;
    private static HashSet<ComponentName> launchActivities;

    Context appContext;
    PackageManager packageManager;
    /**
     * Handed to getDrawableForDensity so app icons come from the launcher's large-icon resources.
     */
    int launcherIconDensity;

    /**
     * Keeps the application context rather than the one passed in, and reads the launcher icon
     * density once.
     */
    public IntentResolver(Context context) {
        appContext = context.getApplicationContext();
        packageManager = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        launcherIconDensity = am.getLauncherLargeIconDensity();
    }

    /**
     * getIntent(0) cannot fail on an empty entry because every ResolvedIntent receives an intent
     * in its constructor.
     */
    public static boolean isVisible(ResolvedIntent i) {
        return !i.hidden && FileIntents.isFileUri(i.getIntent(0).getData());
    }

    /**
     * Fills all four sets at once, so the first call to any check method also prepares the others;
     * launchActivities holds this app's own launch activity under its package name.
     */
    private static void initSets(Context appContext) {
        ignoredPackages = new HashSet<String>();

        documentViewerPackages = new HashSet<String>();
        documentViewerPackages.add("com.google.android.apps.pdfviewer");
        documentViewerPackages.add("com.google.android.apps.docs");

        editorPackages = new HashSet<String>();
        editorPackages.add("com.foxdebug.acodefree");
        editorPackages.add("com.foxdebug.acode");

        launchActivities = new HashSet<ComponentName>();
        launchActivities.add(new ComponentName(appContext.getPackageName(),
                "com.velvatra.esfile.fileexplorer.activity.LaunchActivity"));
    }

    /**
     * addResolves uses this to keep this app's launch activity out of the results.
     */
    public static boolean isLaunchActivity(Context context, ComponentName component) {
        if (launchActivities == null) initSets(context);
        return launchActivities.contains(component);
    }


    public static boolean isIgnoredPackage(Context context, ComponentName component) {
        if (ignoredPackages == null) initSets(context);
        return ignoredPackages.contains(component.getPackageName());
    }

    public static boolean isDocumentViewer(Context context, ComponentName component) {
        if (documentViewerPackages == null) initSets(context);
        return documentViewerPackages.contains(component.getPackageName());
    }

    public static boolean isEditorPackage(Context context, ComponentName component) {
        if (editorPackages == null) initSets(context);
        return editorPackages.contains(component.getPackageName());
    }

    /**
     * Matches on the activity's package name and class name.
     */
    private static boolean isSameActivity(ResolveInfo info, ResolvedIntent intent) {
        ActivityInfo a = info.activityInfo;
        return a.packageName.equals(intent.component.getPackageName()) &&
                a.name.equals(intent.component.getClassName());
    }

    /**
     * Each ResolveInfo joins the first existing entry for the same activity, adding this intent to
     * it; otherwise a new entry is created. Only entries present before the call are searched,
     * because NL is read once.
     */
    public void addResolves(List<ResolvedIntent> resolveList, Intent intent, List<ResolveInfo> inList) {
        int N = inList.size();
        int NL = resolveList.size();

        for (int i = 0; i < N; i++) {
            ResolveInfo info = inList.get(i);
            boolean found = false;
            for (int j = 0; j < NL; j++) {
                ResolvedIntent ri = resolveList.get(j);
                if (isSameActivity(info, ri)) {
                    ri.addResolve(intent, info);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ComponentName component = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);

                if (!isLaunchActivity(appContext, component)) {
                    resolveList.add(new ResolvedIntent(component, intent, info));
                }
            }
        }

    }

    /**
     * Returns null when res is null or the icon is missing. An index error while loading is
     * reported silently and also returns null, so callers fall back to another icon.
     */
    Drawable loadDrawable(Resources res, int iconId) {
        if (res == null) return null;
        try {
            return res.getDrawableForDensity(iconId, launcherIconDensity);
        } catch (Resources.NotFoundException e) {
        } catch (IndexOutOfBoundsException e) {
            ErrorReport report = Reporter.newReport();
            report.silent();
            report.setMessage("App Launcher Icon Load Error");
            report.setException(e);
            report.send();
        }
        return null;
    }

    /**
     * Returns null when ris is empty, otherwise one list, possibly empty, covering the results for
     * every intent. not requests the matched filters, which the default-category check and
     * hasMimeType read; not2 requests metadata.
     */
    public List<ResolvedIntent> queryResolves(boolean not, boolean not2, List<Intent> ris) {
        List<ResolvedIntent> resolveList = null;
        int N = ris.size();
        for (int i = 0; i < N; i++) {
            Intent ri = ris.get(i);

            int flags = 0;
            if (not) flags |= PackageManager.GET_RESOLVED_FILTER;
            if (not2) flags |= PackageManager.GET_META_DATA;
            // MATCH_ALL also returns filters without the default category, so those are removed by
            // hand below.
            if (AppSettings.useMatchAll()) flags |= PackageManager.MATCH_ALL;
            else flags |= PackageManager.MATCH_DEFAULT_ONLY;

            List<ResolveInfo> inList = packageManager.queryIntentActivities(ri, flags);

            // Walks backwards so remove(k) only shifts entries already visited.
            for (int k = inList.size() - 1; k >= 0; k--) {
                ResolveInfo ri2 = inList.get(k);
                // This check needs ri2.filter, which is present only when the filter was
                // requested; a filter with no category iterator is kept.
                if (AppSettings.useMatchAll() && ri2.filter != null) {
                    Iterator<String> iter = ri2.filter.categoriesIterator();
                    if (iter != null) {
                        boolean defaultFound = false;
                        while (iter.hasNext()) {
                            String val = iter.next();
                            if (Intent.CATEGORY_DEFAULT.equals(val)) defaultFound = true;
                        }
                        if (!defaultFound) {
                            inList.remove(k);
                            continue;
                        }
                    }
                }
                // Activities that are not exported or are disabled are dropped in either matching
                // mode.
                if (ri2.activityInfo != null) {
                    if (!ri2.activityInfo.exported || !ri2.activityInfo.isEnabled())
                        inList.remove(k);
                }
            }

            if (inList != null) {
                if (resolveList == null) resolveList = new ArrayList<ResolvedIntent>();
                addResolves(resolveList, ri, inList);
            }
        }
        return resolveList;
    }

    /**
     * Tries the icon named for resolvePackageName, then the icon resource from the activity's own
     * package, both at the launcher density, then the application icon. A missing package skips
     * both resource attempts, since they share one try block, and goes straight to the application
     * icon. Null comes back only when there is no activity or application info.
     */
    public Drawable getIcon(ResolveInfo resolveInfo) {
        Drawable d = null;

        try {
            String packageName = resolveInfo.resolvePackageName;

            if (packageName != null && resolveInfo.icon != 0) {
                d = loadDrawable(packageManager.getResourcesForApplication(
                        packageName), resolveInfo.icon);
                if (d != null) {
                    return d;
                }
            }

            final int iconRes = resolveInfo.getIconResource();

            if (iconRes != 0 && resolveInfo.activityInfo != null) {
                d = loadDrawable(packageManager.getResourcesForApplication(
                        resolveInfo.activityInfo.packageName), iconRes);
                if (d != null) {
                    return d;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.severe("Couldn't find resources for package");
        }

        if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null) {
            return resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager);
        }

        return null;
    }

    /**
     * Built once per sort from the file Uri, action and MIME type. Each later key is consulted
     * only when every earlier one ties, and only the first ResolveInfo of each entry is compared.
     * A full tie returns 0, so the stable sort keeps the query order.
     */
    class IntentComparator implements Comparator<ResolvedIntent> {
        boolean isContentUri;
        Map<String, ?> userPrefs;
        ComponentName defaultComponent;
        String mimeType;

        /**
         * Usage counts and the default component are read from settings once here, not on each
         * comparison; the default is looked up by action, type and scheme.
         */
        IntentComparator(Context context, Uri fileUri, String action, String type) {
            isContentUri = FileIntents.isSupportedScheme(fileUri);
            userPrefs = CompatibilitySettings.getUsageCounts(context);
            mimeType = type;

            defaultComponent = CompatibilitySettings.getDefaultComponent(context, action, type, fileUri.getScheme());
        }

        @Override
        public int compare(ResolvedIntent left, ResolvedIntent right) {
            ResolveInfo lefti = left.getResolveInfo(0);
            ResolveInfo righti = right.getResolveInfo(0);

            // The default component always has higher precedence
            if (defaultComponent != null) {
                boolean rdef = defaultComponent.equals(right.component);
                boolean ldef = defaultComponent.equals(left.component);
                if (ldef != rdef) {
                    return (ldef ? -1 : 1);
                }
            }


            // Then a match on host, port or path has higher priority
            if (isContentUri) {
                boolean isLightColsSpec = isFlagInRange(lefti.match);
                boolean isRightColsSpec = isFlagInRange(righti.match);

                if (isLightColsSpec != isRightColsSpec)
                    return (isLightColsSpec ? -1 : 1);
            }

            // Then own app has higher precedence
            boolean isOwn = isOwnPackage(left.component);
            if (isOwn != isOwnPackage(right.component))
                return isOwn ? -1 : 1;

            // Then a filter that lists the MIME type comes first
            boolean isMatched = hasMimeType(lefti);
            if (isMatched != hasMimeType(righti))
                return isMatched ? -1 : 1;

            // Then order by usage count
            Object ll = userPrefs.get(left.component.flattenToString());
            Object rr = userPrefs.get(right.component.flattenToString());
            // A missing or non-numeric count is treated as 0.
            int lefts = (ll instanceof Number) ? ((Number) ll).intValue() : 0;
            int rights = (rr instanceof Number) ? ((Number) rr).intValue() : 0;
            // Right minus left puts higher counts first: left 5 and right 2 give -3, so left sorts
            // earlier.
            int diff = rights - lefts;
            if (diff != 0) return diff;

            return 0;
        }

        /**
         * Exact package-name comparison.
         */
        final boolean isOwnPackage(ComponentName component) {
            return "com.velvatra.esfile.fileexplorer".equals(component.getPackageName());
        }

        final boolean hasMimeType(ResolveInfo d) {
            if (d.filter == null) return false;

            int N = d.filter.countDataTypes();
            for (int i = 0; i < N; i++) {
                String type = d.filter.getDataType(i);
                if (type != null && type.equals(mimeType)) return true;
            }

            return false;
        }

        /**
         * Keeps bits 16 to 27 of the match value and drops the low 16 bits: 0x408000 masks to
         * 0x400000 and passes, 0x608000 masks to 0x600000 and fails.
         */
        final boolean isFlagInRange(int targetRes) {
            int mask = targetRes & 0xFFF0000;
            return mask >= 0x300000 && mask <= 0x500000;
        }

    }

    /**
     * A comparator that breaks the sort contract makes Collections.sort throw
     * IllegalArgumentException. It is caught and reported, so the method returns normally and the
     * list may be left unsorted.
     */
    public void sortIntents(Context context, Uri fileUri, String action, String type, List<ResolvedIntent> intents) {
        IntentComparator c = new IntentComparator(context, fileUri, action, type);
        try {
            Collections.sort(intents, c);
        } catch (IllegalArgumentException e) {
            ErrorReport report = Reporter.newReport();
            report.setMessage("IntentResolver Comparator");
            report.setException(e);
            report.send();
        }
    }

    /**
     * Collects every intent one activity can handle; intents and resolveInfos are index-aligned,
     * each pair coming from one addResolve call.
     */
    public static final class ResolvedIntent {
        public final ComponentName component;

        private final List<Intent> intents = new ArrayList<Intent>();
        private final List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();

        private CharSequence label;
        private boolean httpLink;
        private boolean hidden;
        private boolean httpPreferred;

        public ResolvedIntent(ComponentName component, Intent intent, ResolveInfo ri) {
            this.component = component;
            addResolve(intent, ri);
            // Only the exact "http" scheme of the first intent marks the entry as an HTTP link and
            // preferred; "https" does not.
            if (intent.getData() != null && "http".equals(intent.getData().getScheme())) {
                httpLink = true;
                httpPreferred = true;
            }
        }

        public void addResolve(Intent intent, ResolveInfo ri) {
            intents.add(intent);
            resolveInfos.add(ri);
        }

        public int getIntentCount() {
            return intents.size();
        }

        /**
         * Negative positions give null, and positions past the end throw.
         */
        public Intent getIntent(int location) {
            if (location < 0) return null;
            return intents.get(location);
        }

        /**
         * Loaded once from the first ResolveInfo and then cached.
         */
        public CharSequence getLabel(PackageManager pm) {
            if (label == null && resolveInfos.size() > 0) {
                label = resolveInfos.get(0).loadLabel(pm);
            }
            return label;
        }

        public ResolveInfo getResolveInfo(int location) {
            if (location < 0) return null;
            return resolveInfos.get(location);
        }

        public boolean isHttpPreferred() {
            return httpPreferred;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHttpLink(boolean httpLink) {
            this.httpLink = httpLink;
        }

        public boolean isHttpLink() {
            return httpLink;
        }
    }


}
