/*
 * Settings screen for the camera app covering the logo (default or a custom jpg/png from storage),
 * video resolution, storage target (phone or SD), location source (fused or GPS) and auto capture,
 * plus static helpers for mock-location checks and opening an app's system details page. onCreate
 * opens camera 0 and runs init_controls while it is open. init_controls loads each saved value
 * from its own SharedPreferences file ("logo", "video", "storage", "location", "AutoCapture") into
 * a current field and a temp field. The listeners change only the temp fields, and apply_changes
 * writes them back and leaves the screen.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppPreference extends Activity {
    private TextView btnDefault, btnCustom, btnBrowse, btnApply;
    private ImageView imgLogo;
    /**
     * Saved logo path, or "default" when none is saved. It is read once at startup, and the tab
     * clicks never change it.
     */
    private String logoLocation = "default";
    /**
     * Either "default" or "custom", set by the logo tabs. It decides which branch apply_changes
     * takes.
     */
    private String logoCurrentSelectedLocation = "default";
    /**
     * Path picked from the file picker during this visit. An empty string means nothing new was
     * picked, and it is only persisted by apply_changes.
     */
    private String tempLogo = "";
    /**
     * Saved resolution tag such as "720p". tempReso holds the pending choice and starts equal to
     * it.
     */
    private String current_reso = "720p";
    private String tempReso;
    RadioButton rdb4k, rdb1080, rdb720, rdb480;
    Switch swAutoCapture;
    //Code for Storage Controls
    RadioButton rdbPhone, rdbSD;
    /**
     * Public DCIM directory, resolved once when the class loads. Its free space is shown as the
     * phone storage figure.
     */
    private static final File INTERNAL_STORAGE = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM);
    TextView txtInternal, txtExternal;
    /**
     * tempStorage receives the tag of whichever storage button becomes checked, and apply_changes
     * saves it.
     */
    String currentStorage, tempStorage;
    //Code for GPS
    private String current_loc_source, temp_loc_source;
    private RadioButton rdbFused, rdbGPS;
    LinearLayout lnSD_Card;

    /**
     * Constants used only by showInstalledAppDetails: the extra key and explicit settings
     * component for API levels below 9, and the URI scheme for the newer path.
     */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String SCHEME = "package";

    /**
     * Valid only during onCreate. It is released immediately after init_controls.
     */
    private Camera mCamera;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_preference);

        // The camera must be open here because manage_camera_resolution reads its parameters
        // inside init_controls. Calling that method after the release below would use a released
        // camera.
        mCamera = Camera.open(0);
        init_controls();
        mCamera.release();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Result Coming From Material File Picker
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            try {
                String filePath = data.getStringExtra("result_file_path");
                // The trim check already covers the empty case. A null path throws
                // NullPointerException on trim(), which the catch below only prints.
                if (filePath.trim().equals("") || filePath.isEmpty()) {
                    Toast.makeText(this, "Could open selected file", Toast.LENGTH_SHORT).show();
                } else {
                    // The pick is only previewed and stored in tempLogo. Nothing is saved until
                    // apply_changes copies the file.
                    imgLogo.setTag(filePath);
                    imgLogo.setImageBitmap(BitmapFactory.decodeFile(filePath));
                    tempLogo = filePath;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void init_controls() {
        btnDefault = findViewById(R.id.btnDefaultLogo);
        btnCustom = findViewById(R.id.btnCustomLogo);
        btnBrowse = findViewById(R.id.btnOpen);
        btnApply = findViewById(R.id.btnApply);
        imgLogo = findViewById(R.id.imgLogo);

        //manage logo controls
        logoLocation = logoCurrentSelectedLocation = getLogoLocation();
        manage_logo_tab_onload();
        btnDefault.setOnClickListener(tabLogoListener(btnDefault));
        btnCustom.setOnClickListener(tabLogoListener(btnCustom));
        btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browse_image_from_file();
            }
        });

        //manage auto capture
        swAutoCapture = findViewById(R.id.sAutoCapture);
        // Reflects the saved flag. Toggling it is read back only in apply_changes.
        swAutoCapture.setChecked(isAutoCaptureEnabled(this));

        //manage camera_resolution
        current_reso = get_current_video_resolution();
        tempReso = current_reso;

        RadioGroup rdbGrp = findViewById(R.id.grpReso);
        rdb4k = findViewById(R.id.vid_4K);
        rdb1080 = findViewById(R.id.vid_1080p);
        rdb720 = findViewById(R.id.vid_720p);
        rdb480 = findViewById(R.id.vid_480p);

        // Every resolution button is hidden first, and manage_camera_resolution then reveals the
        // ones the camera supports. A button is checked before its listener is attached, so the
        // initial check leaves tempReso as set above. Example: a saved "1080p" checks the button
        // whose tag is "1080p".
        for (int i = 0; i <= rdbGrp.getChildCount() - 1; i++) {
            final RadioButton rdb = (RadioButton) rdbGrp.getChildAt(i);
            rdb.setVisibility(View.GONE);

            if (rdb.getTag().equals(current_reso)) {
                rdb.setChecked(true);
            }
            rdb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        tempReso = rdb.getTag().toString();
                    }
                }
            });
        }
        //Manage video size
        manage_camera_resolution();

        //Manage Storage
        rdbPhone = findViewById(R.id.txtPhone);
        rdbSD = findViewById(R.id.txtSD);
        // These listeners are attached before manage_storage_selection checks a button. That check
        // therefore reaches storage_listener and gives tempStorage its initial value. Otherwise
        // tempStorage would stay null until the user taps a button.
        rdbPhone.setOnCheckedChangeListener(storage_listener());
        rdbSD.setOnCheckedChangeListener(storage_listener());
        txtInternal = findViewById(R.id.modal_internal_free);
        txtExternal = findViewById(R.id.modal_external_free);
        lnSD_Card = findViewById(R.id.lnSD_Card);

        // The free-space lookup of the DCIM directory is deferred through the view's message queue
        // and then applied on the UI thread.
        txtInternal.post(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String sInternal = getAvailableInternalMemorySize(INTERNAL_STORAGE);
                        txtInternal.setText(sInternal);
                    }
                });
            }
        });

        manage_storage_selection();

        //manage gps settings
        rdbFused = findViewById(R.id.rdbFused);
        rdbGPS = findViewById(R.id.rdbGPS);
        manage_location_source();

    }

    /**
     * The returned listener switches on the captured v, not on the clicked view. The drawables and
     * colours are loaded once, when the listener is built.
     */
    private View.OnClickListener tabLogoListener(final View v) {
        final Drawable tabLeftOnSelect = getResources().getDrawable(R.drawable.left_selected_tab_orange);
        final Drawable tabLeftOnUnselect = getResources().getDrawable(R.drawable.left_unselected_tab);
        final Drawable tabRightOnSelect = getResources().getDrawable(R.drawable.right_selected_tab_orange);
        final Drawable tabRightOnUnselect = getResources().getDrawable(R.drawable.right_unselected_tab);
        final int white = this.getResources().getColor(R.color.white);
        final int black = this.getResources().getColor(R.color.black);

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (v.getId()) {
                    case R.id.btnDefaultLogo:
                        btnDefault.setBackground(tabLeftOnSelect);
                        btnCustom.setBackground(tabRightOnUnselect);
                        btnDefault.setTextColor(white);
                        btnCustom.setTextColor(black);

                        btnBrowse.setVisibility(View.INVISIBLE);
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.prdp_logo_photo));
                        // Switching to the default tab discards any pending pick, so apply_changes
                        // will save "default".
                        logoCurrentSelectedLocation = "default";
                        tempLogo = "";
                        break;
                    case R.id.btnCustomLogo:
                        logoCurrentSelectedLocation = "custom";
                        btnDefault.setBackground(tabLeftOnUnselect);
                        btnCustom.setBackground(tabRightOnSelect);
                        btnDefault.setTextColor(black);
                        btnCustom.setTextColor(white);

                        btnBrowse.setVisibility(View.VISIBLE);
                        // The custom tab previews the saved logo when that file still exists.
                        // Otherwise it shows the add-image placeholder, including when nothing was
                        // ever saved.
                        if (!logoLocation.equals("default")) {
                            if (new File(logoLocation).exists()) {
                                imgLogo.setImageBitmap(BitmapFactory.decodeFile(logoLocation));
                            } else {
                                imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
                            }
                        } else {
                            imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
                        }
                        break;

                    default:
                        break;

                }
            }
        };
    }

    /**
     * The picker starts at the external storage root and cannot navigate above it. It lists only
     * files whose names end in lowercase .jpg or .png, and it returns through onActivityResult
     * with request code 1000.
     */
    private void browse_image_from_file() {
        new MaterialFilePicker()
                .withActivity(this)
                .withCloseMenu(true)
                .withPath(Environment.getExternalStorageDirectory().getPath())
                .withRootPath(Environment.getExternalStorageDirectory().getPath())
                .withHiddenFiles(false)
                .withFilter(Pattern.compile(".*\\.(jpg|png)$"))
                .withFilterDirectories(false)
                .withTitle("Select Image (*.png | *.jpg)")
                .withRequestCode(1000)
                .start();
    }


    /**
     * Returns "default" when no logo path has been saved.
     */
    private String getLogoLocation() {
        SharedPreferences mPref = this.getSharedPreferences("logo", MODE_PRIVATE);
        return mPref.getString("path", "default");
    }

    /**
     * Sets the tabs the same way tabLogoListener does, but from the saved logoLocation instead of
     * a click.
     */
    private void manage_logo_tab_onload() {
        //Button States
        final Drawable tabLeftOnSelect = getResources().getDrawable(R.drawable.left_selected_tab_orange);
        final Drawable tabLeftOnUnselect = getResources().getDrawable(R.drawable.left_unselected_tab);
        final Drawable tabRightOnSelect = getResources().getDrawable(R.drawable.right_selected_tab_orange);
        final Drawable tabRightOnUnselect = getResources().getDrawable(R.drawable.right_unselected_tab);
        final int white = this.getResources().getColor(R.color.white);
        final int black = this.getResources().getColor(R.color.black);
        if (this.logoLocation.equals("default")) {
            btnDefault.setBackground(tabLeftOnSelect);
            btnCustom.setBackground(tabRightOnUnselect);
            btnDefault.setTextColor(white);
            btnCustom.setTextColor(black);

            btnBrowse.setVisibility(View.INVISIBLE);
            imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.prdp_logo_photo));
        } else {

            btnDefault.setBackground(tabLeftOnUnselect);
            btnCustom.setBackground(tabRightOnSelect);
            btnDefault.setTextColor(black);
            btnCustom.setTextColor(white);

            btnBrowse.setVisibility(View.VISIBLE);
            manage_custom_logo_image();
        }
    }

    /**
     * The tag is set only when the saved file exists. A missing file falls back to the placeholder
     * image.
     */
    private void manage_custom_logo_image() {
        if (!logoLocation.equals("default")) {
            if (new File(logoLocation).exists()) {
                imgLogo.setImageBitmap(BitmapFactory.decodeFile(logoLocation));
                imgLogo.setTag(logoLocation);
            } else {
                imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
            }
        }
    }

    public void apply_changes(View v) {
        // The custom tab with no newly picked file keeps the saved logo.
        if (logoCurrentSelectedLocation.equals("default") || tempLogo.equals("")) {
            save_logo_pref(logoCurrentSelectedLocation.equals("default") ? "default" : logoLocation);
        } else {
            // The first entry of getExternalFilesDirs is the primary app-specific directory. The
            // picked image is copied into its "Logo" subfolder, under the name
            // FileManager.getLastPathComponent derives from the picked path.
            File[] ldDriveRoot = this.getExternalFilesDirs("");
            File logoPath = new File(ldDriveRoot[0], "Logo");
            File file = new File(tempLogo);
            File newFile = new File(logoPath, FileManager.getLastPathComponent(file.getPath()));
            if (!logoPath.exists()) {
                logoPath.mkdir();
            }
            try {
                FileManager.copy_file(file, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            save_logo_pref(newFile.getPath());
        }
        // The remaining settings are written from their temp fields. onBackPressed then closes the
        // screen.
        save_video_resolution();
        set_current_storage(tempStorage);
        set_location_source(temp_loc_source);
        set_auto_capture(swAutoCapture.isChecked());

        Toast.makeText(this, "Application Preferences was successfully saved", Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    private void save_logo_pref(String path) {
        SharedPreferences mPref = this.getSharedPreferences("logo", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("path", path);
        editor.apply();
        editor.commit();
    }



    /**
     * Each supported size is formatted as "W x H" and compared with four exact strings. Example:
     * 1920x1080 reveals the 1080p button, while a size like 1600x1200 matches none and reveals
     * nothing.
     */
    private void manage_camera_resolution() {
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        // null means the camera records at its preview sizes.
        if (sizes == null) sizes = params.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            String s = size.width + " x " + size.height;
            Log.i("Camera", "Preview Size :-> " + s);
            if (s.equals("640 x 480")) rdb480.setVisibility(View.VISIBLE);
            else if (s.equals("1280 x 720")) rdb720.setVisibility(View.VISIBLE);
            else if (s.equals("1920 x 1080")) rdb1080.setVisibility(View.VISIBLE);
            else if (s.equals("3840 x 2160")) {
                rdb4k.setVisibility(View.VISIBLE);
                Log.i("Camera", "Preview Size :-> " + s + " 4k Shown");
            }
        }
    }

    /**
     * Returns "720p" when no resolution has been saved.
     */
    private String get_current_video_resolution() {
        SharedPreferences mPref = this.getSharedPreferences("video", MODE_PRIVATE);
        return mPref.getString("resolution", "720p");
    }

    private void save_video_resolution() {
        SharedPreferences mPref = this.getSharedPreferences("video", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("resolution", tempReso);
        editor.apply();
        editor.commit();
    }

    /**
     * Checks the saved storage; any value other than "phone" checks the SD button, unless there is
     * no SD card.
     */
    private void manage_storage_selection() {
        // Checking a button here fires storage_listener, because that listener was attached
        // earlier in init_controls.
        if (get_current_storage().equals("phone")) {
            rdbPhone.setChecked(true);
        } else {
            rdbSD.setChecked(true);
        }
        // The second entry of getExternalFilesDirs is treated as the SD card. With fewer than two
        // entries, the SD option is hidden and phone is forced, which sets tempStorage to the
        // phone button's tag.
        File[] ldDriveRoot = this.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
        if (ldDriveRoot != null && ldDriveRoot.length >= 2) {
            txtExternal.setText(getAvailableInternalMemorySize(ldDriveRoot[1]));
        } else {
            rdbSD.setVisibility(View.GONE);
            txtExternal.setVisibility(View.GONE);
            rdbPhone.setChecked(true);
        }

    }

    /**
     * Returns "phone" when no storage has been saved.
     */
    private String get_current_storage() {
        SharedPreferences mPref = this.getSharedPreferences("storage", MODE_PRIVATE);
        return mPref.getString("currStorage", "phone");
    }

    private void set_current_storage(String storage) {
        SharedPreferences mPref = this.getSharedPreferences("storage", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("currStorage", storage);
        editor.apply();
        editor.commit();
    }

    /**
     * Unchecks are ignored, so only the tag of the newly checked button is kept.
     */
    private CompoundButton.OnCheckedChangeListener storage_listener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) tempStorage = buttonView.getTag().toString();
            }
        };
    }

    /**
     * Free bytes are available blocks times block size. Example: 1,000,000 blocks of 4096 bytes is
     * 4,096,000,000 bytes, which formatSize shows as "3.81 GB".
     */
    public String getAvailableInternalMemorySize(File memory_Path) {
        StatFs stat = new StatFs(memory_Path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Picks the largest unit whose value is at least 1. Example: 1536 bytes gives kbSize 1.5 and
     * mbSize under 1, so the result is "1.50 KB". Below 1024 bytes no branch matches, and null is
     * returned.
     */
    private String formatSize(long size) {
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
        return null;

    }

    /**
     * Returns "fused" when no location source has been saved.
     */
    private String current_location_source() {
        SharedPreferences mPref = this.getSharedPreferences("location", MODE_PRIVATE);
        return mPref.getString("source", "fused");
    }

    /**
     * Here the buttons are checked before the listeners are attached. That is why temp_loc_source
     * is initialised directly instead of through gps_loc_event.
     */
    private void manage_location_source() {
        current_loc_source = current_location_source();
        this.temp_loc_source = current_loc_source;
        if (current_loc_source.equals("fused")) rdbFused.setChecked(true);
        else rdbGPS.setChecked(true);
        rdbGPS.setOnCheckedChangeListener(gps_loc_event());
        rdbFused.setOnCheckedChangeListener(gps_loc_event());

    }

    /**
     * Records the tag of the button that became checked. Unchecks are ignored.
     */
    private CompoundButton.OnCheckedChangeListener gps_loc_event() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) temp_loc_source = buttonView.getTag().toString();
            }
        };
    }

    private void set_location_source(String source) {
        SharedPreferences mPref = this.getSharedPreferences("location", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("source", source);
        editor.apply();
        editor.commit();
    }

    /**
     * Any stored value other than "0" counts as mock locations being allowed.
     */
    public static boolean isMockSettingOn(Context context) {
        return !Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }


    public static boolean isMocked(Location location) {
        return location.isFromMockProvider();
    }

    /**
     * Counts installed packages, other than this app, that request ACCESS_MOCK_LOCATION, and
     * returns whether the count is above zero.
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be looked up is logged and skipped, so the scan continues.
                Log.e("Got exception " , e.getMessage());
            }
        }

        if (count > 0)
            return true;
        return false;
    }

    /**
     * Runs the same scan as areThereMockPermissionApps but returns the matching ApplicationInfo
     * entries. The list is empty when none match.
     */
    public static List<ApplicationInfo> MockPermissionApps(Context context) {
        List<ApplicationInfo> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            list.add(applicationInfo);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception " , e.getMessage());
            }
        }

        return list;
    }

    /**
     * From API 9 on, it opens the system app-details screen with a "package:" URI built from
     * packageName. Older levels target the settings component explicitly.
     */
    public static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 9) { // 2.3 and above
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else { // below 2.3
            // API 8 expects the package name under "pkg", and lower levels expect the longer key.
            final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
                    : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME,
                    APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * Returns false when auto capture has never been saved.
     */
    public static boolean isAutoCaptureEnabled(Context context) {
        SharedPreferences mPref = context.getSharedPreferences("AutoCapture", MODE_PRIVATE);
        return mPref.getBoolean("enabled", false);
    }

    private void set_auto_capture(Boolean flag) {
        SharedPreferences mPref = this.getSharedPreferences("AutoCapture", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("enabled", flag);
        editor.apply();
        editor.commit();
    }
}
