/*
 * Static helpers for video output: a table of supported sizes as "W x H" strings, a mapping from
 * those strings to short names, a byte-count formatter and a fixed file-size limit.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp;

import java.text.DecimalFormat;

public class VideoUtils {
    public static String[] available_sizes = {
            "640 x 480",
            "1280 x 720",
            "1920 x 1080",
            "3840 × 2160" };
    private static final double GB_LIMIT = 3.5;
    /**
     * Maps an exact size string to its name. Example: "1920 x 1080" gives "1080p", while any
     * unmatched string gives "".
     */
    public static String get_video_resolution_name(String size) {
        String tempName="";
        switch (size) {
            case "640 x 480":
                tempName = "480p";
                break;
            case "1280 x 720":
                tempName = "720p";
                break;
            case "1920 x 1080":
                tempName = "1080p";
                break;
            case "3840 × 2160":
                tempName = "4K";
                break;
        }
        return tempName;
    }

    /**
     * Same unit choice as the formatter in AppPreference, except that values under 1024 bytes
     * return as plain bytes. Example: 512 gives "512 B".
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("###.00");
        float kbSize = (float) size / 1024;
        float mbSize = kbSize / 1024;
        float gbSize = mbSize / 1024;

        if (gbSize >= 1) {
            return df.format(gbSize) + " GB";
        }
        if (mbSize >= 1) {
            return df.format(mbSize) + " MB";
        }
        if (kbSize >= 1) {
            return df.format(kbSize) + " KB";
        }
        return size + " B";


    }

    /**
     * 3.5 × 1024³ = 3,758,096,384 bytes.
     */
    public static long videoFileSizeLimit(){
        return (long)(GB_LIMIT * 1024L * 1024L * 1024L);
    }
}
