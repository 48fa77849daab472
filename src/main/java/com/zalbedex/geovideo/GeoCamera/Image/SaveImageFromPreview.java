/*
 * Does the same watermark, QR, save and geotag work as the capture-path task, but starts from a
 * raw preview frame at the camera's preview size. The frame bytes are turned into an RGB bitmap
 * first. The fill paint is traded with the activity through getmPaint/setmPaint, not the
 * picture-size paint, because the text is sized against the preview width. An autoShoot flag
 * silences the progress and success toasts, while the failure toast is always shown. The logo is
 * read inside doInBackground, not in the constructor.
 */
package com.zalbedex.geovideo.GeoCamera.Image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

public class SaveImageFromPreview extends AsyncTask<Void, Void, Void> {

    private Bitmap logo;
    private File outputfile;
    private Paint mPaint, sPaint;
    private boolean success = true;
    private SimpleDateFormat dateFolderFormat = new SimpleDateFormat("MMM dd yyyy");
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("MMddyyyy_hhmmss a");
    private SimpleDateFormat detailsDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private DecimalFormat locationFormat = new DecimalFormat("#.########");
    /**
     * Static, so one instance is shared by every task of this class.
     */
    private static final ImageProcessor imageProcessor = new ImageProcessor();
    private WeakReference<CameraCaptureActivity> mWeakReference;
    private CameraCaptureActivity activity;
    private byte[] data;
    private Camera mCamera;
    private Location mLocation;
    /**
     * When true, onPreExecute and onPostExecute skip their progress and success toasts.
     */
    private boolean autoShoot;
    private Context mContext;

    /**
     * The four-argument form always gives a task that shows its toasts, since autoShoot is false.
     */
    public SaveImageFromPreview(CameraCaptureActivity activity, byte[] data, Camera mCamera, Location mLocation) {
        mWeakReference = new WeakReference<CameraCaptureActivity>(activity);
        this.activity = mWeakReference.get();
        this.data = data;
        this.mCamera = mCamera;
        autoShoot = false;
        this.mLocation = mLocation;
        getLogoLocation();
    }

    public SaveImageFromPreview(CameraCaptureActivity activity, byte[] data, Camera mCamera, Location mLocation, boolean autoShoot) {
        mWeakReference = new WeakReference<CameraCaptureActivity>(activity);
        this.activity = mWeakReference.get();
        this.data = data;
        this.mCamera = mCamera;
        this.mLocation = mLocation;
        this.autoShoot = autoShoot;
        getLogoLocation();
    }

    /**
     * Runs on the UI thread. It builds the outline paint that manage_paint later syncs to mPaint.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sPaint = new Paint();
        sPaint.setAntiAlias(true);
        sPaint.setStrokeWidth(0.5f);
        sPaint.setColor(Color.BLACK);
        sPaint.setStyle(Paint.Style.STROKE);
        if (!autoShoot)
            Toast.makeText(activity, "Processing image...",
                    Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        int width, height;
        // The activity's capture logo is fetched here on the worker thread. It is later replaced
        // by a scaled copy.
        logo = activity.getCaptureLogo();
        // Width and height come from the camera's current preview size, which must match the
        // layout of the data bytes.
        width = mCamera.getParameters().getPreviewSize().width;
        height = mCamera.getParameters().getPreviewSize().height;
        // One int per pixel; a 1280×720 preview, for example, needs 921,600 entries, which
        // decodeYUV fills.
        int pixels[] = new int[width * height];
        // preview frames arrive as YUV and must be converted to RGB pixels
        imageProcessor.decodeYUV(pixels, data, width, height);
        // createBitmap with a config returns a mutable bitmap. The pixels go straight into it, so
        // unlike the capture path no second copy is drawn.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        // Must run before watermark_bounds, which measures text with mPaint.
        manage_paint();

        activity.setmPaint(mPaint);
        Canvas canvas = new Canvas(result);
        Rect p;
        FileOutputStream out = null;
        p = watermark_bounds(create_details());
        // The logo and QR code height is 80% of the text block; for example, a 150-px block gives
        // 120 px.
        int watermark_height = (int) (p.height() * 0.8);
        Rect watermark_ratio = imageProcessor.getratio(logo.getWidth(), logo.getHeight(), watermark_height);
        logo = imageProcessor.getResizedBitmap(logo, watermark_ratio.width(), watermark_ratio.height());
        canvas.drawBitmap(logo, 0, 5, null);
        create_watermark(create_details(), canvas, p);
        Bitmap map = imageProcessor.create_QR_code(watermark_height, mLocation);
        // The QR code goes at the top right with a 5-px margin from the right edge.
        canvas.drawBitmap(map, result.getWidth() - map.getWidth() - 5, 5, null);

        // Any exception while making the path, opening the stream, compressing or geotagging
        // clears success.
        try {
            outputfile = output_file();
            out = new FileOutputStream(outputfile);
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            imageProcessor.EmbedCoordinates(outputfile.getPath(), mLocation);
        } catch (Exception e) {
            success = false;
        } finally {
            // Closes the stream in every case. A close error is only printed and does not affect
            // success.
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
     * Reuses the activity's preview paint when present. Otherwise it builds a white, shadowed
     * Roboto paint, sizes it and stores it back on the activity. sPaint is then synced to it
     * either way.
     */
    private void manage_paint() {

        mPaint = activity.getmPaint();

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setShadowLayer(1.0f, 1, 1, Color.GRAY);
            String font = "fonts/roboto.ttf";
            Typeface face = Typeface.createFromAsset(activity.getAssets(), font);
            mPaint.setTypeface(face);
            // The size is measured against the preview width, so the text grows to about 35% of
            // the saved frame's width.
            int cw = mCamera.getParameters().getPreviewSize().width;
            int ch = mCamera.getParameters().getPreviewSize().height;
            // A 720-px-high preview gets a fixed size of 25 without measuring.
            if (ch != 720) {
                // grow the text until the watermark spans 35% of the preview width
                mPaint.setTextSize(10);
                while (watermark_bounds(create_details()).width() < (int) (cw * 0.35)) {
                    mPaint.setTextSize(mPaint.getTextSize() + 1.0f);
                }
            } else {
                mPaint.setTextSize(25);
            }

            activity.setmPaint(mPaint);
        }
        sPaint.setTextSize(mPaint.getTextSize());
        sPaint.setTypeface(mPaint.getTypeface());
    }

    /**
     * The width is the widest line plus a quarter of the text size. The height is the tallest
     * padded line times the line count. For example, at size 20 with a 15-px line and 6 lines, the
     * height is (15 + 5) × 6 = 120.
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
     * Returns six lines: two fixed headings, then the fix time, latitude, longitude and accuracy,
     * each joined by its leading newline.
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
     * Each line gets height/lineCount of vertical space, and the running total is its baseline.
     * For example, 120 / 6 gives baselines 20 through 120. The fill pass is drawn before the
     * outline pass.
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
     * Runs on the UI thread. On success the file is scanned and shown before the toast appears.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (success) {
            MediaScannerConnection.scanFile(activity, new String[]{outputfile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("CameraCapture", "onScanCompleted: Completed");
                }
            });
            activity.load_image(outputfile.getPath());
            if (!autoShoot)
                Toast.makeText(activity, "Geotagged Photo was successfully saved",
                        Toast.LENGTH_SHORT).show();
            // The scaled logo is released only after a successful save.
            if (logo != null)
                logo = null;
        } else {
            Toast.makeText(
                    activity,
                    "There was a problem occured while writing Geotagged Photo",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates output/PRDP GeoCam/<date>/<project>/GEO PHOTO one level at a time. The date is taken
     * from the location fix time, not the device clock. The name PRDP_GEO_IMG_<stamp> and ".jpg"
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

    /**
     * Reads the "path" entry of the private "logo" preferences, or "default" when no entry is
     * stored.
     */
    private String getLogoLocation() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("logo", Context.MODE_PRIVATE);
        return sharedPreferences.getString("path", "default");
    }
}
