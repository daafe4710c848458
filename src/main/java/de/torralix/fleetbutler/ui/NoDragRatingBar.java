/*
 * Replaces RatingBar's touch handling. Every event is consumed while the bar is enabled and not an
 * indicator, and only the lift of the finger sets the rating, after which the custom listener and
 * performClick run.
 */
package de.torralix.fleetbutler.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * RatingBar that takes a tap as the rating: the star under the finger is set on release, dragging
 * does not change it.
 */
public class NoDragRatingBar extends AppCompatRatingBar {

    public interface OnNoDragRatingBarChangeListener {
        void onRatingChanged(NoDragRatingBar ratingBar, float rating, boolean fromUser);
    }

    private OnNoDragRatingBarChangeListener mListener;

    public NoDragRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnNoDragRatingBarChangeListener(OnNoDragRatingBarChangeListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || isIndicator()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            float x = event.getX() - getPaddingLeft();
            // For example, with five stars over 200 px, a release at x = 90 gives ceil(90 / 200 *
            // 5) = ceil(2.25) = 3 stars.
            int stars = width <= 0 ? 0 : (int) Math.ceil(x / width * getNumStars());
            // The value is clamped to 1..numStars, so a release left of the bar still gives one
            // star and one past its right edge gives the maximum.
            setRating(Math.max(1, Math.min(getNumStars(), stars)));
            if (mListener != null) {
                mListener.onRatingChanged(this, getRating(), true);
            }
            performClick();
        }
        return true;
    }
}
