/*
 * Runs a fullscreen camera preview with a live location readout, and captures a geotagged photo
 * only once a fix with accuracy of 15 m or better exists. When started with ACTION_IMAGE_CAPTURE
 * it enters capture mode: it keeps the EXTRA_OUTPUT Uri, hides the project and switch buttons and
 * hands the Uri to Camera_Preview; otherwise it asks for a project name on every resume. onResume
 * opens the camera and location only after all four permissions are granted, and otherwise
 * requests them again. Location comes from the fused provider or the device GPS, chosen by the
 * "source" preference, and both paths write mLocation, which capture_photo reads.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp.OutsideCall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zalbedex.geovideo.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeoCamera extends Activity {

    private FrameLayout cameraFrame;

    private Camera mCamera;

    private Camera_Preview camera_preview;

    /**
     * Rebuilt on every check_permission call, holding only the permissions still missing.
     */
    private ArrayList<String> permissions;
    private TextView txtLocation;
    /**
     * Keeps at most one decimal, so an accuracy of 4.56 is shown as "4.6".
     */
    private static final DecimalFormat accFormat = new DecimalFormat("#.#");
    /**
     * Keeps up to eight decimals and drops trailing zeros, so 12.345678912 is shown as
     * "12.34567891".
     */
    private static final DecimalFormat loc_format = new DecimalFormat("#.########");

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;
    private Location_Settings_Listener location_settings_listener;
    private LocationListener locationListener;
    /**
     * Latest fix from whichever source is active; init_location resets it to null, so a capture
     * has to wait for a fresh fix.
     */
    private Location mLocation;
    private LocationManager locationManager;
    private AlertDialog project_dialog;
    /**
     * True only when the launching intent's action is ACTION_IMAGE_CAPTURE.
     */
    private boolean isPrivateIntent =false;

    /**
     * Can stay null even in capture mode, and then openCamera uses the two-argument preview
     * constructor.
     */
    private Uri intentOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geocamera);

        if(getIntent()!=null){
            Log.i("Intent", "onCreate: "+getIntent().getAction());
            if(MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())){
                isPrivateIntent=true;
                Bundle extras = getIntent().getExtras();
                // With no extras the Uri stays null rather than throwing.
                intentOutput = extras != null ? extras.getParcelable(MediaStore.EXTRA_OUTPUT) : null;
                if (intentOutput != null) Log.i("Intent", intentOutput.getPath());
            }
        }


        // Must run after the intent is parsed, because it reads isPrivateIntent to hide buttons.
        init_controls();
        // The request is answered asynchronously, so onResume checks the permissions again before
        // it uses the camera or location.
        check_permission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Get all permissions allowed
        if(!all_permissions_allowed()){
            // Returning skips the camera, location and project dialog until a later onResume finds
            // every permission granted.
            check_permission();
            return;
        }

        //init camera
        openCamera();

        //init Location
        init_location();

        //init project modal
        if (!isPrivateIntent) show_project_modal(null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Disconnect gps Client
        if (mFusedLocationClient != null) {
            // Stops fused updates; nulling the client keeps a second pause from removing them
            // again.
            mFusedLocationClient.removeLocationUpdates(locationCallback);
            mFusedLocationClient = null;
        }

        //Disconnect Gps Listener
        if (location_settings_listener != null) {
            // Ends the background GPS poller thread after its current sleep.
            location_settings_listener.stop();
            location_settings_listener = null;
        }

        //Remove device gps listener, also the one "fused" falls back to
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1000){
            if(resultCode==RESULT_OK){
                Toast.makeText(GeoCamera.this, "Result Success", Toast.LENGTH_LONG).show();
            }
        }

    }

    private void init_controls() {
        cameraFrame = findViewById(R.id.cameraFrame);
        txtLocation = findViewById(R.id.txtLocation);
        TextView btnProject = findViewById(R.id.btnProject);
        TextView btnSwitch = findViewById(R.id.btnSwitch);

        // Capture mode has no project choice and keeps the current camera.
        if (isPrivateIntent) {
            btnProject.setVisibility(View.GONE);
            btnSwitch.setVisibility(View.GONE);
        }
    }

    //check if all permission is allowed
    private boolean all_permissions_allowed(){
        // Location counts as granted only with ACCESS_FINE_LOCATION; coarse permission alone fails
        // this check.
        return storage_permitted() && read_storage_permitted() && location_permitted() && camera_permitted();
    }

    private boolean storage_permitted(){
        return ContextCompat.checkSelfPermission(GeoCamera.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean read_storage_permitted(){
        return ContextCompat.checkSelfPermission(GeoCamera.this,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean camera_permitted(){
        return ContextCompat.checkSelfPermission(GeoCamera.this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean location_permitted(){
        return ContextCompat.checkSelfPermission(GeoCamera.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void check_permission(){
        permissions = new ArrayList<String>();
        if(!storage_permitted()) permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(!read_storage_permitted()) permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if(!location_permitted()) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if(!camera_permitted()) permissions.add(android.Manifest.permission.CAMERA);

        // Request code 0; when every permission is already granted, no request is made.
        if(permissions.size()>0) ActivityCompat.requestPermissions(GeoCamera.this,permissions.toArray(new String[permissions.size()]),0);
    }

    //open camera object
    private void openCamera(){
        // Drops the previous preview before a new one is attached, so switching cameras never
        // stacks two previews.
        cameraFrame.removeAllViews();
        // -1 means no index was ever saved; storing 0 gives Camera.open a valid first camera.
        if(get_camera_number()<0) save_camera_num(0);

        //release previous camera
        if(mCamera!=null){
            // The old camera must be released before Camera.open, because a camera held elsewhere
            // cannot be opened again.
            mCamera.release();
            mCamera = null;
        }

        mCamera = Camera.open(get_camera_number());
        Log.i("GeoCamera", "openCamera: "+mCamera.getParameters().getZoom());
        // The four-argument preview is used only when capture mode and an output Uri are both
        // present.
        if(isPrivateIntent && intentOutput!=null) {
            camera_preview = new Camera_Preview(GeoCamera.this,mCamera,isPrivateIntent,intentOutput);
        }else{
            camera_preview = new Camera_Preview(GeoCamera.this,mCamera);
        }
        cameraFrame.addView(camera_preview);
    }

    /**
     * Returns -1 when no camera index has been stored yet.
     */
    private int get_camera_number(){
        return getSharedPreferences("camera_utils",MODE_PRIVATE).getInt("camera_num",-1);
    }

    private void save_camera_num(int num){
        SharedPreferences.Editor pref = getSharedPreferences("camera_utils",MODE_PRIVATE).edit();
        pref.putInt("camera_num",num);
        pref.apply();
        pref.commit();
    }

    public void switch_camera(View v){
        // Toggles between cameras 0 and 1, when there is a second camera. Any other stored index
        // becomes 0.
        save_camera_num(get_camera_number()==0 && Camera.getNumberOfCameras()>1?1:0);
        openCamera();
    }


    /**
     * Rejects the capture with a toast when there is no fix yet or the fix is too coarse.
     */
    public void capture_photo(View v){
        if(mLocation==null) {
            Toast.makeText(GeoCamera.this,"Please wait until the GPS data is available",Toast.LENGTH_SHORT).show();
            return;
        }

        // Accuracy is in meters; 15.0 passes, while 15.2 is rejected.
        if(mLocation.getAccuracy()>15){
            Toast.makeText(GeoCamera.this,"Please wait until the GPS Location accuracy is atleast 15 meters",Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(GeoCamera.this,"Writing geotagged photo...",Toast.LENGTH_SHORT).show();
        camera_preview.capture_geotagged_photo(mLocation);
    }

    /**
     * Shows a one-button warning; OK dismisses the dialog and opens the system location settings.
     */
    public void show_enable_location_modal(){
        View view = View.inflate(GeoCamera.this, R.layout.custom_modal,null);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);
        // Only the confirm button is used, so the No button is hidden.
        txtNo.setVisibility(View.GONE);
        txtTitle.setText(R.string.warning_title);
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.warning), null,null,null);
        txtMessage.setText(R.string.enable_location);

        AlertDialog.Builder builder = new AlertDialog.Builder(GeoCamera.this);
        builder.setView(view);
        AlertDialog dlg = builder.create();
        txtYes.setText(R.string.ok);
        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                goto_location_settings();
            }
        });

        dlg.show();
        // The back key can still close the dialog, but a touch outside it cannot.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(true);
    }

    public void goto_location_settings(){
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    private String getLocationSource(){
        // Falls back to "fused" when no source has been stored.
        return getSharedPreferences("location",MODE_PRIVATE).getString("source","fused");
    }

    private void init_location(){
        //Detect GPS Signal
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, no updates start; location starts on the next onResume, for example after
        // the user returns from the settings screen.
        if(locationManager!=null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            show_enable_location_modal();
            return;
        }

        // Clears the old fix so capture_photo waits for a new one from the source started below.
        mLocation = null;

        // Stops any poller left from an earlier start before a new one is created.
        if(location_settings_listener!=null){
            location_settings_listener.stop();
            location_settings_listener = null;
        }

        //init location
        switch (getLocationSource()){
            // Any stored value other than "gps" or "fused" starts no location source.
            case "gps":{
                init_device_gps();
                break;
            }
            case "fused":{
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(GeoCamera.this);
                // Any Play services status other than SUCCESS uses the platform GPS provider
                // instead.
                if(status != ConnectionResult.SUCCESS){ //Load device gps if google play service is not available
                    init_device_gps();
                    return;
                }
                init_fused_location();
                break;
            }
        }

    }

    private void init_fused_location(){
        //init location
        location_settings_listener = new Location_Settings_Listener(GeoCamera.this);

        // High accuracy priority, which lets the fused provider use GPS.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Asks for updates every 500 ms.
        mLocationRequest.setInterval(500);

        //Location Call back
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                if (locationResult != null) {
                    // A result can batch several fixes; each one refreshes the UI and the last
                    // becomes mLocation.
                    for (Location location : locationResult.getLocations()) {
                        mLocation = location;
                        update_location_ui();
                    }
                } else {
                    mLocation = null;
                }
            }
        };

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(GeoCamera.this);

        // Returns without updates if neither fine nor coarse location is granted.
        if (ActivityCompat.checkSelfPermission(GeoCamera.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GeoCamera.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null looper delivers the callback on the calling thread's looper, here the main
        // thread, because onResume calls this.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
    }

    private void init_device_gps(){
        // Writes mLocation and refreshes the readout on every GPS fix.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if(location==null){
                    mLocation = null;
                    return;
                }

                mLocation = location;
                update_location_ui();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {
                // Only disabling the GPS provider shows the warning; other providers are ignored.
                if (s.equals(LocationManager.GPS_PROVIDER)) {
                    show_enable_location_modal();
                }
            }
        };

        if (ActivityCompat.checkSelfPermission(GeoCamera.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GeoCamera.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A minimum time of 500 ms and a minimum distance of 0 m give an update on every fix, even
        // when the device is still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
    }

    //Show the current location, green when the accuracy is within 15 meters
    private void update_location_ui(){
        // The text is red unless the accuracy is 15 m or better; 12.3 m shows green and 20 m shows
        // red.
        int txt_color = R.color.red;

        if(mLocation!=null) if(!(mLocation.getAccuracy()>15)) txt_color = R.color.green;

        txtLocation.setTextColor(getResources().getColor(txt_color));

        if(mLocation==null){
            txtLocation.setText("Initializing GPS Connection...");
            return;
        }

        // For a fix of 12.345678912, 7.5 with an accuracy of 4.56, this shows "Location :
        // 12.34567891, 7.5" and "Accuracy : 4.6m".
        txtLocation.setText("Location : "+loc_format.format(mLocation.getLatitude())+", "+loc_format.format(mLocation.getLongitude())+"\nAccuracy : "+accFormat.format(mLocation.getAccuracy())+"m");
    }

    /**
     * Polls the GPS provider and asks the user to enable location when it is turned off
     */
    private static class Location_Settings_Listener implements Runnable{

        /**
         * Cleared by stop; run itself uses the geoCamera field.
         */
        private WeakReference<GeoCamera> weakReference;
        private GeoCamera geoCamera;
        private LocationManager locationManager;
        /**
         * Volatile, so a stop called on the UI thread is seen by the polling thread.
         */
        private volatile boolean running = true;

        public Location_Settings_Listener(GeoCamera activity){
            weakReference = new WeakReference<>(activity);
            geoCamera = weakReference.get();
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // The polling thread starts as soon as the listener is constructed.
            start();
        }

        private void start(){
            new Thread(this).start();
        }

        /**
         * The loop ends at its next check, after at most one more 500 ms sleep.
         */
        public void stop(){
            running = false;
            weakReference.clear();
        }

        @Override
        public void run() {
            // Checks every 500 ms whether the GPS provider is turned off.
            while (running){
                if(locationManager!=null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    // Posted to the UI thread because the dialog can only be shown from the main
                    // thread.
                    geoCamera.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stopping first means no more dialogs are posted once this one runs.
                            stop();
                            geoCamera.show_enable_location_modal();
                        }
                    });
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only stop clears running.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dismisses any dialog already open, so repeated resumes never leave stacked project dialogs.
     */
    public void show_project_modal(View view) {
        if (project_dialog != null) project_dialog.dismiss();

        View projectView = View.inflate(GeoCamera.this, R.layout.project_modal, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(GeoCamera.this);
        builder.setView(projectView);
        final EditText txtProject = projectView.findViewById(R.id.txtProject);
        // Prefilled with the stored name, or "DEFAULT" when none is stored.
        txtProject.setText(get_project_name());

        final AlertDialog dlg = builder.create();

        TextView btnSaveProject = projectView.findViewById(R.id.btnSaveProject);
        btnSaveProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only name is rejected and the dialog stays open.
                if (txtProject.getText().toString().trim().equals("")) {
                    Toast.makeText(GeoCamera.this, "Please enter project name", Toast.LENGTH_SHORT).show();
                    return;
                }
                dlg.dismiss();
                // The name is saved as typed, untrimmed.
                save_project(txtProject.getText().toString());
            }
        });

        dlg.show();

        // Kept so the next call can dismiss this dialog.
        project_dialog = dlg;
    }

    /**
     * An empty or whitespace-only stored name is returned as "DEFAULT".
     */
    public String get_project_name(){
        String name = getSharedPreferences("project",MODE_PRIVATE).getString("name","");
        if(name.trim().equals("")) return "DEFAULT";
        return name;
    }

    /**
     * Stores the name under key "name" in the "project" preferences, which get_project_name reads
     * back.
     */
    private void save_project(String name){
        SharedPreferences.Editor pref = getSharedPreferences("project",MODE_PRIVATE).edit();
        pref.putString("name",name);
        pref.apply();
        pref.commit();
    }
}
