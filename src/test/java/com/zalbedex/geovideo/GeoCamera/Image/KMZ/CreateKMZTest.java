/*
 * Robolectric tests of CreateKMZ, opened from the gallery pager's KMZ button over a folder with
 * two geotagged photos and one without a position. The @Before method runs AsyncTask work inline,
 * registers block counts for the DCIM volume and reads the KmzAdapter back from the grid. save()
 * drives the filename dialog and returns the expected archive, or null when the dialog stayed
 * open. The tests open the produced zip to check placemarks, coordinates, resized images and name
 * escaping, and they also cover name collisions, a write failure and an empty selection.
 */
package com.zalbedex.geovideo.GeoCamera.Image.KMZ;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zalbedex.geovideo.GeoPhoto;
import com.zalbedex.geovideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateKMZTest {
    private CreateKMZ activity;
    private KmzAdapter adapter;

    @Before
    public void openFromGallery() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Block counts for the DCIM volume are registered before the activity starts, so any
        // StatFs query there returns these figures.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), 100000, 100000, 100000);
        File a = GeoPhoto.make("a.jpg", 14.12345678, 121.87654321);
        GeoPhoto.make("b.jpg", -7.5, -45.25);
        GeoPhoto.make("c.jpg", null, null);
        // fromPager builds the intent that the pager sends for its KMZ button, starting from photo
        // a.
        activity = Robolectric.buildActivity(CreateKMZ.class, GeoPhoto.fromPager(a, R.id.btnKMZ)).setup().get();
        shadowOf(getMainLooper()).idle();
        adapter = (KmzAdapter) ((GridView) activity.findViewById(R.id.kmz_grid)).getAdapter();
    }

    private File save(String name) {
        activity.findViewById(R.id.btnCreateKMZ).performClick();
        AlertDialog modal = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) modal.findViewById(R.id.txtFilename)).setText(name);
        modal.findViewById(R.id.btnProceed).performClick();
        shadowOf(getMainLooper()).idle();
        // A dialog still showing means the name was refused, so no file is expected.
        return modal.isShowing() ? null : kmz(name);
    }

    @Test
    public void writesTheGeotaggedPhotosIntoANamedKmz() throws Exception {
        // c.jpg has no position, so only two photos are listed, and both start selected.
        assertEquals(2, adapter.getCount());
        assertEquals(2, adapter.selectedItemCount());

        assertNull(save("  "));
        assertEquals("Please enter KMZ Filename", ShadowToast.getTextOfLatestToast());

        File kmz = save("farm");
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        try (ZipFile zip = new ZipFile(kmz)) {
            InputStream in = zip.getInputStream(zip.getEntry("doc.kml"));
            String kml = new Scanner(in).useDelimiter("\\A").next();
            // Splitting on the opening tag yields one more piece than there are placemarks: 3
            // pieces means 2 placemarks.
            assertEquals(2, kml.split("<Placemark>").length - 1);
            // KML puts longitude before latitude, so each pair is passed as lon then lat, and all
            // eight decimals must survive.
            assertCoordinates(kml, 121.87654321, 14.12345678);
            assertCoordinates(kml, -45.25, -7.5);
            // Each photo is stored twice, with "_50" and "_600" added to its base name.
            for (String name : new String[]{"a_50", "a_600", "b_50", "b_600"}) {
                assertNotNull(name, zip.getEntry("images/" + name + ".jpg"));
            }
        }
        // Saving the same name again keeps the first archive and adds one named "farm (1)".
        save("farm");
        assertTrue(kmz("farm (1)").exists());

        // A name with XML's special characters still gives a KML that parses.
        try (ZipFile zip = new ZipFile(save("Rice & Corn <2>"))) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("doc.kml")));
            assertEquals("Rice & Corn <2>", doc.getElementsByTagName("name").item(0).getTextContent());
        }
    }

    @Test
    public void anArchiveThatCannotBeWrittenIsReportedAsAnError() throws Exception {
        // The parent of the archive is the "KMZ Files" folder; a plain file put in its place makes
        // the archive impossible to write.
        File folder = kmz("farm").getParentFile();
        folder.getParentFile().mkdirs();
        new FileOutputStream(folder).close();
        save("farm");
        // The failure is shown as a "Warning" dialog.
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aRecycledCellKeepsTheSelectionOfBothItems() {
        GridView grid = activity.findViewById(R.id.kmz_grid);
        View cell = grid.getChildAt(0);
        // Clicking the first cell's radio deselects item 0, leaving one item selected.
        cell.findViewById(R.id.rdbSelect).performClick();
        assertEquals(1, adapter.selectedItemCount());
        // Rebinding the same view to position 1 must leave the stored selections unchanged, so
        // selection belongs to items, not views.
        adapter.getView(1, cell, grid);
        assertEquals(1, adapter.selectedItemCount());
    }

    private static File kmz(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "PRDP GeoCam/KMZ Files/" + name + ".kmz");
    }

    private static void assertCoordinates(String kml, double lon, double lat) {
        // Captures the first two comma-separated values after each coordinates tag, longitude then
        // latitude, and skips the altitude.
        Matcher m = Pattern.compile("<coordinates>\\s*(\\S+?),(\\S+?),").matcher(kml);
        while (m.find()) {
            // The placemark is found by its longitude within 1e-8, and its latitude must then
            // match.
            if (Math.abs(Double.parseDouble(m.group(1)) - lon) < 1e-8) {
                assertEquals(lat, Double.parseDouble(m.group(2)), 1e-8);
                return;
            }
        }
        throw new AssertionError("no Placemark at " + lon + "," + lat);
    }

    @Test
    public void warnsWhenNothingIsSelected() {
        GridView grid = activity.findViewById(R.id.kmz_grid);
        // Clicking both radios deselects the two photos that started selected.
        for (int i = 0; i < 2; i++) {
            grid.getChildAt(i).findViewById(R.id.rdbSelect).performClick();
        }
        activity.findViewById(R.id.btnCreateKMZ).performClick();
        assertEquals("There is no selected geotagged photo to be converted as KMZ File.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
