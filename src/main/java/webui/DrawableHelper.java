/*
 * Looks up a drawable resource id by its name at run time, within the app's own package.
 */
package webui;

import android.content.Context;

public class DrawableHelper {

    /**
     * The id of the app's drawable with this name, 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
