/*
 * Full-screen activity that pages through the media paths in its "files" extra. It opens on the
 * "position" extra when there is one, and otherwise on the first item.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.zalbedex.geovideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryPager extends Activity {

    ViewPager viewPager;
    private List<File> files_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_gallery_pager);

        viewPager = findViewById(R.id.viewPager);

        // The "files" extra comes either from CapturedFilesLoader or from a grid cell tap.
        ArrayList<String> files = getIntent().getStringArrayListExtra("files");
        Gallery_Pager_Adapter adapter = new Gallery_Pager_Adapter(this,files);
        viewPager.setAdapter(adapter);

        // Only the grid adapter adds a position; when the pager is opened from the loader it
        // starts at page 0.
        if (getIntent().getExtras().containsKey("position")){
            viewPager.setCurrentItem(getIntent().getIntExtra("position",0));
        }
    }

}
