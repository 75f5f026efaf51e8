package com.dalnerel.interinsuranceDev;

import android.content.Context;

/** SKELETON: to be written (issue 7). */
public final class ScreenUtils {
    static boolean isLargeScreen(Context context) { return false; }
    static int getPreferredGridWidth(Context context) { return 0; }
}
