/*
 * Static helpers for a rating feature: a network check, a blank-string test and cache-directory
 * resolution. dirCache chooses a base directory from write permission and storage state, then
 * hands it to buildPath, which creates each path segment in turn.
 */
package org.pelvoria.apprater;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class RateUtils {
    private static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection; any exception, such as a failed service
            // lookup, also yields false.
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmpty(String... values) {
        // Only a lone argument is checked for blankness: isEmpty(" ") is true, but isEmpty("", "")
        // is false.
        return values == null || values.length == 0 || values.length == 1 && (values[0] == null || values[0].trim().length() == 0);
    }

    // Uses the external app-specific files directory when writable, otherwise the internal cache.
    public static File dirCache(Context context, String subDir,String appname) {
        boolean canWrite = ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // For subDir "img" the fallback is cacheDir/files/img.
        return canWrite && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?buildPath(Environment.getExternalStorageDirectory(),DIR_ANDROID, DIR_DATA, appname, DIR_FILES, subDir):buildPath(context.getCacheDir(), DIR_FILES, subDir);
    }

    public static File buildPath(File base, String... segments) {
        for(int i = 0; i < segments.length; ++i) {
            String segment = segments[i];
            if(base == null) {
                return null;
            }

            File child = new File(base, segment);
            // The mkdirs result is ignored, so the returned File may not exist; with no segments,
            // base comes back unchanged.
            if(!child.exists()) {
                child.mkdirs();
            }

            base = child;
        }

        return base;
    }
}
