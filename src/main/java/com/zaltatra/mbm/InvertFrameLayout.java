/*
 * Wraps its child views and, while inversion is on, renders them offscreen into a bitmap sized to
 * the layout, then draws that bitmap to the screen through a color-inverting filter. The bitmap
 * and its canvas persist across frames and are replaced only when the layout size changes, and
 * each inverted frame requests another redraw.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class InvertFrameLayout extends FrameLayout {

    private boolean invertEnabled = true;
    private int cachedWidth = -1;
    private Paint paint ;
    private ColorFilter colorFilter;
    private Rect bounds;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;

    public InvertFrameLayout(Context context) {
        super(context);
        paint = new Paint();
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initInvertFilter();
    }
    private void initInvertFilter() {
        // Each RGB channel becomes 255 minus its value while alpha passes through unchanged, so a
        // red of 200 becomes 55.
        float invertMatrix [] = new float[]{ -1, 0, 0, 0, 255,
                                             0, -1, 0, 0, 255,
                                             0, 0, -1, 0, 255,
                                             0, 0, 0, 1, 0 };
        ColorMatrix matrix = new ColorMatrix( invertMatrix );
        colorFilter =  new ColorMatrixColorFilter( matrix );
    }

    /*
        Draws the children into a cached bitmap and paints that bitmap through a color-inverting filter.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // cachedWidth starts at -1, so the first inverted draw rebuilds the cache, and the
        // short-circuit skips bounds.height() while bounds is still null.
        if (invertEnabled) {
            // The bitmap and canvas are rebuilt only when the size differs from the cached one.
            // They are reused on every other frame.
            if (cachedWidth != getWidth() || bounds.height() != getHeight()) {
                bounds = new Rect(0, 0, getWidth(), getHeight());
                cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                cacheCanvas = new Canvas(cacheBitmap);
                // Only the width is stored here; the height is compared through bounds instead.
                cachedWidth = getWidth();
            }
            super.dispatchDraw(cacheCanvas);
            paint.setColorFilter(null);
            // An unfiltered copy is drawn first, then the inverted copy is drawn over the same
            // area.
            canvas.drawBitmap(cacheBitmap, 0, 0, paint);
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(cacheBitmap, bounds, bounds, paint);
            // Schedules another draw, so the children are re-rendered and inverted on every frame.
            invalidate();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
