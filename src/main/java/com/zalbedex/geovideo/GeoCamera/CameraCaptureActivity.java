/*
 * Runs a full-screen capture screen that keeps a live GPS fix and refuses photos and videos until
 * that fix is within 15 m. Permissions are requested on create, and each resume, once all five are
 * granted, opens camera 0 and starts either the fused or the device GPS source. That source's
 * callbacks keep mLocation and the location text current. Photos go to the save tasks with the fix
 * of the tap, or with the next preview frame while a video records, and those tasks call back into
 * the paint, logo, folder and thumbnail methods here. Videos use MediaRecorder on the unlocked
 * camera, and onPause ends any recording before the camera and location sources are released.
 */
package com.zalbedex.geovideo.GeoCamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zalbedex.geovideo.GeoCamera.CustomApp.AppPreference;
import com.zalbedex.geovideo.GeoCamera.CustomApp.VideoUtils;
import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.GeoCamera.Gallery.CapturedFilesLoader;
import com.zalbedex.geovideo.GeoCamera.Image.SaveImageFromCamera;
import com.zalbedex.geovideo.GeoCamera.Image.SaveImageFromPreview;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The app's full-screen camera on camera 0: geotagged photos, geotagged videos with auto capture,
 * and the way to the gallery, the settings and the project dialog. The save tasks write their
 * photos through it.
 */
public class CameraCaptureActivity extends Activity implements SurfaceHolder.Callback {

    private SurfaceView cameraPreview;
    /**
     * Tracks whether the preview surface exists right now, since the camera can open before or
     * after it; openCamera and surfaceCreated both read it.
     */
    private boolean hasSurface = false;

    /**
     * Null from onPause until the next resume that has every permission.
     */
    private Camera mCamera;
    private MediaRecorder mediaRecorder;
    /**
     * True from a successful mediaRecorder.start() until stop_recording; record_video,
     * capture_photo and onPause all branch on it.
     */
    private boolean isRecording = false;
    /**
     * The file of the current or last recording, read again by stop_recording to scan it.
     */
    private File videoFile;
    /**
     * Built on the UI thread, so the autoCapture turns also run on the UI thread.
     */
    private final Handler autoCaptureHandler = new Handler();

    private ArrayList<String> permissions;
    private TextView txtLocation, btnRecord;
    private ImageView imgThumbnail;
    /**
     * One decimal for accuracy, e.g. 12.34 m shows as "12.3"; coordinates keep up to eight
     * decimals.
     */
    private static final DecimalFormat accFormat = new DecimalFormat("#.#");
    private static final DecimalFormat loc_format = new DecimalFormat("#.########");
    private SimpleDateFormat dateFolderFormat = new SimpleDateFormat("MMM dd yyyy");
    /**
     * "hh" is a 12-hour clock, so "a" adds AM or PM to keep morning and evening names apart; the
     * date part groups folders by day.
     */
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("MMddyyyy_hhmmss a");

    /**
     * Text paints cached by the save tasks: mNormalPaint is fitted to the picture size, mPaint to
     * the preview size.
     */
    private Paint mNormalPaint, mPaint;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;
    /**
     * The polling thread, present only while the fused source runs.
     */
    private Location_Settings_Listener location_settings_listener;
    private LocationListener locationListener;
    /**
     * Latest fix from whichever source is active; null until the first update after each
     * init_location.
     */
    private Location mLocation;
    private LocationManager locationManager;
    /**
     * The last project dialog shown, kept so the next tap can dismiss it.
     */
    private AlertDialog project_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_capture);

        // Only asks for permissions here; the camera and location start in onResume, which runs
        // after onCreate.
        init_controls();
        check_permission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Get all permissions allowed
        if(!all_permissions_allowed()){
            // Nothing is opened until every permission is granted, and the request is repeated on
            // each resume that still lacks one.
            check_permission();
            return;
        }

        //init camera
        openCamera();

        //init Location
        init_location();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A recording is finished and saved before the camera is given up.
        if (isRecording) stop_recording();

        //release camera, so AppPreference and other apps can open it
        if (mCamera != null) {
            // Must come after stop_recording, which calls mCamera.lock() on this same object.
            mCamera.release();
            mCamera = null;
        }

        //Disconnect gps Client
        if (mFusedLocationClient != null) {
            // Removal uses the same callback object that was registered; nulling the client marks
            // the fused source as stopped.
            mFusedLocationClient.removeLocationUpdates(locationCallback);
            mFusedLocationClient = null;
        }

        //Disconnect Gps Listener
        if (location_settings_listener != null) {
            // Ends the polling loop, which notices the flag after its current 500 ms sleep.
            location_settings_listener.stop();
            location_settings_listener = null;
        }

        //Remove device gps listener, also the one the fused source falls back to
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    private void init_controls() {
        cameraPreview = findViewById(R.id.cameraPreview);
        // Registers this activity for surface events, which set hasSurface and start the preview.
        cameraPreview.getHolder().addCallback(this);
        txtLocation = findViewById(R.id.txtLocation);
        btnRecord = findViewById(R.id.btnRecord);
        imgThumbnail = findViewById(R.id.imgThumbnail);
    }

    //check if all permission is allowed
    private boolean all_permissions_allowed(){
        // onResume uses this to decide whether to open the camera and location; one missing
        // permission is enough to hold both back.
        return storage_permitted() && read_storage_permitted() && location_permitted() && camera_permitted() && audio_permitted();
    }

    private boolean storage_permitted(){
        return ContextCompat.checkSelfPermission(CameraCaptureActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean read_storage_permitted(){
        return ContextCompat.checkSelfPermission(CameraCaptureActivity.this,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean camera_permitted(){
        return ContextCompat.checkSelfPermission(CameraCaptureActivity.this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean location_permitted(){
        return ContextCompat.checkSelfPermission(CameraCaptureActivity.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //the video's sound
    private boolean audio_permitted(){
        return ContextCompat.checkSelfPermission(CameraCaptureActivity.this,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void check_permission(){
        // A new list on each call, so a permission granted since the last call is not asked for
        // again.
        permissions = new ArrayList<String>();
        if(!storage_permitted()) permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(!read_storage_permitted()) permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if(!location_permitted()) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if(!camera_permitted()) permissions.add(android.Manifest.permission.CAMERA);
        if(!audio_permitted()) permissions.add(Manifest.permission.RECORD_AUDIO);

        // Only the missing permissions are requested, with request code 0.
        if(permissions.size()>0) ActivityCompat.requestPermissions(CameraCaptureActivity.this,permissions.toArray(new String[permissions.size()]),0);
    }

    //open camera 0; its preview starts once the surface exists
    private void openCamera(){
        mCamera = Camera.open(0);
        // If the surface already exists the preview starts here, otherwise surfaceCreated starts
        // it.
        if (hasSurface) start_preview();
    }

    private void start_preview(){
        try {
            // Binds the preview to the layout's surface; an IOException is only logged, leaving
            // the screen without a preview.
            mCamera.setPreviewDisplay(cameraPreview.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e("CameraCapture", "start_preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Whichever comes second, the camera opening or the surface, starts the preview, so the
        // order of the two does not matter.
        if (mCamera != null) start_preview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared, so the next openCamera waits for surfaceCreated before
        // starting a preview.
        hasSurface = false;
    }

    // A photo or a video is refused until there is a fix with accuracy of 15 m or better, the same
    // threshold that turns the location text green.
    private boolean has_good_fix(){
        // Null means no update has arrived since init_location last cleared the fix.
        if(mLocation==null) {
            Toast.makeText(CameraCaptureActivity.this,"Please wait until the GPS data is available",Toast.LENGTH_SHORT).show();
            return false;
        }

        // The test is strictly greater than 15, so 15.0 m passes and 15.1 m is refused.
        if(mLocation.getAccuracy()>15){
            Toast.makeText(CameraCaptureActivity.this,"Please wait until the GPS Location accuracy is atleast 15 meters",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void capture_photo(View v){
        if(!has_good_fix()) return;

        // The recorder holds the camera while a video records, so the photo is made from the next
        // preview frame instead.
        if (isRecording) {
            capture_preview_frame(false);
            return;
        }

        // Copied now so the photo is tagged with the fix of the tap, not one that arrives while
        // the picture is being taken.
        final Location location = mLocation;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                new SaveImageFromCamera(CameraCaptureActivity.this, data, camera, location).execute();
                // Taking a picture stops the preview, so it is restarted once the save task has
                // the bytes.
                camera.startPreview();
            }
        });
    }

    // autoShoot photos are silent
    private void capture_preview_frame(final boolean autoShoot){
        // Copied for the same reason as in capture_photo; the one-shot callback gets only the next
        // frame, so each call saves one photo.
        final Location location = mLocation;
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (autoShoot) new SaveImageFromPreview(CameraCaptureActivity.this, data, camera, location, true).execute();
                else new SaveImageFromPreview(CameraCaptureActivity.this, data, camera, location).execute();
            }
        });
    }

    /**
     * While a video records with auto capture on, a silent photo is taken every 10 seconds; a
     * turn is skipped when the fix is worse than 15 m.
     */
    private final Runnable autoCapture = new Runnable() {
        @Override
        public void run() {
            // Uses the fix as it is now and, unlike has_good_fix, shows no toast, so a skipped
            // turn is silent.
            if (!(mLocation.getAccuracy() > 15)) capture_preview_frame(true);
            // Reposts itself whether or not a photo was taken, so only removeCallbacks in
            // stop_recording ends the loop.
            autoCaptureHandler.postDelayed(this, 10000);
        }
    };

    public void record_video(View v){
        // The same button starts and stops; stopping needs no fix check.
        if (isRecording) {
            stop_recording();
            return;
        }
        if(!has_good_fix()) return;
        start_recording();
    }

    private void start_recording(){
        int[] size = get_video_size();
        // The size and the file are fixed before the recorder is built; the file is named by the
        // current fix time.
        videoFile = video_output_file();

        mediaRecorder = new MediaRecorder();
        // Unlocking hands the camera to the recorder; it is locked again on the failure path and
        // in stop_recording, so takePicture works afterwards.
        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);
        // MediaRecorder needs its sources before the output format, and the format before
        // encoders, size and file limit, so this order must be kept.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoSize(size[0], size[1]);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setMaxFileSize(VideoUtils.videoFileSizeLimit());
        // The fix is written into the MP4 as float degrees, so the double coordinates lose
        // precision here.
        mediaRecorder.setLocation((float) mLocation.getLatitude(), (float) mLocation.getLongitude());
        mediaRecorder.setOutputFile(videoFile.getPath());
        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // When the VideoUtils size limit is reached the recording is ended and saved as if
                // Stop had been pressed.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) stop_recording();
            }
        });

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            // A failed prepare releases the recorder and relocks the camera, leaving isRecording
            // false so the button can start a new try.
            mediaRecorder.release();
            mediaRecorder = null;
            mCamera.lock();
            Toast.makeText(CameraCaptureActivity.this, "There was a problem occured while recording video", Toast.LENGTH_LONG).show();
            return;
        }
        mediaRecorder.start();
        isRecording = true;
        btnRecord.setText("Stop");

        // The preference is read only here, so changing it during a recording takes effect from
        // the next one; the first turn comes 10 s after start.
        if (AppPreference.isAutoCaptureEnabled(this)) autoCaptureHandler.postDelayed(autoCapture, 10000);
    }

    private void stop_recording(){
        // Removed first, so no auto-capture turn runs after the recorder is gone.
        autoCaptureHandler.removeCallbacks(autoCapture);
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        // Gives the camera back to this activity for takePicture and the next recording.
        mCamera.lock();
        isRecording = false;
        btnRecord.setText("Record");

        // The scan makes the new video visible to media apps; no completion callback is needed.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoFile.getPath()}, null, null);
        Toast.makeText(CameraCaptureActivity.this, "Geotagged Video was successfully saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * The size VideoUtils names as the saved "video" / "resolution", e.g. "1080p" gives 1920 x 1080;
     * 720p when nothing was saved.
     */
    private int[] get_video_size(){
        String resolution = getSharedPreferences("video", MODE_PRIVATE).getString("resolution", "720p");
        // Kept when no entry's name equals the stored value.
        String match = VideoUtils.available_sizes[1];
        for (String size : VideoUtils.available_sizes) {
            // There is no break, so if two entries share a name the last one wins.
            if (VideoUtils.get_video_resolution_name(size).equals(resolution)) match = size;
        }
        // Splits on runs of non-digits, so the first two numbers in the entry become width and
        // height.
        String[] wh = match.split("\\D+");
        return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    /**
     * Output folder / "PRDP GeoCam" / fix date / project name / "GEO VIDEO", named by the fix time
     * as the photos are.
     */
    private File video_output_file(){
        // The date folder and the file name come from the fix time, not the device clock.
        File videoDir = new File(getCurrentOutputFolder(), "PRDP GeoCam/" + dateFolderFormat.format(mLocation.getTime()) + "/" + get_project_name() + "/GEO VIDEO");
        // Creates every missing level; an existing folder is left as it is.
        videoDir.mkdirs();
        return FileManager.unused_file(videoDir, "PRDP_GEO_VID_" + fileDateFormat.format(mLocation.getTime()), ".mp4");
    }

    public void open_gallery(View v){
        new CapturedFilesLoader(this).execute();
    }

    public void open_settings(View v){
        startActivity(new Intent(this, AppPreference.class));
    }

    //Show the saved photo in the thumbnail, decoded at an eighth of its size
    public void load_image(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes every eighth pixel per side: a 4000 x 3000 photo becomes 500 x 375, enough for
        // the thumbnail at a fraction of the memory.
        options.inSampleSize = 8;
        imgThumbnail.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    public Paint getmNormalPaint() {
        return mNormalPaint;
    }

    public void setmNormalPaint(Paint mNormalPaint) {
        this.mNormalPaint = mNormalPaint;
    }

    public Paint getmPaint() {
        return mPaint;
    }

    public void setmPaint(Paint mPaint) {
        this.mPaint = mPaint;
    }

    // The logo from the "logo" / "path" preference; "default", or a file that can't be decoded,
    // is the prdp_logo_photo resource.
    public Bitmap getCaptureLogo(){
        String path = getSharedPreferences("logo", MODE_PRIVATE).getString("path", "default");
        // The default value skips decoding, and decodeFile returns null for a missing or
        // unreadable file, which also falls through to the resource.
        Bitmap logo = path.equals("default") ? null : BitmapFactory.decodeFile(path);
        if (logo == null) return BitmapFactory.decodeResource(getResources(), R.drawable.prdp_logo_photo);
        return logo;
    }

    public File getCurrentOutputFolder(){
        // Camera_Preview goes through the same FileManager call, so both screens write under the
        // same root.
        return FileManager.getCurrentOutputFolder(this);
    }

    private void show_enable_location_modal(){
        View view = View.inflate(CameraCaptureActivity.this, R.layout.custom_modal,null);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);
        // With one button, the dialog either leads to location settings or is closed with Back.
        txtNo.setVisibility(View.GONE);
        txtTitle.setText(R.string.warning_title);
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.warning), null,null,null);
        txtMessage.setText(R.string.enable_location);

        AlertDialog.Builder builder = new AlertDialog.Builder(CameraCaptureActivity.this);
        builder.setView(view);
        AlertDialog dlg = builder.create();
        txtYes.setText(R.string.ok);
        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // The location sources restart in onResume when the user returns from the settings
                // screen.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        dlg.show();
        // Back can dismiss the dialog, but a touch outside it cannot.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(true);
    }

    private String getLocationSource(){
        // When no source was ever stored, the fused provider is used.
        return getSharedPreferences("location",MODE_PRIVATE).getString("source","fused");
    }

    private void init_location(){
        //Detect GPS Signal
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, location starts on the next onResume, after the user comes
        // back from settings.
        if(locationManager!=null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // No source starts, so captures stay refused until a resume finds GPS enabled.
            show_enable_location_modal();
            return;
        }

        // Clears the old fix so a capture has to wait for a fresh one from the new listener.
        mLocation = null;

        //init location
        switch (getLocationSource()){
            // "gps" uses the platform LocationManager only and "fused" uses Google Play services
            // when they are available; any other stored value starts no source.
            case "gps":{
                init_device_gps();
                break;
            }
            case "fused":{
                // Any status but SUCCESS, such as services missing or disabled, falls back to
                // device GPS.
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CameraCaptureActivity.this);
                if(status != ConnectionResult.SUCCESS){ //Load device gps if google play service is not available
                    init_device_gps();
                    return;
                }
                init_fused_location();
                break;
            }
        }
    }

    /**
     * Starts the fused source together with its settings poller, which stands in for the
     * provider-disabled callback that only the device GPS listener has here.
     */
    private void init_fused_location(){
        //init location
        location_settings_listener = new Location_Settings_Listener(CameraCaptureActivity.this);

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for a high-accuracy fix about every 500 ms, the same rate as the device GPS source.
        mLocationRequest.setInterval(500);

        //Location Call back
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                if (locationResult != null) {
                    // A result can carry several fixes in order; each one updates the screen and
                    // the last stays in mLocation.
                    for (Location location : locationResult.getLocations()) {
                        mLocation = location;
                        update_location_ui();
                    }
                } else {
                    mLocation = null;
                }
            }
        };

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(CameraCaptureActivity.this);

        // With neither fine nor coarse location granted, no updates are requested and mLocation
        // stays null.
        if (ActivityCompat.checkSelfPermission(CameraCaptureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(CameraCaptureActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null Looper delivers the callbacks on the calling thread, here the UI thread, so
        // update_location_ui can touch views.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
    }

    private void init_device_gps(){
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Clearing the fix makes has_good_fix refuse captures until the next one.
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
                // Shows the same dialog that init_location shows when it finds GPS off.
                if (s.equals(LocationManager.GPS_PROVIDER)) {
                    show_enable_location_modal();
                }
            }
        };

        if (ActivityCompat.checkSelfPermission(CameraCaptureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(CameraCaptureActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 500 ms minimum time and 0 m minimum distance, so fixes keep coming even when the device
        // stands still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
    }

    //Show the current location, green when the accuracy is within 15 meters
    private void update_location_ui(){
        // Red by default and green only for a fix within 15 m, so a null fix always shows red.
        int txt_color = R.color.red;

        if(mLocation!=null) if(!(mLocation.getAccuracy()>15)) txt_color = R.color.green;

        txtLocation.setTextColor(getResources().getColor(txt_color));

        if(mLocation==null){
            txtLocation.setText("Initializing GPS Connection...");
            return;
        }

        // "#" drops trailing zeros, so accuracy 10.0 shows as "10m" and 4.27 as "4.3m".
        txtLocation.setText("Location : "+loc_format.format(mLocation.getLatitude())+", "+loc_format.format(mLocation.getLongitude())+"\nAccuracy : "+accFormat.format(mLocation.getAccuracy())+"m");
    }

    /**
     * Polls the GPS provider and asks the user to enable location when it is turned off
     */
    private static class Location_Settings_Listener implements Runnable{

        private WeakReference<CameraCaptureActivity> weakReference;
        private CameraCaptureActivity cameraCapture;
        private LocationManager locationManager;
        /**
         * Volatile so that stop() called on the UI thread is seen by the polling thread at its
         * next check.
         */
        private volatile boolean running = true;

        public Location_Settings_Listener(CameraCaptureActivity activity){
            weakReference = new WeakReference<>(activity);
            cameraCapture = weakReference.get();
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // The thread starts in the constructor, so creating the listener is what begins
            // polling.
            new Thread(this).start();
        }

        public void stop(){
            running = false;
            weakReference.clear();
        }

        @Override
        public void run() {
            while (running){
                // Checked on this background thread every 500 ms; the dialog itself is shown on
                // the UI thread.
                if(locationManager!=null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    cameraCapture.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Polling ends once a switch-off is found and resumes only when
                            // init_fused_location builds a new listener.
                            stop();
                            cameraCapture.show_enable_location_modal();
                        }
                    });
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void show_project_modal(View view) {
        // Dismisses the previous dialog so repeated taps do not stack project dialogs.
        if (project_dialog != null) project_dialog.dismiss();

        View projectView = View.inflate(CameraCaptureActivity.this, R.layout.project_modal, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(CameraCaptureActivity.this);
        builder.setView(projectView);
        final EditText txtProject = projectView.findViewById(R.id.txtProject);
        // Prefilled with the current name, or DEFAULT when none is stored.
        txtProject.setText(get_project_name());

        final AlertDialog dlg = builder.create();

        TextView btnSaveProject = projectView.findViewById(R.id.btnSaveProject);
        btnSaveProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names that are blank after trimming are rejected.
                if (txtProject.getText().toString().trim().equals("")) {
                    Toast.makeText(CameraCaptureActivity.this, "Please enter project name", Toast.LENGTH_SHORT).show();
                    return;
                }
                dlg.dismiss();
                // The text is stored as typed, spaces included, and becomes a folder in the photo
                // and video paths.
                save_project(txtProject.getText().toString());
            }
        });

        dlg.show();

        project_dialog = dlg;
    }

    public String get_project_name(){
        String name = getSharedPreferences("project",MODE_PRIVATE).getString("name","");
        // A missing or blank stored name reads as "DEFAULT".
        if(name.trim().equals("")) return "DEFAULT";
        return name;
    }

    private void save_project(String name){
        // Writes under "project" / "name", the key get_project_name reads.
        SharedPreferences.Editor pref = getSharedPreferences("project",MODE_PRIVATE).edit();
        pref.putString("name",name);
        pref.apply();
        pref.commit();
    }
}
