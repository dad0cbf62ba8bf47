/*
 * Abstract SurfaceView base for camera views that draw on their own surface. When the surface is
 * created, it paints a grey fill and a background image fitted to the surface. fitRect centres a
 * source size inside a target, and padRect enlarges that rect per overlay mode, stamping a cached
 * oval mask onto the bitmap in mode 1. A screenshot is requested by raising a flag and written by
 * saveScreenshot, which reports the result through a shared static Handler.
 */
package app.camera;

import android.annotation.SuppressLint;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.db.CameraUnit;
import app.util.ColorUtils;
import eu.evmenia.ipcamviewer.R;

public abstract class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, CameraView {

    /**
     * Static and overwritten by every constructor, so all instances and toastHandler use the
     * context of the most recently built view.
     */
    public static Context appContext = null;
	public CameraUnit cameraUnit = null;
	public boolean screenshotPending = false;
    public RelativeLayout cameraFrame = null;
    public Drawable background = null;
    public Drawable transparentBackground = null;
    public Bitmap overlayBitmap = null;

	@SuppressLint("HandlerLeak")
	public static Handler toastHandler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg)
		{
			// Message 0 shows the success toast and 1 the failure toast. saveScreenshot only sends
			// the code, so the toast is made on the handler's thread rather than the caller's.
			switch (msg.what)
			{
			case 0:
				Toast.makeText(getAppContext(), getAppContext().getResources().getString(R.string.screenshotSuccess), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getAppContext(), getAppContext().getResources().getString(R.string.screenshotFailed), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	public CameraSurfaceView(Context context)
	{
		super(context);

		appContext = context;
		getHolder().addCallback(this);
        background = ColorUtils.getDrawable(appContext, R.drawable.camerabackground);
        transparentBackground = ColorUtils.getDrawable(appContext, R.drawable.camerabackground_transparent);
	}
	
    public ImplementationType getImplementationType()
    {
        return ImplementationType.FFMPEG;
    }

    @Override
	public void takeScreenshot()
	{
		// Only raises the flag; saveScreenshot clears it after handling a non-null bitmap.
		screenshotPending = true;
	}

    public static Context getAppContext() {
        return appContext;
    }

    public Rect fitRect(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
	{
		// Division binds before each *1.0, so every term is a plain target/source ratio, and the
		// smaller ratio keeps the whole source inside the target. Example: a 100x50 source in
		// 400x400 gives scale 4, a 400x200 box, and Rect(0, 100, 400, 300), centred vertically.
		double scale = Math.min(targetWidth*1.0 / sourceWidth*1.0, targetHeight*1.0 / sourceHeight*1.0);    
	    int resultWidth = targetWidth - (targetWidth - (int)(sourceWidth * scale)) / 2;
	    int resultHeight = targetHeight - (targetHeight - (int)(sourceHeight * scale)) / 2;
	    return new Rect(targetWidth - resultWidth, targetHeight - resultHeight, resultWidth, resultHeight);
	}

    /**
     * Grows rect in place on every side: by 18% of its width and height in mode 1, after masking
     * the bitmap, and by 38% in mode 2. Other modes leave it unchanged. A 400-wide rect in mode 1
     * gains 72 on the left and the right.
     */
    public void padRect(Bitmap bitmap, Rect rect)
	{
		int widthOverlay = 0, heightOverlay = 0;
		if(cameraUnit.getOverlay() == 1)
        {
        	widthOverlay = (int)((rect.right - rect.left) * 0.18);
        	heightOverlay = (int)((rect.bottom - rect.top) * 0.18);
        	applyCircleMask(bitmap);
        }        
        else if(cameraUnit.getOverlay() == 2)
        {
        	widthOverlay = (int)((rect.right - rect.left) * 0.38);
        	heightOverlay = (int)((rect.bottom - rect.top) * 0.38);
        }
        rect.left -= widthOverlay;
        rect.right += widthOverlay;
        rect.top -= heightOverlay;
        rect.bottom += heightOverlay;
	}

    /**
     * Fills the surface grey, then draws the background image fitted and centred. The normal image
     * is used when a unit is set and the transparent one otherwise. It returns if no canvas can be
     * locked, swallows drawing exceptions, and posts a locked canvas in finally.
     */
    public final void drawBackground()
	{
		SurfaceHolder holder = this.getHolder();
		Canvas canvas = null;
		try
		{
			canvas = holder.lockCanvas();
			
			if(canvas == null)
				return;

			canvas.drawColor(ColorUtils.getColor(appContext, R.color.grey_camera));
			if(cameraUnit != null)
			{
                Rect fitBounds = fitRect(background.getIntrinsicWidth(), background.getIntrinsicHeight(), canvas.getWidth(), canvas.getHeight());
                background.setBounds(fitBounds);
                background.draw(canvas);
			}
			else
            {
                Rect fitBounds = fitRect(transparentBackground.getIntrinsicWidth(), transparentBackground.getIntrinsicHeight(), canvas.getWidth(), canvas.getHeight());
                transparentBackground.setBounds(fitBounds);
                transparentBackground.draw(canvas);
            }
		}
		catch(Exception e)
		{}
		finally
        {
            if(canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
	}

    @Override
    public RelativeLayout getCameraFrame()
    {
        return this.cameraFrame;
    }

    @Override
    public CameraUnit getCameraUnit()
    {
        return this.cameraUnit;
    }

    /**
     * In mode 1, draws a grey overlay with a transparent oval onto the bitmap. The overlay is
     * built once, at the size of the first bitmap passed in, and reused afterwards. The oval spans
     * 16% to 84% of the width and reaches 16% of the height past the top and bottom, so those ends
     * are cut off.
     */
    public final void applyCircleMask(Bitmap bitmap)
    {
        if(cameraUnit.getOverlay() == 1)
        {
            if(overlayBitmap == null)
            {
                overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(overlayBitmap);
                maskCanvas.drawColor(ColorUtils.getColor(appContext, R.color.grey_camera));

                Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                maskPaint.setColor(Color.TRANSPARENT);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

                float left = bitmap.getWidth() * 0.16F;
                float top = -bitmap.getHeight() * 0.16F;
                float right = bitmap.getWidth() - bitmap.getWidth() * 0.16F;
                float bottom = bitmap.getHeight() + bitmap.getHeight() * 0.16F;
                maskCanvas.drawOval(left, top, right, bottom, maskPaint);
            }

            Canvas bitmapCanvas = new Canvas(bitmap);
            // With a null paint the overlay is composited normally: the transparent oval leaves
            // the frame visible and the grey covers the rest.
            bitmapCanvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }
	
	/**
	 * A null bitmap does nothing and leaves screenshotPending set.
	 */
	public void saveScreenshot(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			if(Screenshots.saveBitmap(bitmap, cameraUnit.getName(), true))
				toastHandler.sendEmptyMessage(0);
			else
				toastHandler.sendEmptyMessage(1);
    	
			screenshotPending = false;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		drawBackground();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		
	}
	
	@Override
    public void setCameraFrame(RelativeLayout cameraFrame)
    {
        // The frame is stored before binding because the CameraControls methods read it through
        // getCameraFrame.
        this.cameraFrame = cameraFrame;
        CameraControls.bindCameraName(this);
        CameraControls.bindScreenshotButton(this);
        CameraControls.bindOpenBroadcast(this, appContext);
    }

    @Override
    public void setCameraUnit(CameraUnit cameraUnit)
    {
        this.cameraUnit = cameraUnit;
    }
	
}
