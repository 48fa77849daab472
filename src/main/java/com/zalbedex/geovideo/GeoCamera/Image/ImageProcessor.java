package com.zalbedex.geovideo.GeoCamera.Image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Bitmap, QR code and EXIF helpers for the photo tasks and the KMZ writer.
 */
public class ImageProcessor {

    /**
     * Returns a box targetHeight tall whose width keeps width:height. For example, a 400x200 logo
     * at 100 px gives 200x100.
     */
    public Rect getratio(int width, int height, int targetHeight) {
        return new Rect(0, 0, width * targetHeight / height, targetHeight);
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Encodes "latitude,longitude" with up to 8 decimals, as the watermark prints them. The code
     * is black on white; zxing may make it larger than size when the code needs more modules.
     */
    public Bitmap create_QR_code(int size, Location location) {
        DecimalFormat locationFormat = new DecimalFormat("#.########");
        String text = locationFormat.format(location.getLatitude()) + "," + locationFormat.format(location.getLongitude());
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap qr = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        qr.setPixels(pixels, 0, w, 0, 0, w, h);
        return qr;
    }

    /**
     * Writes the location into the JPEG's GPS tags: latitude and longitude as degrees, minutes and
     * seconds with their N/S and E/W refs, and the fix's UTC date and time. Any failure is thrown.
     */
    public void EmbedCoordinates(String path, Location location) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, to_rational(Math.abs(lat)));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, to_rational(Math.abs(lon)));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");

        // ExifInterface takes the time as "hh:mm:ss" and stores it as three rationals.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateFormat.format(location.getTime()));
        exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timeFormat.format(location.getTime()));
        exif.saveAttributes();
    }

    /**
     * Returns "latitude,longitude" from the file's GPS tags, south and west negative, or null when
     * the file has no GPS tags or can't be read.
     */
    public static String get_image_coordinates(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            if (lat == null || lon == null)
                return null;
            double latitude = to_degrees(lat);
            double longitude = to_degrees(lon);
            if ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)))
                latitude = -latitude;
            if ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)))
                longitude = -longitude;
            return latitude + "," + longitude;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 14.5 becomes "14/1,30/1,0/10000000". Seconds keep 7 decimals, well under the 8 decimals of
     * a degree that the watermark shows.
     */
    private static String to_rational(double degrees) {
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        long s = Math.round((minutes - m) * 60 * 10000000);
        return d + "/1," + m + "/1," + s + "/10000000";
    }

    //reads "d/1,m/1,s/n" back as decimal degrees
    private static double to_degrees(String rational) {
        String[] parts = rational.split(",");
        double degrees = 0;
        for (int i = 0; i < 3; i++) {
            String[] fraction = parts[i].split("/");
            degrees += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / Math.pow(60, i);
        }
        return degrees;
    }

    /**
     * Converts one NV21 frame (width x height luma bytes, then interleaved V/U bytes for each 2x2
     * block) into opaque ARGB pixels, with the BT.601 integer coefficients.
     */
    public void decodeYUV(int[] out, byte[] data, int width, int height) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & data[j * width + i]) - 16;
                if (y < 0)
                    y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = Math.max(0, Math.min(262143, y1192 + 1634 * v));
                int g = Math.max(0, Math.min(262143, y1192 - 833 * v - 400 * u));
                int b = Math.max(0, Math.min(262143, y1192 + 2066 * u));
                out[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * Returns the size that fits width x height inside a max x max box with the same aspect ratio.
     */
    public Rect scaleBitmap(int width, int height, int max) {
        float scale = Math.min((float) max / width, (float) max / height);
        return new Rect(0, 0, Math.round(width * scale), Math.round(height * scale));
    }

    /**
     * Scales the bitmap to fit inside maxWidth x maxHeight, keeping its aspect ratio. For example,
     * 1280x960 in 80x80 gives 80x60.
     */
    public Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight());
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
    }

    public void save_bitmap(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
