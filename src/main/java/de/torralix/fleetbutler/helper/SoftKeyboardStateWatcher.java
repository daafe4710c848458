package de.torralix.fleetbutler.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the visible height of a root view: a shrink by more than a quarter of the root means the
 * soft keyboard opened, a return to full height that it closed.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final View mRootView;
    private SoftKeyboardStateListener mListener;
    private boolean mIsSoftKeyboardOpened;

    public SoftKeyboardStateWatcher(View rootView) {
        mRootView = rootView;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListener = listener;
    }

    public void removeSoftKeyboardStateListener() {
        mListener = null;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int heightDifference = mRootView.getRootView().getHeight() - visible.height();
        boolean opened = heightDifference > mRootView.getRootView().getHeight() / 4;
        if (opened == mIsSoftKeyboardOpened) {
            return;
        }
        mIsSoftKeyboardOpened = opened;
        if (mListener != null) {
            if (opened) {
                mListener.onSoftKeyboardOpened(heightDifference);
            } else {
                mListener.onSoftKeyboardClosed();
            }
        }
    }
}
