/*
 * Converts dp or sp to whole pixels by multiplying by the system density or scaledDensity and
 * rounding, so 10 dip at density 1.5 gives 15.
 */
package com.lanneno.customviews;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public enum PixValue {
    dip {
        @Override public int valueOf(float value) {
            return Math.round(value * m.density);
        } 
    }, sp {
        @Override public int valueOf(float value) {
            return Math.round(value * m.scaledDensity);
        } 
    };
    
    public abstract int valueOf(float dipsOrSp);
    public static DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
}
