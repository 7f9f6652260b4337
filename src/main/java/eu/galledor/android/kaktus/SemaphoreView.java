/*
 * Each setter sets a string resource and its opaque background color together; the white text
 * color is fixed once, in the constructor.
 */
package eu.galledor.android.kaktus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The status line: a text on green (ok), blue (info) or red (error).
 */
public class SemaphoreView extends TextView {
    public SemaphoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
    }

    public void setOk(int resId) {
        show(resId, 0xFF2E7D32);
    }

    public void setInfo(int resId) {
        show(resId, 0xFF1565C0);
    }

    public void setError(int resId) {
        show(resId, 0xFFC62828);
    }

    /**
     * resId must name a string resource, or setText(int) throws Resources.NotFoundException.
     */
    private void show(int resId, int color) {
        setText(resId);
        setBackgroundColor(color);
    }
}
