// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served): a modal progress overlay.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A dialog without frame that shows the custom view centred on a dark rounded card and dims
 * what is behind it. It cannot be cancelled by the user; the app dismisses it.
 */
public class KProgressHUD {

    private final Context mContext;
    private View mCustomView;
    private float mDimAmount;
    private Dialog mDialog;

    private KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setCustomView(View view) {
        mCustomView = view;
        return this;
    }

    /** How dark the screen behind gets, from 0 to 1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    public KProgressHUD show() {
        if (isShowing()) return this;
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);
            FrameLayout card = new FrameLayout(mContext);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.argb(0xb0, 0, 0, 0));
            float density = mContext.getResources().getDisplayMetrics().density;
            background.setCornerRadius(10 * density);
            card.setBackground(background);
            int padding = Math.round(16 * density);
            card.setPadding(padding, padding, padding, padding);
            if (mCustomView != null) {
                if (mCustomView.getParent() != null) {
                    ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
                }
                card.addView(mCustomView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            mDialog.setContentView(card);
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(mDimAmount);
                window.setGravity(Gravity.CENTER);
            }
        }
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }
}
