/*
 * Binds media paths to square grid cells, splitting the list into .mp4 videos and everything else,
 * which is treated as an image. A video cell shows its duration and opens VideoPlayer when tapped.
 * An image cell opens GalleryPager on the tapped index and closes the grid. Cell size is worked
 * out once in the constructor from the display width and reused for every inflated cell.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.GeoCamera.Gallery.Video.VideoPlayer;
import com.zalbedex.geovideo.R;

import java.io.IOException;
import java.util.ArrayList;

public class GalleryGridAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> files_list;
    private GridView gallery_grid;
    private int width,height;
    private int itemWidth;

    public GalleryGridAdapter(Context mContext, ArrayList<String> files_list, GridView gallery_grid) {
        this.mContext = mContext;
        this.files_list = files_list;
        this.gallery_grid = gallery_grid;

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;

        // Two pixels of spacing in both directions sit between cells.
        this.gallery_grid.setVerticalSpacing(2);
        this.gallery_grid.setHorizontalSpacing(2);

        // Integer division gives a quarter of the width. For a 1080 px wide screen with 8 px end
        // padding, 1080/4 = 270, minus 8 plus 1 = 263 px per column.
        itemWidth = (width/4)-gallery_grid.getPaddingEnd()+1;
        gallery_grid.setColumnWidth(itemWidth);
        Log.i("item",itemWidth+"");
    }

    @Override
    public int getCount() {
        return files_list.size();
    }


    @Override
    public String getItem(int i) {
        return files_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        Log.i("Gridview",gallery_grid.getLayoutParams().width+" x "+gallery_grid.getLayoutParams().height);
        // A view is inflated and given a holder only on first use; recycled views reuse their
        // holder through the tag.
        if (view == null){
            holder = new ViewHolder();
            view = View.inflate(mContext,R.layout.gallery_grid_item,null);

            holder.frameLayout = view.findViewById(R.id.frmItem);
            // The cell frame is forced square, itemWidth on each side, matching the column width.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth,itemWidth);
            holder.frameLayout.setLayoutParams(lp);

            holder.imgThumbnail = view.findViewById(R.id.imgThumbnail);
            holder.txtDuration = view.findViewById(R.id.txtDuration);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        // A recycled view may last have shown a video, so the duration label is hidden first and
        // shown again only in the video branch.
        holder.txtDuration.setVisibility(View.GONE);
        // The final copy is needed because the click listeners capture it.
        final String currentFile = files_list.get(position);
        String path = files_list.get(position);
        // The suffix test is case-sensitive, so a path ending in ".MP4" takes the image branch.
        if (path.endsWith(".mp4")){
            holder.txtDuration.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(path).fitCenter().into(holder.imgThumbnail);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // The duration comes back in milliseconds. It is read synchronously on the UI thread
            // for every bind.
            // A file without a duration, such as one still being recorded, shows 0:00.
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = durationText == null ? 0 : Long.parseLong(durationText);
            // release declares IOException; it is only printed, and the cell still gets its
            // duration and listener.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The duration in milliseconds is turned into display text by FileManager.format_time.
            holder.txtDuration.setText(FileManager.format_time(duration));
            // A new listener is set on each bind, replacing whatever a recycled view carried for
            // its previous file.
            holder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mContext, VideoPlayer.class);
                    i.putExtra("video",currentFile);
                    mContext.startActivity(i);
                }
            });
        }
        else {
            Glide.with(mContext).load(path).fitCenter().into(holder.imgThumbnail);
            holder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pager gets the whole list plus the tapped index, so it opens on that
                    // item.
                    Intent i = new Intent(mContext,GalleryPager.class);
                    i.putStringArrayListExtra("files",files_list);
                    i.putExtra("position",position);
                    mContext.startActivity(i);
                    ((Activity) mContext).finish();
                }
            });
        }
        return view;
    }

    private static class ViewHolder{
        ImageView imgThumbnail;
        TextView txtDuration;
        FrameLayout frameLayout;
    }
}
