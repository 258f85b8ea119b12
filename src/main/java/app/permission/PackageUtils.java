/*
 * Looks up an app's display label and version name through PackageManager, either for this app or
 * for a given package name. Each lookup returns null for an empty name or an unknown package, and
 * prints the stack trace for an unknown package.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static String getAppName(Context context) {
        return getAppName(context, context.getPackageName());
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String getAppName(Context context, String packageName) {
        if (RandomUtil.isEmpty(packageName)) return null;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
            // loadLabel resolves the label from the app's resources and falls back to the package
            // name when no label is set.
            return pi != null ? pi.applicationInfo.loadLabel(packageManager).toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getVersionName(Context context, String packageName) {
        if (RandomUtil.isEmpty(packageName)) return null;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            return pi != null ? pi.versionName : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
