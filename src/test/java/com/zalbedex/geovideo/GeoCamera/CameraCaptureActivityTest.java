/*
 * Runs CameraCaptureActivity under Robolectric as a user would. A launcher gate starts the screen,
 * simulated GPS fixes go to the location manager, and clicks trigger captures, recordings and the
 * settings screen. Path helpers rebuild where each capture must land from the output folder,
 * project and fix time, so the tests check files on disk, EXIF tags, pixels, toasts and recorder
 * state. setUp grants every permission and enables GPS, and AsyncTask work runs inline, so a
 * capture is finished once the main looper is idled. settings() leaves the camera screen paused,
 * so each test resumes it itself.
 */
package com.zalbedex.geovideo.GeoCamera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbedex.geovideo.GeoCamera.CustomApp.AppPreference;
import com.zalbedex.geovideo.GeoCamera.CustomApp.Fake_GPS_Apps;
import com.zalbedex.geovideo.GeoCamera.CustomApp.VideoUtils;
import com.zalbedex.geovideo.GeoCamera.Gallery.GalleryPager;
import com.zalbedex.geovideo.JpegCamera;
import com.zalbedex.geovideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class CameraCaptureActivityTest {
    /**
     * A fixed fix time in epoch milliseconds; capture names come from it, so two captures on the
     * same T collide and the second gets the " (1)" name.
     */
    private static final long T = 1718000000000L;
    /**
     * The public DCIM folder, the output root while the "phone" storage is chosen.
     */
    private File dcim;
    private LocationManager lm;
    /**
     * Kept so settings() and the tests pause and resume the same screen instance.
     */
    private ActivityController<CameraCaptureActivity> screen;

    /** A second volume, so the settings offer the SD card. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCard extends ShadowContextImpl {
        /**
         * Root of the fake second volume, set fresh in setUp under the app's cache folder.
         */
        static File SD;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Index 1 is the folder getCurrentOutputFolder picks for "sd", so SD captures land
            // under SD/type.
            return new File[]{getExternalFilesDir(type), new File(SD, type)};
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Background work of AsyncTasks runs on the calling thread, so no separate executor has to
        // be drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        SdCard.SD = new File(app.getCacheDir(), "sd");
    }

    /** The launcher's gate finds no mock-location app and starts the camera screen. */
    private CameraCaptureActivity start() {
        // The camera screen is built from the intent the gate itself started, so it gets whatever
        // extras the gate passes.
        Activity gate = Robolectric.buildActivity(Fake_GPS_Apps.class).setup().get();
        screen = Robolectric.buildActivity(CameraCaptureActivity.class, shadowOf(gate).getNextStartedActivity()).setup();
        return screen.get();
    }

    private void fix(float accuracy, long time) {
        // Advancing the clock first gives each simulated fix a later elapsed-realtime stamp than
        // the one before.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(14.5995);
        l.setLongitude(120.9842);
        // The capture gate compares this: 15.1 m is refused and 15 m is accepted, so the 15 m
        // limit is inclusive.
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Delivers the fix to the listeners, which receive it on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs whatever the click posted, such as toasts, dialogs and started activities.
        shadowOf(getMainLooper()).idle();
    }

    private static File photo(File output, String project, long time) {
        // Layout: output/PRDP GeoCam/<MMM dd yyyy>/<project>/GEO
        // PHOTO/PRDP_GEO_IMG_<MMddyyyy_hhmmss a>.jpg, formatted in the default zone and locale.
        return new File(output, "PRDP GeoCam/" + new SimpleDateFormat("MMM dd yyyy").format(time) + "/" + project
                + "/GEO PHOTO/PRDP_GEO_IMG_" + new SimpleDateFormat("MMddyyyy_hhmmss a").format(time) + ".jpg");
    }

    /** The name a second photo or video with the same fix time gets. */
    private static File second(File first) {
        // Inserts " (1)" before the extension, so "x.jpg" becomes "x (1).jpg", the first free name
        // unused_file hands out.
        return new File(first.getPath().replaceFirst("(\\.\\w+)$", " (1)$1"));
    }

    private static boolean near(int a, int b) {
        // The summed channel difference must stay under 60 to absorb JPEG error; (255,0,255)
        // against (240,10,250) gives 15+10+5=30, near.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }

    /**
     * Opens the settings from the camera screen, which pauses; the camera has these video sizes,
     * or, with null, records at its preview sizes.
     */
    private AppPreference settings(CameraCaptureActivity a, String videoSizes) {
        Camera c = Camera.open(0);
        Camera.Parameters p = c.getParameters();
        // The settings screen reads the sizes from these parameters; with null only preview sizes
        // are set.
        p.set(videoSizes == null ? "preview-size-values" : "video-size-values", videoSizes == null ? "1280x720,640x480" : videoSizes);
        c.setParameters(p);
        // Released so that AppPreference can open the camera itself.
        c.release();
        click(a, R.id.btnSettings);
        // Starting the settings does not pause the camera screen by itself, so the pause is driven
        // by hand.
        screen.pause();
        return Robolectric.buildActivity(AppPreference.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test
    public void photo_withGoodFix_isWatermarkedGeotaggedAndShown_elseRefused() throws Exception {
        CameraCaptureActivity a = start();
        // The project name typed here becomes the project folder, "Farm 7", in the saved path.
        click(a, R.id.btnProject);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.txtProject)).setText("Farm 7");
        dlg.findViewById(R.id.btnSaveProject).performClick();

        click(a, R.id.btnCapture);
        // Before any fix, a capture is refused with this toast.
        assertEquals("Please wait until the GPS data is available", ShadowToast.getTextOfLatestToast());
        fix(15.1f, T);
        click(a, R.id.btnCapture);
        assertEquals("Please wait until the GPS Location accuracy is atleast 15 meters", ShadowToast.getTextOfLatestToast());

        fix(15f, T);
        click(a, R.id.btnCapture);
        File file = photo(dcim, "Farm 7", T);
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        // The bottom centre must match the frame colour set by the JpegCamera shadow, while the
        // top-right corner, 12 px in, must differ from it.
        assertTrue(near(JpegCamera.FRAME_COLOR, b.getPixel(b.getWidth() / 2, b.getHeight() - 10)));
        assertFalse(near(JpegCamera.FRAME_COLOR, b.getPixel(b.getWidth() - 12, 12)));
        float[] latLong = new float[2];
        // Reads back the GPS tags EmbedCoordinates wrote; the 1e-5 tolerance covers the rounding
        // of the rationals.
        assertTrue(new ExifInterface(file.getPath()).getLatLong(latLong));
        assertEquals(14.5995, latLong[0], 1e-5);
        assertEquals(120.9842, latLong[1], 1e-5);
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgThumbnail)).getDrawable()).getBitmap());

        click(a, R.id.btnGallery);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryPager.class.getName(), gallery.getComponent().getClassName());
        // The gallery gets the newest-first list of getFilesAsString, which here holds only this
        // photo.
        assertEquals(Arrays.asList(file.getPath()), gallery.getStringArrayListExtra("files"));

        // Another photo on the same fix is kept beside the first.
        click(a, R.id.btnCapture);
        assertTrue(file.exists());
        assertTrue(second(file).exists());
    }

    @Test
    @Config(shadows = SdCard.class)
    public void recording_usesTheSettingsChoices_autoCapturesAndStops() {
        CameraCaptureActivity a = start();

        AppPreference pref = settings(a, "1920x1080,1280x720,640x480");
        // The camera offers 1080p, 720p and 480p, so only the 4K choice is hidden.
        assertEquals(View.GONE, pref.findViewById(R.id.vid_4K).getVisibility());
        for (int id : new int[]{R.id.vid_480p, R.id.vid_720p, R.id.vid_1080p})
            assertEquals(View.VISIBLE, pref.findViewById(id).getVisibility());
        // Picks 1080p, SD storage, the GPS source and auto capture, then applies them.
        for (int id : new int[]{R.id.vid_1080p, R.id.txtSD, R.id.rdbGPS, R.id.sAutoCapture, R.id.btnApply})
            pref.findViewById(id).performClick();
        assertTrue(pref.isFinishing());
        // AppPreference gives the camera back for the camera screen.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(pref, "mCamera")).isReleased());
        screen.resume();
        // The GPS source, with the listener of before the pause removed.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // The SD output root: volume index 1 plus the DCIM folder type.
        File sd = new File(SdCard.SD, Environment.DIRECTORY_DCIM);
        fix(5f, T);
        click(a, R.id.btnRecord);
        MediaRecorder recorder = ReflectionHelpers.getField(a, "mediaRecorder");
        ShadowMediaRecorder r = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        assertEquals(1920, r.getVideoWidth());
        assertEquals(1080, r.getVideoHeight());
        // The size limit set on the recorder must equal VideoUtils.videoFileSizeLimit(), the limit
        // the stop test below relies on.
        assertEquals(VideoUtils.videoFileSizeLimit(), r.getMaxFileSize());
        // The video path is the photo path with the GEO VIDEO folder, the VID prefix and ".mp4";
        // with no project set the folder is "DEFAULT".
        String video = photo(sd, "DEFAULT", T).getPath().replace("GEO PHOTO/PRDP_GEO_IMG_", "GEO VIDEO/PRDP_GEO_VID_").replace(".jpg", ".mp4");
        assertEquals(video, r.getOutputPath());

        // Auto capture: the frame 10 s on becomes a photo, with no toast.
        ShadowToast.reset();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // One 640x480 NV21 frame: 307,200 luma bytes plus 153,600 chroma bytes. With every byte
        // 0x80, decodeYUV gives y=112 and u=v=0, so r=g=b=1192*112>>10=130, a mid grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        shadowOf(r.getCamera()).invokePreviewCallback(frame);
        shadowOf(getMainLooper()).idle();
        assertTrue(photo(sd, "DEFAULT", T).exists());
        // Auto capture saves silently, unlike the manual capture checked below.
        assertEquals(0, ShadowToast.shownToastCount());
        // The next one, still on the same fix, is a photo of its own.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(r.getCamera()).invokePreviewCallback(frame);
        shadowOf(getMainLooper()).idle();
        assertTrue(second(photo(sd, "DEFAULT", T)).exists());

        // The capture button while recording also takes a preview frame.
        fix(5f, T + 60000);
        click(a, R.id.btnCapture);
        shadowOf(r.getCamera()).invokePreviewCallback(frame);
        shadowOf(getMainLooper()).idle();
        assertTrue(photo(sd, "DEFAULT", T + 60000).exists());
        assertEquals("Geotagged Photo was successfully saved", ShadowToast.getTextOfLatestToast());

        click(a, R.id.btnRecord);
        // Stopping releases the recorder, and the video is passed to the media scanner.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
        assertEquals("Geotagged Video was successfully saved", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video));

        // The size limit reached stops the recording too.
        click(a, R.id.btnRecord);
        // Each recording creates a new recorder, so the field is read again.
        ShadowMediaRecorder second = shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "mediaRecorder"));
        // Simulates the info event the recorder raises once the size limit is reached.
        second.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, second.getState());
        // The button label returns to "Record" once the recording has stopped.
        assertEquals("Record", ((TextView) a.findViewById(R.id.btnRecord)).getText().toString());
    }

    @Test
    public void customLogo_pickedInSettings_isCopiedAndDrawnInTheNextPhoto() throws Exception {
        // A 200x100 magenta PNG outside the app's folders, standing in for the picked logo.
        File picked = new File(Environment.getExternalStorageDirectory(), "mylogo.png");
        Bitmap logo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CameraCaptureActivity a = start();

        AppPreference pref = settings(a, null);
        pref.findViewById(R.id.btnCustomLogo).performClick();
        pref.findViewById(R.id.btnOpen).performClick();
        // Answers the file picker with the chosen path in the "result_file_path" extra.
        shadowOf(pref).receiveResult(shadowOf(pref).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_file_path", picked.getPath()));
        pref.findViewById(R.id.btnApply).performClick();
        // Apply copies the logo, under its own name, into the Logo folder of the first external
        // files folder.
        File copy = new File(pref.getExternalFilesDirs("")[0], "Logo/mylogo.png");
        assertTrue(copy.exists());
        screen.resume();

        // Only another resolution applied keeps the logo; a camera with no separate video sizes
        // offers its preview sizes.
        pref = settings(a, null);
        // Another resolution is applied here; the logo picked before must still be in use after
        // it.
        pref.findViewById(R.id.vid_480p).performClick();
        pref.findViewById(R.id.btnApply).performClick();
        screen.resume();
        fix(5f, T);
        click(a, R.id.btnCapture);
        Bitmap b = BitmapFactory.decodeFile(photo(dcim, "DEFAULT", T).getPath());
        // Near the top-left corner, where the logo is drawn, the pixel must be magenta.
        assertTrue(near(Color.MAGENTA, b.getPixel(4, 12)));

        // With the logo file gone, the photo gets the default logo.
        copy.delete();
        click(a, R.id.btnCapture);
        // The same fix time again, so this photo gets the " (1)" name.
        b = BitmapFactory.decodeFile(second(photo(dcim, "DEFAULT", T)).getPath());
        assertFalse(near(Color.MAGENTA, b.getPixel(4, 12)));
    }
}
