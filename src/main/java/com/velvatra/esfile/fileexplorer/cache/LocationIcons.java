/*
 * Maps each storage location to a label, a tint color, and large and small icon resources, built
 * once in a static initializer, and turns those entries into drawables for the UI. getIconRes and
 * getSmallIconRes read the table but override it for main storage, the SD card and the recycle bin
 * card. The drawable builders call them, then either layer the icon over a background through
 * UiUtils or load it through DensityBitmapCache. getItemIcon picks a folder icon for file items
 * and borrows a location's icon when a folder's name matches its base location's path.
 */
package com.velvatra.esfile.fileexplorer.cache;

import static com.velvatra.esfile.fileexplorer.cache.LocationIcons.ShapeType.CX_SHAPE;
import static com.velvatra.esfile.fileexplorer.cache.LocationIcons.ShapeType.IMAGE;
import static com.velvatra.esfile.fileexplorer.cache.LocationIcons.ShapeType.NONE;
import static com.velvatra.esfile.fileexplorer.cache.LocationIcons.ShapeType.SHAPE;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.HashMap;

public class LocationIcons {

    /**
     * Filled once by the static block. A location that was never put looks up as null: the
     * drawable builders return null for it, while getIconRes, getSmallIconRes and getLabelRes read
     * the entry without a null check.
     */
    static HashMap<StorageLocation, LocationStyle> styles;
    static {
        initStyles();
    }

    /**
     * Argument order of each row is label, tint color, large icon, large icon shape, small icon
     * and small icon shape. A zero large icon makes the drawable builders return null, and the
     * LocationStyle constructor stores CX_SHAPE as IMAGE.
     */
    private static void initStyles() {
        styles = new HashMap<StorageLocation, LocationStyle>();
        // Keys -                          label res          color res    icon res   icon shape      small icon res  small icon shape
        putStyle(StorageLocation.HOME,            new LocationStyle(R.string.location_home,           R.color.shape_home,            R.drawable.icon_home,            CX_SHAPE,   R.drawable.icon_home,             CX_SHAPE));
        // LOCAL and LIBRARY have no tint color, so getShapeDrawable layers their SHAPE icon with
        // colorRes 0.
        putStyle(StorageLocation.LOCAL,           new LocationStyle(R.string.location_local,                0,             R.drawable.v_home_shape_none,    SHAPE,      R.drawable.v_shape_none,          SHAPE));
        putStyle(StorageLocation.MAINSTORAGE,     new LocationStyle(R.string.location_mainstorage,    R.color.shape_main_storage,   R.drawable.icon_main_storage,     CX_SHAPE,      R.drawable.icon_main_storage_s,    CX_SHAPE));
        putStyle(StorageLocation.SDCARD,          new LocationStyle(R.string.location_sdcard,         R.color.shape_sdcard,          R.drawable.icon_sd,              CX_SHAPE,      R.drawable.icon_sd_s,              CX_SHAPE));
        putStyle(StorageLocation.SYSTEM,          new LocationStyle(R.string.location_system,         R.color.shape_system,          R.drawable.icon_folder_system,   CX_SHAPE,      R.drawable.v_shape_system,        CX_SHAPE));
        putStyle(StorageLocation.DOWNLOAD,        new LocationStyle(R.string.location_download,       R.color.shape_download,        R.drawable.icon_folder_download, CX_SHAPE,      R.drawable.icon_folder_download_s, CX_SHAPE));
        putStyle(StorageLocation.CAMERA,          new LocationStyle(R.string.folder_camera,           R.color.shape_camera,          R.drawable.icon_folder_camera,   CX_SHAPE,      R.drawable.icon_folder_camera_s,   CX_SHAPE));
        putStyle(StorageLocation.USBMOUNT,        new LocationStyle(R.string.location_usbstorage,     R.color.shape_usb,             R.drawable.icon_usb_storage,     CX_SHAPE,      R.drawable.icon_usb_storage_s,     CX_SHAPE));
        putStyle(StorageLocation.USBVOLUME,       new LocationStyle(R.string.location_usbstorage,     R.color.shape_usb,             R.drawable.icon_usb_storage,     CX_SHAPE,      R.drawable.icon_usb_storage_s,     CX_SHAPE));
        putStyle(StorageLocation.SDCARD_VOLUME,   new LocationStyle(R.string.location_sdcard,         R.color.shape_sdcard,          R.drawable.icon_sd,              CX_SHAPE,      R.drawable.icon_sd_s,              CX_SHAPE));
        putStyle(StorageLocation.USBSTORAGE,      new LocationStyle(R.string.location_usbstorage,     R.color.shape_usb,             R.drawable.icon_usb_storage_raw, CX_SHAPE,      R.drawable.icon_usb_storage_raw_s, CX_SHAPE));
        putStyle(StorageLocation.USBDOCUMENT,     new LocationStyle(R.string.location_usbstorage,     R.color.shape_usb,             R.drawable.icon_usb_storage,     CX_SHAPE,      R.drawable.icon_usb_storage_s,     CX_SHAPE));
        putStyle(StorageLocation.SDCARD_DOCUMENT, new LocationStyle(R.string.location_sdcard,         R.color.shape_sdcard,          R.drawable.icon_sd,              CX_SHAPE,      R.drawable.icon_sd_s,              CX_SHAPE));
        putStyle(StorageLocation.ODD_DOCUMENT,    new LocationStyle(R.string.location_optical,        R.color.shape_optical,         R.drawable.icon_optical_storage, CX_SHAPE,      R.drawable.icon_optical_storage_s, CX_SHAPE));
        putStyle(StorageLocation.CHROME_DOCUMENT, new LocationStyle(R.string.location_chrome,         R.color.shape_chromeos,        R.drawable.icon_chromeos_storage,CX_SHAPE,      R.drawable.icon_chromeos_storage_s,CX_SHAPE));
        putStyle(StorageLocation.UNKNOWN_DOCUMENT,new LocationStyle(R.string.location_unclassified_storage,      R.color.shape_unknown_storage,R.drawable.icon_unknown_storage,      CX_SHAPE,      R.drawable.icon_unknown_storage_s, CX_SHAPE));
        putStyle(StorageLocation.LIBRARY,         new LocationStyle(R.string.location_library,              0,             R.drawable.v_home_shape_none,    SHAPE,      R.drawable.v_shape_none,          SHAPE));
        putStyle(StorageLocation.IMAGE,           new LocationStyle(R.string.location_images,         R.color.shape_image,           R.drawable.v_home_shape_image,   SHAPE,      R.drawable.v_shape_image,         SHAPE));
        putStyle(StorageLocation.VIDEO,           new LocationStyle(R.string.location_video,          R.color.shape_video,           R.drawable.v_home_shape_video,   SHAPE,      R.drawable.v_shape_video,         SHAPE));
        putStyle(StorageLocation.AUDIO,           new LocationStyle(R.string.location_audio,          R.color.shape_music,            R.drawable.v_home_shape_music,   SHAPE,      R.drawable.v_shape_music,          SHAPE));
        putStyle(StorageLocation.DOCUMENT,        new LocationStyle(R.string.location_document,       R.color.shape_document,        R.drawable.v_home_shape_document,SHAPE,      R.drawable.v_shape_document,      SHAPE));
        putStyle(StorageLocation.ARCHIVE,         new LocationStyle(R.string.location_archive,        R.color.shape_archive,         R.drawable.v_home_shape_archive, SHAPE,      R.drawable.v_shape_archive,       SHAPE));
        putStyle(StorageLocation.FAVORITE,        new LocationStyle(R.string.location_favorite,       R.color.shape_favorite,       R.drawable.v_home_shape_favorite,SHAPE,      R.drawable.v_shape_favorite,      SHAPE));
        putStyle(StorageLocation.NEW_FILES,       new LocationStyle(R.string.location_new_files,      R.color.shape_new_files,      R.drawable.v_home_shape_new_files, SHAPE,  R.drawable.v_shape_new_files,     SHAPE));
        putStyle(StorageLocation.REMOTE,          new LocationStyle(R.string.location_remote,         R.color.shape_remote,          R.drawable.v_home_shape_remote,  SHAPE,      R.drawable.v_shape_remote,        SHAPE));
        putStyle(StorageLocation.FTP,             new LocationStyle(R.string.location_ftp,            R.color.shape_network,         R.drawable.icon_folder_ftp,      CX_SHAPE, R.drawable.icon_folder_ftp_s, CX_SHAPE));
        putStyle(StorageLocation.SFTP,            new LocationStyle(R.string.location_sftp,           R.color.shape_network,         R.drawable.icon_folder_sftp,     CX_SHAPE,      R.drawable.icon_folder_sftp_s,     CX_SHAPE));
        putStyle(StorageLocation.SMB,             new LocationStyle(R.string.location_smb,            R.color.shape_network,         R.drawable.icon_folder_lan,      CX_SHAPE,      R.drawable.icon_folder_lan_s,      CX_SHAPE));
        putStyle(StorageLocation.WEBDAV,          new LocationStyle(R.string.location_webdav,         R.color.shape_network,         R.drawable.icon_folder_webdav,   CX_SHAPE,      R.drawable.icon_folder_webdav_s,   CX_SHAPE));
        putStyle(StorageLocation.LOCAL_NETWORK,   new LocationStyle(R.string.location_lan,            R.color.shape_network,         R.drawable.icon_folder_lan,      CX_SHAPE,      R.drawable.icon_folder_lan_s,      CX_SHAPE));
        putStyle(StorageLocation.CLOUD,           new LocationStyle(R.string.location_cloud,          R.color.shape_cloud,          R.drawable.v_home_shape_cloud,   SHAPE,      R.drawable.v_shape_cloud,         SHAPE));
        // These rows use IMAGE for the large icon, so getShapeDrawable loads it directly instead
        // of layering it over bg_desktop_shape; their small icon is typed SHAPE.
        putStyle(StorageLocation.DROPBOX,         new LocationStyle(R.string.location_dropbox,              0,             R.drawable.cloud_icon_dropbox_l, IMAGE,      R.drawable.cloud_icon_dropbox,  SHAPE));
        putStyle(StorageLocation.GOOGLEDRIVE,     new LocationStyle(R.string.location_googledrive,          0,             R.drawable.cloud_icon_googledrive_l,IMAGE,      R.drawable.cloud_icon_googledrive,  SHAPE));
        putStyle(StorageLocation.ONEDRIVE,        new LocationStyle(R.string.location_onedrive,             0,             R.drawable.cloud_icon_onedrive_l,IMAGE,      R.drawable.cloud_icon_onedrive,     SHAPE));
        putStyle(StorageLocation.YANDEX,          new LocationStyle(R.string.location_yandex,               0,             R.drawable.cloud_icon_yandex_l,  IMAGE,      R.drawable.cloud_icon_yandex,       SHAPE));
        // NEXTCLOUD and OWNCLOUD have no tint color but are SHAPE, so they are layered with
        // colorRes 0.
        putStyle(StorageLocation.NEXTCLOUD,       new LocationStyle(R.string.location_nextcloud,            0,             R.drawable.icon_nextcloud_l,      SHAPE,      R.drawable.icon_nextcloud_s,       SHAPE));
        putStyle(StorageLocation.OWNCLOUD,        new LocationStyle(R.string.location_owncloud,             0,             R.drawable.icon_owncloud_l,       SHAPE,      R.drawable.icon_owncloud_s,        SHAPE));
        putStyle(StorageLocation.BOX,             new LocationStyle(R.string.location_box,                  0,             R.drawable.cloud_icon_box_l,     IMAGE,      R.drawable.cloud_icon_box,          SHAPE));
        putStyle(StorageLocation.APP,             new LocationStyle(R.string.location_app,            R.color.shape_app,             R.drawable.v_home_shape_app,     SHAPE,      R.drawable.v_shape_app,           SHAPE));
        putStyle(StorageLocation.SERVER,          new LocationStyle(R.string.location_server,         R.color.shape_server,          R.drawable.v_home_shape_server,  SHAPE,      R.drawable.v_shape_server,        SHAPE));
        putStyle(StorageLocation.ARCHIVE_VIEWER,  new LocationStyle(R.string.location_archive_viewer, R.color.shape_archive,         R.drawable.icon_file_archive,    CX_SHAPE,   R.drawable.icon_file_archive_s,   IMAGE));
        putStyle(StorageLocation.ADD_NETWORK,     new LocationStyle(R.string.location_network,        R.color.shape_add,             R.drawable.v_home_shape_add,          SHAPE,   R.drawable.ic_add,             SHAPE));
        putStyle(StorageLocation.PREMIUM,         new LocationStyle(R.string.upgrade_to_premium,      R.color.shape_none,            R.drawable.ic_colored_crown,     SHAPE,   R.drawable.ic_colored_crown,             SHAPE));
        putStyle(StorageLocation.DEBUG,           new LocationStyle(R.string.debug,                         0,             R.drawable.icon_debug,           IMAGE,       R.drawable.icon_debug,             IMAGE));

        putStyle(StorageLocation.STORAGE_ANALYSIS,new LocationStyle(R.string.location_analysis,     R.color.shape_analysis,     R.drawable.icon_analysis,           CX_SHAPE,    R.drawable.icon_analysis_s,    CX_SHAPE));
        // With a small icon of 0 and NONE, these rows make getSmallIconRes return 0, and
        // getItemIcon then falls back to a folder icon.
        putStyle(StorageLocation.LARGE_FILES,     new LocationStyle(R.string.large_files,           R.color.shape_analysis,     R.drawable.icon_analysis,           CX_SHAPE,    0,                            NONE));
        putStyle(StorageLocation.LARGE_FOLDERS,   new LocationStyle(R.string.large_folders,         R.color.shape_analysis,     R.drawable.icon_analysis,           CX_SHAPE,    0,                            NONE));
        putStyle(StorageLocation.APP_CACHES,      new LocationStyle(R.string.app_caches,            R.color.shape_analysis,     R.drawable.icon_analysis,           CX_SHAPE,    0,                            NONE));
        putStyle(StorageLocation.RECYCLE_BIN,     new LocationStyle(R.string.recycle_bin,     R.color.shape_recyclebin,                R.drawable.icon_recycle_bin,        CX_SHAPE,    0,                       NONE));
        putStyle(StorageLocation.RECYCLE_BIN_CARD,new LocationStyle(R.string.recycle_bin,     R.color.shape_recyclebin,                R.drawable.icon_recycle_bin,        CX_SHAPE,    R.drawable.icon_recycle_bin_s,                        CX_SHAPE));
        putStyle(StorageLocation.SEARCH_RESULT,   new LocationStyle(R.string.search_hint,      R.color.shape_none,                      R.drawable.ic_ab_search,           CX_SHAPE,    R.drawable.ic_ab_search,                        CX_SHAPE));
        // LAST is all zeros, so both drawable builders return null for it and both icon getters
        // return 0.
        putStyle(StorageLocation.LAST,            new LocationStyle(0,      0,       0,           NONE,    0,     NONE));
    }

    /**
     * Returns null when the location has no entry or no large icon. SERVER and ADD_NETWORK use
     * bg_desktop2_item and pass their own color plus shape_invert to createTintedLayerDrawable.
     * Every other location uses bg_desktop2_no_invert with both color arguments set to 0.
     */
    public static Drawable getBackgroundDrawable(Context context, StorageLocation location, Object parameter) {
        LocationStyle style = styles.get(location);
        if (style == null || style.iconRes == 0) {
            return null;
        }

        // Goes through getIconRes rather than style.iconRes, so the main storage, SD card and
        // recycle bin card variants apply here too.
        int drawRes = getIconRes(location, parameter);

        if (location == StorageLocation.SERVER || location == StorageLocation.ADD_NETWORK) {
            return UiUtils.createTintedLayerDrawable(context, R.drawable.bg_desktop2_item, drawRes, style.colorRes, R.color.shape_invert);
        } else {
            return UiUtils.createTintedLayerDrawable(context, R.drawable.bg_desktop2_no_invert, drawRes, 0, 0);
        }
    }

    /**
     * Returns null under the same conditions as getBackgroundDrawable.
     */
    public static Drawable getShapeDrawable(Context context, StorageLocation location, Object parameter) {
        LocationStyle style = styles.get(location);
        if (style == null || style.iconRes == 0) {
            return null;
        }

        int drawRes = getIconRes(location, parameter);

        // shapeType is never CX_SHAPE here, because the constructor stores it as IMAGE. Only SHAPE
        // rows get the tinted bg_desktop_shape layer; IMAGE and NONE rows load the bare icon
        // through the density cache.
        if (style.shapeType == ShapeType.SHAPE) {
            return UiUtils.createTintedLayerDrawable(context, R.drawable.bg_desktop_shape, drawRes, 0, style.colorRes);
        } else {
            return DensityBitmapCache.loadDensityDrawable(context, drawRes);
        }
    }

    /**
     * Picks the icon for a folder row. A SYSTEM or MAINSTORAGE item uses its base location's icon
     * when two things hold: the item's name equals the last path segment of the base location, and
     * the base location has a different type. Otherwise it gets a full or empty folder icon by
     * size.
     */
    public static Drawable getItemIcon(Context context, FileItem item, boolean full, boolean large) {
        int iconRes = 0;

        if (item != null) {
            if (item.getLocation() == StorageLocation.SYSTEM || item.getLocation() == StorageLocation.MAINSTORAGE) {
                // Items with either of these two locations must be LocalFileInfo instances, or
                // this cast throws ClassCastException.
                LocalFileInfo localItem = (LocalFileInfo) item;
                com.velvatra.esfile.fileexplorer.remote.StorageLocation baseLocation = localItem.getBaseLocation();

                String itemName = localItem.getName();
                // Example: a MAINSTORAGE item named "usb" whose base location has type USBMOUNT
                // and path "/mnt/usb" matches, so it gets the USB storage icon in the size that
                // large selects.
                if (item.getLocation() != baseLocation.getType() && baseLocation.getPath() != null
                        && itemName.equals(new java.io.File(baseLocation.getPath()).getName())) {
                    iconRes = getIconResFor(baseLocation.getType(), large);
                }
            }
        }
        // Also catches a matched base location whose resolved icon is 0, such as the small icon of
        // LARGE_FILES, and falls back to a folder icon.
        if (iconRes == 0) {
            iconRes = getFolderIconRes(full, large);
        }
        return DensityBitmapCache.loadDensityDrawable(context, iconRes);
    }

    /**
     * full selects the filled folder artwork, and large selects the variant without the "_s"
     * suffix.
     */
    private static int getFolderIconRes(boolean full, boolean large) {
        if (full) {
            return large ? R.drawable.icon_folder_full : R.drawable.icon_folder_full_s;
        } else {
            return large ? R.drawable.icon_folder_empty : R.drawable.icon_folder_empty_s;
        }
    }


    /**
     * Resolves the large icon. MAINSTORAGE shows the SD card icon when its setting is enabled.
     * SDCARD picks SD card or main storage artwork by its setting, using the "_no" variant when
     * LocalManager reports the recycle bin unavailable. RECYCLE_BIN_CARD shows the full bin only
     * for a Boolean parameter equal to true; null or any other type gives the empty bin.
     */
    public static int getIconRes(StorageLocation location, Object parameter) {
        LocationStyle style = styles.get(location);

        if (location == StorageLocation.MAINSTORAGE) {
            if (location.isSettingsEnabled()) {
                return R.drawable.icon_sd;
            } else {
                return R.drawable.icon_main_storage;
            }
        }

        if (location == StorageLocation.SDCARD) {
            if (location.isSettingsEnabled()) {
                // Example: SDCARD with its setting enabled and no recycle bin available resolves
                // to icon_sd_no.
                if (!LocalManager.getInstance().isRecycleBinAvailable()) {
                    return R.drawable.icon_sd_no;
                }
                return R.drawable.icon_sd;
            } else {
                if (!LocalManager.getInstance().isRecycleBinAvailable()) {
                    return R.drawable.icon_main_storage_no;
                }
                return R.drawable.icon_main_storage;
            }
        }

        if (location == StorageLocation.RECYCLE_BIN_CARD) {
            if ((parameter instanceof Boolean) && (Boolean) parameter)  {
                return R.drawable.icon_recycle_bin_full;
            }
            return R.drawable.icon_recycle_bin;
        }
        // style is first used here and is not null-checked, so a location without an entry throws
        // NullPointerException.
        return style.iconRes;
    }

    /**
     * large selects getIconRes and otherwise getSmallIconRes. The null parameter makes the recycle
     * bin card resolve to its empty variant.
     */
    private static int getIconResFor(StorageLocation location, boolean large) {
        if (large) {
            return getIconRes(location, null);
        } else {
            return getSmallIconRes(location, null);
        }
    }

    /**
     * Only IMAGE, VIDEO and AUDIO have thumbnails; every other location yields null.
     */
    public static Drawable getMediaThumbnail(Context context, StorageLocation location) {
        if (location == StorageLocation.IMAGE) {
            return DensityBitmapCache.loadDensityDrawable(context, R.drawable.media_thumb_image);
        } else if (location == StorageLocation.VIDEO) {
            return DensityBitmapCache.loadDensityDrawable(context, R.drawable.media_thumb_video);
        } else if (location == StorageLocation.AUDIO) {
            return DensityBitmapCache.loadDensityDrawable(context, R.drawable.media_thumb_music);
        }
        return null;
    }

    public static Drawable getLocationIcon(Context context, StorageLocation location, boolean tinted) {
        // Passing true as the parameter gives RECYCLE_BIN_CARD its full-bin small icon.
        int drawable = LocationIcons.getSmallIconRes(location, true);
        LocationIcons.LocationStyle option = LocationIcons.styles.get(location);

        Drawable icon = DensityBitmapCache.loadDensityDrawable(context, drawable);
        // A null drawable is sent as an important error report naming the location. It is then
        // replaced by the small full-folder icon, so callers still get an icon.
        if (icon == null) {
            ErrorReport errorReport = Reporter.newReport();
            errorReport.markImportant();
            errorReport.message("FAILED TO LOAD LOCATION ICON");
            errorReport.detail("location:" + location.getName());
            errorReport.send();
            icon = DensityBitmapCache.loadDensityDrawable(context, R.drawable.icon_folder_full_s);
        }
        // mutate gives the wrapped drawable its own state, so a caller tinting it does not change
        // other drawables loaded from the same resource.
        icon = DrawableCompat.wrap(icon).mutate();

        // Bounds are fixed to a 32 dp square whatever the icon's intrinsic size.
        int iconSize = DisplayUtils.dpToPx(context, 32);
        icon.setBounds(0,0, iconSize, iconSize);
        return icon;
    }



    /**
     * Follows the same branching as getIconRes but returns the "_s" small variants. Other
     * locations get the table's smallIconRes, which is 0 for the rows typed NONE.
     */
    public static int getSmallIconRes(StorageLocation location, Object parameter) {
        LocationStyle style = styles.get(location);

        if (location == StorageLocation.MAINSTORAGE) {
            if (location.isSettingsEnabled()) {
                return R.drawable.icon_sd_s;
            } else {
                return R.drawable.icon_main_storage_s;
            }
        }

        if (location == StorageLocation.SDCARD) {
            if (location.isSettingsEnabled()) {
                if (!LocalManager.getInstance().isRecycleBinAvailable()) {
                    return R.drawable.icon_sd_no_s;
                }
                return R.drawable.icon_sd_s;
            } else {
                if (!LocalManager.getInstance().isRecycleBinAvailable()) {
                    return R.drawable.icon_main_storage_no_s;
                }
                return R.drawable.icon_main_storage_s;
            }
        }

        if (location == StorageLocation.RECYCLE_BIN_CARD) {
            if ((parameter instanceof Boolean) && (Boolean) parameter)  {
                return R.drawable.icon_recycle_bin_full_s;
            }
            return R.drawable.icon_recycle_bin_s;
        }

        return style.smallIconRes;
    }

    /**
     * SDCARD's label follows the same setting as its icon: SD card when enabled, internal storage
     * otherwise. Other locations read the table and need an entry.
     */
    public static int getLabelRes(StorageLocation location) {
        if (location == StorageLocation.SDCARD) {
            if (location.isSettingsEnabled()) {
                return R.string.location_sdcard;
            } else {
                return R.string.location_internal_storage;
            }
        }
        return styles.get(location).labelRes;
    }

    /**
     * A second put for the same location replaces the first.
     */
    private static void putStyle(StorageLocation location, LocationStyle style) {
        styles.put(location, style);
    }


    /**
     * Holds one table row. The constructor folds CX_SHAPE into IMAGE for both shape fields, so
     * code reading a LocationStyle only sees SHAPE, IMAGE or NONE.
     */
    static class LocationStyle {
        LocationStyle(int labelRes, int colorRes, int iconRes, ShapeType shapeType, int smallIconRes, ShapeType overlayShapeType) {
            this.labelRes = labelRes;
            this.colorRes = colorRes;
            this.iconRes = iconRes;
            this.smallIconRes = smallIconRes;
            this.shapeType = shapeType;
            this.overlayShapeType = overlayShapeType;
            if (shapeType == CX_SHAPE) {
                this.shapeType = IMAGE;
            }
            if (overlayShapeType == CX_SHAPE) {
                this.overlayShapeType = IMAGE;
            }



        }
        int labelRes;
        int colorRes;
        int iconRes;
        int smallIconRes;
        ShapeType shapeType;
        /**
         * Shape type of the small icon column.
         */
        ShapeType overlayShapeType;
    }

    /**
     * CX_SHAPE appears only as a table argument; the LocationStyle constructor converts it.
     */
    enum ShapeType {
        SHAPE, IMAGE, CX_SHAPE, NONE
    }

}
