package com.dallarix.dangdutpantura;

import android.content.Context;

final class ActivityTitles
{
    /** The title of the screen at that index of R.array.activity_000_classes. */
    static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index outside the titles array, negative ones included, falls back to the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
