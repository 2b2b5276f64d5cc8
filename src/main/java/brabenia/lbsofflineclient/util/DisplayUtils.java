/*
 * Reads display metrics from the context's resources; a 1080x2400 screen gives 1080.
 */
package brabenia.lbsofflineclient.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Helpers for the device display.
 */
public class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The smaller side of the screen, in pixels, so sizes derived from it fit in either orientation.
     */
    public static int getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
