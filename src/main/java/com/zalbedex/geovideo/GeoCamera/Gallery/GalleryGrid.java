/*
 * Shows the passed list of media paths as a full-screen grid of thumbnails. It reads the paths
 * from the "list" extra, which the pager's grid button sets, and hands them to GalleryGridAdapter.
 * Both back and the camera button just finish the activity.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.zalbedex.geovideo.R;

import java.util.ArrayList;

public class GalleryGrid extends Activity {

    private GridView gallery_grid;
    private TextView btnCamera;
    private ArrayList<String> files_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen awake and hides the status bar while the grid is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery_grid);

        gallery_grid = findViewById(R.id.gallery_grid);
        btnCamera = findViewById(R.id.btnCamera);
        // The camera button goes through onBackPressed, so both ways out close the grid the same
        // way.
        btnCamera.setOnClickListener(back_pressed());

        // The key must match the one Gallery_Pager_Adapter uses when it opens the grid.
        files_list = getIntent().getStringArrayListExtra("list");

        GalleryGridAdapter adapter = new GalleryGridAdapter(this,files_list,gallery_grid);
        gallery_grid.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Only finishes; whatever activity started the grid is shown again.
        finish();
    }

    private View.OnClickListener back_pressed(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
    }
}
