/*
 * Builds a KMZ archive from a list of geotagged images as an AsyncTask. On the UI thread,
 * onPreExecute shows a spinner dialog that cannot be cancelled. The background step then writes a
 * KML document and resized copies of each usable JPEG into a folder named by timestamp, zips that
 * folder into a .kmz file under the storage destination, and deletes the temporary tree.
 * onPostExecute dismisses the spinner and shows a dialog reporting the result. The outcome passes
 * from the background step to that dialog only through the success field. Only the five-argument
 * constructor sets filename and storageDestination, which the background step reads for the KML
 * name and for every path.
 */
package com.zalbedex.geovideo.GeoCamera.Image.KMZ;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zalbedex.geovideo.GeoCamera.FileUtils.FileManager;
import com.zalbedex.geovideo.GeoCamera.Image.ImageProcessor;
import com.zalbedex.geovideo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * <p>
 * The KMZ_Maker class converts a group of geotagged images into a KMZ file, a compressed
 * version of a KML file with its image assets.
 * </p>
 * <p>
 * This class uses the AsyncTask class to provide asynchronous processing capabilities.
 * </p>
 */
public class KMZ_Maker extends AsyncTask<Void,Void,Void>{
    private Context mContext;
    private List<ImageItem> geotags;
    /**
     * Set by doInBackground and read by prompt. It starts false, so a run that never reaches the
     * end of the KML is reported as a failure.
     */
    private boolean success;
    private ProgressDialog progressDialog;
    /**
     * This is the per-run folder Temp/<millis>, assigned first in doInBackground. tempKmlFile and
     * tempImageFolder build on it, so they must run after it is set.
     */
    private File currentTempFolder;
    private File storageDestination;
    private long currentTime;
    private String farm;
    /**
     * A single static instance is shared by every task of this class.
     */
    private static final ImageProcessor imageProcessor = new ImageProcessor();
    private WeakReference<CreateKMZ> weakReference;
    private CreateKMZ activity;
    private String filename;


    /**
     * Leaves filename, storageDestination and weakReference unset, and doInBackground and kmzFile
     * read the first two.
     */
    public KMZ_Maker(Context context, List<ImageItem> items, String farm_name) {
        this.mContext = context;
        this.geotags = items;
        this.farm = farm_name;
    }

    /**
     * storage_location is the root for both the Temp working folder and the final KMZ folder.
     */
    public KMZ_Maker(Context context, CreateKMZ activity, List<ImageItem> items, String filename, File storage_location) {
        this.mContext = context;
        this.geotags = items;
        this.filename = filename;
        this.storageDestination = storage_location;
        weakReference = new WeakReference<>(activity);
        this.activity = weakReference.get();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Neither a back press nor an outside touch closes this dialog, so it stays until
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Writing KMZ File...Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Builds Temp/<millis>/doc.kml plus an images folder, then zips that run folder. success
     * becomes true only if the whole KML is written and closed without an IOException, and only
     * then is an archive made; it stays true only if the archive is written whole.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        //creates a temp folder for the kmz files
        currentTempFolder = kmzTempFileFolder();
        Log.i("KMZCreate",currentTempFolder.getPath());
        //defines the location of the temporary kml file
        File kml_file = tempKmlFile();
        //defines the location for the image assets
        File image_folder = tempImageFolder();
        // Declared outside the try so that the finally block can flush and close them.
        FileOutputStream outputStream = null;
        OutputStreamWriter writer = null;

        // The stream opens in append mode, but the run folder is new, so doc.kml starts out empty.
        try {
            //initialize the output stream
            outputStream = new FileOutputStream(kml_file,true);
            //initialize the output stream writer
            writer = new OutputStreamWriter(outputStream);

            //writes initial meta
            writer.append(KMZUtils.kmlStart());

            writer.append(KMZUtils.startTag("Document",true));

            writer.append(KMZUtils.startTag("name"));
            // Escapes markup characters such as & and < so the user-given name cannot break the
            // XML.
            writer.append(TextUtils.htmlEncode(filename));
            writer.append(KMZUtils.endtTag("name",true));

            // Every placemark is written inside this one Folder, which is named images.
            writer.append(KMZUtils.startTag("Folder", true));
            writer.append(KMZUtils.startTag("name"));
            writer.append("images");
            writer.append(KMZUtils.endtTag("name", true));

            //iterate over items
            for (ImageItem item : geotags) {
                String path = item.getPath();
                //check the file extension and take appropriate measures
                if (path.endsWith(".jpg")) {
                    File imageFile = new File(path);
                    //get the coordinate values
                    String coords = ImageProcessor.get_image_coordinates(path);
                    // Only a JPEG whose coordinate string splits into exactly two comma-separated
                    // parts gets a placemark; other files are skipped without any error. For
                    // example, "14.5,121.0" gives latitude 14.5 and longitude 121.0.
                    if (coords != null && coords.split(",").length == 2) {
                        double latitude = Double.parseDouble(coords.split(",")[0]);
                        double longitude = Double.parseDouble(coords.split(",")[1]);

                        //load the bitmap
                        Bitmap currentImage = BitmapFactory.decodeFile(path);
                        String currentFileName = imageFile.getName();
                        // For IMG1.jpg, the files on disk are IMG1_50.jpg and IMG1_600.jpg, and
                        // the KML refers to them as images/IMG1_50.jpg and images/IMG1_600.jpg,
                        // relative to doc.kml inside the archive.
                        String thumbFile = imageFile.getName().replace(".jpg", "_50.jpg");
                        String previewFile = imageFile.getName().replace(".jpg", "_600.jpg");
                        String thumbName = "images/"+imageFile.getName().replace(".jpg", "_50.jpg");
                        String previewImageName = "images/"+imageFile.getName().replace(".jpg", "_600.jpg");

                        //create and save thumbnail
                        imageProcessor.scaleBitmap(currentImage.getWidth(),currentImage.getHeight(),50);
                        Bitmap resized = imageProcessor.resize(currentImage,80,80);
                        Log.i("cropImage",resized.getWidth()+" x "+resized.getHeight());
                        imageProcessor.save_bitmap(resized,new File(image_folder,thumbFile));
                        // The thumbnail is recycled as soon as it is saved, which frees its pixels
                        // before the larger copy is made.
                        resized.recycle();

                        //create and save larger sized preview images
                        resized = imageProcessor.resize(currentImage,500,500);
                        Log.i("cropImage",resized.getWidth()+" x "+resized.getHeight()+" -> Full");
                        imageProcessor.save_bitmap(resized,new File(image_folder,previewFile));
                        resized.recycle();

                        // Each startTag below is closed by an endtTag in reverse order: Placemark,
                        // then Style with LabelStyle and IconStyle/Icon, then Point.
                        writer.append(KMZUtils.startTag("Placemark",true,1));
                        writer.append(KMZUtils.startTag("name",false,2));
                        writer.append(TextUtils.htmlEncode(currentFileName));
                        writer.append(KMZUtils.endtTag("name",true));

                        writer.append(KMZUtils.indent(2));
                        // The description takes the preview path, the preview bitmap's width and
                        // height, and the coordinates.
                        writer.append(KMZUtils.itemDescription(previewImageName,resized.getWidth(),resized.getHeight(),latitude,longitude));

                        // In KML, a LabelStyle scale of 0 hides the placemark's name label, so
                        // only the thumbnail icon shows, at scale 1.0.
                        writer.append(KMZUtils.startTag("Style",true,2));
                        //adds LabelStyle tag
                        writer.append(KMZUtils.startTag("LabelStyle") + "<scale>0</scale>" + KMZUtils.endtTag("LabelStyle",true,3));
                        writer.append(KMZUtils.startTag("IconStyle",true,3));

                        writer.append(KMZUtils.startTag("scale",false,4));
                        writer.append("1.0");
                        writer.append(KMZUtils.endtTag("scale",true));

                        writer.append(KMZUtils.startTag("Icon",true,4));

                        writer.append(KMZUtils.startTag("href",false,5));
                        writer.append(TextUtils.htmlEncode(thumbName));
                        writer.append(KMZUtils.endtTag("href",true));

                        writer.append(KMZUtils.endtTag("Icon",true,4));
                        //ends IconStyle tag
                        writer.append(KMZUtils.endtTag("IconStyle",true,3));
                        writer.append(KMZUtils.indent(3));
                        //ends Style tag
                        writer.append(KMZUtils.endtTag("Style",true,0));

                        //begins point tag
                        writer.append(KMZUtils.startTag("Point",true,0));
                        writer.append(KMZUtils.startTag("coordinates",true,1));
                        // KML orders coordinates as longitude, latitude, altitude, with altitude
                        // here fixed at 0. For latitude 14.5 and longitude 121.0, the line reads
                        // 121.0,14.5,0.
                        writer.append(KMZUtils.indent(2)+longitude+","+latitude+","+0+"\n");
                        writer.append(KMZUtils.endtTag("coordinates",true,1));

                        //end Point tag
                        writer.append(KMZUtils.endtTag("Point",true,0));
                        writer.append(KMZUtils.endtTag("Placemark",true,-1));

                        // The decoded original is freed only after both resized copies have been
                        // saved.
                        currentImage.recycle();
                    }

                }


            }
            writer.append(KMZUtils.endtTag("Folder", true));
            writer.append(KMZUtils.endtTag("Document", true));
            writer.append(KMZUtils.kmlEnd());
            // Reached only if every append succeeded. A failure to close in the finally block can
            // still set this back to false.
            success = true;
        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    // Flushing before close pushes the buffered KML into doc.kml; an IOException
                    // here marks the run as failed.
                    writer.flush();
                    writer.close();
                    outputStream.close();
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            }

            if (success) {
                // The whole run folder, doc.kml plus images, is zipped into the file chosen by
                // kmzFile, and the zip step's boolean result becomes the final outcome.
                success = KMZUtils.create_kmz_file(currentTempFolder,kmzFile());
            }

            if (currentTempFolder.exists()) {
                // Deletes the parent Temp folder, not just this run's folder, and does so whether
                // writing succeeded or not.
                KMZUtils.delete_file(currentTempFolder.getParentFile());
                Log.i("KMZ","deleted "+currentTempFolder.getName());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after doInBackground returns, so success is final by the time
        // prompt reads it.
        progressDialog.dismiss();
        prompt();
        // The three-argument constructor keeps no activity.
        if (weakReference != null) weakReference.clear();
    }



    //tells the user whether the KMZ file was created
    private void prompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Both branches below overwrite this title.
        builder.setTitle("Warning");
        if (success) {
            builder.setIcon(R.drawable.info);
            builder.setTitle("Success");
            builder.setMessage("\tKMZ file was successfully created.");
        } else {
            builder.setIcon(R.drawable.warning);
            builder.setTitle("Warning");
            builder.setMessage("\tAn error occured while creating KMZ File.");
        }
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton("OK",null);
        builder.create().show();
    }


    //returns the final kmz file destination
    private File kmzFile() {
        // Each missing level is made with its own mkdir, parent first, because mkdir does not
        // create missing parents.
        File prdp = new File(storageDestination,"PRDP GeoCam");
        if (!prdp.exists()) {
            prdp.mkdir();
        }
        File kmz_folder = new File(prdp,"KMZ Files");
        if (!kmz_folder.exists()) {
            kmz_folder.mkdir();
        }
        // Hands FileManager the KMZ Files folder, the user's filename and the .kmz extension to
        // get the output file.
        return FileManager.unused_file(kmz_folder, filename, ".kmz");
    }

    //returns the kml file location
    private File tempKmlFile() {

        // Depends on currentTempFolder, so call it only after kmzTempFileFolder has run.
        return new File(currentTempFolder,"doc.kml");

    }

    //returns the folder that'll store image assets
    private File tempImageFolder() {
        File image_folder = new File(currentTempFolder,"images");
        if (!image_folder.exists()) {
            image_folder.mkdir();
        }
        return image_folder;
    }

    //creates a temporary folder to store image assets and kml file
    private File kmzTempFileFolder() {
        // The run folder is named after the current time in milliseconds, for example
        // Temp/123456789.
        currentTime = System.currentTimeMillis();
        File temp = new File(storageDestination,"Temp");
        if (!temp.exists()) {
            temp.mkdir();
        }

        File currentKMZ = new File(temp,String.valueOf(currentTime));
        if (!currentKMZ.exists()) {
            currentKMZ.mkdir();
        }
        return currentKMZ;
    }

}
