/*
 * Both methods here have empty bodies and ignore their arguments.
 */
package com.mivorio.dev872461.app995822;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner loader, which can't be had: no ad is loaded or shown, the
 * screens' ad layout stays empty, and nothing breaks.
 */
public class AdLoader
{
    public static void loadBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void reset()
    {
    }
}
