/*
 * Concrete QuizTimer used by ExamPlayActivity. Each tick writes the minutes left into the
 * activity's countdown text and, within the last eleven minutes, switches it to the highlight
 * colour and blinks it. On finish it stops the blink, shows "0s", and calls either
 * showNextQuestion or startQuiz.
 */
package com.brirotro.edu.activity;

import android.animation.ObjectAnimator;

import com.brirotro.edu.utils.ViewAnimationUtils2;

import java.util.Locale;

class QuizCountdownTimer extends ExamPlayActivity.QuizTimer {
    final ExamPlayActivity outer;
    ObjectAnimator blinkAnimator;

    QuizCountdownTimer(ExamPlayActivity outer, long totalTime, long interval) {
        // QuizTimer is an inner class of ExamPlayActivity, so it needs the activity instance to
        // construct its superclass.
        outer.super(totalTime, interval);
        this.outer = outer;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // highlight the countdown during the last eleven minutes
        if (millisUntilFinished <= 11 * 60 * 1000) {
            outer.countDownText.setTextColor(outer.normalTimerColor);
            // The earlier blink is cancelled before a new one starts, so only one blink animator
            // runs at a time.
            if (blinkAnimator != null)
                blinkAnimator.cancel();
            blinkAnimator = ViewAnimationUtils2.blink(outer.countDownText);
        } else
            outer.countDownText.setTextColor(outer.defaultTimerColor);

        // Integer division rounds down, so 659999 ms shows "10m" and the last minute shows "0m".
        outer.countDownText.setText(String.format(Locale.ENGLISH, "%dm", millisUntilFinished / 60000));
    }

    @Override
    public void onFinish() {
        if (blinkAnimator != null && blinkAnimator.isRunning()) {
            // The blink is rewound to its first frame before cancelling it.
            blinkAnimator.setCurrentPlayTime(0);
            blinkAnimator.cancel();
        }

        outer.countDownText.setText("0s");
        if (!"mainbrand".equalsIgnoreCase("partnerbrand"))
            outer.showNextQuestion();
        else
            outer.startQuiz();

    }
}
