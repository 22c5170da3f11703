/*
 * Fills a TextView's four compound drawables from resource ids, loading each one through
 * AppCompatResources.
 */
package com.jalsatec.users.tools;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Compound drawables from resource ids (0 = none), loaded through AppCompat.
 */
public class VectorCompat {
    public static void setCompoundVectorDrawables(Context c, TextView tv, int left, int top, int right, int bottom) {
        // Zero gives null for that side, which clears any drawable already there; each drawable
        // keeps its own intrinsic size.
        tv.setCompoundDrawablesWithIntrinsicBounds(
                left == 0 ? null : AppCompatResources.getDrawable(c, left),
                top == 0 ? null : AppCompatResources.getDrawable(c, top),
                right == 0 ? null : AppCompatResources.getDrawable(c, right),
                bottom == 0 ? null : AppCompatResources.getDrawable(c, bottom));
    }
}
