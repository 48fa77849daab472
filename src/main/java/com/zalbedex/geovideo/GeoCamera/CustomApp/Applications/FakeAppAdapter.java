/*
 * Shows FakeApp rows with icon, label and package name, from a list the caller passes in and can
 * extend through addApp. Rows reuse their views through a ViewHolder kept in the view's tag, and
 * each row's button passes its package name to AppPreference.showInstalledAppDetails.
 */
package com.zalbedex.geovideo.GeoCamera.CustomApp.Applications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbedex.geovideo.GeoCamera.CustomApp.AppPreference;
import com.zalbedex.geovideo.R;

import java.util.ArrayList;

/**
 * List adapter for the mock-location apps. Each row's button opens that app's system details
 * screen, where the user can uninstall it.
 */
public class FakeAppAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list itself is kept, so addApp also changes the list the caller holds.
     */
    private ArrayList<FakeApp> apps;

    public FakeAppAdapter(Context mContext, ArrayList<FakeApp> apps) {
        this.mContext = mContext;
        this.apps = apps;
    }

    public void addApp(FakeApp app) {
        apps.add(app);
        // Redraws the list so the new row appears.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public FakeApp getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are unused; items are addressed by position.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row inflates the layout and looks up its views once; a recycled row takes them
        // from its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.fake_app_item, null);
            holder.imgIcon = view.findViewById(R.id.imgIcon);
            holder.txtLabel = view.findViewById(R.id.txtLabel);
            holder.txtPackage = view.findViewById(R.id.txtPackage);
            holder.btnUninstall = view.findViewById(R.id.btnUninstall);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final FakeApp app = apps.get(position);
        holder.imgIcon.setImageDrawable(app.getIcon());
        holder.txtLabel.setText(app.getLabel());
        holder.txtPackage.setText(app.getPackageName());
        // Set on every bind, since a recycled row may have shown another app before.
        holder.btnUninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreference.showInstalledAppDetails(mContext, app.getPackageName());
            }
        });
        return view;
    }

    private static class ViewHolder {
        ImageView imgIcon;
        TextView txtLabel, txtPackage, btnUninstall;
    }
}
