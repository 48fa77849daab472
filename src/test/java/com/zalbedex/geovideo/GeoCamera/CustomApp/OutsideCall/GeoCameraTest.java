/*
 * Robolectric tests of GeoCamera in its two entry modes: an ACTION_IMAGE_CAPTURE request from
 * another app, and a launcher start that first asks for a project name. setUp grants camera,
 * location and storage permissions and enables the GPS provider. Each test then drives the
 * activity through start, fix and capture: fix feeds a location to the shadow LocationManager, and
 * capture clicks the shutter, each idling the main looper so posted work runs. JpegCamera is
 * installed as a shadow, so captures produce a JPEG whose EXIF position assertFix reads back. The
 * chosen camera and the location source are kept in shared preferences.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp.OutsideCall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class GeoCameraTest {
    /**
     * Fix timestamp in epoch milliseconds; the launcher test formats it to predict the dated
     * folder and the file name, so the saved path follows the fix time, not the wall clock.
     */
    private static final long FIX_TIME = 1700000000000L;
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The caller's intent keeps its action and extras; only the target class is set, and setup()
     * brings the activity to resumed.
     */
    private GeoCamera start(Intent intent) {
        intent.setClass(app, GeoCamera.class);
        return Robolectric.buildActivity(GeoCamera.class, intent).setup().get();
    }

    /**
     * The coordinates are fixed so that assertFix can compare them; accuracy varies per test, and
     * both 15 m and 4 m are accepted.
     */
    private void fix(float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(14.5995);
        l.setLongitude(120.9842);
        l.setAccuracy(accuracy);
        l.setTime(FIX_TIME);
        shadowOf(lm).simulateLocation(l);
        // simulateLocation delivers to the registered listeners, and idling runs whatever they
        // post.
        shadowOf(getMainLooper()).idle();
    }

    private void capture(Activity a) {
        a.findViewById(R.id.btnCapture).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * getLatLong returns false when the JPEG has no GPS tags, so an untagged file fails the first
     * assertion; the tolerance is 1e-4 degrees.
     */
    private static void assertFix(String path) throws Exception {
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(path).getLatLong(latLong));
        assertEquals(14.5995, latLong[0], 1e-4);
        assertEquals(120.9842, latLong[1], 1e-4);
    }

    @Test
    public void captureForAnotherApp_writesGeotaggedJpegToOutputUriAndReturnsOk() throws Exception {
        File out = new File(app.getExternalCacheDir(), "shot.jpg");
        Uri uri = Uri.fromFile(out);
        GeoCamera a = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri));
        // When capturing for another app, the project and switch buttons are hidden and no project
        // dialog is shown.
        assertEquals(View.GONE, a.findViewById(R.id.btnProject).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnSwitch).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A capture before any location arrives is refused with a toast and writes nothing to the
        // output URI.
        capture(a);
        assertEquals("Please wait until the GPS data is available", ShadowToast.getTextOfLatestToast());
        assertFalse(out.exists());

        fix(15f);
        capture(a);
        assertFix(out.getPath());
        // RESULT_OK together with finishing hands the photo back to the calling app.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void launcherEntry_asksProjectAndSavesCaptureInItsFolder() throws Exception {
        // ACTION_MAIN stands for a launcher start, which opens the project-name dialog at once.
        GeoCamera a = start(new Intent(Intent.ACTION_MAIN));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        EditText name = dlg.findViewById(R.id.txtProject);
        // A name of only spaces is refused and the dialog stays open, so the name is checked for
        // blankness after trimming.
        name.setText("  ");
        dlg.findViewById(R.id.btnSaveProject).performClick();
        assertEquals("Please enter project name", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        name.setText("Farm A");
        dlg.findViewById(R.id.btnSaveProject).performClick();
        assertFalse(dlg.isShowing());
        assertEquals("Farm A", a.get_project_name());

        fix(4f);
        capture(a);
        assertEquals("Geotagged Photo was successfully saved", ShadowToast.getTextOfLatestToast());
        // Expected path: output folder / "PRDP GeoCam" / fix date as "MMM dd yyyy" / project name
        // / "GEO PHOTO" / "PRDP_GEO_IMG_" followed by the fix time as "MMddyyyy_hhmmss a" and
        // ".jpg".
        File photo = new File(FileManager.getCurrentOutputFolder(a), "PRDP GeoCam/"
                + new SimpleDateFormat("MMM dd yyyy").format(FIX_TIME) + "/Farm A/GEO PHOTO/PRDP_GEO_IMG_"
                + new SimpleDateFormat("MMddyyyy_hhmmss a").format(FIX_TIME) + ".jpg");
        assertFix(photo.getPath());
        // Unlike a capture for another app, a launcher capture leaves the activity open for more
        // shots.
        assertFalse(a.isFinishing());
    }

    @Test
    public void switchCamera_togglesStoredCamera_whenThereAreTwo() {
        // Only camera 0 is registered at first, so a switch leaves "camera_num" at 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        GeoCamera a = start(new Intent(Intent.ACTION_MAIN));
        View btnSwitch = a.findViewById(R.id.btnSwitch);
        btnSwitch.performClick();
        assertEquals(0, app.getSharedPreferences("camera_utils", Context.MODE_PRIVATE).getInt("camera_num", -1));
        // Once a second camera is registered, each click toggles "camera_num" between 0 and 1 in
        // the "camera_utils" preferences.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        btnSwitch.performClick();
        assertEquals(1, app.getSharedPreferences("camera_utils", Context.MODE_PRIVATE).getInt("camera_num", -1));
        btnSwitch.performClick();
        assertEquals(0, app.getSharedPreferences("camera_utils", Context.MODE_PRIVATE).getInt("camera_num", -1));
    }

    @Test
    public void deviceGps_ofEitherSource_isStoppedOnPause() {
        // Play services is unavailable here, so "fused" falls back to the device GPS too.
        for (String source : new String[]{"gps", "fused"}) {
            // commit() writes synchronously, so the source is stored before the next activity
            // reads it.
            app.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString("source", source).commit();
            ActivityController<GeoCamera> c = Robolectric.buildActivity(GeoCamera.class,
                    new Intent(Intent.ACTION_MAIN).setClass(app, GeoCamera.class)).setup();
            // Exactly one location listener is registered while the activity is resumed, and
            // pausing must remove it for either source.
            assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
            c.pause();
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        }
    }
}
