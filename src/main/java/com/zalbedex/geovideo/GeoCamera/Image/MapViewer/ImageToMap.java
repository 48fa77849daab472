/*
 * Shows the JPEG photos of one folder as pins on an offline Mapsforge map, with a horizontal
 * thumbnail strip kept in step with the pins. onCreate reads the folder from the intent extra
 * "folder", and initControls builds the strip, the warning banner, the MapView and its tile cache,
 * then calls loadMap and starts ImageFilesLoader. The loader reads each photo's coordinates on a
 * background thread and hands markers to the UI thread, where they become map layers and strip
 * items in the same order, so a marker's index equals its thumbnail position. loadMap renders the
 * base map file once it exists and runs again on every resume. A pin tap scrolls to and highlights
 * its thumbnail, a thumbnail tap centres the map on its photo, and both pass the photo path to
 * FileManager.show_image_modal.
 */
package com.zalbedex.geovideo.GeoCamera.Image.MapViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbedex.geovideo.GeoCamera.Image.ImageProcessor;
import com.zalbedex.geovideo.GeoCamera.Image.MapViewer.Services.DownloadMapService;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class ImageToMap extends Activity {

    /**
     * Fixed path under the public DCIM folder; its presence decides whether loadMap renders a map
     * or shows the warning banner, and the download handler deletes it before a redownload.
     */
    private static final File MAP_FILE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BASE_MAP/philippines.map");

    /**
     * Folder whose top-level entries ImageFilesLoader scans.
     */
    private String imgFolder;

    private MapView mapView;
    private FrameLayout mapFrame;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    /**
     * Filled only through add_marker.
     */
    private List<TappableMarker> imageMarkers;

    /**
     * Marker currently drawn with selectedPin; null until setCurrentMarker first runs.
     */
    private TappableMarker currentMarker;
    /**
     * Strip position last passed to slideToItem; -1 before any pin tap.
     */
    private int currentMarkerIndex = -1;

    /**
     * Normal and selected pin icons, converted once from drawables and swapped by
     * setCurrentMarker.
     */
    private Bitmap imgPin, selectedPin;

    private ArrayList<String> files;

    private RecyclerView recyclerView;
    private MapImageAdapter adapter;

    private LinearLayout lnMapWarning;
    private TextView mapWarning, btnDownload, btnDismiss;

    /**
     * Chooses the wording in showInternetError: 0 (the default, also set by isNetworkAvailable)
     * means no network, 1 (set by hasActiveInternetConnection) means a network without internet
     * access.
     */
    private int internetConnectivityError;

    /**
     * Set once the renderer layer is added, so the loadMap calls from initControls and from every
     * onResume add that layer at most once.
     */
    private boolean mapLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapsforge needs its graphic factory before any MapView is built or drawable converted,
        // so this runs before initControls.
        AndroidGraphicFactory.createInstance(this.getApplication());
        setContentView(R.layout.activity_image_to_map);

        imgFolder = getIntent().getStringExtra("folder");

        initControls();
    }

    private void initControls() {

        // Horizontal thumbnail strip; its adapter starts empty and is filled by ImageFilesLoader.
        recyclerView = this.findViewById(R.id.rcrView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ImageToMap.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MapImageAdapter(ImageToMap.this);
        recyclerView.setAdapter(adapter);

        lnMapWarning = findViewById(R.id.lnMapWarning);
        mapWarning = findViewById(R.id.mapWarning);
        btnDownload = findViewById(R.id.btnDownload);
        btnDismiss = findViewById(R.id.btnDismiss);

        // Banner shown by default; loadMap hides it again when the map file loads.
        toggle_warning(true, false);

        btnDismiss.setOnClickListener(v -> toggle_warning(false, false));

        // When a read error has switched the label to Redownload, the existing unreadable file is
        // removed first so the service starts from no file; without a wifi or mobile connection an
        // error dialog is shown instead.
        btnDownload.setOnClickListener(v -> {

            if (isNetworkAvailable()) {

                if(!btnDownload.getText().toString().equals("Download") && MAP_FILE.exists()) {
                    MAP_FILE.delete();
                }

                startService(DownloadMapService.getDownloadService(ImageToMap.this));
                showDownloadPrompt();

            } else {

                showInternetError();
            }

        });

        // requireNonNull fails at once if a drawable is missing rather than passing null to the
        // converter.
        imgPin = AndroidGraphicFactory.convertToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.map_pin)));
        selectedPin = AndroidGraphicFactory.convertToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.location_select)));

        files = new ArrayList<>();

        // Built-in zoom controls are enabled but their buttons hidden; zoom starts at 19 within
        // the range 8 to 25.
        mapView = new MapView(this);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(true);
        mapView.getMapZoomControls().setShowMapZoomControls(false);
        mapView.setZoomLevel((byte) 19);
        mapView.setZoomLevelMin((byte) 8);
        mapView.setZoomLevelMax((byte) 25);

        // Starting centre only; ImageFilesLoader recentres on the first photo it publishes.
        LatLong defaultCenter = new LatLong(16.609263, 120.318470);

        mapView.setCenter(defaultCenter);

        // The cache must exist before loadMap, which hands it to the renderer layer; its tile size
        // and overdraw factor come from the map view's model, so the map view is built first.
        tileCache = AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());

        loadMap();

        mapFrame = findViewById(R.id.mapFrame);
        mapFrame.addView(mapView);

        imageMarkers = new ArrayList<>();

        // Started last because the loader uses the adapter, the pin bitmap and the finished map
        // view.
        new ImageFilesLoader(ImageToMap.this, imgPin, imgFolder, mapView, adapter).execute();
    }

    public void add_marker(TappableMarker marker) {
        imageMarkers.add(marker);
    }

    /**
     * Hides the banner, then, if not yet loaded and the file exists, opens it with the default
     * render theme and adds it as a tile layer. A read failure shows the error dialog plus the
     * banner in its Redownload form; a missing file shows the plain banner. Example: first launch
     * with no file shows the banner; once the file exists, the next resume adds the layer and sets
     * mapLoaded, so later resumes return at once.
     */
    private void loadMap() {

        toggle_warning(false, false);

        if(mapLoaded) {
            return;
        }

        if(MAP_FILE.exists() && !mapLoaded)
        {
            try
            {
                MapFile mapFile = new MapFile(MAP_FILE);
                tileRendererLayer = new TileRendererLayer(tileCache, mapFile,
                        mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
                tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

                mapView.getLayerManager().getLayers().add(tileRendererLayer);

                mapLoaded = true;
            }
            catch(Exception ex) {
                Log.i("Map", ex.getMessage());
                show_read_map_error(ex.getMessage());
                toggle_warning(true, true);
            }

        }
        else {

            toggle_warning(true, false);
        }
    }

    /**
     * Only the middle clause of the message varies, chosen by internetConnectivityError.
     */
    private void showInternetError() {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(ImageToMap.this);

        String message = "Can't download map " +
                (internetConnectivityError == 0 ? "due to No Network Available Error. " : "because device does not have an internet access. ") +
                "Please make that the device is connected to a network.";

        msgBox.setMessage(message);
        msgBox.setTitle("Map Download Error");
        msgBox.setIcon(R.drawable.warning);
        msgBox.setPositiveButton("OK", null);
        msgBox.create().show();
    }

    private void showDownloadPrompt() {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
        msgBox.setMessage("Basemap download started. See progress at the notification bar");
        msgBox.setTitle("Map Download");
        msgBox.setIcon(R.drawable.info);
        msgBox.setPositiveButton("OK", null);
        msgBox.create().show();
    }

    /**
     * Probes an address that answers HTTP 204 with an empty body, with a 1.5 second connect
     * timeout; any other reply, such as a 200 page, gives false, and an IOException also records
     * error 1. It does network I/O, so it must run off the main thread, where Android rejects
     * network calls.
     */
    public boolean hasActiveInternetConnection() {
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();

            return (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
        } catch (IOException e) {
            Log.e("LOG_TAG", "Error checking internet connection", e);
            internetConnectivityError = 1;
        }

        return false;
    }

    /**
     * True when either the wifi or the mobile network reports connected; other network types are
     * not checked. On false it records error 0 for showInternetError.
     */
    private boolean isNetworkAvailable() {

       ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo datac = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((wifi != null && wifi.isConnected()) || (datac != null && datac.isConnected())) {
            return true;
        } else {
            internetConnectivityError = 0;
            return false;
        }
    }

    /**
     * Shows the exception message from loadMap under a fixed heading.
     */
    private void show_read_map_error(String errorMessage) {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(ImageToMap.this);
        msgBox.setTitle("Map Error");
        msgBox.setMessage("An error while loading basemap\n-------------\n" + errorMessage);
        msgBox.setIcon(R.drawable.map_icon_warning);
        msgBox.setPositiveButton("OK", null);
        msgBox.create().show();
    }

    /**
     * Builds the same map view, cache and renderer layer as initControls and loadMap in one pass,
     * but without the banner, the mapLoaded flag, exception handling, the strip or the loader;
     * onCreate calls initControls instead.
     */
    private void init_controls() {

        mapFrame = findViewById(R.id.mapFrame);

        mapView = new MapView(this);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(true);
        mapView.getMapZoomControls().setShowMapZoomControls(false);
        mapView.setZoomLevel((byte) 19);
        mapView.setZoomLevelMin((byte) 8);
        mapView.setZoomLevelMax((byte) 25);

        LatLong defaultCenter = new LatLong(16.609263, 120.318470);

        mapView.setCenter(defaultCenter);

        tileCache = AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());

        if(MAP_FILE.exists()) {
            Log.i("File", "Exists");

            MapFile mapFile = new MapFile(MAP_FILE);
            tileRendererLayer = new TileRendererLayer(tileCache, mapFile,
                    mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

            mapView.getLayerManager().getLayers().add(tileRendererLayer);
        }

        mapFrame.addView(mapView);
    }

    /**
     * Called by MapImageAdapter when a thumbnail is tapped.
     */
    public void setMapCenter(LatLong ll) {
        mapView.setCenter(ll);
    }

    /**
     * Puts the previous pin back to imgPin before giving the new one selectedPin, so through this
     * method at most one marker shows the selected icon.
     */
    public void setCurrentMarker(TappableMarker marker) {

        // The markers on the map change icon; copies of them would not show.
        if(currentMarker != null) {
            currentMarker.setIcon(imgPin);
        }

        marker.setIcon(selectedPin);
        currentMarker = marker;
    }

    /**
     * Called from TappableMarker.onTap with the marker's index, which equals its strip position
     * because both come from the same publish order.
     */
    public void slideToItem(int position) {

        if(currentMarkerIndex != position) {
            currentMarkerIndex = position;
        }

        recyclerView.smoothScrollToPosition(position);
        adapter.setSelectedIndex(position);
    }

    /**
     * showWarning sets banner visibility; showRedownload switches the text and button label to the
     * read-error form. Nothing here sets them back, so after one read error the label stays
     * Redownload, which the download handler checks before deleting the file.
     */
    private void toggle_warning(boolean showWarning, boolean showRedownload) {

        if(showWarning) {
            lnMapWarning.setVisibility(View.VISIBLE);

            if(showRedownload) {
                mapWarning.setText("Read basemap error.");
                btnDownload.setText("Redownload");
            }
        }
        else {
            lnMapWarning.setVisibility(View.GONE);
        }

    }

    /**
     * Retries the map load on each resume, so a base map file that appeared while the activity was
     * paused is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadMap();
    }

    /**
     * Scans the folder on a background thread and adds markers on the UI thread; no input is
     * passed and doInBackground always returns null.
     */
    private class ImageFilesLoader extends AsyncTask<TappableMarker, TappableMarker, TappableMarker> {

        private String imgFolder;
        private Bitmap imgPin;
        private Context mContext;
        private MapView mapView;
        private MapImageAdapter adapter;
        private ProgressDialog pd;
        private ImageToMap imageToMap;
        /**
         * Advanced only for accepted photos, so indices run 0, 1, 2 without gaps and match strip
         * positions.
         */
        private int fileIndex = 0;
        private boolean firstItemLoaded;
        private String currentURI;

        public ImageFilesLoader(Context context, Bitmap imgPin, String imgFolder, MapView mapView, MapImageAdapter adapter){
            this.mContext = context;
            this.imgPin = imgPin;
            this.imgFolder = imgFolder;
            this.mapView = mapView;
            this.adapter = adapter;
            this.imageToMap = (ImageToMap)context;
        }

        /**
         * The dialog cannot be cancelled by back or an outside touch and closes only in
         * onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("Loading images...Please wait...");
            pd.show();
        }

        @Override
        protected void onPostExecute(TappableMarker result) {
            pd.dismiss();
        }

        /**
         * Runs on the UI thread in publish order: each marker becomes a map layer and its path a
         * strip item, so strip positions follow fileIndex.
         */
        @Override
        protected void onProgressUpdate(TappableMarker... values) {
            for (TappableMarker m :
                    values)
            {
                mapView.getLayerManager().getLayers().add(m);
                adapter.addItem(m.getImgLocation());

                Log.i("SliderItem", m.getImgLocation());

                if(!firstItemLoaded) {
                    mapView.setCenter(m.getLatLong());
                    // Flips false to true once, so only the first marker recentres the map.
                    firstItemLoaded = !firstItemLoaded;
                }

            }
        }

        @Override
        protected TappableMarker doInBackground(TappableMarker ... tappableMarker) {

            // Only the folder's own entries are listed; subfolders are not entered.
            File directory = new File(imgFolder);
            enumerate_files(directory);

            return null;
        }

        private void enumerate_files(File directory) {

            File[] files = directory.listFiles();

            if(files != null) {
                for (File f :
                        files)
                {
                    // Only paths ending in lowercase .jpg are taken, so .JPG or .jpeg files get no
                    // marker.
                    if(!f.isHidden() && f.getPath().endsWith(".jpg") ) {
                        String coordinates = ImageProcessor.get_image_coordinates(f.getPath());
                        // The string is read as latitude then longitude separated by a comma,
                        // extra fields ignored; a photo without one is skipped and takes no index.
                        // Example: listed a.jpg with coordinates, b.jpg without, c.jpg with gives
                        // markers 0 and 1.
                        if(coordinates != null && coordinates.split(",").length >= 2) {
                            String[] coord = coordinates.split(",");
                            double lat = Double.parseDouble(coord[0]);
                            double lon = Double.parseDouble(coord[1]);

                            Log.i("Marker",lat + "," + lon );

                            LatLong ll = new LatLong(lat, lon);
                            // Offsets come from the pin size: minus half its width horizontally
                            // and its full height vertically.
                            TappableMarker tappableMarker = new TappableMarker(ll, imgPin,
                                    -imgPin.getWidth() / 2, imgPin.getHeight(), mContext, f.getAbsolutePath(),fileIndex);
                            fileIndex++;

                            currentURI = f.getAbsolutePath();
                            // The adapter and map view are updated in onProgressUpdate on the UI
                            // thread rather than here.
                            publishProgress(tappableMarker);

                        }

                    }
                }
            }
        }

    }

    /**
     * Releases the map view's layers and caches, then clears the graphic factory's bitmap cache
     * before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        mapView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }
}
