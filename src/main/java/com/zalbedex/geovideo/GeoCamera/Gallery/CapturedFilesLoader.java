/*
 * Lists the captured media files on a worker thread while a blocking loading dialog is shown, then
 * opens the gallery pager with that list or shows a toast when there is nothing to show. The list
 * is passed from doInBackground to onPostExecute through the filenames field, not through the
 * AsyncTask result, which is always null.
 */
package com.zalbedex.geovideo.GeoCamera.Gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.util.ArrayList;

public class CapturedFilesLoader extends AsyncTask<Void,Void,File> {

    private Context mContext;
    private Gallery_Pager_Adapter adapter;
    private AlertDialog dlg;
    private Typeface roboto;
    private ArrayList<String> filenames;

    public CapturedFilesLoader(Context mContext) {
        this.mContext = mContext;
        // The typeface is loaded once here and applied to the loading label each time onPreExecute
        // builds the dialog.
        roboto = Typeface.createFromAsset(mContext.getAssets(),"fonts/arial_bold.ttf");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        View v = View.inflate(mContext, R.layout.loading_modal,null);
        TextView txt = v.findViewById(R.id.lblLoading);
        txt.setTypeface(roboto);
        b.setView(v);
        dlg = b.create();
        // A transparent window background leaves only the inflated loading layout visible.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setCanceledOnTouchOutside(false);
        // With both cancel paths off, neither back nor an outside touch closes the dialog, so it
        // stays up until onPostExecute dismisses it.
        dlg.setCancelable(false);
        dlg.show();
    }

    @Override
    protected File doInBackground(Void... voids) {
       filenames = FileManager.getFilesAsString(mContext);
       Log.i("Files",filenames.size()+"");
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // An empty list gets a toast instead of opening a pager with no pages.
        if (filenames!=null && filenames.size()>0){
            Intent i = new Intent(mContext,GalleryPager.class);
            i.putStringArrayListExtra("files",filenames);
            mContext.startActivity(i);
            Log.i("Files","Has media outputs");
       }
       else {
            Toast.makeText(mContext,"No geotagged photos/videos to view",Toast.LENGTH_SHORT).show();
            Log.i("Files","No media outputs");
        }
        // The dialog is dismissed on both branches, after the pager has been started.
        dlg.dismiss();
    }
}
