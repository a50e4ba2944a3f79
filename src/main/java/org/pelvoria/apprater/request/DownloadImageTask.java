/*
 * Loads one image into a view off the main thread. doInBackground takes a URL and reads the image
 * from a cache directory when a file named after the URL's last path segment exists. Otherwise,
 * when the network is up and the URL starts with "http", it downloads the image and writes it to
 * that file. onPostExecute places the bitmap as an ImageView image, a view background or a
 * TextView compound drawable, as the LoadImageInfo directs. A null bitmap sends it to setDefault,
 * which tries a cached file named by defaultFileName and then the default Uri.
 */
package org.pelvoria.apprater.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.pelvoria.apprater.RateUtils;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final String DIR_IMAGE = "images";
    private static String TAG = "DownloadImageTask";
    private LoadImageInfo dlImageInfo;

    private DownloadImageTask(LoadImageInfo dlImageInfo) {
        this.dlImageInfo = dlImageInfo;
    }

    public static DownloadImageTask newDownloadImageTask(LoadImageInfo dlImageInfo) {
        return new DownloadImageTask(dlImageInfo);
    }

    /**
     * Opens filePath, creating or truncating it, and hands off to the stream overload.
     * Try-with-resources closes the stream even when compression fails. Returns false for a null
     * bitmap or an I/O error.
     */
    private static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, String filePath) {
        if (bitmap == null)
            return false;
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            return saveBitmap(bitmap, compressFormat, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
        }
    }

    private static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, FileOutputStream out) {
        if (bitmap == null)
            return false;
        if (compressFormat == null)
            compressFormat = Bitmap.CompressFormat.JPEG;
        try {
            // Quality 100 is the highest compression setting.
            return bitmap.compress(compressFormat, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
        }
    }

    private static Bitmap getBitmapFromLocalPath(String filePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution. decodeFile returns null for a file it
            // cannot decode.
            options.inSampleSize = 1;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return null;
        }
    }

    protected Bitmap doInBackground(String... params) {
        String imageUrl = params[0];
        Bitmap bitmap = null;
        try {
            // A URL ending in "/img/icon.png" gives "icon.png", so two URLs ending in the same
            // name share one cache file.
            String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            File fileImage = fileImage(dlImageInfo.getContext(), fileName);
            // The cache is checked before the network, so a cached file is reused even when
            // offline.
            if (fileImage.exists()) {
                bitmap = getBitmapFromLocalPath(fileImage.getPath());
            } else if (RateUtils.isNetworkConnected(dlImageInfo.getContext()) && imageUrl.indexOf("http") == 0) {
                InputStream in = new URL(imageUrl).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // Any ".png" past index 0 selects PNG and keeps transparency. Everything else is
                // stored as JPEG.
                if (imageUrl.indexOf(".png") > 0) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    bitmap.setHasAlpha(true);
                }
                // Only a decoded image is cached: an empty file would be used from then on.
                if (bitmap != null)
                    fileImage.createNewFile();
                // With a null bitmap this returns false before opening the file, so no cache file
                // is made.
                saveBitmap(bitmap, compressFormat, fileImage.getPath());
            }
        } catch (Exception e) {
            // Returns whatever bitmap was decoded before the failure, possibly null, and a null
            // leads onPostExecute to the defaults.
            Log.e("Error 1", e.getMessage(), e);
        }
        return bitmap;
    }

    /**
     * Acts only when a default Uri is set. An ImageView loads the Uri directly, while other views
     * get a Drawable read through the ContentResolver and placed by draw type.
     */
    private void setByUri() {
        if (dlImageInfo.getDefaultImgUri() != null) {
            if (dlImageInfo.getView() instanceof ImageView)
                ((ImageView) dlImageInfo.getView()).setImageURI(dlImageInfo.getDefaultImgUri());
            else
                try {
                    Drawable drawable = Drawable.createFromStream(dlImageInfo.getContext().getContentResolver().openInputStream(dlImageInfo.getDefaultImgUri()), dlImageInfo.getDefaultImgUri().toString());
                    setDrawableToView(drawable);
                } catch (Exception ex) {
                    Log.e("SetDefault Error 1", ex.getMessage(), ex);
                }
        }
    }

    /**
     * BACKGROUD sets the view's background and applies the alpha to it. Every other type casts the
     * view to TextView, which LoadImageInfo.with(DRAWTYPE) checks, and fills one compound slot,
     * with DRBOTTOM as the final else.
     */
    private void setDrawableToView(Drawable drawable) {
        if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.BACKGROUD) {
            dlImageInfo.getView().setBackground(drawable);
            dlImageInfo.getView().getBackground().setAlpha(dlImageInfo.getAlpha());
        } else {
            TextView txt = (TextView) dlImageInfo.getView();
            if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.DRLEFT)
                txt.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            else if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.DRTOP)
                txt.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            else if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.DRRIGHT)
                txt.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            else
                txt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
        }
    }

    /**
     * Default order: the cached file named by defaultFileName if it exists and decodes, otherwise
     * the Uri.
     */
    private void setDefault() {
        try {
            // A null or blank name goes straight to the Uri.
            if (isEmpty(dlImageInfo.getDefaultFileName()))
                setByUri();
            else {
                File fileImage = fileImage(dlImageInfo.getContext(), dlImageInfo.getDefaultFileName());
                // A file that does not decode is passed over like a missing one, since
                // onPostExecute(null) would come back here.
                Bitmap bitmap = fileImage.exists() ? getBitmapFromLocalPath(fileImage.getPath()) : null;
                if (bitmap != null) {
                    // Reuses the normal display path. The bitmap is non-null here, so this call
                    // cannot come back to setDefault.
                    onPostExecute(bitmap);
                } else {
                    setByUri();
                }
            }
        } catch (Exception ex) {
            Log.e("SetDefault Error 2", ex.getMessage(), ex);
        }
    }

    private boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Runs on the main thread with doInBackground's result, so views are touched only here.
     */
    protected void onPostExecute(Bitmap result) {
        if (result == null) {
            setDefault();
        } else {
            BitmapDrawable drawable = new BitmapDrawable(dlImageInfo.getContext().getResources(), result);
            if (dlImageInfo.getView() instanceof ImageView)
                ((ImageView) dlImageInfo.getView()).setImageDrawable(drawable);
            else
                setDrawableToView(drawable);
        }
    }

    private File fileImage(Context context, String fileName) {
        // The directory comes from RateUtils.dirCache using DIR_IMAGE and the package name set on
        // LoadImageInfo.
        File dir = RateUtils.dirCache(context, DIR_IMAGE, dlImageInfo.getPackageName());
        return new File(dir, fileName);
    }
}
