/*
 * The base spinner measures first, and then the width is replaced by the selected item's own
 * measured width plus the horizontal padding. The height keeps the value the base measurement
 * chose.
 */
package de.torralix.fleetbutler.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner as wide as its selected item rather than its widest one, so it fits into a toolbar.
 */
public class DynamicWidthSpinner extends AppCompatSpinner {

    public DynamicWidthSpinner(Context context) {
        super(context);
    }

    public DynamicWidthSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View selected = getSelectedView();
        if (selected != null) {
            // An UNSPECIFIED width spec lets the item report the width its content wants; with no
            // selected view the base width stays.
            selected.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            setMeasuredDimension(selected.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), getMeasuredHeight());
        }
    }
}
