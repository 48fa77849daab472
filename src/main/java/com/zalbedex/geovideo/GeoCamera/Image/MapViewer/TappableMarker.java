/*
 * A map marker that carries a photo path and its strip index and reacts to taps. The context it
 * receives must be the ImageToMap activity, since the constructor casts it. A tap inside the pin's
 * bitmap scrolls that activity's strip to the index and passes the path to
 * FileManager.show_image_modal.
 */
package com.zalbedex.geovideo.GeoCamera.Image.MapViewer;

import android.content.Context;

import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

public class TappableMarker extends Marker {

    private Context mContext;
    private ImageToMap imageToMap;
    private int index;
    private String imgLocation;

    public TappableMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, Context context, String imgLocation, int index) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        mContext = context;
        imageToMap = (ImageToMap)context;
        this.imgLocation = imgLocation;
        this.index = index;
    }

    public String getImgLocation() {
        return imgLocation;
    }

    /**
     * Returning true marks the tap as handled; a tap outside the bitmap returns false so other
     * layers can take it.
     */
    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (contains(layerXY, tapXY)) {
            imageToMap.slideToItem(this.index);

            FileManager.show_image_modal(mContext, imgLocation);

            return true;
        }

        return false;
    }

    /**
     * Public wrapper so ImageToMap can swap the pin bitmap between normal and selected.
     */
    public void setIcon(Bitmap bm) {
        setBitmap(bm);
    }

    public int getIndex() {
        return index;
    }

    public ImageToMap getImageToMap() {
        return imageToMap;
    }
}
