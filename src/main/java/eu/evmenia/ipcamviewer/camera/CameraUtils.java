/*
 * Wires the controls inside a camera's frame layout to the camera held by a CameraInterface: the
 * name label, the screenshot button, and a tap that asks for that camera to be shown. Each method
 * reads the unit and the frame from the interface at the moment it is called, so both must be set
 * first. A missing unit hides or disables the matching control rather than failing.
 */
package eu.evmenia.ipcamviewer.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.evmenia.ipcamviewer.R;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;

public class CameraUtils {

    public static void configureCameraName(final CameraInterface cameraInterface) {
        RelativeLayout cameraFrame = cameraInterface.getCameraFrame();
        CameraUnitDB cameraUnit = cameraInterface.getCameraUnit();

        String cameraName = null;
        if (cameraUnit != null) {
            cameraName = cameraUnit.getName();
        }

        if (cameraFrame != null) {
            // If there is no unit, or its name is empty, the whole name layout is hidden.
            // INVISIBLE still keeps its space in the layout.
            if (cameraName == null || cameraName.length() == 0) {
                LinearLayout cameraNameLayout = cameraFrame.findViewById(R.id.cameraNameLayout);
                cameraNameLayout.setVisibility(View.INVISIBLE);

            } else {
                ((TextView)cameraFrame.findViewById(R.id.cameraNameTextView)).setText(cameraName);
            }
        }
    }

    public static void configureScreenshotButton(final CameraInterface cameraInterface) {
        RelativeLayout cameraFrame = cameraInterface.getCameraFrame();
        CameraUnitDB cameraUnit = cameraInterface.getCameraUnit();

        if (cameraFrame != null) {
            // With no camera unit there is nothing to save, so the button is hidden. Otherwise
            // each click calls takeScreenshot on the interface.
            if (cameraUnit == null) {
                ((ImageButton)cameraFrame.findViewById(R.id.cameraScreenshotButton)).setVisibility(View.INVISIBLE);

            } else {
                ((ImageButton)cameraFrame.findViewById(R.id.cameraScreenshotButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cameraInterface.takeScreenshot();
                    }
                });
            }
        }
    }

    public static void configureCameraFrame(final CameraInterface cameraInterface, final Context context) {
        final CameraUnitDB cameraUnit = cameraInterface.getCameraUnit();
        RelativeLayout cameraFrame = cameraInterface.getCameraFrame();
        // cameraFrame is not null-checked here, so it must be set whenever a unit is present. With
        // no unit, no listener is set and a tap does nothing.
        if (cameraUnit != null) {
            cameraFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("eu.evmenia.ipcamviewer.SHOW_CAMERA_WITH_ID_BROADCAST");
                    Bundle bundle = new Bundle();
                    // Receivers must match this action string and this extra key, which carries
                    // the camera's primary key.
                    bundle.putInt("eu.evmenia.ipcamviewer.SHOW_CAMERA_WITH_ID_EXTRA", cameraUnit.getPrimaryKey());
                    intent.putExtras(bundle);
                    context.sendBroadcast(intent);
                }
            });
        }
    }


}
