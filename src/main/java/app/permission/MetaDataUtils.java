/*
 * Reads one string from this app's manifest meta-data. Any exception, such as a missing meta-data
 * bundle, returns "", and a bundle without the key returns null.
 */
package app.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtils {

    public static String getMetaDataString(Context context, String key) {
        String value = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(key);
        } catch (Exception ignored) {
        }

        return value;
    }
}
