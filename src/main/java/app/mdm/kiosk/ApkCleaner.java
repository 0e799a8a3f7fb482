package app.mdm.kiosk;

import java.io.File;
import java.util.Date;

public abstract class ApkCleaner {
    public static void deleteOldApks(int max_age) {
        try {
            Date current = new Date();
            File folder = new File(Storage.getApkFolder().getAbsolutePath());
            for (File zipFile : folder.listFiles()) {
                if (zipFile.getName().endsWith("private_file.apk")) {
                    long age = current.getTime() - zipFile.lastModified();
                    if (age > (1000L * max_age)) {
                        try {
                            boolean r = zipFile.delete();
                            AppLogger.info("7PKS-LFL", "Deleting file " + zipFile.getAbsolutePath() + " " + age + " => " + r);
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
