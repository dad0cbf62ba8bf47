/*
 * Shows a camera's live stream through LibVLC, rendered into a TextureView centred in a
 * RelativeLayout that is sized from the frame passed to setCameraFrame. setCameraUnit and
 * setCameraFrame both run updateLayoutSize, which reads the camera's overlay setting, so the
 * camera unit has to be set before the frame. startPlayback waits for the frame to be laid out,
 * then opens the stream and listens for media events. Any state other than Playing starts two
 * timers: one shows the error image after 2 seconds and one reconnects after 5 seconds. A Playing
 * event cancels both timers and shows the video again. The fisheye and zoom overlays enlarge the
 * video view beyond the frame and keep it centred with symmetric negative padding.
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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import eu.evmenia.ipcamviewer.R;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;
import eu.evmenia.ipcamviewer.utils.Utils;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public class CameraViewLibVLC implements CameraInterface {

    /**
     * Static, so every instance of this class shares them; they stay zero until setCameraFrame
     * reads a laid-out frame, and startPlayback defers while either is zero.
     */
    private static int width, height;

    /**
     * Delay in milliseconds between a non-playing media event and a stop-then-start of playback.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    /**
     * Shorter than the reconnect delay, so the error image appears before the first reconnection
     * attempt.
     */
    private static final int CONNECTION_ERROR_TIMEOUT_MS = 2000;

    private Context context = null;
    protected RelativeLayout relativeLayout = null;
    protected RelativeLayout cameraFrame = null;
    private TextureView textureView = null;
    private View fisheyeOverlay = null;
    private LibVLC libVLC = null;
    private MediaPlayer mediaPlayer = null;
    private Media media = null;
    private CameraUnitDB cameraUnit = null;

    /**
     * 1.00 with no overlay, 1.66 for fisheye and 2.00 for zoom; the video view and the VLC window
     * are scaled by it.
     */
    private double cameraScaleFactor = 1.00;
    /**
     * Holds the negative, symmetric padding computed in updateLayoutSize; the fisheye oval is
     * inset by half of it.
     */
    private Rect cameraPaddingRect = new Rect();
    /**
     * Both handlers bind to the Looper of the thread that builds this object, so their posted
     * tasks run on that thread.
     */
    private Handler reconnectionHandler = new Handler();
    private Handler connectionErrorHandler = new Handler();

    private AsyncLibVLC asyncLibVLC = null;

    private ImageButton cameraScreenshotButton = null;
    private ImageView cameraConnectionErrorImageView = null;

    /**
     * Sizes everything from the static width and height as they stand now, which are zero until
     * some frame has been measured; the scale is still 1.00 here.
     */
    public CameraViewLibVLC(Context context) {
        this.context = context;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

        relativeLayout = new RelativeLayout(context);
        relativeLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.grey_camera));
        relativeLayout.setPadding(cameraPaddingRect.left, cameraPaddingRect.top,
                cameraPaddingRect.right, cameraPaddingRect.bottom);
        relativeLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams textureViewLayout =
                new RelativeLayout.LayoutParams((int) (width * cameraScaleFactor),
                        (int) (height * cameraScaleFactor));
        textureViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textureView = new TextureView(this.context);
        textureView.setLayoutParams(textureViewLayout);

        libVLC = new LibVLC(context);
        mediaPlayer = new MediaPlayer(libVLC);

        // The video view must be set before attachViews, which connects the VLC output to it.
        mediaPlayer.getVLCVout().setVideoView(textureView);
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize((int) (width * cameraScaleFactor), (int) (height * cameraScaleFactor));

        relativeLayout.addView(textureView);
    }

    @Override
    public void takeScreenshot() {
        // Grabs the frame currently shown, at the texture view's own scaled size; cameraUnit must
        // be set because its name is passed to the archiver.
        Bitmap screenshotBitmap = textureView.getBitmap();
        if (Archiver.saveScreenshot(screenshotBitmap, cameraUnit.getName(), true)) {
            Toast.makeText(context, context.getResources().getString(R.string.screenshotSuccess), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.screenshotFailed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startPlayback() {
        if (cameraUnit == null)
            return;

        if (width == 0 || height == 0) {
            // Wait until the frame has been laid out and its size is known
            cameraFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so that it fires once;
                            // setCameraFrame re-reads the size, and if it is still zero the
                            // recursive startPlayback waits for the next layout.
                            cameraFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            setCameraFrame(cameraFrame);
                            startPlayback();
                        }
                    });
            return;
        }

        // The camera's request URL, passed through Utils.replaceHostnameWithIP before parsing.
        media = new Media(libVLC, Uri.parse(Utils.replaceHostnameWithIP(cameraUnit.generateRequestURL())));
        // Hardware decoding is enabled but not forced.
        media.setHWDecoderEnabled(true, false);
        // These are VLC options: RTSP is carried over TCP, and the network cache is 100 ms to keep
        // latency low.
        media.addOption(":rtsp-tcp");
        media.addOption(":network-caching=100");
        // Player and media are handed to AsyncLibVLC; stopPlayback cancels this task.
        asyncLibVLC = new AsyncLibVLC(mediaPlayer, media);
        asyncLibVLC.execute();

        // Every non-playing event clears and re-posts both timers, so the countdowns restart from
        // each such event; only a Playing event cancels them.
        media.setEventListener(new IMedia.EventListener() {
            @Override
            public void onEvent(IMedia.Event event) {
                if (media.getState() != IMedia.State.Playing) {
                    scheduleCameraReconnection();
                    scheduleCameraConnectionError();
                } else {
                    reconnectionHandler.removeCallbacksAndMessages(null);
                    connectionErrorHandler.removeCallbacksAndMessages(null);
                    cameraConnectionErrorImageView.setVisibility(View.INVISIBLE);
                    textureView.setVisibility(View.VISIBLE);
                    cameraScreenshotButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void stopPlayback() {
        // The listener is detached first, so events fired while the media is released cannot
        // schedule another reconnection.
        if (media != null)
            media.setEventListener(null);
        reconnectionHandler.removeCallbacksAndMessages(null);

        if (asyncLibVLC != null)
            asyncLibVLC.cancel(true);

        if (media != null)
            media.release();

        mediaPlayer.stop();
        mediaPlayer.detachViews();
    }

    @Override
    public CameraUnitDB getCameraUnit() {
        return cameraUnit;
    }

    @Override
    public void setCameraUnit(CameraUnitDB cameraUnit) {
        this.cameraUnit = cameraUnit;
        // Recomputes the scale, padding and overlay for the new camera's overlay type.
        updateLayoutSize();
    }

    @Override
    public RelativeLayout getCameraFrame() {
        return cameraFrame;
    }

    @Override
    public void setCameraFrame(RelativeLayout cameraFrame) {
        this.cameraFrame = cameraFrame;
        this.cameraScreenshotButton = this.cameraFrame.findViewById(R.id.cameraScreenshotButton);
        this.cameraConnectionErrorImageView = this.cameraFrame.findViewById(R.id.cameraConnectionErrorImageView);

        // Both are zero if the frame has not been laid out yet; startPlayback checks this.
        width = this.cameraFrame.getWidth();
        height = this.cameraFrame.getHeight();

        updateLayoutSize();
        CameraUtils.configureCameraName(this);
        CameraUtils.configureScreenshotButton(this);
        CameraUtils.configureCameraFrame(this, this.context);
    }

    @Override
    public IMPLEMENTATION_TYPE getImplementationType() {
        return IMPLEMENTATION_TYPE.LIBVLC;
    }

    public RelativeLayout getCameraRelativeLayout() {
        return this.relativeLayout;
    }

    /**
     * Draws a grey bitmap the size of the scaled view and clears an oval in it. SRC_OUT with a
     * transparent paint leaves zero alpha wherever the oval is drawn. The oval covers the full
     * height and is inset on each side by half the absolute horizontal padding. For a 600-pixel
     * frame the view is about 996 wide, the padding is about -396, and the oval runs from about
     * 198 to 798.
     */
    private void createFisheyeOverlay() {
        // Removes the previous overlay so that repeated layout updates do not stack overlays.
        if (fisheyeOverlay != null)
            relativeLayout.removeView(fisheyeOverlay);

        // The size check is needed because Bitmap.createBitmap throws on a zero width or height.
        if (cameraUnit.getOverlay() == CameraUnitDB.CAMERA_OVERLAY_FISHEYE && width > 0 && height > 0) {
            Bitmap overlayBitmap = Bitmap.createBitmap((int) (width * cameraScaleFactor),
                    (int) (height * cameraScaleFactor), Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);

            overlayCanvas.drawColor(ContextCompat.getColor(context, R.color.grey_camera));

            Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
            eraser.setColor(Color.TRANSPARENT);
            eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            RectF rect = new RectF(-cameraPaddingRect.left / 2, 0,
                    overlayBitmap.getWidth() + cameraPaddingRect.right / 2, overlayBitmap.getHeight());
            overlayCanvas.drawOval(rect, eraser);

            RelativeLayout.LayoutParams fisheyeOverlayLayout =
                    new RelativeLayout.LayoutParams((int) (width * cameraScaleFactor),
                            (int) (height * cameraScaleFactor));
            fisheyeOverlayLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            fisheyeOverlay = new View(context);
            fisheyeOverlay.setLayoutParams(fisheyeOverlayLayout);
            fisheyeOverlay.setBackground(new BitmapDrawable(overlayBitmap));

            relativeLayout.addView(fisheyeOverlay);
            // Keeps the mask above the texture view, which was added first.
            fisheyeOverlay.bringToFront();
        }
    }

    /**
     * Requires cameraUnit to be non-null. The scale factor and padding are reset, then derived
     * again from the overlay type.
     */
    private void updateLayoutSize() {
        cameraPaddingRect = new Rect(0, 0, 0, 0);
        cameraScaleFactor = 1.00;

        if (cameraUnit.getOverlay() == CameraUnitDB.CAMERA_OVERLAY_FISHEYE) {
            cameraScaleFactor = 1.66;
        } else if (cameraUnit.getOverlay() == CameraUnitDB.CAMERA_OVERLAY_ZOOM) {
            cameraScaleFactor = 2.00;
        }

        // The padding is the negative of the growth. With zoom and a width of 400, the view is 800
        // wide and the padding is -400 on each side; being symmetric, it keeps the enlarged view
        // centred.
        int paddingHorizontal = -((int) (width * cameraScaleFactor) - width);
        int paddingVertical= -((int) (height * cameraScaleFactor) - height);

        cameraPaddingRect = new Rect(paddingHorizontal, paddingVertical,
                paddingHorizontal, paddingVertical);

        // The outer layout keeps the frame's size, so the enlarged child is larger than its
        // parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setPadding(cameraPaddingRect.left, cameraPaddingRect.top,
                cameraPaddingRect.right, cameraPaddingRect.bottom);

        RelativeLayout.LayoutParams textureViewLayout =
                new RelativeLayout.LayoutParams((int) (width * cameraScaleFactor),
                        (int) (height * cameraScaleFactor));
        textureViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textureView.setLayoutParams(textureViewLayout);
        // Keeps VLC's render size equal to the scaled view.
        mediaPlayer.getVLCVout().setWindowSize((int) (width * cameraScaleFactor), (int) (height * cameraScaleFactor));
        createFisheyeOverlay();
    }

    /**
     * Clears any pending reconnection first, so at most one is queued. The Thread object is only
     * posted as a Runnable and is never started, so the stop and start run on the handler's
     * thread.
     */
    private void scheduleCameraReconnection() {
        reconnectionHandler.removeCallbacksAndMessages(null);

        reconnectionHandler.postDelayed(new Thread() {
            @Override
            public void run() {
                stopPlayback();
                startPlayback();
            }
        }, CONNECTION_TIMEOUT_MS);
    }

    /**
     * Also keeps at most one pending error task. Once it runs, it hides the video and the
     * screenshot button and shows the error image until the next Playing event.
     */
    private void scheduleCameraConnectionError() {
        connectionErrorHandler.removeCallbacksAndMessages(null);

        connectionErrorHandler.postDelayed(new Thread() {
            @Override
            public void run() {
                cameraConnectionErrorImageView.setVisibility(View.VISIBLE);
                textureView.setVisibility(View.INVISIBLE);
                cameraScreenshotButton.setVisibility(View.INVISIBLE);
            }
        }, CONNECTION_ERROR_TIMEOUT_MS);
    }

}
