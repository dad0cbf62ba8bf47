/*
 * Starts an external ffmpeg process on a background thread. The process reads the camera's URL and
 * writes an MJPEG stream at 5 frames per second to its standard output. On the UI thread, that
 * output stream is handed to the view. A single-image view draws one frame, and then the process
 * is torn down. A streaming view gets the stream wrapped in an MJPEGCameraStream, or null if the
 * process failed to start. process and inputStream are set in doInBackground and are later read by
 * onPostExecute and cleanUp.
 */
package eu.evmenia.ipcamviewer.camera;

import android.os.AsyncTask;

import eu.evmenia.ipcamviewer.MainActivity;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;

import java.io.InputStream;

public class AsyncGetFFMPEGStream extends AsyncTask<Void, Void, Void> {

    private static final String COMMAND_PART1 = "-nostats -loglevel error -y";
    private static final String COMMAND_PATH = "-i";
    private static final String COMMAND_RTSP = "-rtsp_transport tcp";
    /**
     * 5 frames per second. "-" sends the output to stdout, which is read through
     * process.getInputStream().
     */
    private static final String COMMAND_MJPEG_OUTPUT = "-r 5 -f mjpeg -";

    private CameraView cameraView = null;
    private Process process = null;
    private InputStream inputStream = null;
    private CameraUnitDB cameraUnit = null;

    public AsyncGetFFMPEGStream(CameraView cameraView, CameraUnitDB cameraUnit) {
        this.cameraView = cameraView;
        this.cameraUnit = cameraUnit;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        String requestParameters = "";
        requestParameters = requestParameters + COMMAND_PART1;

        // TCP transport is added only for cameras set to RTSP.
        if (cameraUnit.getTransportProtocol() == CameraUnitDB.CAMERA_TRANSPORT_PROTOCOL_RTSP)
            requestParameters = requestParameters + " " + COMMAND_RTSP;

        requestParameters = requestParameters + " " + COMMAND_PATH + " " + cameraUnit.generateRequestURL();

        requestParameters = requestParameters + " " + COMMAND_MJPEG_OUTPUT;

        String command = MainActivity.ffmpegExecutablePath + " " + requestParameters;
        // Splitting on single spaces turns each word into one exec argument with no quoting, so
        // every part of the command, the URL included, must contain no spaces.
        String[] commands = command.split(" ");

        try {
            // If exec throws, process and inputStream stay null, and onPostExecute passes null on
            // to the view.
            process = Runtime.getRuntime().exec(commands);
            inputStream = process.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (cameraView instanceof CameraViewSingleImage) {
            CameraViewSingleImage cameraViewSingleImage = (CameraViewSingleImage) cameraView;
            // cleanUp runs as soon as this call returns and closes the stream, so the view must
            // finish reading before it returns.
            cameraViewSingleImage.drawFrameAndRequestNext(inputStream);

            // stop
            cleanUp();

        } else if (cameraView instanceof CameraViewStreaming) {
            CameraViewStreaming cameraViewStreaming = (CameraViewStreaming) cameraView;

            if (inputStream != null) {
                MJPEGCameraStream stream = new MJPEGCameraStream(inputStream);
                cameraViewStreaming.consumeStream(stream);
            } else {
                // Passes null so the streaming view learns that no stream could be opened.
                cameraViewStreaming.consumeStream(inputStream);
            }
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // stop
        cleanUp();
    }

    /**
     * Each step has its own try, so a null process or stream, or a close that fails, does not stop
     * the steps after it.
     */
    public void cleanUp() {
        try {
            inputStream.close();
        } catch (Exception e) {
        }

        try {
            process.getInputStream().close();
        } catch (Exception e) {
        }

        try {
            process.getOutputStream().close();
        } catch (Exception e) {
        }

        try {
            process.getErrorStream().close();
        } catch (Exception e) {
        }

        try {
            process.destroy();
        } catch (Exception e) {
            // do nothing
        }

        System.gc();
    }

}
