/*
 * Static helpers over a Context: resource lookup by name, manifest meta-data, the Settings
 * ANDROID_ID, and a check whether any listed package is installed as a non-system app. The methods
 * share no state apart from the log tag.
 */
package app.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtils {

        public static String TAG = "b";
        /**
         * getIdentifier returns 0 when no drawable has this name. getDrawable(0) then throws
         * Resources.NotFoundException.
         */
        public static Drawable getDrawableByName(Context context, String name) {
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            return context.getResources().getDrawable(resId);
        }

        //param : metaData name
        public static String getMetaData(Context context , String keys) {
            ApplicationInfo ai=null;
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // An unknown package returns "". A present package whose meta-data lacks the key
            // returns null from getString. A null metaData bundle makes getString throw
            // NullPointerException.
            if (ai == null) {
                return "";
            }
            Bundle aBundle = ai.metaData;
            return aBundle.getString(keys);
        }

        //get suitable resource_val using resource_name in strings.xml
       //param should be the string resource name
        public static String getStringResourceByName(Context context ,String resourceName) {
            int stringId =  context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
            // An id of zero means no string resource has that name. A found value is trimmed, so "
            // abc " becomes "abc".
            if (stringId == 0) {
                Log.w(TAG, " Not found string resource " + resourceName);
                return null;
            } else {
                String resValue =  context.getResources().getString(stringId);
                return resValue != null ? resValue.trim() : null;
            }
        }

        //android id
        public static String getAndroidId(android.content.Context ctx){
        String ANDROID_ID="";
        try{
            // Exceptions are swallowed, which leaves the initial empty string. A null from
            // getString is returned as null.
            ANDROID_ID= Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
            Log.d("ANDROID_ID",ANDROID_ID+" ");
        }catch (Exception ex){
        }
        return ANDROID_ID;
    }

        /**
         * Returns true when the installed list is empty or holds only this app. Otherwise it
         * returns true only if some name in appPackages is an installed non-system package.
         * Example: installed {this app, com.x (user), android (system)} with appPackages [android]
         * gives false.
         */
        public static boolean hasUserPackageInstalled(Context context,List<String> appPackages)
        {
            PackageManager packages = context.getPackageManager();
            List<PackageInfo> packageInfos = packages.getInstalledPackages(0);
            if (packageInfos.size()<1)
                return true;
            else if (packageInfos.size()==1&&(packageInfos.get(0).packageName.equals(context.getPackageName())))
                return true;
            else
            {
                List<String> packs=new ArrayList<>();
                for (int i = 0; i < packageInfos.size(); i++) {
                    PackageInfo pInfo = packageInfos.get(i);
                    // A clear FLAG_SYSTEM bit means the package is not part of the system image,
                    // so only those names are compared.
                    if (((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ))
                    {
                        packs.add(pInfo.packageName);
                    }
                }
                for (String p:appPackages)
                {
                    if (packs.contains(p))
                        return true;
                }
            }
            return false;
        }
}
