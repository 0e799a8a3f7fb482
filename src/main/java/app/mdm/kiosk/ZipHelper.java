package app.mdm.kiosk;

import java.io.File;

public abstract class ZipHelper {

    /**
     * Removes the zip of an earlier export, if there is one.
     */
    public static void delete(File zipFile) {
        // A missing file is not an error; only a failed delete is logged.
        if (zipFile.exists() && !zipFile.delete()) {
            AppLogger.warn("7PKS-ZIP", "Can't delete file:" + zipFile.getAbsolutePath());
        }
    }
}
