package com.zalbedex.geovideo.GeoCamera.Image.MapViewer.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalbedex.geovideo.GeoCamera.Image.MapViewer.ImageToMap;
import com.zalbedex.geovideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadMapServiceTest {

    /**
     * Field initialisers run for each test instance, so each test gets the current application and
     * its own storage path.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the service is expected to write; its folder must also be empty after a failed
     * download.
     */
    private final File mapFile = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), "BASE_MAP/philippines.map");

    /**
     * Serves body, announced as length bytes, with status at the URL setting's port on 127.0.0.1,
     * runs the service and returns the notification's last text.
     */
    private String download(int status, byte[] body, int length) throws Exception {
        int port = Uri.parse(app.getString(R.string.map_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // length is the announced Content-Length; announcing more bytes than body holds makes
            // the transfer end short.
            exchange.sendResponseHeaders(status, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // onHandleIntent is called directly, so the download runs on the test thread and is
            // finished when the call returns.
            Robolectric.buildService(DownloadMapService.class).create().get()
                    .onHandleIntent(DownloadMapService.getDownloadService(app));
        } finally {
            // The server is stopped in finally so the port is freed even if the service throws,
            // and the next call can bind it again.
            server.stop(0);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is read; by now it holds the service's final message.
        return shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString();
    }

    @Test
    public void download_writesServedFileToMapPath() throws Exception {
        // 300,000 bytes from a fixed seed give the same body on every run.
        byte[] map = new byte[300_000];
        new Random(7).nextBytes(map);

        String outcome = download(200, map, map.length);

        assertArrayEquals(map, Files.readAllBytes(mapFile.toPath()));
        assertTrue(outcome, outcome.startsWith("Basemap downloaded"));
    }

    @Test
    public void failedDownload_leavesNoMapFile() throws Exception {
        // "Not found" is 9 bytes, so the announced length matches the body.
        String outcome = download(404, "Not found".getBytes(), 9);
        assertFalse(mapFile.exists());
        assertTrue(outcome, outcome.contains("404"));

        // A connection that breaks off leaves neither the map nor a partial file.
        download(200, new byte[1000], 5000);
        // The BASE_MAP folder must be empty: no map and no leftover partial file.
        assertEquals(0, mapFile.getParentFile().list().length);
    }

    @Test
    public void unreadableMap_showsReadError_andRedownloadReplacesIt() throws Exception {
        // ImageToMap fixes its path when its class loads, while Robolectric gives each test a new
        // storage folder: the test writes where ImageToMap reads.
        Field field = ImageToMap.class.getDeclaredField("MAP_FILE");
        field.setAccessible(true);
        // The field is static, so it is read with a null instance.
        File unreadable = (File) field.get(null);
        unreadable.getParentFile().mkdirs();
        // Bytes that are not a map, written at the real path, make the map load fail.
        Files.write(unreadable.toPath(), "not a map".getBytes());
        File folder = app.getExternalFilesDir("photos");

        ImageToMap map = Robolectric.buildActivity(ImageToMap.class,
                new Intent().putExtra("folder", folder.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        boolean readError = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is scanned, since another dialog may be shown after the error.
            readError |= d instanceof AlertDialog && "Map Error".equals(shadowOf((AlertDialog) d).getTitle().toString());
        }
        assertTrue(readError);
        TextView btnDownload = map.findViewById(R.id.btnDownload);
        // After a read error the button reads "Redownload".
        assertEquals("Redownload", btnDownload.getText().toString());

        btnDownload.performClick();
        // The click deletes the unreadable file before starting the service.
        assertFalse(unreadable.exists());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadMapService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void noNetwork_showsDownloadError_andStartsNoDownload() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info for both Wi-Fi and mobile leaves no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ImageToMap map = Robolectric.buildActivity(ImageToMap.class,
                new Intent().putExtra("folder", app.getExternalFilesDir("photos").getPath())).setup().get();

        map.findViewById(R.id.btnDownload).performClick();

        assertEquals("Map Download Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // null means no service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
