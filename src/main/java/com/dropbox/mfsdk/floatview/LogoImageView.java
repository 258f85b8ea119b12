/*
 * Adds two flags to ImageView that onDraw reads: whether the dot is shown and which side the view
 * is docked on. Each setter calls invalidate, so the change shows on the next frame. The dot's
 * radius is turned into pixels once, in init, from the display density.
 */
package com.dropbox.mfsdk.floatview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * The float logo ("logo" in mf_widget_float_view2). It can draw a small red dot on its top
 * corner that faces the middle of the screen: top right while docked left, top left while
 * docked right. DraggableFrameLayout sets the image and calls dockLeft/dockRight on release.
 */
public class LogoImageView extends ImageView {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isShowDot = false;
    /**
     * A logo that was never dragged sits at the left edge, so it starts docked left.
     */
    private boolean isRightSide = false;
    /**
     * Set in init from every constructor, so onDraw always has the pixel radius.
     */
    private float dotRadius;

    public LogoImageView(Context context) {
        super(context);
        init(context);
    }

    public LogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        dotPaint.setColor(Color.RED);
        dotPaint.setStyle(Paint.Style.FILL);
        // 4dp radius, an 8dp dot.
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
    }

    public void setIsShowDot(boolean isShowDot) {
        this.isShowDot = isShowDot;
        invalidate();
    }

    public void dockLeft() {
        isRightSide = false;
        invalidate();
    }

    public void dockRight() {
        isRightSide = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the dot lands on top of it.
        super.onDraw(canvas);
        if (isShowDot) {
            // Docked right, the dot's centre is one radius in from the left edge, otherwise one
            // radius in from the right; at density 2.625 the radius is 10.5 px, so in a 48 px view
            // cx is 10.5 or 37.5, and cy equal to the radius makes the dot touch the top edge.
            float cx = isRightSide ? dotRadius : getWidth() - dotRadius;
            canvas.drawCircle(cx, dotRadius, dotRadius, dotPaint);
        }
    }
}
