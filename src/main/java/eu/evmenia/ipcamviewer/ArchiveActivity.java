/*
 * Shows image files from the archive folder one at a time, pages through them with swipe gestures
 * and lets the user delete the current one. On each resume, initScreenshots rescans the folder,
 * switches between the image view and an empty-state text and opens the first file. showScreenshot
 * decodes a file and updates currentPage and the page label, and the gesture and delete handlers
 * both read currentPage. After each deletion the folder is rescanned, so the view returns to the
 * first image.
 */
package eu.evmenia.ipcamviewer;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.evmenia.ipcamviewer.camera.Archiver;

import java.io.File;
import java.util.ArrayList;

public class ArchiveActivity extends Activity {
	
	/**
	 * Zero-based index into screenshotFiles of the image on screen; the label shows this value
	 * plus one.
	 */
	private int currentPage = 0;
	/**
	 * Refreshed on every resume and every delete; null when the folder cannot be listed.
	 */
	private File[] screenshotFiles = null;
	
	private GestureLibrary gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
	
	private ImageButton backButton = null;
	private GestureOverlayView archiveGestureOverlay = null;
	private TextView archiveEmptyTextView = null;
	private ImageView archiveImageView = null;
	private ImageButton deleteButton = null;
	private TextView archivePageTextView = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.archive);
        
        backButton = (ImageButton)findViewById(R.id.archiveBackButton);
        archiveGestureOverlay = (GestureOverlayView)findViewById(R.id.archiveGestureOverlay);
        archiveEmptyTextView = (TextView)findViewById(R.id.archiveEmptyTextView);
        archiveImageView = (ImageView)findViewById(R.id.archiveImageView);
        deleteButton = (ImageButton)findViewById(R.id.archiveDeleteButton);
        archivePageTextView = (TextView)findViewById(R.id.archivePageTextView);
        
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				deleteScreenshot(currentPage);
			}
		});
        
        // The library must be loaded before recognize in the listener below can match anything.
        gestureLib.load();
        archiveGestureOverlay.setGestureColor(getResources().getColor(android.R.color.white));
        // Strokes are still recognised but are not drawn over the image.
        archiveGestureOverlay.setGestureVisible(false);
        archiveGestureOverlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
			
			@Override
			public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
				ArrayList<Prediction> predictions = gestureLib.recognize(gesture);
				
				for(Prediction pred : predictions) {
					// Only predictions scoring above 3.0 act, and each passing prediction is
					// handled in turn.
					if(pred.score > 3.0) {
						// A right swipe moves back one page and a left swipe forward, and each
						// stops at the ends; with 5 files, a left swipe on index 4 does nothing.
						if(pred.name.contentEquals("right")) {
				    		// previous page
				    		if(currentPage != 0) {
				    			showScreenshot(currentPage - 1);
				    		}
				    	} else if(pred.name.contentEquals("left")) {
				    		// next page
				    		if(screenshotFiles != null && screenshotFiles.length > 0) {
					    		if(currentPage != screenshotFiles.length - 1) {
					    			showScreenshot(currentPage + 1);
					    		}
				    		}
				    	}
					}
				}
			}
		});
        
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rescanning here picks up files added or removed while another screen was in front.
		initScreenshots();
	}
	
	private void initScreenshots() {
		File archiveDir = new File(Archiver.FOLDER_PATH);
		screenshotFiles = archiveDir.listFiles();
		
		if(screenshotFiles != null && screenshotFiles.length > 0) {
			// we have screenshots
			archiveImageView.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			archivePageTextView.setVisibility(View.VISIBLE);
			archiveEmptyTextView.setVisibility(View.INVISIBLE);
			showScreenshot(0);
		} else {
			// no screenshots
			archiveImageView.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			archivePageTextView.setVisibility(View.INVISIBLE);
			archiveEmptyTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showScreenshot(int pageNr) {
		currentPage = pageNr;
		
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		// ARGB_8888 asks for full 32-bit colour, and decodeFile yields null if the file cannot be
		// decoded.
		Bitmap screenshotBitmap = BitmapFactory.decodeFile(screenshotFiles[currentPage].getAbsolutePath(), options); 
		archiveImageView.setImageBitmap(screenshotBitmap);
		
		// For example, currentPage 2 with 7 files is shown as "3 / 7".
		archivePageTextView.setText((currentPage + 1) + " / " + screenshotFiles.length);
	}
	
	/**
	 * Receives currentPage from the delete button, which is visible only while files exist.
	 */
	private void deleteScreenshot(int pageNr) {
		if(screenshotFiles[pageNr].delete())
			Toast.makeText(this, getResources().getString(R.string.archiveScreenshotDeleted), Toast.LENGTH_SHORT).show();
		
		// Rescans even when the delete failed, so the list and the view reflect the folder again.
		initScreenshots();
	}
	
}
