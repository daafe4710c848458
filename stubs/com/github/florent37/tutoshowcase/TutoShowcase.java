// Stand-in for TutoShowcase (com.github.florent37:tutoshowcase, not served): a tutorial overlay over an activity.
package com.github.florent37.tutoshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Darkens the whole window, cuts a circle or rounded rectangle around each highlighted view,
 * and lays the tutorial layout on top. A tap inside a highlighted shape goes to that shape's
 * click listener; other taps are swallowed until the showcase is dismissed.
 */
public final class TutoShowcase {

    private static final String PREFERENCES = "TutoShowcase";

    private final Activity mActivity;
    private final ShowcaseView mContainer;

    private TutoShowcase(Activity activity) {
        mActivity = activity;
        mContainer = new ShowcaseView(activity);
    }

    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase(activity);
    }

    public TutoShowcase setFitsSystemWindows(boolean fitsSystemWindows) {
        mContainer.setFitsSystemWindows(fitsSystemWindows);
        return this;
    }

    public TutoShowcase setContentView(int layoutResId) {
        View content = LayoutInflater.from(mActivity).inflate(layoutResId, mContainer, false);
        mContainer.addView(content);
        return this;
    }

    public ViewActions on(View view) {
        return new ViewActions(view);
    }

    public TutoShowcase show() {
        if (mContainer.getParent() == null) {
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mContainer,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mContainer.setAlpha(0f);
            mContainer.animate().alpha(1f).setDuration(300).start();
        }
        return this;
    }

    /**
     * Shows the showcase unless one with this key was shown before; rememberShown records that
     * this one was.
     */
    public TutoShowcase showOnce(String key, boolean rememberShown) {
        SharedPreferences preferences = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(key, false)) {
            return this;
        }
        if (rememberShown) {
            preferences.edit().putBoolean(key, true).apply();
        }
        return show();
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) mContainer.getParent();
        if (parent != null) {
            parent.removeView(mContainer);
        }
    }

    /** The shapes and click listener set on one highlighted view. */
    public final class ViewActions {
        private final View mView;
        private final List<Shape> mShapes = new ArrayList<>();

        ViewActions(View view) {
            mView = view;
        }

        public ViewActions addCircle() {
            return add(true);
        }

        public ViewActions addRoundRect() {
            return add(false);
        }

        private ViewActions add(boolean circle) {
            Shape shape = new Shape(mView, circle);
            mShapes.add(shape);
            mContainer.mShapes.add(shape);
            return this;
        }

        public ViewActions onClick(View.OnClickListener listener) {
            for (Shape shape : mShapes) {
                shape.mListener = listener;
            }
            return this;
        }

        public TutoShowcase showOnce(String key, boolean rememberShown) {
            return TutoShowcase.this.showOnce(key, rememberShown);
        }
    }

    private static final class Shape {
        final View mTarget;
        final boolean mCircle;
        View.OnClickListener mListener;

        Shape(View target, boolean circle) {
            mTarget = target;
            mCircle = circle;
        }

        /** The target's bounds in the coordinates of the given view, with 8 px to spare. */
        RectF bounds(View in) {
            int[] target = new int[2];
            int[] origin = new int[2];
            mTarget.getLocationInWindow(target);
            in.getLocationInWindow(origin);
            float left = target[0] - origin[0];
            float top = target[1] - origin[1];
            RectF rect = new RectF(left, top, left + mTarget.getWidth(), top + mTarget.getHeight());
            rect.inset(-8, -8);
            return rect;
        }
    }

    private static final class ShowcaseView extends FrameLayout {
        final List<Shape> mShapes = new ArrayList<>();
        private final Paint mClear = new Paint(Paint.ANTI_ALIAS_FLAG);

        ShowcaseView(Context context) {
            super(context);
            setWillNotDraw(false);
            mClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(0xb0000000);
            for (Shape shape : mShapes) {
                RectF rect = shape.bounds(this);
                if (shape.mCircle) {
                    canvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2, mClear);
                } else {
                    canvas.drawRoundRect(rect, 16, 16, mClear);
                }
            }
            canvas.restoreToCount(layer);
            super.dispatchDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                for (Shape shape : mShapes) {
                    if (shape.mListener != null && shape.bounds(this).contains(event.getX(), event.getY())) {
                        shape.mListener.onClick(shape.mTarget);
                        break;
                    }
                }
            }
            return true;
        }
    }
}
