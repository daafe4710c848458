// Stand-in for Play services tasks (Play services host): the result of an asynchronous call.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Completes once, with a result or an exception; listeners run on the main thread. */
public class Task<TResult> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    public synchronized boolean isComplete() {
        return mComplete;
    }

    /**
     * This stub has no cancelled state; in Play services a cancelled task is complete but not
     * successful.
     */
    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized TResult getResult() {
        if (!mComplete) throw new IllegalStateException("Task is not yet complete");
        if (mException != null) throw new RuntimeExecutionException(mException);
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (mException == null) listener.onSuccess(mResult);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (mException != null) listener.onFailure(mException);
        });
        return this;
    }

    private synchronized void whenComplete(Runnable action) {
        if (mComplete) {
            mHandler.post(action);
        } else {
            mWaiting.add(action);
        }
    }

    /** Completes the task; used by the stand-ins that hand out tasks. */
    public synchronized void complete(TResult result, Exception exception) {
        // Play services completes a task through TaskCompletionSource, not through a method on
        // Task; this stub exposes completion directly, and it can happen only once.
        if (mComplete) throw new IllegalStateException("Task is already complete");
        mComplete = true;
        mResult = result;
        mException = exception;
        for (Runnable action : mWaiting) {
            mHandler.post(action);
        }
        mWaiting.clear();
    }
}
