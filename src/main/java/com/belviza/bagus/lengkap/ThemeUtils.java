/*
 * Static helpers that resolve theme attributes and read the primary and secondary text colours of
 * a style. The TypedArray getters recycle the array they read.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so data holds the referenced resource id itself rather than the
        // value it resolves to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * Index 0 is the primary and index 1 the secondary text colour. Each getter below recycles the
     * array, so one array serves exactly one getter call.
     */
    static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getPrimaryTextColor(TypedArray style) {
        int color = style.getColor(0, 0);
        style.recycle();
        return color;
    }

    static int getSecondaryTextColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A colour resource is looked up through ContextCompat; a literal colour sits in data; an
        // unset attribute gives 0, fully transparent.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
