/*
 * Drives a chain of activities from the launcher intent, one screen per loop pass. Each pass
 * builds the activity the current intent names, feeds the GPS a fix, drains the main looper, dumps
 * the screen, and then takes the intent that activity started as the next one. Permissions and the
 * enabled provider are set once, before the loop, and hold for every screen.
 */
package com.zalbedex.geovideo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbedex.geovideo.GeoCamera.CustomApp.Fake_GPS_Apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app under Robolectric as the phone's launcher would. It grants
 * the permissions, turns the GPS on and feeds it a fix, launches Fake_GPS_Apps and follows each
 * activity that is started, printing every screen's activity and visible text and saving a PNG of
 * it under target/start/. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks made during onCreate already
        // see them granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LocationManager gps = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Built as a launcher would build it, but with an explicit class, so no intent resolution
        // is needed.
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Fake_GPS_Apps.class);
        File folder = new File("target/start");
        folder.mkdirs();
        // The loop stops when a screen starts no activity, because getNextStartedActivity then
        // returns null.
        for (int screen = 1; next != null; screen++) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and makes the activity visible, so the decor view
            // gets laid out and has a size for the screenshot.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // The fix is sent after setup, so any location listeners the activity registered while
            // starting receive it; its time is the current clock, so it is fresh.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(14.5995);
            fix.setLongitude(120.9842);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            // Runs the tasks and messages the fix and startup posted, so the screen shows their
            // effect before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            visible_text(root, text);
            System.out.println("Screen " + screen + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
            System.out.print(text);
            // A view that was never laid out has zero size, and createBitmap throws on a zero
            // width or height, so such screens are printed but not saved.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                // For example, screen 2 of class Foo is saved as target/start/2-Foo.png.
                File png = new File(folder, screen + "-" + type.getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  saved " + png.getPath());
            }
            // Only the first activity this screen started is followed.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void visible_text(View view, StringBuilder text) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons and edit fields are TextViews too. Newlines become " / " so each view stays
            // on one line: "A\nB" prints as "  | A / B".
            text.append("  | ").append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visible_text(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
