package com.zalbedex.geovideo.GeoCamera.Image.MapViewer.Services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalbedex.geovideo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the base map from the map_url setting into the file ImageToMap reads, showing the
 * progress and the outcome in a notification. ImageToMap loads the map on its next resume.
 */
public class DownloadMapService extends IntentService {

    private static final String TAG = "DownloadMapService";
    private static final String CHANNEL_ID = "map_download";
    private static final int NOTIFICATION_ID = 1;

    public DownloadMapService() {
        super(TAG);
    }

    public static Intent getDownloadService(Context context) {
        return new Intent(context, DownloadMapService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 on, a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Basemap download", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.info)
                .setContentTitle("Basemap download")
                .setContentText("Downloading basemap...")
                .setOngoing(true)
                .setProgress(100, 0, true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The same path as ImageToMap's MAP_FILE. The download goes to tempFile beside it and is
        // renamed into place only when complete, so ImageToMap never reads a partial map.
        File mapFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BASE_MAP/philippines.map");
        File tempFile = new File(mapFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getString(R.string.map_url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // -1 when the server sends no length; the progress bar then stays indeterminate.
            long total = connection.getContentLength();

            mapFile.getParentFile().mkdirs();
            long done = 0;
            int shownPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // The notification is updated once per whole percent, not once per buffer.
                    if (total > 0 && (int) (done * 100 / total) != shownPercent) {
                        shownPercent = (int) (done * 100 / total);
                        builder.setProgress(100, shownPercent, false)
                                .setContentText("Downloading basemap... " + shownPercent + "%");
                        notificationManager.notify(NOTIFICATION_ID, builder.build());
                    }
                }
            }
            if (total > 0 && done != total) {
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
            if (!tempFile.renameTo(mapFile)) {
                throw new IOException("Could not move the download to " + mapFile.getPath());
            }
            builder.setContentText("Basemap downloaded. Open the map again to load it.");
        } catch (IOException e) {
            Log.e(TAG, "Basemap download failed", e);
            tempFile.delete();
            builder.setSmallIcon(R.drawable.warning)
                    .setContentText("Basemap download failed: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        notificationManager.notify(NOTIFICATION_ID, builder.setOngoing(false).setProgress(0, 0, false).build());
    }
}
