/*
 * Feeds the thumbnail strip in ImageToMap from a list of image paths that only grows, in the order
 * ImageFilesLoader publishes them. Each cell loads its image with Glide and is backed orange when
 * its position equals selectedIndex, white otherwise. A thumbnail tap re-reads the photo's
 * coordinates, centres the map, passes the path to FileManager.show_image_modal and selects the
 * cell; ImageToMap.slideToItem sets the selection from the map side.
 */
package com.zalbedex.geovideo.GeoCamera.Image.MapViewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.GeoCamera.Image.ImageProcessor;
import com.zalbedex.geovideo.R;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

public class MapImageAdapter extends RecyclerView.Adapter<MapImageAdapter.ViewHolder> {

    private Context mContext;
    private int selectedIndex = -1;
    /**
     * Paths in strip order; position i matches the marker whose index is i.
     */
    private ArrayList<String> images = new ArrayList<>();

    public MapImageAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Rebinds the whole list for each added path.
     */
    public void addItem(String uri) {
        images.add(uri);
        notifyDataSetChanged();
    }

    @Override
    public MapImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.map_image_slide_thumbnail, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MapImageAdapter.ViewHolder holder, int position) {
        Glide.with(mContext).load(images.get(position)).centerCrop().into(holder.img);

        // The image's parent must be a LinearLayout for this cast; its background marks the
        // selection.
        if(position == selectedIndex) {
            ((LinearLayout)holder.img.getParent()).setBackgroundColor(mContext.getResources().getColor(R.color.orange));
        }
        else {
            ((LinearLayout)holder.img.getParent()).setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        // The context is cast to ImageToMap, so this adapter works only inside that activity; if
        // the coordinates cannot be read the tap does nothing.
        holder.img.setOnClickListener(view -> {
            String coordinates = ImageProcessor.get_image_coordinates(images.get(position));
            if(coordinates != null && coordinates.split(",").length >= 2) {
                String[] coord = coordinates.split(",");
                double lat = Double.parseDouble(coord[0]);
                double lon = Double.parseDouble(coord[1]);
                LatLong ll = new LatLong(lat, lon);
                ((ImageToMap)mContext).setMapCenter(ll);

                FileManager.show_image_modal(mContext, images.get(position));

                setSelectedIndex(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Rebinds only when the index changes; -1 means no cell is selected.
     */
    public void setSelectedIndex(int selectedIndex) {
        if(this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // init the item view's
        private ImageView img;

        public ViewHolder(View itemView) {
            super(itemView);
            // get the reference of item view's
            img = itemView.findViewById(R.id.img);
        }
    }
}
