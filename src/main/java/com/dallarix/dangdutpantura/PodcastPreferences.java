/*
 * Returns the StreamType named by the stream_type preference, or STREAM when it is unset; an
 * unknown stored name makes valueOf throw.
 */
package com.dallarix.dangdutpantura;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
    static StreamType getStreamType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
