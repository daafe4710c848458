// Stand-in for Alerter (com.tapadoo:alerter, not served): builds and shows an Alert banner.
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Showing a new alert removes the alerts still on the window. */
public final class Alerter {

    private final Activity mActivity;
    private final Alert mAlert;

    private Alerter(Activity activity) {
        mActivity = activity;
        mAlert = new Alert(activity);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(CharSequence text) {
        mAlert.mText.setText(text);
        return this;
    }

    public Alerter setTextAppearance(int textAppearance) {
        mAlert.mText.setTextAppearance(textAppearance);
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        mAlert.mSwipeToDismiss = true;
        return this;
    }

    public Alerter enableIconPulse(boolean pulse) {
        mAlert.mIconPulse = pulse;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorResId) {
        mAlert.setBackgroundColor(mActivity.getColor(colorResId));
        return this;
    }

    public Alerter setIcon(int iconResId) {
        mAlert.mIcon.setImageResource(iconResId);
        mAlert.mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter hideIcon() {
        mAlert.mIcon.setVisibility(View.GONE);
        return this;
    }

    /** How long the alert stays, in milliseconds. */
    public Alerter setDuration(int milliseconds) {
        mAlert.mDuration = milliseconds;
        return this;
    }

    /** Null when the activity is finishing and has no window to show on. */
    public Alert show() {
        if (mActivity.isFinishing() || mActivity.getWindow() == null) return null;
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof Alert) {
                ((Alert) decor.getChildAt(i)).removeSelf();
            }
        }
        mAlert.showIn(decor);
        return mAlert;
    }
}
