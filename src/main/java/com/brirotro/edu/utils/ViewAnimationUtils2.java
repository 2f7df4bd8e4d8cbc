package com.brirotro.edu.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * Small attention animations for single views: a pulse, a fade-in, a shake, a blink and a slide-in,
 * the drop-down of a filter panel, and a progress bar filling up to its value.
 */
public class ViewAnimationUtils2 {

    /**
     * Pulses the view: it grows by a tenth and back, twice.
     */
    public static void animateView(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f, 1f);
        scaleX.setRepeatCount(1);
        scaleY.setRepeatCount(1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(600);
        set.start();
    }

    public static void fadeIn(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Shakes the view sideways, settling back where it was.
     */
    public static void shake(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        animator.setDuration(600);
        animator.start();
    }

    /**
     * Blinks the view twice within a second and returns the running animator, so the caller can
     * reset it (setCurrentPlayTime(0) puts the view back to full opacity).
     */
    public static ObjectAnimator blink(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.2f, 1f);
        animator.setDuration(500);
        animator.setRepeatCount(1);
        animator.start();
        return animator;
    }

    /**
     * Brings the view in: it fades in while rising into place.
     */
    public static void animateIn(View view) {
        view.setAlpha(0f);
        view.setTranslationY(40f);
        view.animate().alpha(1f).translationY(0f).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Opens a panel (the container shows and its content slides down into place) or closes it (the
     * content slides up, then the container is gone).
     */
    public static void animatePanel(boolean show, final View container, View content) {
        if (show) {
            container.setVisibility(View.VISIBLE);
            content.setTranslationY(-content.getHeight());
            content.animate().translationY(0f).setDuration(250).setListener(null).start();
        } else {
            content.animate().translationY(-content.getHeight()).setDuration(250).setListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        container.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
    }

    public static void setProgress(ProgressBar progressBar, int progress) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
        animator.setDuration(500);
        animator.start();
    }
}
