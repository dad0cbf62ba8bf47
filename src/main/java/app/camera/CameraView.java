/*
 * Contract shared by CameraPlayer and CameraSurfaceView: playback control, screenshots, and the
 * frame and camera unit shown.
 */
package app.camera;

import android.widget.RelativeLayout;

import app.db.CameraUnit;

public interface CameraView
{
    enum ImplementationType {FFMPEG, LIBVLC}

    void play();
    void stop();
    void takeScreenshot();
    RelativeLayout getCameraFrame();
    void setCameraFrame(RelativeLayout cameraFrame);
    CameraUnit getCameraUnit();
    void setCameraUnit(CameraUnit cameraUnit);
}
