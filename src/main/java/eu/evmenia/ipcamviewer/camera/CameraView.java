/*
 * Abstract SurfaceView base for camera views backed by FFMPEG. When the surface is created, it
 * paints a placeholder background chosen by whether a camera unit is set. takeScreenshot() only
 * raises a flag. takeScreenshot(Bitmap) saves a frame through Archiver, clears the flag, and posts
 * the result to a static handler that shows a toast. createOverlay enlarges the drawing bounds for
 * fisheye or zoom overlays, and for fisheye it also masks the frame with a cached oval cutout.
 * context and handler are static, so every instance shares them.
 */
package eu.evmenia.ipcamviewer.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import eu.evmenia.ipcamviewer.R;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;

public abstract class CameraView extends SurfaceView implements SurfaceHolder.Callback, CameraInterface {

    // Handler messages
    public static final int HANLDER_SCREENSHOT_SUCCESS = 0;
    public static final int HANLDER_SCREENSHOT_FAILED = 1;

    // Handler for screenshot result toasts
    private static Context context;
    /**
     * Handler() binds to the looper of the thread that loads this class. Messages sent from any
     * thread are handled, and their toasts shown, on that looper.
     */
    private static Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == HANLDER_SCREENSHOT_SUCCESS) { // Screenshot saved

                // Uses the static context, which is whatever the most recently constructed view
                // stored.
                Toast.makeText(context, context.getResources().getString(R.string.screenshotSuccess), Toast.LENGTH_SHORT).show();

            } else if (msg.what == HANLDER_SCREENSHOT_FAILED) {
                Toast.makeText(context, context.getResources().getString(R.string.screenshotFailed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected CameraUnitDB cameraUnit = null;

    // Take screenshot?
    protected boolean takeScreenshot = false;

    protected RelativeLayout cameraFrame = null;

    private Drawable backgroundImage = null;
    private Drawable backgroundImageEmpty = null;

    /**
     * Built once at the size of the first frame and reused for every later frame.
     */
    private Bitmap overlayBitmap = null;

    /**
     * Constants
     */
    public static final int CONNECTION_TIMEOUT = 5;
    public static final int MAX_NO_IMAGE_COUNTER = 3;

    /**
     * Constructors
     */
    public CameraView(Context context) {
        super(context);

        // Overwrites the context shared by all instances and by the handler.
        this.context = context;

        // Registers this view for its own surface callbacks, so surfaceCreated paints the
        // background.
        getHolder().addCallback(this);

        backgroundImage = ContextCompat.getDrawable(this.context, R.drawable.camerabackground);
        backgroundImageEmpty = ContextCompat.getDrawable(this.context, R.drawable.camerabackground_transparent);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This constructor loads neither background drawable. drawBackground then throws on the
        // null drawable after the grey fill, and the catch leaves only that fill to be posted.
        this.context = context;

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawBackground();
    }

    @Override
    public CameraUnitDB getCameraUnit() {
        return cameraUnit;
    }

    @Override
    public void setCameraUnit(CameraUnitDB cameraUnit) {
        this.cameraUnit = cameraUnit;
    }

    @Override
    public RelativeLayout getCameraFrame() {
        return cameraFrame;
    }

    @Override
    public void setCameraFrame(RelativeLayout cameraFrame) {
        this.cameraFrame = cameraFrame;

        // The frame is stored before these helpers run, because each one reads it through
        // getCameraFrame. They also read the camera unit now, so setCameraUnit must be called
        // first.
        CameraUtils.configureCameraName(this);
        CameraUtils.configureScreenshotButton(this);
        CameraUtils.configureCameraFrame(this, context);
    }

    @Override
    public CameraInterface.IMPLEMENTATION_TYPE getImplementationType() {
        return IMPLEMENTATION_TYPE.FFMPEG;
    }

    private void drawBackground() {
        Canvas canvas = null;
        SurfaceHolder surfaceHolder = getHolder();
        try {
            canvas = surfaceHolder.lockCanvas();

            // The grey fill is drawn first, and the centered drawable goes on top of it. If
            // lockCanvas returns null, the exception is swallowed and nothing is posted.
            canvas.drawColor(ContextCompat.getColor(context, R.color.grey_camera));

            if (this.cameraUnit != null) {
                Rect r = calculateBestFitRect(backgroundImage.getIntrinsicWidth(), backgroundImage.getIntrinsicHeight(), canvas.getWidth(), canvas.getHeight());
                backgroundImage.setBounds(r);
                backgroundImage.draw(canvas);

            } else {
                Rect r = calculateBestFitRect(backgroundImageEmpty.getIntrinsicWidth(), backgroundImageEmpty.getIntrinsicHeight(), canvas.getWidth(), canvas.getHeight());
                backgroundImageEmpty.setBounds(r);
                backgroundImageEmpty.draw(canvas);
            }

        } catch (Exception e) {

        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Do nothing
    }

    /**
     * Calculates the best fit size for the given source while preserving its aspect ratio in the destination rectangle.
     *
     * @param srcWidth  width of the source picture
     * @param srcHeight height of the source picture
     * @param destWidth width of the destination rectangle
     * @param destHeight height of the destination rectangle;
     * @return a {@link Rect} containing the left, top, right and bottom coordinates of the area where the picture will be drawn, centered in the destination.
     */
    public Rect calculateBestFitRect(int srcWidth, int srcHeight, int destWidth, int destHeight) {

        // The smaller ratio makes the source fit both sides. For a 100x50 source in a 400x400
        // area, scale = min(4, 8) = 4, the size becomes 400x200, x = 0 and y = 100, which gives
        // Rect(0, 100, 400, 300).
        double scale = Math.min(destWidth * 1.0 / (srcWidth * 1.0), destHeight * 1.0 / (srcHeight * 1.0));
        int bestWidth = (int) (srcWidth * scale);
        int bestHeight = (int) (srcHeight * scale);
        int x = (destWidth - bestWidth) / 2;
        int y = (destHeight - bestHeight) / 2;

        return new Rect(x, y, destWidth - x, destHeight - y);
    }

    public void takeScreenshot() {
        this.takeScreenshot = true;
    }

    protected void takeScreenshot(Bitmap bitmap) {
        if (bitmap != null) {
            // Needs a non-null cameraUnit, since its name is read. Passing true stamps the date
            // and camera name onto the saved image.
            if (Archiver.saveScreenshot(bitmap, cameraUnit.getName(), true)) {
                handler.sendEmptyMessage(HANLDER_SCREENSHOT_SUCCESS);
            } else {
                handler.sendEmptyMessage(HANLDER_SCREENSHOT_FAILED);
            }

            takeScreenshot = false;
        }
    }

    protected void createOverlay(Bitmap bitmap, Rect bounds) {
        int horOffset = 0;
        int verOffset = 0;
        // overlay 1: vignette, overlay 2: zoom
        if(cameraUnit.getOverlay() == CameraUnitDB.CAMERA_OVERLAY_FISHEYE) {
            // Fisheye grows each side by 18% of the current size. Bounds 1000 wide gain 180 on the
            // left and on the right, for 1360 in total.
            horOffset = (int) ((bounds.right - bounds.left) * 0.18);
            verOffset = (int) ((bounds.bottom - bounds.top) * 0.18);
            // The mask is drawn into the frame itself, so it scales along with the frame when the
            // bounds grow.
            drawOverlay(bitmap);
        }
        else if(cameraUnit.getOverlay() == CameraUnitDB.CAMERA_OVERLAY_ZOOM) {
            // Zoom grows each side by 38%. Bounds 1000 wide become 1760. Any other overlay value
            // leaves the bounds unchanged.
            horOffset = (int) ((bounds.right - bounds.left) * 0.38);
            verOffset = (int) ((bounds.bottom - bounds.top) * 0.38);
        }

        // Changes the caller's Rect in place rather than returning a new one.
        bounds.left = bounds.left - horOffset;
        bounds.right = bounds.right + horOffset;

        bounds.top = bounds.top - verOffset;
        bounds.bottom = bounds.bottom + verOffset;
    }

    private void drawOverlay(Bitmap bitmap) {
        if (cameraUnit.getOverlay() == CameraUnitDB.CAMERA_OVERLAY_FISHEYE) {
            if (overlayBitmap == null) {
                overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas ovelayCanvas = new Canvas(overlayBitmap);
                ovelayCanvas.drawColor(ContextCompat.getColor(context, R.color.grey_camera));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.TRANSPARENT);
                // SRC_OUT with a transparent color clears the oval out of the grey fill, leaving a
                // grey border around a transparent hole.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                // The oval is inset 16% from the left and right and extends 16% past the top and
                // bottom. For a 100x100 frame it runs from (16, -16) to (84, 116), so only its
                // sides round off within the image.
                ovelayCanvas.drawOval(bitmap.getWidth() * 0.16f, -(bitmap.getHeight()) * 0.16F,
                        bitmap.getWidth() - (bitmap.getWidth()) * 0.16F, bitmap.getHeight() + bitmap.getHeight() * 0.16F, paint);
            }
            // Draws the mask over the frame in place, so the frame bitmap must be mutable.
            new Canvas(bitmap).drawBitmap(overlayBitmap, 0f, 0f, null);
        }
    }

}
