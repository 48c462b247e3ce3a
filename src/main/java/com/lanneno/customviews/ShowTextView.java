package com.lanneno.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView type of Ad_Chat's mAnimShow and mAnimerShow.
 */
public class ShowTextView extends TextView {

    public ShowTextView(Context context) {
        super(context);
    }

    public ShowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
