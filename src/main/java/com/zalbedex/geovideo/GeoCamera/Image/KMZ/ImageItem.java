package com.zalbedex.geovideo.GeoCamera.Image.KMZ;

/**
 * One geotagged photo in the KMZ picker: its path, the coordinates read from its EXIF and whether
 * it is checked.
 */
public class ImageItem {

    private String path;
    private double latitude;
    private double longitude;
    private boolean selected;

    public ImageItem(String path, double latitude, double longitude, boolean selected) {
        this.path = path;
        this.latitude = latitude;
        this.longitude = longitude;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
