// Stand-in for ViewAnimator (com.github.florent37:viewanimator, not served): chained view animations.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an animation: the property animations of its views run together, for the step's
 * duration (3 s unless set). A step made with thenAnimate starts when the one before it ends;
 * start() on any step starts the chain from its first step. The stop listener is read when the
 * step ends, so it may be set after start().
 */
public class ViewAnimator {

    private static final long DEFAULT_DURATION = 3000;

    private final List<AnimationBuilder> mBuilders = new ArrayList<>();
    private long mDuration = DEFAULT_DURATION;
    private long mStartDelay;
    private TimeInterpolator mInterpolator;
    private AnimationListener.Start mStartListener;
    private AnimationListener.Stop mStopListener;
    private ViewAnimator mPrev;
    private ViewAnimator mNext;

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addAnimationBuilder(views);
    }

    AnimationBuilder addAnimationBuilder(View... views) {
        AnimationBuilder builder = new AnimationBuilder(this, views);
        mBuilders.add(builder);
        return builder;
    }

    AnimationBuilder thenAnimate(View... views) {
        ViewAnimator next = new ViewAnimator();
        next.mPrev = this;
        mNext = next;
        return next.addAnimationBuilder(views);
    }

    ViewAnimator duration(long duration) {
        mDuration = duration;
        return this;
    }

    ViewAnimator startDelay(long startDelay) {
        mStartDelay = startDelay;
        return this;
    }

    ViewAnimator interpolator(TimeInterpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    ViewAnimator onStart(AnimationListener.Start startListener) {
        mStartListener = startListener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        mStopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        if (mPrev != null) {
            mPrev.start();
            return this;
        }
        List<Animator> animators = new ArrayList<>();
        for (AnimationBuilder builder : mBuilders) {
            animators.addAll(builder.getAnimators());
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(mDuration);
        set.setStartDelay(mStartDelay);
        if (mInterpolator != null) {
            set.setInterpolator(mInterpolator);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mStartListener != null) {
                    mStartListener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mStopListener != null) {
                    mStopListener.onStop();
                }
                if (mNext != null) {
                    mNext.mPrev = null;
                    mNext.start();
                }
            }
        });
        set.start();
        return this;
    }
}
