package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Stand-in for the uni-app runtime's page units (the host): a page is 750 units wide, and its
 * height is the screen's height in those units.
 */
public class UniViewUtils {

    private static final int PAGE_WIDTH = 750;

    public static int getWeexWidth(String instanceId) {
        return PAGE_WIDTH;
    }

    public static int getUniHeight(String instanceId) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return PAGE_WIDTH * metrics.heightPixels / metrics.widthPixels;
    }
}
