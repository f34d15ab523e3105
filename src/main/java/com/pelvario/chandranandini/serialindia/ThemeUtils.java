/*
 * Static helpers that resolve theme attributes through a Context. Each TypedArray they obtain is
 * recycled in a finally block, even when the value is returned from inside it.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Gives 0, a fully transparent black, when the theme holds no colour for the
            // attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references (the true flag) and gives 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            if (a.hasValue(0)) {
                return a.getColor(0, activeColor);
            }
        } finally {
            a.recycle();
        }
        // Without a secondary text colour, the active colour is dimmed by halving its alpha:
        // opaque 0xFFFF0000 becomes 0x7FFF0000, since 255 / 2 = 127.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
