package app.camera;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import eu.evmenia.ipcamviewer.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util.ColorUtils;

/**
 * Reads and draws frames from one stream until loading is cleared or it is no longer the view's
 * runnable. After three consecutive empty reads it re-resolves the host and restarts playback
 * through stop and play.
 */
public class FrameLoop implements Runnable {
    public final StreamView streamView;
    public final InputStream stream;
    public int failCount;
    public boolean restartNeeded;

    public FrameLoop(StreamView streamView, InputStream stream) {
        this.streamView = streamView;
        this.stream = stream;
        this.failCount = 0;
        this.restartNeeded = false;
    }

    @Override
    public void run() {
        this.restartNeeded = false;
        while (this.streamView.loading && this.streamView.runnable == this) {
            // Cleared on each pass, so a read that times out or throws leaves null and is counted
            // as a failure.
            this.streamView.frame = null;
            try {
                // A fresh pool per frame, shut down right after submit, so its thread ends with
                // the read.
                ExecutorService executor = Executors.newFixedThreadPool(4);
                Future<?> future = executor.submit(new FrameFetcher(this));
                executor.shutdown();
                try {
                    // Caps each frame read at 5 seconds. The blocking read ignores the interrupt
                    // from cancel, so on timeout closing the stream is what ends the fetcher.
                    future.get(5, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    future.cancel(true);
                    this.stream.close();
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
            if (this.streamView.frame != null) {
                if (this.streamView.screenshotPending) {
                    this.streamView.saveScreenshot(this.streamView.frame);
                }
                SurfaceHolder holder = this.streamView.getHolder();
                Canvas canvas = holder.lockCanvas();
                try {
                    if (canvas != null) {
                        Rect rect = streamView.fitRect(this.streamView.frame.getWidth(), this.streamView.frame.getHeight(), canvas.getWidth(), canvas.getHeight());
                        this.streamView.padRect(this.streamView.frame, rect);
                        canvas.drawColor(ColorUtils.getColor(this.streamView.getContext(), R.color.grey_camera));
                        canvas.drawBitmap(this.streamView.frame, null, rect, null);
                    }
                    this.streamView.frame.recycle();
                    this.streamView.frame = null;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if( canvas != null ) holder.unlockCanvasAndPost(canvas);
                }
                // Reset only after a frame was read, so the limit counts consecutive failures.
                this.failCount = 0;
            } else {
                this.failCount++;
            }
            // Three failed frames in a row end the loop and restart the stream
            if (this.failCount == 3) {
                this.restartNeeded = true;
                break;
            }
        }
        // loading and runnable are checked again so that a stop() during the last reads does not
        // trigger a restart, even when play() has set loading again since.
        if( this.restartNeeded && this.streamView.loading && this.streamView.runnable == this) {
            this.streamView.cameraUnit.resolveHost();
            this.streamView.stop();
            this.streamView.play();
        }
    }
}
