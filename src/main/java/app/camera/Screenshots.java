/*
 * Saves camera frames as JPEG files in one folder on external storage and keeps at most 20 of
 * them. saveBitmap checks that storage is mounted, creates the folder if needed, and deletes the
 * oldest files until fewer than 20 remain. It can stamp the timestamp and camera name on a copy of
 * the image before writing it. File names start with the timestamp, which deleteOldest parses back
 * to find the oldest file.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Screenshots {

	public final static String screenshotDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/IPCamViewer_screenshots/";

	public static boolean ensureDirectory()
	{
		File dir = new File(screenshotDir);
	    // mkdir creates only the last folder, so this succeeds only if its parent already exists.
	    return (directoryExists() || dir.mkdir());
	}
	
	public static void deleteOldest()
	{
        File dir = new File(screenshotDir);
        File[] list = dir.listFiles();

        long oldest_time = 0;
        File oldest_file = null;
        for(int i=0; i<list.length; i++){

            long file_time = 0;
                 try{
                     // A name is read as date and time joined by its first underscore. A name that
                     // does not split or parse falls back to the file's modification time.
                     String[] file_name = list[i].getName().split("_");
                     file_time = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(file_name[0] + "_" + file_name[1]) .getTime();
                 }catch(Exception e){file_time = list[i].lastModified();}

                 // The strict comparison keeps the first-listed file when times are equal.
                 if(oldest_file == null || file_time < oldest_time){
                     oldest_time = file_time;
                     oldest_file = list[i];
                 }
        }
        
        if(oldest_file != null)
        	oldest_file.delete();
	}
	
	public static boolean directoryExists()
	{
		File dir = new File(screenshotDir);
	    return (dir.exists() || dir.isDirectory());
	}
	
	public static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean saveBitmap(Bitmap originalImage, String imageNameSuffix, boolean useTimestampOverlay)
	{
		boolean success = false;
		try
		{
		    if(originalImage != null && isStorageMounted())
		    {
		    	if(!directoryExists())
		    	{
                    ensureDirectory();
                }
		    	File dir = new File(screenshotDir);
				if(dir.listFiles() != null)
				{
		    		// Stops once fewer than 20 files remain, so the new file brings the folder to
		    		// at most 20.
		    		while(dir.listFiles().length >= 20)
		    		{
		    			deleteOldest();
		    		}
		    	}
		    	SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		    	Date now = new Date(System.currentTimeMillis());
		    	
		    	String path = screenshotDir + timestampFormatter.format(now);
		    	if(imageNameSuffix != null && imageNameSuffix.length() > 0)
		    	{
		    		path += ("_" + imageNameSuffix);
		    	}
		    	path += ".jpg";
		    	// Spaces in the camera name become underscores, so the name Front Door ends the
		    	// path in _Front_Door.jpg.
		    	path = path.replaceAll(" ", "_");
		    	
		    	if(useTimestampOverlay)
		    	{
		    		// Text is 1/20 of the image height and sits one text height from the left and
		    		// above the bottom: a 720-pixel-high image gets 36-pixel text at x 36 with its
		    		// baseline at y 684.
		    		int textHeight = originalImage.getHeight() / 20;
			    	// The stamped text shows the timestamp with a space in place of its
			    	// underscore, followed by the camera name with its spaces kept.
			    	String text = timestampFormatter.format(now).replaceAll("_", " ") + " " + imageNameSuffix;
			        Bitmap.Config bitmapConfig = originalImage.getConfig();
				    if(bitmapConfig == null)
				    {
				        bitmapConfig = Bitmap.Config.ARGB_8888;
				    }
				    // copy(config, true) gives a mutable copy, so drawing leaves the caller's
				    // bitmap untouched; a null config falls back to ARGB_8888.
				    originalImage = originalImage.copy(bitmapConfig, true);
				    Canvas originalImageCanvas = new Canvas(originalImage);
				    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			    	textPaint.setColor(Color.rgb(10, 201, 43));
			    	textPaint.setTextSize(textHeight);
			    	textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			    	Rect textBounds = new Rect();
		    		textPaint.getTextBounds(text, 0, text.length(), textBounds);
			    	originalImageCanvas.drawText(text, textHeight, originalImage.getHeight() - textHeight, textPaint);
		    	}
		    	
		    	ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				// The image is compressed to JPEG at quality 100 in memory, then written in one
				// call; the file stream is closed even if the write throws.
				originalImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
				File file = new File(path);  
				file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);  
                try
                {
                    outputStream.write(byteArrayBitmapStream.toByteArray());
                }
                finally
                {
                    outputStream.close();
                }
    	
                success = true;
		    }
		}
		catch(Exception e)
		{
			// Any exception on the way leaves success false, so callers see only the boolean.
			e.printStackTrace();
		}
		
		return success;
	}
}
