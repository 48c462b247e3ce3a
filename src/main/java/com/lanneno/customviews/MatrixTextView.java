package com.lanneno.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that counts its text from one number to another.
 */
public class MatrixTextView extends TextView {

    private long duration;

    public MatrixTextView(Context context) {
        super(context);
    }

    public MatrixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Shows the numbers from "from" to "to" in turn, spread over the animation duration.
     */
    public void countAnimation(final int from, final int to) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // in double: float steps are too coarse for nine digits and would miss "to"
                setText(String.valueOf(from + Math.round((double) (to - from) * animation.getAnimatedFraction())));
            }
        });
        animator.start();
    }
}
