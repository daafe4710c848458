// Stand-in for Play Core (Play Store host): the result of a Play Core call.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Completes once, with a result or an exception; listeners run on the main thread. */
public class Task<T> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private T mResult;
    private Exception mException;

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized T getResult() {
        if (!mComplete) throw new IllegalStateException("Task is not yet complete");
        if (mException != null) throw new RuntimeExecutionException(mException);
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (mComplete) {
            mHandler.post(() -> listener.onComplete(this));
        } else {
            mListeners.add(listener);
        }
        return this;
    }

    /** Completes the task; used by the stand-in's managers. */
    public synchronized void complete(T result, Exception exception) {
        if (mComplete) throw new IllegalStateException("Task is already complete");
        mComplete = true;
        mResult = result;
        mException = exception;
        for (OnCompleteListener<T> listener : mListeners) {
            mHandler.post(() -> listener.onComplete(this));
        }
        mListeners.clear();
    }
}
