/*
 * Reports whether a package is installed by asking PackageManager for its info; a
 * NameNotFoundException means it is absent.
 */
package app.mdm.client;

import android.content.Context;
import android.content.pm.PackageManager;

abstract class PackageChecker {
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
