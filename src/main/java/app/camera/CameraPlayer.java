/*
 * Plays one camera's network stream through LibVLC into a TextureView, centred in a grey root
 * layout, and keeps trying to reconnect. setCameraFrame reads the frame's size and runs
 * applyLayout, which sizes the root, the enlarged video and the optional oval mask. applyLayout
 * reads the unit's overlay mode, so a unit has to be set before the frame. play builds a new Media
 * and hands it to a PlayMediaTask. A media event listener drives two Handlers that stop also
 * clears: a non-Playing state arms a delayed error display and a delayed stop-and-play, and a
 * Playing state cancels both.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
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

import app.db.CameraUnit;
import app.util.ColorUtils;
import eu.evmenia.ipcamviewer.R;
import ipcam.action.ActionUtils;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public class CameraPlayer implements CameraView
{
    public Context context = null;
    public RelativeLayout rootLayout = null;
    public RelativeLayout cameraFrame = null;
    public TextureView videoView = null;
    public View maskView = null;

    public LibVLC libVlc = null;
    public MediaPlayer mediaPlayer = null;
    public Media media = null;

    public CameraUnit cameraUnit = null;
    /**
     * Per player, taken from its own frame in setCameraFrame. The constructor reads 0, as no frame
     * is set yet.
     */
    public int videoWidth, videoHeight;
    /**
     * Factor by which the video is enlarged over the frame. applyLayout sets it to 1 normally,
     * 1.66 for overlay mode 1 and 2 for mode 2.
     */
    public double scale =  1;
    /**
     * Negative insets on the root, so the enlarged video can extend past the frame. addMaskView
     * also uses them to place the mask oval.
     */
    public Rect padding = new Rect();

    /**
     * There are two handlers so the reconnect timer and the error timer can each be restarted on
     * their own. A Playing event and stop clear both.
     */
    public Handler retryHandler = new Handler();
    public Handler statusHandler = new Handler();

    public PlayMediaTask playTask = null;

    public ImageButton screenshotButton = null;
    public ImageView errorImage = null;

    /**
     * Builds the root and video views and attaches LibVLC's output to the TextureView. applyLayout
     * later replaces the layout params and output window size set here.
     */
    public CameraPlayer(Context context)
    {
        this.context = context;

        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        rootLayout = new RelativeLayout(this.context);
        this.rootLayout.setBackgroundColor(ColorUtils.getColor(context, R.color.grey_camera));
        this.rootLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        this.rootLayout.setLayoutParams(rootLayoutParams);

        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams((int)(videoWidth*scale), (int)(videoHeight*scale));
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.videoView = new TextureView(this.context);
        this.videoView.setLayoutParams(videoLayoutParams);

        this.libVlc = new LibVLC(this.context);
        this.mediaPlayer = new MediaPlayer(this.libVlc);
        this.mediaPlayer.getVLCVout().setVideoView(this.videoView);
        this.mediaPlayer.getVLCVout().attachViews();
        this.mediaPlayer.getVLCVout().setWindowSize((int)(videoWidth*scale), (int)(videoHeight*scale));

        this.rootLayout.addView(this.videoView);
    }

    @Override
    public void play()
    {
        if(cameraUnit != null)
        {
            if(videoWidth != 0 && videoHeight != 0)
            {
                // stop detaches the views, so a replay attaches them again.
                if(!mediaPlayer.getVLCVout().areViewsAttached())
                {
                    mediaPlayer.getVLCVout().setVideoView(this.videoView);
                    mediaPlayer.getVLCVout().attachViews();
                }
                // A fresh Media is built on every play because stop releases the previous one. The
                // URL is first passed through ActionUtils.resolveUrlHost.
                media = new Media(libVlc, Uri.parse(ActionUtils.resolveUrlHost(cameraUnit.getUrl())));
                // Hardware decoding is enabled without being forced. The options request RTSP over
                // TCP and a 100 ms network cache.
                media.setHWDecoderEnabled(true, false);
                media.addOption("--rtsp-tcp");
                media.addOption(":network-caching=100");

                // Playback starts on a background task, so the event listener below is registered
                // after the start has been queued.
                playTask = new PlayMediaTask(mediaPlayer, media);
                playTask.execute();

                media.setEventListener(new IMedia.EventListener() {
                    @Override
                    public void onEvent(IMedia.Event event) {
                        // Playing cancels pending retry and error display and shows the video. Any
                        // other state restarts both timers, so the error appears 2 s and the
                        // reconnect runs 5 s after the last such event.
                        if(getMedia().getState() == IMedia.State.Playing)
                        {
                            getRetryHandler().removeCallbacksAndMessages(null);
                            getStatusHandler().removeCallbacksAndMessages(null);
                            getErrorImage().setVisibility(View.INVISIBLE);
                            getVideoView().setVisibility(View.VISIBLE);
                            getScreenshotButton().setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            retryPlayback();
                            onPlaybackFailed();
                        }
                    }
                });
            }
            else {
                // size not known yet: wait for the frame's layout, then retry
                cameraFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        cameraFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setCameraFrame(cameraFrame);
                        play();
                    }
                });
            }
        }
    }

    @Override
    public void stop()
    {
        // The listener is removed first because any non-Playing event re-arms both timers. Without
        // this, events raised while stopping could schedule another reconnect.
        if (media != null)
            media.setEventListener(null);
        // Drops a queued reconnect or error display so neither fires after stop.
        retryHandler.removeCallbacksAndMessages(null);
        statusHandler.removeCallbacksAndMessages(null);
        if (playTask != null)
            playTask.cancel(true);
        if (media != null)
            media.release();
        mediaPlayer.stop();
        mediaPlayer.detachViews();
    }

    @Override
    public void takeScreenshot()
    {
        // Grabs the TextureView's current frame and saves it with the camera name and a timestamp
        // overlay. cameraUnit is read without a check; bindScreenshotButton only wires the button
        // when a unit exists.
        Bitmap bitmap = videoView.getBitmap();
        if(Screenshots.saveBitmap(bitmap, cameraUnit.getName(), true))
        {
            Toast.makeText(context, context.getResources().getString(R.string.screenshotSuccess), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(context, context.getResources().getString(R.string.screenshotFailed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public RelativeLayout getCameraFrame() {return cameraFrame;}

    @Override
    public CameraUnit getCameraUnit() {return cameraUnit;}

    private Media getMedia() {return media;}

    private TextureView getVideoView() {return videoView;}

    private ImageView getErrorImage() {return errorImage;}

    private void retryPlayback() { scheduleReconnect(); }

    private void onPlaybackFailed() {showConnectionError();}

    private Handler getRetryHandler() {return retryHandler;}

    private Handler getStatusHandler() {return statusHandler;}

    private ImageButton getScreenshotButton() {return screenshotButton;}

    public RelativeLayout getRootLayout() { return rootLayout; }

    /**
     * Removes any previous mask first. Only overlay mode 1 at a known size gets a new one: a grey
     * bitmap of the scaled video size with an oval cleared from it, centred over the video so the
     * picture shows only through the oval.
     */
    public final void addMaskView()
    {
        if(maskView != null)
            rootLayout.removeView(maskView);
        if(cameraUnit.getOverlay() == 1 && videoWidth > 0 && videoHeight > 0) {
            Bitmap bitmap = Bitmap.createBitmap((int)(videoWidth*scale), (int)(videoHeight*scale), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(bitmap);
            maskCanvas.drawColor(ColorUtils.getColor(context, R.color.grey_camera));
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(Color.TRANSPARENT);
            // SRC_OUT with a transparent paint clears the pixels it covers, which cuts the oval
            // hole in the grey fill.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            // Padding is negative, so -padding.left/2 is positive. The oval is therefore inset on
            // each side by half the extra width the scaling added, and spans the full bitmap
            // height.
            maskCanvas.drawOval(-padding.left/2, 0, bitmap.getWidth() + padding.right/2, bitmap.getHeight(), maskPaint);

            RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams((int)(videoWidth*scale), (int)(videoHeight*scale));
            maskLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            maskView = new View(context);
            maskView.setLayoutParams(maskLayoutParams);
            maskView.setBackground(new BitmapDrawable(bitmap));
            rootLayout.addView(maskView);
            maskView.bringToFront();
        }
    }

    public final void showConnectionError()
    {
        statusHandler.removeCallbacksAndMessages(null);
        // The Thread object is used only as a Runnable: its run executes on the handler's thread,
        // and no new thread starts.
        statusHandler.postDelayed(new Thread(){
            public void run() {
                getErrorImage().setVisibility(View.VISIBLE);
                getVideoView().setVisibility(View.INVISIBLE);
                getScreenshotButton().setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    public final void scheduleReconnect()
    {
        retryHandler.removeCallbacksAndMessages(null);
        retryHandler.postDelayed(new Thread(){
            public void run() {
                // stop then play rebuilds the Media and the task from scratch, since stop released
                // the old Media.
                stop();
                play();
            }
        }, 5 * 1000);
    }

    /**
     * Recomputes scale, padding and all sizes from videoWidth, videoHeight and the overlay mode,
     * then rebuilds the mask. Example: a 300x200 frame in mode 2 gives a 600x400 video inside a
     * 300x200 root, with padding -300 left and right and -200 top and bottom.
     */
    public final void applyLayout()
    {
        // Starting from scale 1 means any mode other than 1 or 2 yields zero padding and an
        // unscaled video.
        padding = new Rect(0, 0, 0, 0);
        scale = 1;

        if(cameraUnit.getOverlay() == 1)
            scale = 1.66;
        else if(cameraUnit.getOverlay() == 2)
            scale = 2;
        padding = new Rect(-((int)(videoWidth * scale) - videoWidth), -((int)(videoHeight * scale) - videoHeight), -((int)(videoWidth * scale) - videoWidth), -((int)(videoHeight * scale) - videoHeight));

        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams((int)(videoWidth*scale), (int)(videoHeight*scale));
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoView.setLayoutParams(videoLayoutParams);
        // LibVLC's output window is kept at the same scaled size as the video view.
        this.mediaPlayer.getVLCVout().setWindowSize((int)(videoWidth*scale), (int)(videoHeight*scale));

        addMaskView();
    }

    @Override
    public void setCameraFrame(RelativeLayout cameraFrame)
    {
        // The button and error image are looked up once here; the event listener and timers then
        // use them.
        this.cameraFrame = cameraFrame;
        screenshotButton = (ImageButton)cameraFrame.findViewById(R.id.cameraScreenshotButton);
        errorImage = (ImageView) this.cameraFrame.findViewById(R.id.cameraConnectionErrorImageView);

        // These are 0 before the frame is laid out, and play then waits for layout instead of
        // starting.
        videoWidth = this.cameraFrame.getWidth();
        videoHeight = this.cameraFrame.getHeight();
        applyLayout();

        // The controls are bound after sizing; they read the frame and unit back through the
        // getters.
        CameraControls.bindCameraName(this);
        CameraControls.bindScreenshotButton(this);
        CameraControls.bindOpenBroadcast(this, context);
    }

    @Override
    public void setCameraUnit(CameraUnit cameraUnit)
    {
        this.cameraUnit = cameraUnit;
        // Re-applies scale and mask for the new overlay mode at the current size.
        applyLayout();
    }
}
