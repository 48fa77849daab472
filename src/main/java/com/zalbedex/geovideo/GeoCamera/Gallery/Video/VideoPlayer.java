package com.zalbedex.geovideo.GeoCamera.Gallery.Video;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalbedex.geovideo.R;

/**
 * Plays the file whose path the gallery hands over in the "video" extra, full screen, with media
 * controls.
 */
public class VideoPlayer extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Set by Gallery_Pager_Adapter's play button and GalleryGridAdapter's tap on a video.
        videoView.setVideoPath(getIntent().getStringExtra("video"));
        videoView.requestFocus();
        videoView.start();
    }
}
