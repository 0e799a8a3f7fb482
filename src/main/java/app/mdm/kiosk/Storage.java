package app.mdm.kiosk;

import com.norvivel.android.mdm.settings.ApplicationContext;

import java.io.File;

/**
 * Holds no state; only a static folder lookup.
 */
public abstract class Storage {

    /**
     * APKs are kept in the app's files dir, where AppLogger.deleteOldFiles also looks for them.
     */
    public static File getApkFolder() {
        // The app-private files dir needs no storage permission to write.
        return ApplicationContext.getAppContext().getFilesDir();
    }
}
