/*
 * Calls onReset once, timeout milliseconds after start, on the looper of the thread that built it,
 * unless cancel runs first; each extra start call queues another run.
 */
package de.torralix.fleetbutler.api;

import android.os.Handler;

public abstract class WatchDog {

    private final Handler mHandler;
    private final int mTimeout;
    private final Runnable mTimeoutRunnable = this::onReset;

    public WatchDog(int timeout) {
        mTimeout = timeout;
        mHandler = new Handler();
    }

    public void start() {
        mHandler.postDelayed(mTimeoutRunnable, mTimeout);
    }

    public void cancel() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    public abstract void onReset();
}
