/*
 * Lists installed apps, other than this one, that request the mock-location permission, as found
 * by AppPreference.MockPermissionApps. When the scan finds none, it opens CameraCaptureActivity
 * and finishes itself. The check runs in onResume, so it is repeated every time the screen returns
 * to the foreground.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import com.zalbedex.geovideo.GeoCamera.CameraCaptureActivity;
import com.zalbedex.geovideo.GeoCamera.CustomApp.Applications.FakeApp;
import com.zalbedex.geovideo.GeoCamera.CustomApp.Applications.FakeAppAdapter;
import com.zalbedex.geovideo.R;

import java.util.ArrayList;
import java.util.List;

public class Fake_GPS_Apps extends Activity {
    private ListView lvwApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_gps_apps);
        lvwApps = findViewById(R.id.lvwApps);

    }

    @Override
    protected void onResume() {
        super.onResume();
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> fake_gps_apps = AppPreference.MockPermissionApps(this);
        // An empty result means nothing blocks capture, so the camera screen opens and this screen
        // is removed from the back stack.
        if (fake_gps_apps.size() <= 0) {
            Intent intent = new Intent(this, CameraCaptureActivity.class);
            startActivity(intent);
            finish();
        } else {
            ArrayList<FakeApp> appList = new ArrayList<>();
            // The adapter is attached before it is filled. Each app is then added through addApp.
            FakeAppAdapter adapter = new FakeAppAdapter(this, appList);
            lvwApps.setAdapter(adapter);

            for (ApplicationInfo app: fake_gps_apps){
                String tempLabel = app != null ? packageManager.getApplicationLabel(app).toString() : "(unknown)";
                String packageName = app.packageName;
                // When the label lookup gives "(unknown)", the package name is shown instead.
                if (tempLabel.equals("(unknown)")) tempLabel = packageName;
                Drawable appIcon = packageManager.getApplicationIcon(app);
                adapter.addApp(new FakeApp(appIcon,tempLabel, packageName));
            }


        }

    }
}
