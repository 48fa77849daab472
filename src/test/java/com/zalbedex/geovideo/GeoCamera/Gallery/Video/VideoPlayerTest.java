/*
 * A single Robolectric test of the path from the gallery grid to playback. A video file in DCIM is
 * passed to GalleryGrid through the "list" extra, and a tap on its thumbnail starts VideoPlayer.
 * The player's VideoView is then checked for the file's path and a started state. The file is
 * empty, so its duration must be registered with the shadow retriever before the grid loads it.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.VideoView;

import com.zalbedex.geovideo.GeoCamera.Gallery.GalleryGrid;
import com.zalbedex.geovideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void gridTapOnVideo_playsThatFile() throws Exception {
        // An empty file is enough here; the duration the grid needs comes from the metadata
        // registered below.
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        // A phone reads the duration from the file; Robolectric's retriever is told it.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ArrayList<String> files = new ArrayList<>();
        files.add(video.getPath());

        GalleryGrid grid = Robolectric.buildActivity(GalleryGrid.class,
                new Intent().putStringArrayListExtra("list", files)).setup().get();
        // Idling builds the grid's cells, so getChildAt(0) is not null.
        shadowOf(Looper.getMainLooper()).idle();
        GridView gridView = grid.findViewById(R.id.gallery_grid);
        gridView.getChildAt(0).findViewById(R.id.imgThumbnail).performClick();

        Intent play = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so it is replayed into a
        // new VideoPlayer.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(video.getPath(), videoView.getVideoPath());
        // START means playback was requested after the path was set.
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
    }
}
