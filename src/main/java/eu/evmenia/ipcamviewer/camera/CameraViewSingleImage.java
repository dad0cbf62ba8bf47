/*
 * Shows a camera as a series of single images. Each AsyncGetFFMPEGStream task delivers one image
 * stream to drawFrameAndRequestNext. That method decodes the image with a time limit, scales it to
 * best fit the surface and draws it. While continueStream is set, it posts a new fetch after the
 * camera's frame delay. A failed fetch calls cameraUnit.parseIP and counts toward
 * MAX_NO_IMAGE_COUNTER, at which point the error image replaces the screenshot button.
 * stopPlayback clears the flag and any pending post, which ends the cycle.
 */
package eu.evmenia.ipcamviewer.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import eu.evmenia.ipcamviewer.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CameraViewSingleImage extends CameraView {

    private boolean continueStream = false;
    private Bitmap bitmap = null;

    private AsyncGetFFMPEGStream asyncGetStream = null;
    private Handler handler = new Handler();

    /**
     * Consecutive fetches with no drawable image; it is reset to zero once a frame has been drawn.
     */
    private int noImageCount = 0;
    private ImageButton cameraScreenshotButton = null;
    private ImageView cameraConnectionErrorImageView = null;

    public CameraViewSingleImage(Context context) {
        super(context);
        // Registers this view as its own surface callback, so that surfaceDestroyed below is
        // called.
        getHolder().addCallback(this);
    }

    public CameraViewSingleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Stops fetching when the surface goes away, so no further frames are drawn into it.
        stopPlayback();
    }

    @Override
    public void startPlayback() {
        if (cameraUnit == null)
            return;

        // Stopping first keeps a restart from leaving an older task or a queued fetch running
        // alongside the new one.
        stopPlayback();
        continueStream = true;
        asyncGetStream = new AsyncGetFFMPEGStream(this, cameraUnit);
        asyncGetStream.execute();
    }

    @Override
    public void stopPlayback() {
        // Once this is false, drawFrameAndRequestNext schedules no further fetch, and a fetch
        // already scheduled is dropped.
        continueStream = false;
        handler.removeCallbacksAndMessages(null);
        if (asyncGetStream != null) {
            asyncGetStream.cancel(true);
            asyncGetStream.cleanUp();
        }
    }

    @Override
    public void setCameraFrame(RelativeLayout cameraFrame) {
        super.setCameraFrame(cameraFrame);

        this.cameraScreenshotButton = cameraFrame.findViewById(R.id.cameraScreenshotButton);
        this.cameraConnectionErrorImageView = cameraFrame.findViewById(R.id.cameraConnectionErrorImageView);
    }

    public void drawFrameAndRequestNext(final InputStream inputStream) {
        if (inputStream != null) {
            bitmap = null;
            try {
                // The decode runs on a worker so that the wait can be capped at CONNECTION_TIMEOUT
                // seconds; a timeout cancels it and leaves bitmap null.
                ExecutorService executor = Executors.newFixedThreadPool(4);
                Future future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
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

                // Waits up to 5 more seconds for the worker to end, then forces the pool down.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                // takeScreenshot is used here both as a flag and as a method inherited from
                // CameraView.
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

                    // bitmap is recycled but not set to null, so the check below still sees a
                    // success and does not count a failure.
                    bitmap.recycle();
                    noImageCount = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            } else {
                // A stream that yields no image, through a decode error or a timeout, makes the
                // camera re-parse its address, just like a missing stream.
                cameraUnit.parseIP();
            }

            try {
                // Each fetch supplies its own stream, so it is closed after a single image.
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cameraUnit.parseIP();
        }

        // The error image appears on the MAX_NO_IMAGE_COUNTER-th failure in a row and stays until
        // a frame is drawn and the counter resets.
        if (inputStream == null || bitmap == null)
            noImageCount++;

        if (noImageCount >= MAX_NO_IMAGE_COUNTER) {
            try {
                SurfaceHolder holder = getHolder();
                Canvas canvas = holder.lockCanvas();
                // With no surface there is no canvas, and the error image shows all the same.
                if (canvas != null)
                    canvas.drawColor(ContextCompat.getColor(getContext(), R.color.grey_camera));
                cameraConnectionErrorImageView.setVisibility(View.VISIBLE);
                cameraScreenshotButton.setVisibility(View.INVISIBLE);
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cameraConnectionErrorImageView.setVisibility(View.INVISIBLE);
            cameraScreenshotButton.setVisibility(View.VISIBLE);
        }

        // handler is bound to the Looper of the thread that built this view, the UI thread.
        if (continueStream) {
            // postDelayed takes milliseconds, so the frame delay is read as milliseconds.
            int frameDelay = cameraUnit.getFrameDelay();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each frame gets a fresh task, which also replaces the reference that
                    // stopPlayback cancels.
                    asyncGetStream = new AsyncGetFFMPEGStream(CameraViewSingleImage.this, cameraUnit);
                    asyncGetStream.execute();
                }
            }, frameDelay);
        }
    }

}
