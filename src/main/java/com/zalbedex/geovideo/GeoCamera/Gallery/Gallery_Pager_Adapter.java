/*
 * Builds one full-screen page for each media path, each with delete, grid, play, KMZ and map
 * buttons. Videos get only play, grid and delete. Images get KMZ and map in place of play.
 * Deleting removes the path from the shared list and calls notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, the ViewPager then rebuilds every page, so the position
 * and file captured by each page's listeners are renewed against the shortened list. The list is
 * also passed as an extra to the grid and KMZ screens, so they see its state after any deletions.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.zalbedex.geovideo.GeoCamera.Gallery.Video.VideoPlayer;
import com.zalbedex.geovideo.GeoCamera.Image.KMZ.CreateKMZ;
import com.zalbedex.geovideo.GeoCamera.Image.MapViewer.ImageToMap;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.util.ArrayList;

public class Gallery_Pager_Adapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<String> files;

    public Gallery_Pager_Adapter(Context mContext, ArrayList<String> files) {
        this.mContext = mContext;
        this.files = files;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is inflated for every page, with no recycling; it is attached to the
        // container further down.
        View v = View.inflate(mContext, R.layout.pager_view,null);
        ImageView photo = v.findViewById(R.id.imgPhoto);
        TextView btnPlay = v.findViewById(R.id.btnPlay);
        TextView btnGrid = v.findViewById(R.id.btnGrid);
        TextView btnDelete = v.findViewById(R.id.btnDelete);
        TextView btnKMZ = v.findViewById(R.id.btnKMZ);
        TextView btnShowToMap = v.findViewById(R.id.btnShowToMap);
        final String currentFile = files.get(position);

        final File file = new File(currentFile);

        // Deletion asks for confirmation first; NO has no listener and only closes the dialog.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                b.setMessage("Are you sure to delete "+file.getName()+"?");
                b.setNegativeButton("NO",null);
                b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A file that can't be deleted stays, with its entry.
                        if (!file.delete() && file.exists()) {
                            Toast.makeText(mContext,"Item could not be deleted",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Later entries shift down one index.
                        files.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(mContext,"Item deleted",Toast.LENGTH_SHORT).show();
                        // Deleting the last item finishes the pager, since nothing is left to
                        // show.
                        if (files.size()<=0) ((Activity) mContext).finish();
                    }
                });
                b.create().show();
            }
        });

        // Image settings come first; the .mp4 branch below overrides them.
        btnPlay.setVisibility(View.GONE);
        btnKMZ.setVisibility(View.VISIBLE);
        btnShowToMap.setVisibility(View.VISIBLE);
        Log.i("Pager","instantiateItem: "+currentFile);

        // As in the grid, the .mp4 test is case-sensitive.
        if (currentFile.endsWith(".mp4")){
            btnKMZ.setVisibility(View.GONE);
            btnShowToMap.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mContext, VideoPlayer.class);
                    i.putExtra("video",currentFile);
                    mContext.startActivity(i);
                }
            });

        }

        // Glide loads the path into the page for both images and videos.
        Glide.with(mContext).load(currentFile).into(photo);
        btnGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext,GalleryGrid.class);
                // The grid gets the current list, deletions included, and the pager closes so the
                // grid takes its place.
                i.putStringArrayListExtra("list",files);
                mContext.startActivity(i);
                ((Activity) mContext).finish();
            }
        });
        btnKMZ.setOnClickListener(view-> {
            // Reading files.get(position) at click time works because deletes rebuild the pages,
            // keeping position in step with the list.
            File file1 = new File(files.get(position));
            // getParent returns null for a path with no directory part, and that null is then
            // passed along as the folder extra.
            String folder = file1.getParent();
            Intent i = new Intent(mContext, CreateKMZ.class);
            i.putStringArrayListExtra("list", files);
            i.putExtra("position", position);
            i.putExtra("fileFolder", folder);
            mContext.startActivity(i);
        });

        btnShowToMap.setOnClickListener(view -> {
            File file1 = new File(files.get(position));
            String folder = file1.getParent();
            // The map screen is given only the folder of the current file, not the list or the
            // position.
            Intent i = new Intent(mContext,ImageToMap.class);
            i.putExtra("folder",folder);
            mContext.startActivity(i);
        });

        // The page must be added to the container here; the returned view is the key that
        // destroyItem and isViewFromObject get back.
        container.addView(v);
        return v;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view, so removing it from the container frees the page.
        container.removeView((View)object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Since the key is the view itself, identity comparison is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the ViewPager destroy and re-instantiate all pages
        // after notifyDataSetChanged, instead of keeping views whose captured position now points
        // at another file.
        return POSITION_NONE;
    }
}
