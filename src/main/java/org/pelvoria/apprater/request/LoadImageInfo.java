/*
 * Describes where and how DownloadImageTask places an image. It holds the target view and context,
 * the fallbacks (a cached file name, then a Uri), the package name for the cache, the background
 * alpha and the draw type. Instances come from newLoadImageInfo and are set through chained
 * with(...) overloads, each returning the same instance.
 */
package org.pelvoria.apprater.request;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public class LoadImageInfo {

    private Context context;
    private View view;
    private Uri defaultImgUri;
    private String defaultFileName;
    /**
     * Passed to RateUtils.dirCache to choose the cache directory. It stays null unless
     * packageName(...) is called.
     */
    private String packageName;
    /**
     * The default of 255 leaves the background fully opaque. Only the BACKGROUD draw type applies
     * it.
     */
    private int alpha = 255;
    private DRAWTYPE drawType = DRAWTYPE.BACKGROUD;

    private LoadImageInfo(Context context, View view){
        this.context = context;
        this.view = view;
    }

    public static LoadImageInfo newLoadImageInfo(Context context, View view) {
        return new LoadImageInfo(context,view);
    }
    public LoadImageInfo with(Uri defaultImgUri){
        this.defaultImgUri = defaultImgUri;
        return this;
    }

    public LoadImageInfo with(String defaultFileName){
        this.defaultFileName = defaultFileName;
        return this;
    }

    public LoadImageInfo with(int alpha){
        this.alpha = alpha;
        return this;
    }

    /**
     * Rejects every draw type, BACKGROUD included, for a view that is not a TextView, because
     * compound-drawable placement casts the view to TextView.
     */
    public LoadImageInfo with(DRAWTYPE drawType){
        if(!(view instanceof TextView)) {
            throw new UnsupportedOperationException("Can not support for " + view.getClass().getName());
        }
        this.drawType = drawType;
        return this;
    }

    public View getView() {
        return view;
    }

    public Uri getDefaultImgUri() {
        return defaultImgUri;
    }

    public String getDefaultFileName() {
        return defaultFileName;
    }

    public String getPackageName() {
        return packageName;
    }
    public LoadImageInfo packageName(String packageName){
        this.packageName = packageName;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public int getAlpha() {
        return alpha;
    }

    public DRAWTYPE getDrawType() {
        return drawType;
    }

    public enum DRAWTYPE{BACKGROUD, DRTOP, DRLEFT, DRRIGHT, DRBOTTOM};
}
