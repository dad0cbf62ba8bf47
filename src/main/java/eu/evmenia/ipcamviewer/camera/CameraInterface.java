/*
 * The contract shared by camera widgets: each holds a camera unit and its surrounding frame
 * layout, reports whether FFMPEG or LIBVLC backs it, and can start or stop playback and take
 * screenshots.
 */
package eu.evmenia.ipcamviewer.camera;

import android.widget.RelativeLayout;

import eu.evmenia.ipcamviewer.db.CameraUnitDB;

public interface CameraInterface {

    enum IMPLEMENTATION_TYPE {
        FFMPEG, LIBVLC
    }

    public CameraUnitDB getCameraUnit();

    public void setCameraUnit(CameraUnitDB cameraUnit);

    public RelativeLayout getCameraFrame();

    public void setCameraFrame(RelativeLayout cameraFrame);

    public IMPLEMENTATION_TYPE getImplementationType();

    public void startPlayback();

    public void stopPlayback();

    public void takeScreenshot();

}
