package com.zalbedex.geovideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;

import com.zalbedex.geovideo.GeoCamera.Gallery.GalleryPager;
import com.zalbedex.geovideo.GeoCamera.Image.ImageProcessor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test photos: a 640x480 JPEG in the gallery's folder, geotagged by ImageProcessor when lat is
 * given, and the screen a gallery page button opens on it.
 */
public class GeoPhoto {
    /** DCIM/PRDP GeoCam/Jan 02 2024/Farm/GEO PHOTO: each test has its own storage. */
    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "PRDP GeoCam/Jan 02 2024/Farm/GEO PHOTO");
    }

    public static File make(String name, Double lat, Double lon) throws IOException {
        folder().mkdirs();
        File file = new File(folder(), name);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (lat != null) {
            Location location = new Location("gps");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(1704200000000L);
            new ImageProcessor().EmbedCoordinates(file.getPath(), location);
        }
        return file;
    }

    /** Clicks buttonId on the gallery page of file and returns the intent it starts. */
    public static Intent fromPager(File file, int buttonId) {
        ArrayList<String> files = new ArrayList<>();
        files.add(file.getPath());
        Activity pager = Robolectric.buildActivity(GalleryPager.class,
                new Intent().putStringArrayListExtra("files", files)).setup().get();
        pager.findViewById(buttonId).performClick();
        return shadowOf(pager).getNextStartedActivity();
    }
}
