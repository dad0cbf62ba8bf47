package app.camera;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.InputStream;

/**
 * Plays a continuous MJPEG stream. startStream runs a FrameLoop over the given stream on its own
 * thread, and that loop draws frames while loading is set.
 */
public class StreamView extends CameraSurfaceView {

    public volatile Runnable runnable;
    public Thread thread;
    public volatile boolean loading;

    public Bitmap frame;
    public StreamReadTask task;


    @Override
    public void stop() {
        // Clearing loading and runnable is what ends the FrameLoop loop. A play right after sets
        // loading again, but the old loop is no longer the runnable, so it still ends. interrupt
        // only cuts short a wait in progress.
        this.loading = false;
        this.runnable = null;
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
        this.runnable = new FrameLoop(this, stream);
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
