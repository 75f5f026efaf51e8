package com.dalnerel.interinsuranceDev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures that {@link ColumnGridLayoutManager} sizes its columns by.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the screen's size class is large or extra large.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The preferred width of the whole grid, in pixels.
     */
    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
