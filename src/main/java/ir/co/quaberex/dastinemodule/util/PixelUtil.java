package ir.co.quaberex.dastinemodule.util;

import android.content.res.Resources;

public class PixelUtil {

    /**
     * Width of the screen in pixels.
     */
    public static int getWidthPx() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
