package com.velvatra.esfile.fileexplorer.remote;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.ShortcutActivity;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.provider.MyFileProvider;
import com.velvatra.esfile.fileexplorer.service.FileServerListener;
import com.velvatra.esfile.fileexplorer.service.HttpServerService;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;
import com.velvatra.esfile.fileexplorer.user.CompatibilitySettings;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FileIntents {
    private final static Logger LOG = Logger.getLogger("FileManager.FileIntent");

    /**
     * Cached answer to whether the plugin package is installed; null means not yet checked, and
     * resetFileUriPluginCache puts it back to null so the next query repeats the check. It is not
     * synchronized, so concurrent first calls may each run the check.
     */
    private static Boolean fileUriPluginAvailable;
	
    /**
     * Opens the main activity with the analysis action and identifies the location through two
     * extras: its type name and its key.
     */
    public static Intent createAnalysisIntent(Context context,
			StorageLocation location) {
		Intent intent = createMainIntent(context,
				"com.velvatra.esfile.fileexplorer.OPEN_ANALYSIS", null);
		intent.putExtra("LOCATION_NAME", location
				.getType().getName());
		intent.putExtra("LOCATION_KEY",
				location.getKey());
		return intent;
	}
	
	/**
	 * Same result as resolveContentUri and resolveShareUri: all three pass oldDocumentAccess as
	 * false.
	 */
	public static Uri resolveItemUri(FileItem file) {
		return resolveItemUriWithFlag(file, false);
	}
	
	/**
	 * True if a file-scheme Uri appears in the data, in the "output" extra, or in EXTRA_STREAM (as
	 * a single Uri or an ArrayList of Uris). createSafeChooser uses this to decide whether any
	 * rewriting is needed.
	 */
	private static boolean hasFileUri(Intent intent) {
		Uri uri = intent.getData();
		if (uri!= null && "file".equals(uri.getScheme())) {
			return true;
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Object output = extras.get("output");
			if (output instanceof Uri) {
				if ("file".equals(((Uri) output).getScheme())) {
					return true;
				}
			}
			
			Object extra_stream = extras.get(Intent.EXTRA_STREAM);
			if (extra_stream instanceof Uri) {
				if ("file".equals(((Uri) extra_stream).getScheme())) {
					return true;
				}
			} else if (extra_stream instanceof ArrayList<?>) {
				// Elements are treated as Uris without checking each one.
				List<Uri> extra_stream_list = (List<Uri>) extra_stream;
				for(Uri stream_uri: extra_stream_list) {
					if ("file".equals((stream_uri.getScheme()))) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isContentUri(Uri uri) {
		return uri!= null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
	}

	public static boolean isFileUri(Uri uri) {
		return uri!= null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
	}
	
	/**
	 * The first call runs the package check and caches the result; later calls return the cached
	 * value until resetFileUriPluginCache clears it.
	 */
	public static boolean isFileUriPluginInstalled(Context context) {
		if (fileUriPluginAvailable == null) {
			fileUriPluginAvailable = DisplayUtils.isPackageInstalled(context,
					"com.alphainventor.plugin.fileuri");
		}
		return fileUriPluginAvailable.booleanValue();
	}
	
	public static boolean isHtmlMimeType(String mimeType) {
		return "html".equals(mimeType);
	}
	
	public static boolean isLocalHttpIntent(Intent intent) {
		return intent!= null && intent.getData() != null
				&& "127.0.0.1".equals(intent.getData().getHost())
				&& "http".equals(intent.getData().getScheme());
	}
	
	/**
	 * Checks only explicit intents against two fixed package names; an intent with no component
	 * returns false.
	 */
	public static boolean isMxPlayerIntent(Intent intent) {
		if (intent.getComponent() == null) {
			return false;
		}
		if ("com.mxtech.videoplayer.ad"
				.equals(intent.getComponent().getPackageName())) {
			return true;
		}
		if ("com.mxtech.videoplayer.pro".equals(intent.getComponent()
				.getPackageName())) {
			return true;
		}
		return false;
	}

    /**
     * The scheme test is delegated to FileUtils.isHttpScheme; a null Uri gives false.
     */
    public static boolean isSupportedScheme(Uri uri) {
        if (uri == null) {
            return false;
        }
        return FileUtils.isHttpScheme(uri.getScheme());
    }
	
	/**
	 * Re-targets the incoming request at MainActivity. SINGLE_TOP and CLEAR_TOP reuse an existing
	 * instance, and FORWARD_RESULT passes the result target along so the original caller gets the
	 * result. The action is copied even when null, type and extras only when present, and the data
	 * Uri is not copied.
	 */
	public static void relaunchMainWithIntent(Context context, Intent intent,
			String callingPackage) {
		Intent iMain = new Intent(context, MainActivity.class);
		iMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_FORWARD_RESULT
				| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

		iMain.setAction(intent.getAction());
		if (intent.getType() != null) {
			iMain.setType(intent.getType());
		}

		if (intent.getExtras() != null) {
			iMain.putExtras(intent.getExtras());
		}

		if (callingPackage != null) {
			iMain.putExtra("com.velvatra.plugin.extra.CALLING_PACKAGE",
					callingPackage);
		}

		context.startActivity(iMain);
	}
	
	public static void startSaveFile(Context context) {
		context.startActivity(createMainIntent(context,
				"com.velvatra.esfile.fileexplorer.SAVE_FILE", null));
	}

	public static void startOpenFile(Context context, Uri uri) {
		context.startActivity(createMainIntent(context,
				"com.velvatra.esfile.fileexplorer.OPEN_FILE", uri));
	}
	
	public static void startMainActivity(Context context) {
		context.startActivity(createMainIntent(context, null, null));
	}
	
    public static void setAsAppItem(Context context, AppItem appItem) {
        String type = appItem.getMimeType();
        Uri uri = FileIntents.getAppItemUri(appItem);
        FileIntents.startSetAs(context, type, uri);
    }

	public static void setAsFile(Context context, String type, File file) {
		startSetAs(context, type, toLocalUri(file));
	}
	
	public static void setAsFileItem(Context context, FileItem fileItem) {
		String type = fileItem.getMimeType();
		File file = fileItem.getFile();
		setAsFile(context, type, file);
	}
	
	/**
	 * A null or blank type falls back to application/octet-stream. The type is also sent in a
	 * "mimeType" extra. If no activity can take the chooser, a long toast is shown instead of an
	 * exception escaping.
	 */
	private static void startSetAs(Context context, String type,Uri uri) {
		if (type == null || type.trim().length() == 0) {
			type = "application/octet-stream";
		}
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri, type);
		intent.putExtra("mimeType", type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent = createSafeChooser(context, intent, context.getString(R.string.set_as));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG)
					.show();
		}
	}
	
    public static void shareAppItem(Context context, AppItem appItem) {
        String mime_type = appItem.getMimeType();
        Uri uri = FileIntents.getAppItemUri(appItem);
        FileIntents.shareUri(context, mime_type, uri);
    }
 
	public static void shareFileItem(Context context, FileItem file) {
		shareFile(context, file.getMimeType(), file.getFile());
	}
	
	public static void shareUri(Context context,String mimeType, Uri uri) {
		shareUriWithText(context, mimeType, uri, null, null);
	}
	
	/**
	 * Builds an ACTION_SEND intent. On Lollipop and later it opens as a new document; on older
	 * versions it uses CLEAR_WHEN_TASK_RESET. Subject and text extras are added only when
	 * non-null, and a blank mime type becomes application/octet-stream.
	 */
	public static void shareUriWithText(Context context,String mimeType, Uri uri,
			String subject, String description) {
		
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (description != null) {
			intent.putExtra(Intent.EXTRA_TEXT, description);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (mimeType == null || mimeType.trim().length() == 0) {
			mimeType = "application/octet-stream";
		}
		intent.setType(mimeType);
		intent = createSafeChooser(context, intent, context.getString(R.string.dialog_title_share));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	public static void shareFile(Context context, String mimeType,File file) {
		shareUri(context, mimeType, toLocalUri(file));
	}
	
	/**
	 * Each item is cast to LocalFileInfo to get its java file, so the list must hold only local
	 * files. The shared type comes from FileUtils.commonMimeType over all the items.
	 */
	public static void shareMultipleFiles(Context context, List<FileItem> fileItems) {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> list = new ArrayList<Uri>();
		for (FileItem f : fileItems) {
			Uri uri = toLocalUri(((LocalFileInfo) f).getJavaFile());
			list.add(uri);
		}
		intent.putExtra(Intent.EXTRA_STREAM, list);
		
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String type = FileUtils.commonMimeType(fileItems);
		intent.setType(type);
		intent = createSafeChooser(context, intent, context.getString(R.string.dialog_title_share));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG)
					.show();
		} catch (RuntimeException e) {
			Toast.makeText(context, R.string.error, Toast.LENGTH_LONG)
					.show();
			ErrorReport report = Reporter.newReport();
			report.setTitle("MultipleShare TransactionTooLarge?");
			report.setException(e);
			report.addInfo("FILE NUMBER:" + list.size());
			report.send();
		}
	}
	
	public static void resetFileUriPluginCache() {
		fileUriPluginAvailable = null;
	}
	
	/**
	 * Packs an intent into extras of a new intent aimed at the plugin package and action. Data
	 * string, type, action, flags (only when nonzero) and extras are copied when present. Package
	 * and class come from the component if there is one; otherwise only the package set on the
	 * intent is copied.
	 */
	public static Intent toFileUriPluginIntent(Intent intent) {
		Intent newIntent = new Intent();
		newIntent.setPackage("com.alphainventor.plugin.fileuri");
		newIntent
				.setAction("com.velvatra.plugin.action.LAUNCH_FILE_URI");
		if (intent.getData() != null) {
			newIntent.putExtra("com.velvatra.plugin.extra.DATA",
					intent.getDataString());
		}
		if (intent.getType() != null) {
			newIntent.putExtra("com.velvatra.plugin.extra.TYPE",
					intent.getType());
		}

		if (intent.getAction() != null) {
			newIntent.putExtra("com.velvatra.plugin.extra.ACTION",
					intent.getAction());
		}

		if (intent.getComponent() != null) {
			newIntent.putExtra(
					"com.velvatra.plugin.extra.PACKAGE_NAME", intent
							.getComponent().getPackageName());
			newIntent.putExtra(
					"com.velvatra.plugin.extra.CLASS_NAME", intent
							.getComponent().getClassName());
		} else if (intent.getPackage() != null) {
			newIntent.putExtra(
					"com.velvatra.plugin.extra.PACKAGE_NAME",
					intent.getPackage());
		}

		if (intent.getFlags() != 0) {
			newIntent.putExtra("com.velvatra.plugin.extra.FLAGS",
					intent.getFlags());
		}

		if (intent.getExtras() != null) {
			newIntent.putExtra("com.velvatra.plugin.extra.EXTRAS",
					intent.getExtras());
		}
		return newIntent;
	}
	
	// Replaces file:// uris in data, output and stream extras with provider uris
	private static Intent toFileProviderIntent(Context context, Intent intent) {
		// Works on a copy, so the caller's intent keeps its original file Uris.
		Intent newIntent = new Intent(intent);

		Uri uri = intent.getData();
		Bundle extras = intent.getExtras();
		if (isFileUri(uri)) {
			File f = new File(uri.getPath());
			uri = getProviderUri(context, f);
			// setDataAndType is used with the old type because setData alone would clear the
			// intent's type.
			newIntent.setDataAndType(uri, intent.getType());
			LOG.fine("convert intent data :" + uri);
		}

		if (extras != null) {
			Object output = extras.get("output");
			if (output instanceof Uri) {
				uri = (Uri) output;
				if (isFileUri(uri)) {
					File f = new File(uri.getPath());
					uri = getProviderUri(context, f);
					newIntent.putExtra("output", uri);
					LOG.fine("convert extra output :" + uri);
				}
			}

			Object extra_stream = extras.get(Intent.EXTRA_STREAM);
			if (extra_stream instanceof Uri) {

				uri = (Uri) extra_stream;
				if (isFileUri(uri)) {
					File f = new File(uri.getPath());
					uri = getProviderUri(context, f);
					newIntent.putExtra(Intent.EXTRA_STREAM, uri);
					LOG.fine("convert extra stream :" + uri);
					// When ClipData is enabled, the converted Uri is also placed in ClipData,
					// where the intent's grant flags cover it.
					if (AppSettings.isClipDataEnabled()) {
						ClipData clipData = ClipData.newUri(
								context.getContentResolver(), "", uri);
						newIntent.setClipData(clipData);
					}
				}
			} else if (extra_stream instanceof ArrayList<?>) {
				List<Uri> extra_stream_list = (List<Uri>) extra_stream;
				ArrayList<Uri> new_extra_stream_list = new ArrayList<Uri>();
				List<Uri> uris = new ArrayList<Uri>();
				for (Uri stream_uri : extra_stream_list) {
					if ("file".equals(stream_uri.getScheme())) {
						File f = new File(stream_uri.getPath());
						Uri newUri = getProviderUri(context, f);
						new_extra_stream_list.add(newUri);
						uris.add(newUri);
					} else {
						new_extra_stream_list.add(stream_uri);
					}
				}
				LOG.fine("convert extra stream : list uri");
				newIntent.putExtra(Intent.EXTRA_STREAM, new_extra_stream_list);

				if (AppSettings.isClipDataEnabled()) {
					ClipData clipData = ClipData.newUri(
							context.getContentResolver(), "", uris.get(0));
					if (uris.size() > 1) {
						for (int i = 1; i < uris.size(); i++) {
							clipData.addItem(new ClipData.Item(uris.get(i)));
						}
					}
					newIntent.setClipData(clipData);
				}
			}
		}
		return newIntent;
	}
	
	/**
	 * The data Uri has the form package:<packageName>, which points the system settings screen at
	 * that app's details page.
	 */
	public static Intent createAppDetailsIntent(String packageName) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", packageName, null);

		intent.setData(uri);
		return intent;
	}
	
	/** The app's page in the store. */
	public static Intent createStoreIntent(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	public static Intent createEditIntent(Context context, LocalFileInfo file) {
		Uri uri = toLocalUri(file.getFile());
		Intent intent = createEditIntentForUri(uri, file.getMimeType(), true);
		intent = createSafeChooser(context, intent, context.getString(R.string.menu_edit));
		return intent;
	}
	
	/**
	 * EXTRA_OUTPUT points at the same Uri as the data, and both read and write grants are added so
	 * an editor can save back to it. directAccess only adds NEW_TASK.
	 */
	public static Intent createEditIntentForUri(Uri uri, String mimeType,
			boolean directAccess) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(uri, mimeType);
		if (directAccess) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}
	
	/**
	 * Three cases. First, if the provider is disabled or the intent has no file Uri, it returns a
	 * plain chooser. Second, if compatibility mode is on and plugin intents are supported, it
	 * wraps the chooser itself (not the inner intent) for the plugin. Third, otherwise it rewrites
	 * the file Uris to provider Uris and then builds the chooser.
	 */
	private static Intent createSafeChooser(Context context, Intent intent,
			CharSequence title) {
		Intent newIntent = null;
		if (!AppSettings.isFileProviderEnabled() || !hasFileUri(intent)) {
			LOG.fine("Safe Intent : File Uri");
			newIntent = Intent.createChooser(intent, title);
		} else if (CompatibilitySettings.isCompatibilityModeEnabled(context)
				&& AppSettings.supportsPluginIntent()) {
			newIntent = toFileUriPluginIntent(Intent.createChooser(intent, title));
			LOG.fine("Safe Intent : File Uri Plugin");
		} else {
			newIntent = Intent.createChooser(toFileProviderIntent(context, intent), title);
			LOG.fine("Safe Intent : File Provider Uri");
		}
		return newIntent;
	}
	
	/**
	 * Provider Uris are forced when forceProvider is set, or when multi-Uri is supported and more
	 * than one file is passed. Otherwise getShareUriCompat decides per file. For example, one file
	 * with forceProvider false and the file provider disabled gives a raw file Uri. The returned
	 * intent has no action, and null Uris are skipped.
	 */
	public static Intent createMultipleShareIntent(Context context, boolean forceProvider, String targetPackage, List<FileItem> files) {

		List<Uri> uris = new ArrayList<Uri>();
		boolean provider;
		if (forceProvider || (AppSettings.supportsMultiUri() && files.size() > 1)) {
			provider = true;
		} else {
			provider = false;
		}

		for(FileItem item: files) {
			Uri uri;
			if (provider) {
				uri = getProviderUri(context, item.getFile());
			} else {
				uri = getShareUriCompat(context, item.getFile());
			}
			if (uri != null) {
				uris.add(uri);
				// An explicit grant is made to targetPackage only for provider Uris. A failed
				// grant is ignored and the Uri is still included.
				if (!TextUtils.isEmpty(targetPackage)) {
					if (MyFileProvider.isProviderUri(uri)) {
						try {
							context.grantUriPermission(
									targetPackage,
									uri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// The prefix grant extends the permission to Uris that begin with each granted path.
		if (AppSettings.isPrefixGrantRequired()) {
			intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		}

		// With one Uri it becomes the data. With several, they all go into ClipData when
		// multi-clip is supported; otherwise only the first is set as data. With none, the intent
		// carries no Uri.
		if (uris.size() == 1) {
			intent.setData(uris.get(0));
		} else if (uris.size() > 1) {
			if (AppSettings.isMultiClipSupported()) {
				ClipData clipData = ClipData.newUri(
						context.getContentResolver(), "", uris.get(0));
				if (uris.size() > 1) {
					for (int i = 1; i < uris.size(); i++) {
						clipData.addItem(new ClipData.Item(uris.get(i)));
					}
				}
				intent.setClipData(clipData);
			} else {
				intent.setData(uris.get(0));
			}
		}
		return intent;
		
	}
	
	/**
	 * The shortcut carries the item's Uri string as data and an IS_DIRECTORY flag for
	 * ShortcutActivity to read.
	 */
	public static Intent createShortcutIntent(Context context, FileItem file) {
		Intent shortcutIntent = new Intent(context, ShortcutActivity.class);
		shortcutIntent.setAction("com.velvatra.esfile.fileexplorer.OPEN_SHORTCUT");
		shortcutIntent.setData(Uri.parse(file.getUri()));
		shortcutIntent.putExtra("IS_DIRECTORY",
				file.isDirectory());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return shortcutIntent;
	}
	
	public static Intent createFolderShortcutIntent(Context context, StorageLocation location, String path) {
		Intent shortcutIntent = new Intent(context, ShortcutActivity.class);
		shortcutIntent.setAction("com.velvatra.esfile.fileexplorer.OPEN_SHORTCUT");
		// A null or empty path falls back to the location's own path, so the shortcut opens the
		// location itself.
		if (TextUtils.isEmpty(path)) {
			path = location.getPath();
		}
		shortcutIntent.setData(Uri.parse(FileUtils.buildLocationUri(location, path)));
		shortcutIntent.putExtra("IS_DIRECTORY", true);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return shortcutIntent;
	}
	
	public static Intent createViewIntentForPath(String path) {
		Intent iOpen = new Intent(Intent.ACTION_VIEW);
		iOpen.setData(DisplayUtils.toFileUri(path));
		return iOpen;
	}
	
	public static Intent createViewIntent(Uri uri, String mimeType,
			boolean directAccess) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		if (DeviceCapabilities.isInstallSupported() && ("application/vnd.android.package-archive".equalsIgnoreCase(mimeType)) && FileUtils.isContentScheme(uri.getScheme())) {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        }

		if (mimeType != null) {
			intent.setDataAndType(uri, mimeType);
		} else {
			intent.setData(uri);
		}
		if (directAccess) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	public static Uri getAppItemUri(AppItem appItem) {
		return MyFileProvider.getUriForAppItem(appItem);
	} 

	/**
	 * Returns a raw file Uri when the provider is disabled, or when it is enabled but
	 * compatibility mode is on; otherwise it returns a provider Uri. getShareUriCompat differs by
	 * ignoring compatibility mode.
	 */
	public static Uri getShareUri(Context context, File file) {
		Uri uri;
		if (AppSettings.isFileProviderEnabled() && CompatibilitySettings.isCompatibilityModeEnabled(context)) {
			uri = getRawFileUri(file);
		} else if (!AppSettings.isFileProviderEnabled()){
			uri = getRawFileUri(file);
		} else {
			uri = getProviderUri(context, file);
		}
		return uri;
	} 
	
	public static Uri getShareUriCompat(Context context, File file) {
		Uri uri;
		if (!AppSettings.isFileProviderEnabled()){
			uri = getRawFileUri(file);
		} else {
			uri = getProviderUri(context, file);
		}
		return uri;
	} 
	
	/**
	 * An AppItem yields a single provider Uri. Any other item yields two entries in order: the raw
	 * file Uri, then the provider Uri for the same file.
	 */
	public static ArrayList<Uri> getShareUris(Context context, FileItem file) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (file instanceof AppItem) {
			uris.add(FileIntents.getAppItemUri((AppItem) file));
		} else {
			uris.add(FileIntents.toLocalUri(file.getFile()));
			uris.add(FileIntents.getProviderUri(context, file.getFile()));
		}
		return uris;
	}
	
	public static Uri getProviderUri(Context context, File file) {
		return MyFileProvider.getUriForFile(file);
	}
	
	public static Uri getRawFileUri(File file) {
		return Uri.fromFile(file);
	}
	
	public static Uri resolveContentUri(FileItem file) {
		return FileIntents.resolveItemUriWithFlag(file, false);
	}
	
	/**
	 * Placeholder entries are AppItems served by the provider. Virtual entries are LocalFileInfo:
	 * a document-backed file gets a provider Uri if it is openable or oldDocumentAccess is true,
	 * and a raw file Uri otherwise. Any other item hits AssertHelper.fail and gets null.
	 */
	public static Uri resolveItemUriWithFlag(FileItem fileItem,
			boolean oldDocumentAccess) {
		if (FileUtils.isPlaceholderEntry(fileItem)) {
			return MyFileProvider.getUriForAppItem((AppItem) fileItem);
		} else if (FileUtils.isVirtualEntry(fileItem)) {
			LocalFileInfo localFile = (LocalFileInfo) fileItem;
			Uri uri;
			if (localFile.isDocumentUri()
					&& (oldDocumentAccess || localFile.isOpenable())) {
				uri = MyFileProvider.getUriForFileItem(localFile);
			} else {
				uri = Uri.fromFile(fileItem.getFile());
			}
			return uri;
		}
		AssertHelper.fail();
		return null;
	}
	
	public static Uri toLocalFileUri(File file) {
		return getRawFileUri(file);
	}
	
	public static Uri toLocalUri(File file) {
		return getRawFileUri(file);
	}
	
	/**
	 * Builds an http Uri from the file server's current port and the helper's server path for the
	 * file. It returns null when the path cannot be converted.
	 */
	public static Uri getHttpUri(Context context, File file) {
		int port = FileServerListener.getInstance(context)
				.getPort();
		FileSource helper = FileHelperFactory.getHelperForFile(file);
		Uri uri;
		try {
			String path = helper.toServerPath(file.getPath());
			uri = HttpServerService.buildUri(port, path);
		} catch (FileSystemException e) {
			return null;
		}
		return uri;
	}

	public static Intent createLauncherIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * NEW_TASK, SINGLE_TOP and CLEAR_TOP bring an existing MainActivity to the front. Action and
	 * data are set only when non-null, so startMainActivity produces a plain launch.
	 */
	public static Intent createMainIntent(Context context, String action,
			Uri data) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (action != null) {
			intent.setAction(action);
		}
		if (data != null) {
			intent.setData(data);
		}
		return intent;
	}

	public static Uri resolveShareUri(FileItem fileItem) {
		return FileIntents.resolveItemUriWithFlag(fileItem, false);
	}
}
