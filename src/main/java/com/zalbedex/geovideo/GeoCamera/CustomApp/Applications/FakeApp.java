package com.zalbedex.geovideo.GeoCamera.CustomApp.Applications;

import android.graphics.drawable.Drawable;

/**
 * An installed app that requests mock location, as one row of the mock-location app list.
 */
public class FakeApp {
    private Drawable icon;
    private String label;
    private String packageName;

    public FakeApp(Drawable icon, String label, String packageName) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }
}
