/*
 * Small animation helpers for views: a shared ARGB evaluator for colour properties, a uniform
 * scale animator, 800 ms fades out and in, and a one-shot scale pulse.
 */
package ru.aldevo.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

public class ViewAnimations {
    public final static TypeEvaluator<Integer> ARGB_EVALUATOR = new ArgbEvaluator();

    /**
     * The same values drive X and Y so the scale stays uniform. The animator is returned without
     * being started.
     */
    public static ValueAnimator createScaleAnimator(View view, float ... values) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, values),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, values));
    }

    public static void fadeOut(final View view, boolean animate) {
        // clearAnimation removes only a legacy view Animation, not an animation started through
        // view.animate().
        if (view.getAnimation()!= null) {
            view.clearAnimation();
        }
        // An animated fade ends with the view GONE, which frees its layout space. An immediate
        // fade only makes it INVISIBLE and disables it.
        if (animate) {
            view.animate().alpha(0.0f).setDuration(800).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.GONE);
                        }
                    }
            );
        } else {
            view.setVisibility(View.INVISIBLE);
            view.setEnabled(false);
        }
    }

    public static void fadeIn(final View view, boolean animate) {
        if (view.getAnimation()!= null) {
            view.clearAnimation();
        }
        // The view is made visible at alpha 0 so the fade starts from nothing. Its setListener
        // call replaces any listener left by fadeOut on the view's shared animator, so a pending
        // fade-out cannot hide the view afterwards.
        if (animate) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0.0f);
            view.animate().alpha(1.0f).setDuration(800).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    }
            );
        } else {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
        }
        // The view is enabled at once, even while it is still fading in.
        view.setEnabled(true);
    }

    public static void pulse(final View view, boolean available) {
        AnimatorSet animatorSet;
        if (available)
            animatorSet = new AnimatorSet();
        else
            animatorSet = new AnimatorSet();

        // Scales to 1.5 and back when available, or to 0.5 and back otherwise.
        animatorSet.play(createScaleAnimator(view, 1.0f, available ? 1.5f : 0.5f, 1.0f));
        animatorSet.start();
    }

}
