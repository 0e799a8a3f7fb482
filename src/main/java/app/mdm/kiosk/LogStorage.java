/*
 * Chooses the directory for the export zip in mode 1: the app-specific external files directory
 * from API 29 on, otherwise the external storage root.
 */
package app.mdm.kiosk;

import android.os.Build;
import android.os.Environment;

import com.norvivel.android.mdm.settings.ApplicationContext;

import java.io.File;

abstract public  class LogStorage {
    public static File logDirectory()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return ApplicationContext.getAppContext().getExternalFilesDir(null);
        }

        return Environment.getExternalStorageDirectory();
    }
}
