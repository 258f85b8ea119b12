/*
 * Converts density-independent pixels to screen pixels with the display's density factor.
 */
package app.permission;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp to pixels at the screen density, rounded to nearest: 360 dp at density 2.0 gives 720.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds instead of truncating: 1.3 dp at density 2.625 is
        // 3.41, and plus 0.5 it casts to 3.
        return (int) (dp * density + 0.5f);
    }
}
