// Stand-in for ViewAnimator (com.github.florent37:viewanimator, not served): the animations of some views in one step.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/** Each property call animates every view of this builder through the given values. */
public class AnimationBuilder {

    private final ViewAnimator mViewAnimator;
    private final View[] mViews;
    private final List<Animator> mAnimators = new ArrayList<>();

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        mViewAnimator = viewAnimator;
        mViews = views;
    }

    private AnimationBuilder property(String name, float... values) {
        for (View view : mViews) {
            if (view != null) {
                mAnimators.add(ObjectAnimator.ofFloat(view, name, values));
            }
        }
        return this;
    }

    List<Animator> getAnimators() {
        return mAnimators;
    }

    public AnimationBuilder alpha(float... alpha) {
        return property("alpha", alpha);
    }

    public AnimationBuilder fadeIn() {
        return alpha(0f, 0.25f, 0.5f, 0.75f, 1f);
    }

    public AnimationBuilder fadeOut() {
        return alpha(1f, 0.75f, 0.5f, 0.25f, 0f);
    }

    public AnimationBuilder scaleX(float... scaleX) {
        return property("scaleX", scaleX);
    }

    public AnimationBuilder scaleY(float... scaleY) {
        return property("scaleY", scaleY);
    }

    public AnimationBuilder scale(float... scale) {
        scaleX(scale);
        return scaleY(scale);
    }

    public AnimationBuilder translationX(float... x) {
        return property("translationX", x);
    }

    /** A rocking rotation that settles back at 0. */
    public AnimationBuilder swing() {
        return property("rotation", 0f, 10f, -10f, 6f, -6f, 3f, -3f, 0f);
    }

    public AnimationBuilder accelerate() {
        mViewAnimator.interpolator(new AccelerateInterpolator());
        return this;
    }

    public AnimationBuilder duration(long duration) {
        mViewAnimator.duration(duration);
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        mViewAnimator.startDelay(startDelay);
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start startListener) {
        mViewAnimator.onStart(startListener);
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        mViewAnimator.onStop(stopListener);
        return this;
    }

    /** More views animated together with these, in the same step. */
    public AnimationBuilder andAnimate(View... views) {
        return mViewAnimator.addAnimationBuilder(views);
    }

    /** Views animated in a new step after this one ends. */
    public AnimationBuilder thenAnimate(View... views) {
        return mViewAnimator.thenAnimate(views);
    }

    public ViewAnimator start() {
        return mViewAnimator.start();
    }
}
