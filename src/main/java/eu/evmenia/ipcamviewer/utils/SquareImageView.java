/*
 * An ImageView that is measured as a square and fades its image to alpha 150 when disabled, back
 * to 255 when enabled, the same way as SquareImageButton.
 */
package eu.evmenia.ipcamviewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the attribute constructor sets full opacity at start.
        setImageAlpha(255);
    }

    public SquareImageView(Context context) {
        super(context);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec with the lower int value becomes both the width and the height spec.
        if (widthMeasureSpec > heightMeasureSpec)
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 150 of 255 is about 59% opacity.
        if (enabled)
            setImageAlpha(255);
        else
            setImageAlpha(150);
    }
}
