package app.camera;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.InputStream;

/**
 * Plays a continuous MJPEG stream. startStream runs a FrameLoop over the given stream on its own
 * thread, and that loop draws frames while loading is set.
 */
public class StreamView extends CameraSurfaceView {

    public Runnable runnable;
    public Thread thread;
    public boolean loading;

    public Bitmap frame;
    public StreamReadTask task;


    @Override
    public void stop() {
        // Clearing loading is what ends the FrameLoop loop. interrupt only cuts short a wait in
        // progress.
        this.loading = false;
        try {
            if(this.thread != null ) this.thread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(this.task != null) {
            this.task.cancel(true);
            this.task.closeStreams();
        }
    }

    @Override
    public void play()  {
        if(this.cameraUnit != null) {
            this.stop();
            this.loading = true;
            this.task = new StreamReadTask(this, this.cameraUnit);
            this.task.execute();
        }
    }

    public void startStream(InputStream stream) {
        this.runnable = new FrameLoop(StreamView.this, stream);
        this.thread = new Thread(runnable);
        this.thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        this.stop();
    }
    protected StreamView() {
        super(null);
    }
}
