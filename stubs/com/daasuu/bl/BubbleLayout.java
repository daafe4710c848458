// Stand-in for BubbleLayout (com.daasuu:BubbleLayout, not served): a speech-bubble frame around its content.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a rounded white bubble with an arrow under its bottom edge; setArrowPosition moves the
 * arrow's left end along that edge. The content is padded to stay inside the bubble.
 */
public class BubbleLayout extends FrameLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mArrowWidth;
    private final float mArrowHeight;
    private final float mCornersRadius;
    private float mArrowPosition;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mArrowWidth = 8 * density;
        mArrowHeight = 8 * density;
        mCornersRadius = 4 * density;
        mArrowPosition = 12 * density;
        mPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + Math.round(mArrowHeight));
    }

    /** The arrow's distance from the left edge, in pixels. */
    public BubbleLayout setArrowPosition(float arrowPosition) {
        mArrowPosition = arrowPosition;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - mArrowHeight;
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), bottom), mCornersRadius, mCornersRadius, Path.Direction.CW);
        float left = Math.max(mCornersRadius, Math.min(mArrowPosition, getWidth() - mCornersRadius - mArrowWidth));
        Path arrow = new Path();
        arrow.moveTo(left, bottom);
        arrow.lineTo(left + mArrowWidth / 2, getHeight());
        arrow.lineTo(left + mArrowWidth, bottom);
        arrow.close();
        path.op(arrow, Path.Op.UNION);
        canvas.drawPath(path, mPaint);
        super.onDraw(canvas);
    }
}
