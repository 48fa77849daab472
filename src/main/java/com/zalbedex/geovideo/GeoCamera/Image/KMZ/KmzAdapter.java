/*
 * Feeds a grid of image thumbnails from which the user picks images for a KMZ, with each column a
 * quarter of the screen width. imageItems holds every image shown and selectedItems holds the
 * chosen ones. estimatedKmzSize keeps the summed on-disk size of the chosen files. The checkbox
 * listener set in getView keeps the list and the size in step as items are checked and unchecked.
 * Clicking a cell only flips the item's flag and refreshes the grid, and the lists catch up when
 * that cell is redrawn and setChecked fires the listener.
 */
package com.zalbedex.geovideo.GeoCamera.Image.KMZ;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KmzAdapter extends BaseAdapter {
    private static final String TAG = "KMZ Adapter";
    private GridView kmz_grid;
    private Context context;
    private List<ImageItem> selectedItems;
    private List<ImageItem> imageItems;
    private int width;
    private int height;
    private int itemWidth;
    /**
     * File.length gives 0 for a missing file, so such items add nothing to this sum.
     */
    private long estimatedKmzSize = 0;

    public KmzAdapter(Context context, GridView kmz_grid) {
        this.context = context;
        this.kmz_grid = kmz_grid;
        this.imageItems = new ArrayList<>();
        this.selectedItems = new ArrayList<>();

        //initialize the height, width and itemWidth
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        kmz_grid.setVerticalSpacing(2);
        kmz_grid.setHorizontalSpacing(2);
        // For a 1080-pixel-wide screen with 8 px of end padding, this gives 1080/4 = 270, minus 8,
        // plus 1, which is 269.
        this.itemWidth = (width/4)-kmz_grid.getPaddingEnd()+1;
        kmz_grid.setColumnWidth(this.itemWidth);
        Log.i("item",""+itemWidth);
    }

    //method for handling item additions when taking image on the go
    public void addImage(ImageItem imageItem) {

        // The item goes into both lists and its size is counted at once, without any checkbox
        // event.
        imageItems.add(imageItem);
        selectedItems.add(imageItem);
        estimatedKmzSize+=new File(imageItem.getPath()).length();
        Log.i(TAG,""+estimatedKmzSize);
        notifyDataSetChanged();
    }

    //returns the estimated kmz size with a 20% margin added
    public long getEstimatedKmzSize() {
        // For 1,000,000 bytes selected, this returns 1,000,000 + 200,000 = 1,200,000.
        return estimatedKmzSize + (int) (estimatedKmzSize * .200);
    }

    @Override
    public int getCount() {
        return imageItems.size();
    }

    public int selectedItemCount() {
        return selectedItems.size();
    }

    public List<ImageItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public Object getItem(int i) {
        return imageItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // New cells are inflated once and made square at itemWidth. Recycled cells reuse the views
        // cached in their tag.
        if(convertView==null){

            convertView = View.inflate(context, R.layout.kmz_item,null);
            viewHolder = new ViewHolder();
            // initialize view holder fields
            viewHolder.frameLayout = convertView.findViewById(R.id.frmItem);
            FrameLayout.LayoutParams frmParams = new FrameLayout.LayoutParams(itemWidth,itemWidth);
            viewHolder.frameLayout.setLayoutParams(frmParams);
            viewHolder.imgThumbnail = convertView.findViewById(R.id.imgThumbnail);
            viewHolder.rdbSelected = convertView.findViewById(R.id.rdbSelect);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        ImageItem currentItem = imageItems.get(i);

        //load the thumbnail
        Glide.with(context).load(currentItem.getPath()).fitCenter().into(viewHolder.imgThumbnail);
        //event listener for specific UI listener
        viewHolder.rdbSelected.setOnCheckedChangeListener((buttonView, isChecked) ->{
            // The contains checks stop a re-checked item from being added or counted twice, and
            // stop an item that was never counted from being subtracted.
            if(isChecked) {
                currentItem.setSelected(true); //set as checked
                //prevent re-setting of duplicate items
                if (!selectedItems.contains(currentItem)) {
                    selectedItems.add(currentItem);
                    long currentItemSize = new File(currentItem.getPath()).length();
                    estimatedKmzSize+=currentItemSize;
                }
            } else {
                currentItem.setSelected(false); //set as unchecked
                if (selectedItems.contains(currentItem)) {
                    selectedItems.remove(currentItem);
                    long currentItemSize = new File(currentItem.getPath()).length();
                    estimatedKmzSize-=currentItemSize;
                }
            }
            notifyDataSetChanged();

        });
        //set proper checked state, once the listener is this item's: a recycled cell's old
        //listener would change the item it showed before
        viewHolder.rdbSelected.setChecked(currentItem.isSelected());

        //event listener for click to set checkbox
        viewHolder.frameLayout.setOnClickListener(view-> {

                // Flips only the flag. The checkbox, selectedItems and the size update when the
                // refresh rebinds this cell and setChecked triggers the listener above.
                currentItem.setSelected(!currentItem.isSelected());
                notifyDataSetChanged();

        });

        return convertView;
    }

    /**
     * Caches a cell's views so recycled cells skip findViewById.
     */
    private class ViewHolder {
        FrameLayout frameLayout;
        ImageView imgThumbnail;
        CheckBox rdbSelected;
    }

}
