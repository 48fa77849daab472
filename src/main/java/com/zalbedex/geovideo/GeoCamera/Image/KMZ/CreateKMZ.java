/*
 * Lets the user pick geotagged JPEG photos from a folder and start building a KMZ archive from
 * them. onCreate reads the folder path from the launching intent. Each onResume builds a fresh
 * KmzAdapter for the grid and runs Image_Loader, which scans the folder off the main thread and
 * hands each photo with readable coordinates to the adapter through progress updates. createKMZ
 * checks that at least one item is selected and that the adapter's size estimate fits in the free
 * space of the public DCIM directory. show_kmz_modal then asks for a filename and starts KMZ_Maker
 * with the selected items and that directory.
 */
package com.zalbedex.geovideo.GeoCamera.Image.KMZ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbedex.geovideo.GeoCamera.Image.ImageProcessor;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CreateKMZ extends Activity {

	private GridView kmz_grid ;
	private KmzAdapter adapter ;
	
	private int currentPosition;
	private ArrayList<String> files;
	private String fileFolder ; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_kmz);		
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras() returns null otherwise and
		// these reads would throw.
		currentPosition = extras.getInt("position",0 );
		files = extras.getStringArrayList("list");
		fileFolder = extras.getString("fileFolder");
		
		kmz_grid = this.findViewById(R.id.kmz_grid);		
	}
	
	 
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new adapter and a new scan are made on every resume, so the grid is rebuilt from the
		// folder each time the activity returns to the foreground, and createKMZ reads this latest
		// adapter.
		adapter = new KmzAdapter(this , kmz_grid );
		kmz_grid.setAdapter(adapter);
		new Image_Loader(CreateKMZ.this , adapter, fileFolder).execute();
	}
 
	
	public void createKMZ(View v){

		// adapter is set only in onResume, so this guards a call made before the first resume.
		if(adapter == null)
			return;
		
		if(adapter.selectedItemCount() <= 0 ){
			AlertDialog.Builder dialog = new AlertDialog.Builder(CreateKMZ.this)
			.setTitle("Warning")
			.setMessage("There is no selected geotagged photo to be converted as KMZ File.")
			.setIcon(R.drawable.warning)
			.setPositiveButton("OK", null);					
			dialog.create().show();				

			return ;
		}				
		// The estimate comes from the adapter and is compared in bytes against the free space
		// below.
		long estimated_KMZ = adapter.getEstimatedKmzSize() ; 
		
		//check free space in the DCIM storage
		File ext_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM); 		
		// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
		// 4,096,000.
		long freespace =  getAvailableStorageSize(ext_folder) ;		
		
		if(estimated_KMZ >  freespace){
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(CreateKMZ.this)
			.setIcon(R.drawable.warning)
			.setMessage("Storage free space is not enough to generate KMZ File. KMZ File needs atleast " + formatSize(estimated_KMZ) + " storage available space.")
			.setTitle("Warning")
			.setPositiveButton("OK", null);					
			dialog.create().show();								
		}else{//enough storage space
			 
			show_kmz_modal( ext_folder);
		}
	}
	
	private void show_kmz_modal(final File folder ){
		
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(CreateKMZ.this);
			View view = View.inflate(CreateKMZ.this, R.layout.save_kmz_modal, null); 
			final EditText txt = view.findViewById(R.id.txtFilename);
			TextView btn = view.findViewById(R.id.btnProceed);
			dialog.setView(view); 
			final AlertDialog alertDialog = dialog.create();
			
			// The filename button is wired by hand instead of using the dialog's own buttons, so
			// an empty name can show a toast and return while the dialog stays open; the dialog is
			// dismissed only after the task is started.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String kmz_savename = txt.getText().toString( );
					if(kmz_savename == null || kmz_savename.trim().equals(""))
					{
						Toast.makeText(CreateKMZ.this , "Please enter KMZ Filename" , Toast.LENGTH_LONG).show();
						return ;
					}
					
					// The selected items are read at click time, not when the dialog opened.
					new KMZ_Maker(CreateKMZ.this, CreateKMZ.this, adapter.getSelectedItems(), kmz_savename, folder).execute();
					
					alertDialog.dismiss();
				}
			});
			
			alertDialog.show();
	}
	
	/**
	 * Picks the largest unit whose value is at least 1 and prints two decimals, e.g. 1,572,864
	 * bytes gives 1536 KB, then 1.5 MB, shown as "1.50 MB". Sizes under 1024 bytes match no branch
	 * and return null.
	 */
	private String formatSize(long filesize ){
		
		String suffix = null;
		float kbytes = filesize / 1024f;
		float mbytes = kbytes / 1024f;
		float gbytes = mbytes / 1024f;
			
	    DecimalFormat dec = new DecimalFormat("###.00");

	    if (gbytes >= 1) {
	        suffix = " GB";
	    	return dec.format(gbytes) + suffix;
	    } else if (mbytes >= 1) {
	        suffix = " MB";
	    	return dec.format(mbytes) + suffix;
	    } else if (kbytes >= 1) {
	        suffix = " KB";
	    	return dec.format(kbytes) + suffix;
	    }  
		return null;
	}

	/**
	 * Same computation as getAvailableStorageSize, but the byte count is returned as formatted
	 * text.
	 */
	public String getAvailableInternalMemorySize(File path) {
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSizeLong();
	    long availableBlocks = stat.getAvailableBlocksLong();
	    return formatSize(availableBlocks * blockSize);
	}
	
	public long getAvailableStorageSize(File path) {
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSizeLong();
	    long availableBlocks = stat.getAvailableBlocksLong();
	    return  availableBlocks * blockSize ;
	}
	
	

	/**
	 * Runs the folder scan in doInBackground and pushes each photo through publishProgress, so
	 * onProgressUpdate adds it to the adapter on the main thread while the spinner stays up; the
	 * task result is always null and onPostExecute only dismisses the spinner.
	 */
	private class Image_Loader extends AsyncTask<ImageItem,ImageItem,ImageItem>{
		private ProgressDialog pd;
		private KmzAdapter adapter ;		
		private Context mContext ; 
		private  String fileFolder ;
		
		public Image_Loader(Context context, KmzAdapter adapter , String fileFolder) {
			this.mContext = context ; 
			this.adapter = adapter ; 
			this.fileFolder = fileFolder ; 
		}
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mContext);			
			pd.setMessage("Loading images...Please wait...");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		@Override
		protected ImageItem doInBackground(ImageItem... params) {							
			enumerate_files(new File(fileFolder));
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ImageItem... values) {
			
			for(ImageItem itm : values){
				adapter.addImage(itm);
			}
		}
		@Override
		protected void onPostExecute(ImageItem result) {
			pd.dismiss();
		}
		 
		
		/**
		 * Looks only at the direct children of the folder, not at subfolders; listFiles returns
		 * null when the path is not a readable directory, which leaves the grid empty.
		 */
		private void enumerate_files(File share_folder  ){ 
			
			File[] imageDirs = share_folder.listFiles();
			if(imageDirs == null)
				return ;
				
			for(File f : imageDirs){
				if(f.isHidden())
					continue ; 
				// The suffix test is case sensitive, so a name ending in .JPG is skipped.
				if(f.getPath().endsWith(".jpg")){				

					String coord = ImageProcessor.get_image_coordinates(f.getPath()) ;
					// Coordinates come back as "lat,lng" text; a photo with no location or with
					// fewer than two parts is left out, and a part that is not a number makes
					// parseDouble throw.
					if(coord == null || coord.split(",").length < 2	)
						continue ;
					
					String [] coords = coord.split(",");
					double lat = Double.parseDouble(coords[0]);
					double lng = Double.parseDouble(coords[1]);	
					publishProgress(new ImageItem( f.getPath(),  lat,  lng, true));
				}
			}		
		}
	}
}
