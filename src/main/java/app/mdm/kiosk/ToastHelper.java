/*
 * Shows a long toast and logs each request as a warning, with the given number as its id. A
 * failing toast is logged instead of thrown.
 */
package app.mdm.kiosk;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastHelper {

    public static void show(int logLevel, Context context, CharSequence text) {
        AppLogger.warn("7PKS-ATO", "id:" + logLevel + " toast:" + text);
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ex)  {
            AppLogger.warn("7PKS-ATO", "Invalid TOAST => " + ex.getMessage() + ":" + text);
        }
    }

}
