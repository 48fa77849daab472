/*
 * Turns a JPEG taken by the camera into a watermarked, geotagged photo on a background thread. The
 * constructor keeps the activity, the picture bytes, the camera and the location. onPreExecute
 * builds the black outline paint on the UI thread. doInBackground then does the drawing and
 * saving. It decodes the bytes and draws the logo at top left, the six-line text block beside it,
 * and a QR code made from the location at top right. It then writes a JPEG into a dated project
 * folder and embeds the coordinates. onPostExecute reports the result, has the media scanner index
 * the file and shows it in the activity.
 */
package com.zalbedex.geovideo.GeoCamera.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zalbedex.geovideo.GeoCamera.CameraCaptureActivity;
import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class SaveImageFromCamera extends AsyncTask<Void, Void, Void> {

    /**
     * Starts as the activity's capture logo and is replaced in doInBackground by a copy scaled to
     * the watermark height. Its width also sets the x offset of the text in create_watermark.
     */
    private Bitmap logo;
    private File outputfile;
    /**
     * mPaint fills the text in white with a grey shadow. sPaint redraws the same text as a 0.5-px
     * black outline, taking its size and typeface from mPaint in manage_paint.
     */
    private Paint mPaint, sPaint;
    /**
     * Cleared only when building, writing or geotagging the output file throws. onPostExecute
     * reads it.
     */
    private boolean success = true;
    private SimpleDateFormat dateFolderFormat = new SimpleDateFormat("MMM dd yyyy");
    /**
     * A 12-hour stamp with an AM/PM marker, used in the file name. The folder and watermark
     * formats around it use the same fix time.
     */
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("MMddyyyy_hhmmss a");
    private SimpleDateFormat detailsDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Up to eight decimal places with trailing zeros dropped. decimalFormat above keeps one
     * decimal for accuracy.
     */
    private DecimalFormat locationFormat = new DecimalFormat("#.########");
    private static final ImageProcessor imageProcessor = new ImageProcessor();
    private WeakReference<CameraCaptureActivity> mWeakReference;
    private CameraCaptureActivity activity;
    private byte[] data;
    private Camera mCamera;
    private Location mLocation;

    public SaveImageFromCamera(CameraCaptureActivity activity, byte[] data, Camera mCamera, Location mLocation) {
        mWeakReference = new WeakReference<CameraCaptureActivity>(activity);
        this.activity = mWeakReference.get();
        this.data = data;
        this.mLocation = mLocation;
        this.mCamera = mCamera;
        // The saved logo, or the default one when none is saved or its file can't be decoded.
        logo = activity.getCaptureLogo();
    }

    /**
     * Runs on the UI thread before doInBackground, so the Toast is shown here. sPaint must exist
     * before manage_paint copies the text size into it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sPaint = new Paint();
        sPaint.setAntiAlias(true);
        sPaint.setStrokeWidth(0.5f);
        sPaint.setColor(Color.BLACK);
        sPaint.setStyle(Paint.Style.STROKE);
        Toast.makeText(activity, "Processing image...",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Decoded bitmaps are immutable, so a blank ARGB_8888 bitmap of the same size is made for
        // the Canvas and the photo is copied onto it.
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        // Has to come before watermark_bounds, which measures with mPaint.
        manage_paint();
        activity.setmNormalPaint(mPaint);
        Canvas canvas = new Canvas(result);
        Rect p;
        FileOutputStream out = null;
        canvas.drawBitmap(original, 0, 0, null);

        p = watermark_bounds(create_details());
        // The logo and QR code are 80% of the text block's height; for example, a 240-px block
        // gives 192 px.
        int watermark_height = (int) (p.height() * 0.8);
        Rect watermark_ratio = imageProcessor.getratio(logo.getWidth(), logo.getHeight(), watermark_height);
        logo = imageProcessor.getResizedBitmap(logo, watermark_ratio.width(), watermark_ratio.height());
        // The logo sits at (0, 5); the text starts just right of it at x = logo width + 5.
        canvas.drawBitmap(logo, 0, 5, null);
        create_watermark(create_details(), canvas, p);
        Bitmap map = imageProcessor.create_QR_code(watermark_height, mLocation);
        // Puts the QR code at the top right with a 5-px margin: x = bitmap width − QR width − 5.
        canvas.drawBitmap(map, result.getWidth() - map.getWidth() - 5, 5, null);
        try {
            outputfile = output_file();
            out = new FileOutputStream(outputfile);
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            imageProcessor.EmbedCoordinates(outputfile.getPath(), mLocation);
        } catch (Exception e) {
            success = false;
        } finally {
            // Closes the stream whether or not writing failed. A failure to close is only logged
            // and leaves success unchanged.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reuses a paint the activity already holds. Otherwise it builds one, sizes it and hands it to
     * the activity. In both cases sPaint is then synced to mPaint's size and typeface.
     */
    private void manage_paint() {

        mPaint = activity.getmNormalPaint();

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setShadowLayer(1.0f, 1, 1, Color.GRAY);
            // The size comes from the camera's configured picture size, not from the decoded
            // bitmap.
            int cw = mCamera.getParameters().getPictureSize().width;
            int ch = mCamera.getParameters().getPictureSize().height;
            String font = "fonts/roboto.ttf";
            Typeface face = Typeface.createFromAsset(activity.getAssets(), font);
            mPaint.setTypeface(face);
            // A 720-px-high picture skips measuring and gets a fixed size of 25.
            if (ch != 720) {
                // grow the text until the watermark spans 35% of the picture width
                mPaint.setTextSize(10);
                while (watermark_bounds(create_details()).width() < (int) (cw * 0.35)) {
                    mPaint.setTextSize(mPaint.getTextSize() + 1.0f);
                }
            } else {
                mPaint.setTextSize(25);
            }
            activity.setmNormalPaint(mPaint);
        }

        sPaint.setTextSize(mPaint.getTextSize());
        sPaint.setTypeface(mPaint.getTypeface());

    }

    /**
     * The width is the widest line plus textSize/4. The height is (tallest line + textSize/4) ×
     * line count. For example, at size 40 with a 30-px tallest line and 6 lines, the height is (30
     * + 10) × 6 = 240.
     */
    private Rect watermark_bounds(String details) {
        String[] lines = details.split("\n");
        Rect r = new Rect();
        r.left = r.top = r.right = r.bottom = 0;
        for (String line : lines) {
            Rect bounds = new Rect();
            mPaint.getTextBounds(line, 0, line.length(), bounds);
            r.right = Math.max(bounds.width() + (int) (mPaint.getTextSize() / 4.0f), r.right);
            r.bottom = Math.max(
                    bounds.height() + (int) (mPaint.getTextSize() / 4.0f),
                    r.bottom);
        }
        r.bottom = r.bottom * lines.length;
        return r;
    }

    /**
     * Builds six lines: two fixed headings, then the date and time, latitude, longitude and
     * accuracy in metres. The date and time are the location fix time, not the moment of capture.
     */
    private String create_details() {

        String date = "\nDate & Time : " + detailsDateFormat.format(mLocation.getTime());
        String lat = "\nLatitude : " + locationFormat.format(mLocation.getLatitude());
        String lon = "\nLongitude : " + locationFormat.format(mLocation.getLongitude());
        String acc = "\nAccuracy : " + decimalFormat.format(mLocation.getAccuracy()) + "m";
        String defaultTxt = "Department of Agriculture\nPhilippine Rural Development Project";

        return defaultTxt + date + lat + lon + acc;
    }

    /**
     * Splits the block height equally and uses each running total as a baseline. For example, 240
     * / 6 gives baselines 40, 80, … 240. Each line is drawn twice, fill first and then outline on
     * top.
     */
    private void create_watermark(String r, Canvas c, Rect rect) {
        int wrect = rect.height();
        String[] split = r.split("\n");
        int currentHeight = 0;
        int splitPerHeight = wrect / split.length;
        for (String line : split) {
            currentHeight += splitPerHeight;
            c.drawText(line, 5 + logo.getWidth(), currentHeight, mPaint);
            c.drawText(line, 5 + logo.getWidth(), currentHeight, sPaint);

        }
    }

    /**
     * outputfile is set whenever success is still true, because output_file is the first step in
     * the try.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (success) {
            Toast.makeText(activity, "Geotagged Photo was successfully saved",
                    Toast.LENGTH_SHORT).show();
            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{outputfile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("Scan", path);
                }
            });
            activity.load_image(outputfile.getPath());
        } else {
            Toast.makeText(
                    activity,
                    "There was a problem occured while writing Geotagged Photo",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds folder/PRDP GeoCam/<MMM dd yyyy>/<project>/GEO PHOTO, creating each missing level in
     * turn, parent before child, since mkdir makes only one level. The base name and extension
     * then go to FileManager.unused_file.
     */
    private File output_file() {
        File external = activity.getCurrentOutputFolder();

        if (!external.exists())
            external.mkdir();

        File PRDPDir = new File(external, "PRDP GeoCam");
        if (!PRDPDir.exists())
            PRDPDir.mkdir();

        File dateDir = new File(PRDPDir, dateFolderFormat.format(mLocation.getTime()));
        if (!dateDir.exists())
            dateDir.mkdir();

        File projectDir = new File(dateDir, activity.get_project_name());
        if (!projectDir.exists())
            projectDir.mkdir();

        File GeoPhotosDir = new File(projectDir, "GEO PHOTO");
        if (!GeoPhotosDir.exists())
            GeoPhotosDir.mkdir();

        return FileManager.unused_file(GeoPhotosDir, "PRDP_GEO_IMG_" + fileDateFormat.format(mLocation.getTime()), ".jpg");
    }
}
