/*
 * Static helpers that read values out of Android themes: a resource id or a colour from a
 * context's theme, and primary or secondary text colours from any Resources.Theme, including one
 * that resolveTheme builds by layering a style over a context's theme. Each lookup falls back to 0
 * or to a given colour when the theme does not set the attribute.
 */
package com.dallarix.dangdutpantura;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils
{
    /** The resource an attribute of the context's theme points at, 0 when none. */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is that of the final
        // resource the attribute leads to.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given theme (an overlay) applied over it. */
    static Resources.Theme resolveTheme(Context context, int themeRes)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // The overlay goes onto a new Theme that starts as a copy, so the context's own theme is
        // not changed by applyStyle.
        theme.setTo(context.getTheme());
        // Passing true lets the overlay's values replace those the copied theme already holds.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme)
    {
        // Black is returned when the theme gives no textColorPrimary.
        return getTextColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallback)
    {
        return getTextColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Resources.Theme theme, int attr, int fallback)
    {
        // Only one attribute is requested, so index 0 below is that attribute.
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try
        {
            ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        }
        finally
        {
            // Recycling in finally returns the TypedArray to its pool even when reading the colour
            // throws.
            array.recycle();
        }
    }

    /** The colour an attribute of the context's theme gives, 0 when none. */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A nonzero resourceId is loaded with getColor, which also turns a colour state list into
        // its default colour; a colour written straight into the theme has resourceId 0 and its
        // ARGB value in data.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
