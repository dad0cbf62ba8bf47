/*
 * Shows a camera as a chain of single snapshots rather than one continuous stream. play stops any
 * fetch in progress, then starts a StreamReadTask. drawStream takes one stream, decodes an image
 * under a 5-second cap, draws it on a grey background, counts failures and, while loading is set,
 * posts the next task after the camera's frame delay. stop breaks that chain by clearing loading,
 * dropping posted callbacks and cancelling the current task.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import eu.evmenia.ipcamviewer.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util.ColorUtils;

public class SnapshotView extends CameraSurfaceView {

    /**
     * Set by play and cleared by stop; drawStream schedules the next fetch only while this is
     * true.
     */
    public boolean loading = false;

    public Bitmap frame = null;
    public StreamReadTask task = null;
    /**
     * Counts consecutive fetches that produced no image; it is reset only after a frame is drawn,
     * and three or more show the connection error view.
     */
    public int failCount = 0;
    public ImageButton screenshotButton = null;
    public ImageView connectionErrorView = null;
    public Handler handler = new Handler();

    public SnapshotView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void stop() {
        this.loading = false;
        this.handler.removeCallbacksAndMessages(null);
        // The cleared flag and the removed callbacks keep a new fetch from being scheduled or
        // started, while the current task is cancelled and its streams closed for the fetch
        // already under way.
        if(this.task != null) {
            this.task.cancel(true);
            this.task.closeStreams();
        }
    }

    @Override
    public void play() {
        if(this.cameraUnit != null) {
            // Stopping first clears any fetch that is already posted before the new task starts.
            this.stop();
            this.loading = true;
            this.task = new StreamReadTask(this, this.cameraUnit);
            this.task.execute();
        }
    }

    /**
     * Blocks the calling thread for up to about 10 seconds: up to 5 waiting for the decode, then
     * up to 5 more waiting for the worker to end.
     */
    public void drawStream(final InputStream stream) {
        if (stream != null) {
            frame = null;
            try {
                // Decode the snapshot on a worker thread so a stalled stream cannot block for more than 5 seconds
                ExecutorService executor = Executors.newFixedThreadPool(4);
                Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;
                            frame = BitmapFactory.decodeStream(stream, null, options);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                executor.shutdown();
                try {
                    future.get(5, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // Cancelling interrupts the worker, but the stream is closed only later, after
                    // the executor wait.
                    future.cancel(true);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The screenshot is saved before drawing and before recycle, while the bitmap is still
            // usable.
            if (frame != null) {
                if (screenshotPending) {
                    saveScreenshot(frame);
                }
                SurfaceHolder holder = getHolder();
                Canvas canvas = holder.lockCanvas();
                try {
                    if (canvas != null) {
                        // drawColor fills the whole canvas grey first, so any area outside the
                        // rect computed by fitRect and padRect stays grey.
                        Rect rect = this.fitRect(frame.getWidth(), frame.getHeight(), canvas.getWidth(), canvas.getHeight());
                        this.padRect(frame, rect);
                        canvas.drawColor(ColorUtils.getColor(this.getContext(), R.color.grey_camera));
                        canvas.drawBitmap(frame, null, rect, null);
                    }
                    // Recycled even when no canvas was available, because the bitmap is not used
                    // again after this call.
                    frame.recycle();
                    failCount = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if( canvas != null ) holder.unlockCanvasAndPost(canvas);
                }
            } else {
                // A non-null stream gave no image, so the host is looked up again for later
                // fetches.
                this.cameraUnit.resolveHost();
            }
            try {
                // Closed here whether or not decoding worked.
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.cameraUnit.resolveHost();
        }
        // A failed decode counts here too, after its own resolveHost call; three null results in a
        // row take failCount from 0 to 3.
        if (stream == null || frame == null) {
            failCount++;
        }
        // At three or more failures the surface is painted plain grey and the error view replaces
        // the screenshot button; this repeats on each further failure until a frame is drawn.
        if (failCount >= 3) {
            try {
                SurfaceHolder holder = getHolder();
                Canvas canvas = holder.lockCanvas();
                canvas.drawColor(ColorUtils.getColor(this.getContext(), R.color.grey_camera));
                connectionErrorView.setVisibility(View.VISIBLE);
                screenshotButton.setVisibility(View.INVISIBLE);
                holder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Below three failures, including right after a drawn frame, the error view is hidden
            // and the screenshot button is shown again.
            connectionErrorView.setVisibility(View.INVISIBLE);
            screenshotButton.setVisibility(View.VISIBLE);
        }
        // handler runs the next fetch on the thread that built this view. stop() ends the chain by
        // clearing loading and removing a fetch already posted.
        if (loading) {
            // With a delay of 1000 the next task starts one second after this call returns, not
            // one second after the previous fetch began.
            int frameDelay = cameraUnit.getFrameDelay();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The new task replaces the field so that stop can cancel whichever fetch is
                    // current.
                    task = new StreamReadTask(SnapshotView.this, SnapshotView.this.cameraUnit);
                    task.execute();
                }
            }, frameDelay);
        }
    }

    @Override
    public void setCameraFrame(RelativeLayout layout) {
        super.setCameraFrame(layout);
        // Both lookups need to find their views before drawStream runs, because it sets their
        // visibility without null checks.
        this.screenshotButton = layout.findViewById(R.id.cameraScreenshotButton);
        this.connectionErrorView = layout.findViewById(R.id.cameraConnectionErrorImageView);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Stopping when the surface goes away clears loading, so no further fetch is scheduled to
        // draw on it.
        this.stop();
    }
}
