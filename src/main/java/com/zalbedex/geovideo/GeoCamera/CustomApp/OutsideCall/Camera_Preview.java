package com.zalbedex.geovideo.GeoCamera.CustomApp.OutsideCall;

import android.app.Activity;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.GeoCamera.Image.ImageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

/**
 * GeoCamera's live preview, which also takes its geotagged photos. With the caller's output Uri
 * the JPEG goes to that Uri and GeoCamera returns RESULT_OK; otherwise it is saved in the
 * project's GEO PHOTO folder, like the camera screen's photos.
 */
public class Camera_Preview extends SurfaceView implements SurfaceHolder.Callback {

    private SimpleDateFormat dateFolderFormat = new SimpleDateFormat("MMM dd yyyy");
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("MMddyyyy_hhmmss a");
    private static final ImageProcessor imageProcessor = new ImageProcessor();
    private GeoCamera activity;
    private Camera mCamera;
    private boolean isPrivateIntent = false;
    private Uri output;

    public Camera_Preview(GeoCamera activity, Camera camera) {
        super(activity);
        this.activity = activity;
        this.mCamera = camera;
        getHolder().addCallback(this);
    }

    public Camera_Preview(GeoCamera activity, Camera camera, boolean isPrivateIntent, Uri output) {
        this(activity, camera);
        this.isPrivateIntent = isPrivateIntent;
        this.output = output;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e("Camera_Preview", "surfaceCreated: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
    }

    public void capture_geotagged_photo(final Location location) {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (isPrivateIntent) write_to_output(data, location);
                else save_to_project(data, location);
            }
        });
    }

    /**
     * The EXIF is written on a file in the cache folder, which is then copied to the caller's Uri
     * through the ContentResolver, so content: and file: Uris both work.
     */
    private void write_to_output(byte[] data, Location location) {
        File temp = new File(activity.getCacheDir(), "PRDP_GEO_IMG_" + fileDateFormat.format(location.getTime()) + ".jpg");
        try {
            write_file(data, temp);
            imageProcessor.EmbedCoordinates(temp.getPath(), location);
            try (InputStream in = new FileInputStream(temp);
                 OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                FileManager.copy_stream(in, out);
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } catch (Exception e) {
            Toast.makeText(activity, "There was a problem occured while writing Geotagged Photo", Toast.LENGTH_LONG).show();
            mCamera.startPreview();
        } finally {
            temp.delete();
        }
    }

    private void save_to_project(byte[] data, Location location) {
        try {
            File outputfile = output_file(location);
            write_file(data, outputfile);
            imageProcessor.EmbedCoordinates(outputfile.getPath(), location);
            Toast.makeText(activity, "Geotagged Photo was successfully saved", Toast.LENGTH_SHORT).show();
            // The scan makes the new file visible to other media apps. The callback only logs.
            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{outputfile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("Scan", path);
                }
            });
        } catch (Exception e) {
            Toast.makeText(activity, "There was a problem occured while writing Geotagged Photo", Toast.LENGTH_LONG).show();
        }
        // The camera stops its preview once it takes a picture.
        mCamera.startPreview();
    }

    private void write_file(byte[] data, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * output folder / "PRDP GeoCam" / fix date / project name / "GEO PHOTO", named after the fix's
     * time, as SaveImageFromCamera names the camera screen's photos.
     */
    private File output_file(Location location) {
        File GeoPhotosDir = new File(FileManager.getCurrentOutputFolder(activity), "PRDP GeoCam/" + dateFolderFormat.format(location.getTime()) + "/" + activity.get_project_name() + "/GEO PHOTO");
        GeoPhotosDir.mkdirs();
        return FileManager.unused_file(GeoPhotosDir, "PRDP_GEO_IMG_" + fileDateFormat.format(location.getTime()), ".jpg");
    }
}
