/*
 * Wires the shared controls inside a camera frame layout for any CameraView: the camera name
 * label, the screenshot button, and a tap on the frame that broadcasts the camera's id. Each
 * method reads the frame and unit from the view when it is called, so it has to run after the
 * view's frame is set. CameraPlayer and CameraSurfaceView both call all three from setCameraFrame.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.CameraUnit;
import eu.evmenia.ipcamviewer.R;

public class CameraControls {
	
    /**
     * When the view has no unit, no listener is set. Otherwise a tap sends a broadcast whose extra
     * carries the captured unit's id, read at tap time.
     */
    public static void bindOpenBroadcast(final CameraView view, final Context context)
    {
    	final CameraUnit cameraUnit = view.getCameraUnit();
    	final RelativeLayout cameraFrame = view.getCameraFrame();
        if(cameraUnit != null)
        {
            cameraFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("eu.evmenia.ipcamviewer.SHOW_CAMERA_WITH_ID_BROADCAST");
                    Bundle bundle = new Bundle();
                    bundle.putInt("eu.evmenia.ipcamviewer.SHOW_CAMERA_WITH_ID_EXTRA", cameraUnit.getId());
                    intent.putExtras(bundle);
                    context.sendBroadcast(intent);
                }
            });
        }
    }

    public static void bindCameraName(CameraView view)
    {
    	RelativeLayout cameraFrame = view.getCameraFrame();
    	CameraUnit cameraUnit = view.getCameraUnit();

        String cameraName = null;
        if(cameraUnit != null)
        	cameraName = cameraUnit.getName();

        if(cameraFrame != null)
        {
	        // A null unit, a null name and an empty name all hide the whole name row. Only a
	        // non-empty name is written to the text view.
	        if(cameraName == null || cameraName.length() == 0)
			{
	            LinearLayout cameraNameLayout = (LinearLayout)cameraFrame.findViewById(R.id.cameraNameLayout);
	            cameraNameLayout.setVisibility(View.INVISIBLE);
			}
			else
			{
				TextView cameraNameTextView = (TextView)cameraFrame.findViewById(R.id.cameraNameTextView);
				cameraNameTextView.setText(cameraName);
			}
		}
    }
    
    public static void bindScreenshotButton(final CameraView view)
    {
    	RelativeLayout cameraFrame = view.getCameraFrame();
    	CameraUnit cameraUnit = view.getCameraUnit();
    	if(cameraFrame != null)
        {
             // With no unit there is nothing to capture, so the button is hidden instead of wired.
             if(cameraUnit == null)
             {
                 ImageButton screenshotButton = (ImageButton)cameraFrame.findViewById(R.id.cameraScreenshotButton);
                 screenshotButton.setVisibility(View.INVISIBLE);
             }
             else
             {
                 ImageButton screenshotButton = (ImageButton)cameraFrame.findViewById(R.id.cameraScreenshotButton);
                 screenshotButton.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {
                         view.takeScreenshot();
                     }
                 });
             }
        }
    }
    
    
}
