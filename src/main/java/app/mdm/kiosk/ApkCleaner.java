/*
 * Deletes files in the APK folder whose names end in private_file.apk and whose last modification
 * is older than the given number of seconds.
 */
package app.mdm.kiosk;

import java.io.File;
import java.util.Date;

public abstract class ApkCleaner {
    public static void deleteOldApks(int maxAgeSeconds) {
        try {
            Date current = new Date();
            File folder = new File(Storage.getApkFolder().getAbsolutePath());
            // listFiles returns null for a missing or unreadable folder. The resulting exception
            // is caught by the outer handler, and the sweep ends silently.
            for (File apkFile : folder.listFiles()) {
                if (apkFile.getName().endsWith("private_file.apk")) {
                    long age = current.getTime() - apkFile.lastModified();
                    // Age is in milliseconds, so the limit is scaled by 1000L in long arithmetic.
                    // For example, 3600 seconds removes files older than 3,600,000 ms.
                    if (age > (1000L * maxAgeSeconds)) {
                        try {
                            boolean deleted = apkFile.delete();
                            AppLogger.info("7PKS-LFL", "Deleting file " + apkFile.getAbsolutePath() + " " + age + " => " + deleted);
                        } catch (Throwable t) {
                            AppLogger.info("7PKS-LFL", t.getMessage());
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }
}
