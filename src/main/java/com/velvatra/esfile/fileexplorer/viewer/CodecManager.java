package com.velvatra.esfile.fileexplorer.viewer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The platform's decoders, and the custom codec pack the video player settings can install: a
 * file the user puts in Download, copied into the app's private folder.
 */
public class CodecManager {
    static final String CODEC_FILE = "custom_codec.zip";
    private static boolean loaded;

    /** The name of the platform decoder for the mime type, or null when there is none. */
    public static String getCodecName(String mime) {
        if (mime == null) {
            return null;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info.getName();
                }
            }
        }
        return null;
    }

    public static String getDefaultCodecPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), CODEC_FILE).getPath();
    }

    static File getInstalledFile(Context context) {
        return new File(context.getFilesDir(), CODEC_FILE);
    }

    /** Installs the codec pack at path; false when there is none or it cannot be copied. */
    public static boolean loadCodecs(Context context, String path) {
        File source = new File(path);
        if (!source.isFile()) {
            return false;
        }
        File temp = new File(context.getFilesDir(), CODEC_FILE + ".tmp");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            if (!temp.renameTo(getInstalledFile(context))) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            temp.delete();
            return false;
        }
    }

    public static boolean isCodecInstalled(Context context) {
        return getInstalledFile(context).isFile();
    }

    public static boolean isCodecAvailable(Context context) {
        return loaded || isCodecInstalled(context);
    }

    public static void onCodecLoaded(Context context) {
        loaded = isCodecInstalled(context);
    }

    public static void reset() {
        loaded = false;
    }

    public static void uninstall(Context context) {
        getInstalledFile(context).delete();
    }
}
