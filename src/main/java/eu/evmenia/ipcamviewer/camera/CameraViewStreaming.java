/*
 * Plays an MJPEG stream by reading frames one after another from a single InputStream on a
 * dedicated thread that consumeStream starts. Each read is capped at CONNECTION_TIMEOUT seconds,
 * and a good frame is scaled to best fit the surface and drawn. After MAX_FAILED_ATTEMPTS empty
 * reads in a row, the loop re-parses the camera address and restarts playback. continueStream and
 * runnable are volatile and shared between the caller and the reader thread. Each loop runs only
 * while its own runnable is the current one, so starting a new stream retires the old loop.
 */
package eu.evmenia.ipcamviewer.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;

import eu.evmenia.ipcamviewer.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CameraViewStreaming extends CameraView {

    /**
     * Counts consecutive reads that produced no bitmap.
     */
    public static final int MAX_FAILED_ATTEMPTS = 3;

    /**
     * volatile so that the reader thread sees a stop made from another thread.
     */
    private volatile boolean continueStream = false;
    private Bitmap bitmap = null;

    private AsyncGetFFMPEGStream asyncGetStream = null;

    private Thread thread = null;
    /**
     * Serves as the identity of the live loop; a loop whose runnable has been replaced or cleared
     * exits.
     */
    private volatile Runnable runnable = null;

    public CameraViewStreaming(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public CameraViewStreaming(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        stopPlayback();
    }

    @Override
    public void startPlayback() {
        if (cameraUnit == null)
            return;

        stopPlayback();
        continueStream = true;
        asyncGetStream = new AsyncGetFFMPEGStream(this, cameraUnit);
        asyncGetStream.execute();
    }

    @Override
    public void stopPlayback() {
        continueStream = false;
        runnable = null;

        // Interrupting only cuts a pending wait short. The loop itself ends because continueStream
        // is now false, or, once a new start has set it again, because its runnable is no longer
        // the current one.
        try {
            if (thread != null)
                thread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (asyncGetStream != null) {
            asyncGetStream.cancel(true);
            asyncGetStream.cleanUp();
        }
    }

    /**
     * The stream must be an MJPEGCameraStream. Any other type throws inside the read task, and the
     * catch turns that into a null bitmap and a failed attempt.
     */
    public void consumeStream(final InputStream inputStream) {
        runnable = new Runnable() {
            // Belongs to this loop only and is reset by each frame read successfully, even when
            // drawing it then throws.
            private int attempts = 0;
            private boolean updateStream = false;

            @Override
            public void run() {
                updateStream = false;

                // Both conditions are needed: the flag stops playback, and the identity check
                // retires a loop after a restart.
                while (continueStream && runnable == this) {
                    bitmap = null;
                    try {
                        ExecutorService executor = Executors.newFixedThreadPool(4);
                        Future future = executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    bitmap = ((MJPEGCameraStream)inputStream).readMjpegFrame();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        executor.shutdown();

                        try {
                            future.get(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
                        } catch (TimeoutException te) {
                            future.cancel(true);
                            te.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                            executor.shutdownNow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        if (takeScreenshot)
                            takeScreenshot(bitmap);

                        SurfaceHolder holder = getHolder();
                        Canvas canvas = holder.lockCanvas();
                        try {
                            if (canvas != null) {
                                Rect dstRect = calculateBestFitRect(bitmap.getWidth(), bitmap.getHeight(), canvas.getWidth(), canvas.getHeight());
                                createOverlay(bitmap, dstRect);
                                canvas.drawColor(ContextCompat.getColor(getContext(), R.color.grey_camera));
                                canvas.drawBitmap(bitmap, null, dstRect, null);
                            }

                            bitmap.recycle();
                            bitmap = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (canvas != null)
                                holder.unlockCanvasAndPost(canvas);
                        }
                        attempts = 0;
                    } else {
                        attempts++;
                    }

                    // attempts grows by one per failure, so the equality is reached exactly; three
                    // empty reads in a row give 1, 2, 3 and then a reconnect.
                    if (attempts == MAX_FAILED_ATTEMPTS) {
                        updateStream = true;
                        break;
                    }
                }

                // Too many failed reads: reconnect to the camera
                if (updateStream && continueStream && runnable == this) {
                    // This runs on the reader thread itself. stopPlayback clears runnable and
                    // interrupts this same thread, and startPlayback then opens a new stream task.
                    cameraUnit.parseIP();
                    stopPlayback();
                    startPlayback();
                }
            }
        };

        // Only the newest thread is kept, so stopPlayback interrupts only that one.
        thread = new Thread(runnable);
        thread.start();
    }

}
