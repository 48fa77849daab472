/*
 * Robolectric tests of the activity that looks for installed apps requesting the mock-location
 * permission before the camera opens. With none installed, setup alone starts
 * CameraCaptureActivity and finishes. With one installed, the activity lists it, and the row's
 * button opens the system app-details screen for that package. Once the package is deleted, a
 * pause and resume cycle runs the check again and hands off to the camera. Package state lives in
 * Robolectric's shadow PackageManager, so each install or delete must come before the lifecycle
 * call that should see it.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbedex.geovideo.GeoCamera.CameraCaptureActivity;
import com.zalbedex.geovideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Fake_GPS_AppsTest {

    @Test
    public void noMockLocationApp_startsCameraAndFinishes() {
        // setup() runs create, start and resume, so the hand-off to the camera has already
        // happened when get() returns.
        Fake_GPS_Apps activity = Robolectric.buildActivity(Fake_GPS_Apps.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mockLocationApp_isListedWithDetailsButton_untilRemoved() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.fakegps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Requesting this permission is what gets the package listed; the list below must hold
        // exactly this one row.
        info.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        ActivityController<Fake_GPS_Apps> controller = Robolectric.buildActivity(Fake_GPS_Apps.class).setup();
        Fake_GPS_Apps activity = controller.get();
        // Idling the main looper lets any posted list population finish before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvwApps);
        assertEquals(1, list.getAdapter().getCount());
        // getChildAt(0) works only because setup laid out the ListView; each row holds the package
        // name and the uninstall button.
        View row = list.getChildAt(0);
        assertEquals("com.example.fakegps", ((TextView) row.findViewById(R.id.txtPackage)).getText().toString());

        row.findViewById(R.id.btnUninstall).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data URI is the "package:" scheme followed by the package name.
        assertEquals("package:com.example.fakegps", details.getDataString());

        // The user uninstalls it on the details screen and comes back: the camera follows.
        shadowOf(activity.getPackageManager()).deletePackage(info.packageName);
        // Only pause and resume are cycled, so the resume path must repeat the check and start the
        // camera.
        controller.pause().resume();
        assertEquals(CameraCaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
