package com.dalretia.animation;

import android.animation.Animator;

public class PAnimation {

    /**
     * An Animator.AnimatorListener whose methods do nothing; override only the ones needed.
     */
    public static class SimpleAnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
