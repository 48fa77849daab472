package com.zalbedex.geovideo.GeoCamera.FileUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * File helpers shared by the camera screens, the settings, the gallery and the map.
 */
public class FileManager {

    /**
     * "IMG/logo.png" gives "logo.png"; a path with no "/" is returned whole.
     */
    public static String getLastPathComponent(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Copies the bytes of source into destination, replacing what destination held.
     */
    public static void copy_file(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            copy_stream(in, out);
        }
    }

    /**
     * Writes everything left in in to out; neither is closed.
     */
    public static void copy_stream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The folder the photos and videos are written under, from the storage AppPreference saves:
     * "phone" is the public DCIM folder, "sd" the app's DCIM folder on the second volume, or the
     * phone's folder when there is no second volume.
     */
    public static File getCurrentOutputFolder(Context context) {
        SharedPreferences mPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        File phone = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (mPref.getString("currStorage", "phone").equals("sd")) {
            File[] volumes = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
            if (volumes.length >= 2)
                return volumes[1];
        }
        return phone;
    }

    /**
     * Every .jpg and .mp4 under the output folder's "PRDP GeoCam" tree, newest first. The list is
     * empty when the tree does not exist.
     */
    public static ArrayList<String> getFilesAsString(Context context) {
        ArrayList<File> media = new ArrayList<>();
        collect_media(new File(getCurrentOutputFolder(context), "PRDP GeoCam"), media);
        Collections.sort(media, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<String> paths = new ArrayList<>();
        for (File f : media) {
            paths.add(f.getPath());
        }
        return paths;
    }

    private static void collect_media(File folder, ArrayList<File> media) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File f : children) {
            if (f.isDirectory())
                collect_media(f, media);
            else if (f.getName().endsWith(".jpg") || f.getName().endsWith(".mp4"))
                media.add(f);
        }
    }

    /**
     * folder/name + extension, or the first free "name (1)", "name (2)", … when that is taken, so
     * two captures with the same fix time, or two KMZ files with the same name, don't overwrite
     * each other.
     */
    public static File unused_file(File folder, String name, String extension) {
        File file = new File(folder, name + extension);
        for (int i = 1; file.exists(); i++)
            file = new File(folder, name + " (" + i + ")" + extension);
        return file;
    }

    /**
     * A duration label: 65,000 ms gives "1:05", 3,725,000 ms gives "1:02:05".
     */
    public static String format_time(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Shows the photo in a dialog titled with its file name, with an OK button.
     */
    public static void show_image_modal(Context context, String path) {
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        Glide.with(context).load(path).fitCenter().into(image);
        new AlertDialog.Builder(context)
                .setTitle(new File(path).getName())
                .setView(image)
                .setPositiveButton("OK", null)
                .create().show();
    }
}
