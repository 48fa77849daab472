/*
 * A single Robolectric test of ImageToMap, opened from the gallery pager over a folder with two
 * geotagged photos and one without a position. It expects one TappableMarker on the mapsforge
 * MapView and one thumbnail in the RecyclerView strip for each located photo, and the map warning
 * to be visible. Tapping a thumbnail or a marker shows a dialog titled with that photo's file
 * name, and a marker tap also highlights the matching thumbnail.
 */
package com.zalbedex.geovideo.GeoCamera.Image.MapViewer;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbedex.geovideo.GeoPhoto;
import com.zalbedex.geovideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageToMapTest {

    @Test
    public void showsAMarkerAndAThumbnailPerGeotaggedPhoto() throws Exception {
        // AsyncTask work runs inline, so one idle finishes loading the photos.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File a = GeoPhoto.make("a.jpg", 14.5, 121.0);
        GeoPhoto.make("b.jpg", 15.25, 120.75);
        GeoPhoto.make("c.jpg", null, null);
        ImageToMap map = Robolectric.buildActivity(ImageToMap.class,
                GeoPhoto.fromPager(a, R.id.btnShowToMap)).setup().get();
        shadowOf(getMainLooper()).idle();

        assertEquals(View.VISIBLE, map.findViewById(R.id.lnMapWarning).getVisibility());
        MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.mapFrame)).getChildAt(0);
        List<TappableMarker> markers = new ArrayList<>();
        // Markers are picked out of all map layers by type, and other layers are skipped.
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof TappableMarker) markers.add((TappableMarker) layer);
        }
        assertEquals(2, markers.size());
        RecyclerView strip = map.findViewById(R.id.rcrView);
        assertEquals(2, strip.getAdapter().getItemCount());
        // The loop relies on the strip order matching the marker order: thumbnail i and marker i
        // name the same photo.
        for (int i = 0; i < 2; i++) {
            strip.getChildAt(i).findViewById(R.id.img).performClick();
            assertEquals(name(markers.get(i)), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }

        // a tap on the pin's bitmap selects its thumbnail and shows its photo
        TappableMarker first = markers.get(0);
        // The layer point is (0,0) and the tap point sits at the marker's own horizontal and
        // vertical offsets from it, which lands on the marker's bitmap, so onTap must report the
        // tap as handled.
        assertTrue(first.onTap(first.getLatLong(), new Point(0, 0),
                new Point(first.getHorizontalOffset(), first.getVerticalOffset())));
        shadowOf(getMainLooper()).idle();
        assertEquals(name(first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The tapped marker's thumbnail, the first in the strip, gets the app's orange background.
        assertEquals(map.getColor(R.color.orange),
                ((ColorDrawable) strip.getChildAt(0).getBackground()).getColor());
    }

    /**
     * Titles are compared by file name only, without the folder.
     */
    private static String name(TappableMarker marker) {
        return new File(marker.getImgLocation()).getName();
    }
}
