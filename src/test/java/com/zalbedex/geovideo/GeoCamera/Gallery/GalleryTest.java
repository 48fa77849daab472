/*
 * Robolectric tests of the gallery flow. CapturedFilesLoader collects geotagged photos and videos
 * and opens GalleryPager with their paths; the pager opens GalleryGrid, and a page deletes its
 * file after confirmation. setUp makes AsyncTask work run inline and builds a plain Activity to
 * host the loader, so load() needs only one looper idle before reading the started intent. Files
 * come from the GeoPhoto helper. Videos are empty files whose duration is supplied to the shadow
 * MediaMetadataRetriever, and the storage choice comes from the "storage" preferences.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalbedex.geovideo.GeoPhoto;
import com.zalbedex.geovideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Activity camera;

    @Before
    public void setUp() {
        // With an inline executor, doInBackground completes on the calling thread; the later idle
        // delivers onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        camera = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent load() {
        new CapturedFilesLoader(camera).execute();
        shadowOf(getMainLooper()).idle();
        // Returns null when the loader started nothing, as in the empty case.
        return shadowOf(camera).getNextStartedActivity();
    }

    @Test
    public void noMediaShowsTheToast() {
        assertNull(load());
        assertEquals("No geotagged photos/videos to view", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesNewestFirstDeletesAndOpensTheGrid() throws Exception {
        File photo = GeoPhoto.make("p.jpg", null, null);
        // Videos sit in a "GEO VIDEO" folder beside the photo folder.
        File video = new File(GeoPhoto.folder().getParentFile(), "GEO VIDEO/v.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();
        // Modification times set the order: the video, newer at 2000000 ms, must come first in the
        // "files" list.
        photo.setLastModified(1000000L);
        video.setLastModified(2000000L);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");

        Intent pagerIntent = load();
        assertEquals(GalleryPager.class.getName(), pagerIntent.getComponent().getClassName());
        assertEquals(Arrays.asList(video.getPath(), photo.getPath()), pagerIntent.getStringArrayListExtra("files"));

        Activity pager = Robolectric.buildActivity(GalleryPager.class, pagerIntent).setup().get();
        pager.findViewById(R.id.btnGrid).performClick();
        // The grid is built from the intent that the pager's btnGrid click started, so this checks
        // the extras passed across.
        Activity grid = Robolectric.buildActivity(GalleryGrid.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        // Child 0 is the video because the newest-first order carries over into the grid.
        View videoCell = ((GridView) grid.findViewById(R.id.gallery_grid)).getChildAt(0);
        assertEquals("1:02:05", ((TextView) videoCell.findViewById(R.id.txtDuration)).getText().toString());

        // a fresh list, as a phone parcels it: the finished pager keeps its own
        ArrayList<String> files = new ArrayList<>(pagerIntent.getStringArrayListExtra("files"));
        pager = Robolectric.buildActivity(GalleryPager.class,
                new Intent().putStringArrayListExtra("files", files)).setup().get();
        ViewPager pages = pager.findViewById(R.id.viewPager);
        // Only the video page shows its play button, so delete is clicked on that page alone.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE)
                page.findViewById(R.id.btnDelete).performClick();
        }
        // Deletion waits for the dialog's positive button; after it, the video is gone, the photo
        // stays and the adapter drops to one page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void gridShowsAVideoWithoutADurationAsZero() throws Exception {
        // An empty video with no metadata registered for its path has no duration to read.
        File video = new File(GeoPhoto.folder().getParentFile(), "GEO VIDEO/recording.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();
        Activity grid = Robolectric.buildActivity(GalleryGrid.class, new Intent()
                .putStringArrayListExtra("list", new ArrayList<>(Arrays.asList(video.getPath())))).setup().get();
        shadowOf(getMainLooper()).idle();
        View cell = ((GridView) grid.findViewById(R.id.gallery_grid)).getChildAt(0);
        // A missing duration is shown as "0:00".
        assertEquals("0:00", ((TextView) cell.findViewById(R.id.txtDuration)).getText().toString());
    }

    @Test
    public void sdWithoutASecondVolumeShowsThePhoneFolder() throws Exception {
        // With "sd" chosen but no second volume present, the loader falls back to the phone
        // folder, so the photo made there is still found.
        camera.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("currStorage", "sd").commit();
        File photo = GeoPhoto.make("p.jpg", null, null);
        assertEquals(Arrays.asList(photo.getPath()), load().getStringArrayListExtra("files"));
    }
}
