/*
 * An ImageButton that is measured as a square, like SquareButton, and dims its image when
 * disabled: alpha 255 when enabled, 150 when disabled.
 */
package eu.evmenia.ipcamviewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SquareImageButton extends ImageButton {
    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets the alpha to fully opaque; the one-argument constructor
        // leaves the default.
        setImageAlpha(255);
    }

    public SquareImageButton(Context context) {
        super(context);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec with the lower int value is used for both dimensions.
        if (widthMeasureSpec > heightMeasureSpec)
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // An alpha of 150 out of 255 gives about 59% opacity, so a disabled button looks faded.
        if (enabled)
            setImageAlpha(255);
        else
            setImageAlpha(150);
    }
}
