package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static Context getThemeContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour of text and icons on the theme's background.
     */
    static int getContentColor(Context themeContext) {
        return getAttrColor(themeContext, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for controls that are off.
     */
    static int getInactiveColor(Context themeContext, int color) {
        TypedValue value = new TypedValue();
        float alpha = themeContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
