/*
 * Looks up resources by name through Resources.getIdentifier in the app's own package. The id
 * getters return 0 for an unknown name and leave that case to the caller. getString and
 * getDrawable log a warning instead and return "" or null.
 */
package app.permission;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Resource lookups by name in the app's own package. Ids are 0 when no resource has the name.
 */
public class ResourceHelper {

    private static final String TAG = "ResourceHelper";

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier searches the resource table by name and type on each call, which is slower
        // than a compiled R constant, so results are worth keeping by callers that look up often.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * A view id ("id" type).
     */
    public static int getResId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    /**
     * The string resource's text, or "" when no string has this name.
     */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        if (id == 0) {
            Log.w(TAG, "Not found string resource " + name);
            return "";
        }
        return context.getResources().getString(id);
    }

    /**
     * The drawable, or null when no drawable has this name.
     */
    public static Drawable getDrawable(Context context, String name) {
        int id = getIdentifier(context, name, "drawable");
        if (id == 0) {
            Log.w(TAG, "Not found drawable resource " + name);
            return null;
        }
        // The theme-taking getDrawable resolves any theme attributes inside the drawable against
        // this context's theme.
        return context.getResources().getDrawable(id, context.getTheme());
    }
}
