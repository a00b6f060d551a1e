package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    /**
     * True when external storage has at least the given number of megabytes usable.
     */
    public static boolean checkFreeSpace(long megabytes) {
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024) >= megabytes;
    }

    /**
     * The external cache folder, or the internal one where there is none.
     */
    public static String getFileCachePath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * Opens the package installer on the APK; throws when nothing can handle it.
     */
    public static void installApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
