/*
 * Provides helpers for writing KML text, packing files into a zip archive with the .kmz layout,
 * and recursive deletion. The tag and indent methods return string pieces that a caller joins into
 * a KML document between kmlStart and kmlEnd. create_KMZ, create_KMZ_old and create_kmz_file open
 * a ZipOutputStream on the destination, copy plain files into entries with a 1 KB buffer, and hand
 * folders to zip_sub_folder, which recurses and names each entry from the prefix it is given.
 * delete_file removes a file or a whole folder tree.
 */
package com.zalbedex.geovideo.GeoCamera.Image.KMZ;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KMZUtils {
 
	private static final String TAG = "KMZUtils";
	/**
	 * This is an instance field, so it is reachable only through an object, unlike the static
	 * helpers; the pattern keeps up to eight decimals and drops trailing zeros, e.g. 14.5 prints
	 * as "14.5".
	 */
	DecimalFormat locationFormat = new DecimalFormat("#.########") ;	
	/**
	 * Returns that many tab characters, e.g. 2 gives two tabs; zero or a negative count gives an
	 * empty string.
	 */
	public static String indent(int repitition){
		
		String strIndent = "" ; 
		if(repitition > 0){
			for (int i=1; i<=repitition; i++)
				strIndent += "\t"; 
		}		
		return strIndent ;
	} 
	/**
	 * The tag helpers only wrap the name in angle brackets and do no escaping, so the name must
	 * already be valid XML.
	 */
	public static String startTag(String tagname ){
   	 return "<" + tagname  + ">" ; 
    } 
    public static String endtTag(String tagname ){
   	 return "</" + tagname  + ">" ; 
    }

    public static String startTag(String tagname , boolean newline){
       	 return "<" + tagname  + ">" + ((newline) ? "\n" : "") ; 
        }
    public static String endtTag(String tagname , boolean newline){
       	 return "</" + tagname  + ">" + ((newline) ? "\n" : "") ; 
        } 
    
    /**
     * Example: startTag("Placemark", true, 1) gives a tab, then "<Placemark>", then a newline.
     */
    public static String startTag(String tagname , boolean newline , int repition){
      	 return indent(repition) + "<" + tagname  + ">" + ((newline) ? "\n" : "") ;     	 
       } 
    
    public static String endtTag(String tagname , boolean newline , int repition){
     	 return indent(repition) + "</" + tagname  + ">" + ((newline) ? "\n" : "") ;     	 
       } 
    
    /**
     * Opens with the XML declaration and the kml root element in the KML 2.2 namespace; kmlEnd
     * closes that root, so one call of each brackets the document.
     */
    public static String kmlStart(){
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+ "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n"; 
    }
    public static String kmlEnd(){ 
        return "</kml>"; 
    }
     
    /**
     * Only the path is used, as the src of an img tag inside CDATA, so the HTML reaches the viewer
     * as text instead of being parsed as KML; width, height and the coordinates do not appear in
     * the output.
     */
    public static String itemDescription(String fullpath , int width , int height , double latitude , double longitude){
    
    return "<description><![CDATA[<img src=\"" +fullpath + "\" ></img> <br>  ]]></description>\n";
    	 
    }  
     
    //method for creating Kmz file    
    public static void create_KMZ(Context context ,File srcFiles , File destFile ){  
    	
    	 // A plain file becomes one root entry named after it, while a folder is added under its
    	 // own name as prefix, e.g. folder tmp holding doc.kml gives the entry tmp/doc.kml.
    	 try    {   
  
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile));   
            
            if(!srcFiles.isDirectory()){
                 FileInputStream fis =new FileInputStream(srcFiles);
                 Log.i(TAG,"zip_file: Adding"+srcFiles.getName());
                 Log.i(TAG,"zip_file: Adding"+srcFiles.getPath());
                 zos.putNextEntry(new ZipEntry(srcFiles.getName()));
                 //copy the file into the entry
                 int length;
    	         byte[] buffer =new byte[1024];
     	         while((length =fis.read(buffer))>0){
     			      zos.write(buffer,0,length);
                 } 
                 fis.close();
                 
                 zos.closeEntry();                   
    		}else{ 
    			
    
    			Log.i(TAG,"zip_file: Directory "+srcFiles.getName()+"/");
    			zip_sub_folder( zos, srcFiles , srcFiles.getName() +"/");
    			
    		} 
                
            // Errors are printed and not rethrown, so a caller cannot tell whether the archive was
            // finished.
            zos.close();  }     catch(FileNotFoundException ex)   {     ex.printStackTrace(); } 
    catch(IOException ex)   {         ex.printStackTrace(); }     } 

    
    public static void create_KMZ_old(Context context ,File srcFiles , File destFile ){  
    	
    	 try    {   
  
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile));   
            
            if(!srcFiles.isDirectory()){
                 FileInputStream fis =new FileInputStream(srcFiles);
                 Log.i(TAG,"zip_file: Adding"+srcFiles.getName());
                 zos.putNextEntry(new ZipEntry(srcFiles.getName()));
                 
                 //copy the file into the entry
                 int length;
    	         byte[] buffer =new byte[1024];
     	         while((length =fis.read(buffer))>0){
     			      zos.write(buffer,0,length);
                 } 
                 fis.close();
                 zos.closeEntry();                   
    		}else{ 
    			Log.i(TAG,"zip_file: Directory "+srcFiles.getName()+"/");
    			// Unlike create_KMZ, an empty prefix is passed, so the folder's contents land at
    			// the archive root.
    			zip_sub_folder( zos, srcFiles , "");
    			
    		} 
                
            zos.close();  }     catch(FileNotFoundException ex)   {     ex.printStackTrace(); } 
    catch(IOException ex)   {         ex.printStackTrace(); }     } 
      
    
    /**
     * A non-empty baseDir must end with "/", since names are built by plain concatenation, e.g.
     * "photos/" and a.jpg give photos/a.jpg; an empty or null baseDir puts entries at the root,
     * and a missing or empty folder adds nothing.
     */
    private static void zip_sub_folder(ZipOutputStream zos , File directory  , String baseDir) throws IOException {
        
        File[] subfiles = directory.listFiles();  
        if(subfiles ==null || subfiles.length <= 0){
        	return ; 
        }
        
        // The try wraps the whole loop, so one unreadable file ends the remaining entries of this
        // folder, and the failure is passed on to the caller.
        try{        
         
         for(File f : subfiles){ 
        	 
        	 Log.i("kmz" , f.getName() + " -> " + baseDir ); 
        	 
             if(f.isDirectory() == false){                 
                 FileInputStream fis = new FileInputStream(f);
                 String fname = "" ;
                 if(baseDir != null &&  !baseDir.trim().equals(""))
                	 fname = baseDir + f.getName(); 
                 else
                	 fname = f.getName();
                 
                 Log.i(TAG, "zip_file: Adding" + fname);
                 zos.putNextEntry(new ZipEntry(fname));
                 
                 //copy the file into the entry
                 int length;
    	         byte[] buffer =new byte[1024];
     	         while((length =fis.read(buffer))>0){
     			      zos.write(buffer,0,length);
                 } 
                 fis.close();
                 zos.closeEntry();
             }else{
                 Log.i(TAG, "zip_file: Directory"); 
                 
                 String subDir ;
                 if(baseDir != null &&  !baseDir.trim().equals(""))
                	 subDir = baseDir + f.getName() + "/" ; 
                 else
                	 subDir =  f.getName() + "/" ;          
                 
                 Log.i(TAG, "zip_file: Directory " + subDir );
                 // The recursion extends the prefix by one level per folder, e.g. photos/ and then
                 // photos/raw/.
                 zip_sub_folder(zos,f,subDir);
             }         
         }    }catch(FileNotFoundException ex)   {     ex.printStackTrace(); throw ex; } 
 		catch(IOException ex)   {         ex.printStackTrace(); throw ex; } 


    }
    
    
    /**
     * Top-level files of srcDir go at the archive root and each subfolder keeps its own name as a
     * prefix; srcDir's own name never appears in entry names. Returns whether the archive was
     * written whole.
     */
    public static boolean create_kmz_file(File srcDir , File dstfile){

        boolean written = false;
        ZipOutputStream zos = null;
        try{
            // The destination is opened before the source is listed, so dstfile is created even
            // when the method returns false for an empty source, and the finally block still
            // closes it.
            zos = new ZipOutputStream(new FileOutputStream(dstfile));
            File[] files = srcDir.listFiles();
            if(files ==null || files.length <= 0){
            	return false; 
            }
            
            for(File f : files){
            	if(f.isDirectory() == false){                 
                    FileInputStream fis = new FileInputStream(f);
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    
                    //copy the file into the entry
                    int length;
       	         byte[] buffer =new byte[1024];
        	         while((length =fis.read(buffer))>0){
        			      zos.write(buffer,0,length);
                    } 
                    fis.close();
                    zos.closeEntry();
                    
                }else{
                    zip_sub_folder(zos,f,f.getName() + "/");
                }         

            }
            // Set only after every entry has been copied, so any exception leaves it false.
            written = true;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(zos != null){
                try {
                    // Closing writes the zip's central directory, so a failure here means the
                    // archive is incomplete and the result becomes false.
                    zos.close();
                } catch (IOException e) {
                    written = false;
                    e.printStackTrace();
                }
            }
        }
        return written;
    }
    
    

    
    //adds the files of a folder to the zip, subfolders are skipped
    private void prepare_dir_to_zip(ZipOutputStream zos , File srcFiles , String baseDir , boolean recursive ) 
    	 
    { 
         File [] subFiles = srcFiles.listFiles();
         
         if(subFiles == null || subFiles.length <= 0)
        		return ; 
         
         for(File f : subFiles){
         // Each file has its own try, so one unreadable file is skipped and the loop goes on,
         // unlike in zip_sub_folder.
         try    {   
        	 
        	 
            if(!f.isDirectory()){
                  FileInputStream fis =new FileInputStream(f);
                  
                  String fname = "" ;
                  if(baseDir != null &&  !baseDir.trim().equals(""))
                 	 fname = baseDir + f.getName(); 
                  else
                 	 fname = f.getName();
                  
                  Log.i(TAG,"zip_file: Adding"+ fname);
                  // The entry takes the bare file name, and the prefixed fname appears only in the
                  // log line.
                  zos.putNextEntry(new ZipEntry(f.getName()));
                  
                  //copy the file into the entry
                  int length;
     	         byte[] buffer =new byte[1024];
      	         while((length =fis.read(buffer))>0){
      			      zos.write(buffer,0,length);
                  } 
                  fis.close();
                  zos.closeEntry();                   
     		} 
        } 
    	    catch(FileNotFoundException ex)   {     ex.printStackTrace(); } 
         catch(IOException ex)   {         ex.printStackTrace(); }    
    	}
    }  
    
    
    /**
     * Deletes depth first, removing a folder's contents before the folder itself, because
     * File.delete removes a directory only when it is empty.
     */
    public static void delete_file(File f){

        if(f.isDirectory()){
            File[] files = f.listFiles();
            if(files !=null && files.length > 0){
                for(File file : files){
                    if(file.isDirectory()){
                        //Recursively delete files
                        delete_file(file);
                    }else{
                        //delete a file
                    	file.delete();
                    }
                }
            }
            
            //delete empty folder
            f.delete();
        }else{
            f.delete();
        }
    }
}
