package com.dallarix.dangdutpantura;

final class CacheSettings
{
    /** The app has no setting that turns the audio cache off. */
    static boolean isEnabled()
    {
        // Constant, so any branch for a disabled cache never runs.
        return true;
    }
}
