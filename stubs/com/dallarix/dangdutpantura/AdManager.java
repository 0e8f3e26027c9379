// Stand-in for the ad service behind AdManager: the ad service is not part of this project, so
// no ad is loaded and the ad layout stays empty.
package com.dallarix.dangdutpantura;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    public static void showContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void reset()
    {
    }
}
