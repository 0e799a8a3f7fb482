/*
 * Handles a broadcast by reading five managed-configuration keys and storing them as JSON in
 * shared preferences, then asks the activity to apply them. Saving and applying happen in that
 * order. Applying runs on the activity's UI thread even if saving failed, in which case it reads
 * whatever configuration was stored before.
 */
package app.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.util.Log;

import com.norvivel.android.mdm.settings.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionsReceiver extends BroadcastReceiver {

    /**
     * A strong reference to the activity; the receiver can only be used while that activity
     * exists.
     */
    private final MainActivity activity;


    public RestrictionsReceiver(MainActivity mainActivity){
        activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("7PKS-CCR", "ConfigChangeReceiver [INIT]");

        try {
            saveAppConfig(context);
        } catch(Throwable e){
            Log.e("7PKS-CCR", "ConfigChangeReceiver [ERROR] "+e.getMessage());
            AppLogger.error("7PKS-CCR", e.getMessage(),e);
        }

        // Posted to the UI thread because onReceive may run on a thread that must not touch views.
        // It runs after saveAppConfig has returned.
        activity.runOnUiThread(activity::applyAppConfig);

    }

    /**
     * Can be called without a receiver instance, so the stored configuration can be refreshed from
     * a Context alone. Every failure is only logged at debug level.
     */
    public  static void saveAppConfig(final  Context context)
    {
        try {
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            BaseBundle appRestrictions =  restrictionsManager.getApplicationRestrictions();

            // Each key is read as a string. A key that is missing comes back as "", so the stored
            // JSON always has all five keys.
            String disableWifiButton = appRestrictions.getString("disableWifiButton", "");
            String disableGpsButton = appRestrictions.getString("disableGpsButton", "");
            String disableBluetoothButton = appRestrictions.getString("disableBluetoothButton", "");
            String disableFlashLightButton = appRestrictions.getString("disableFlashLightButton", "");
            String disableRotateButton = appRestrictions.getString("disableRotateButton", "");

            try
            {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                JSONObject appConfig = new JSONObject();
                appConfig.put("disableWifiButton", disableWifiButton);
                appConfig.put("disableGpsButton",  disableGpsButton);
                appConfig.put("disableBluetoothButton",  disableBluetoothButton);
                appConfig.put("disableFlashLightButton",  disableFlashLightButton);
                appConfig.put("disableRotateButton", disableRotateButton);
                // The whole configuration is stored as one JSON string under "AppConfiguration",
                // replacing any earlier value.
                editor.putString("AppConfiguration", appConfig.toString());
                // apply() writes to disk in the background, but the in-memory preferences change
                // at once. The applyAppConfig call posted afterwards therefore reads the new
                // values.
                editor.apply();
            }
            catch (JSONException e)
            {
                Log.d("7PKS-CCR", "### Exceptions in json for writing App config: "+e.getMessage());
            }
        }
        catch ( Throwable t)
        {
            Log.d("7PKS-CCR", "### Exceptions in json for writing App config: "+t.getMessage());
        }



    }

}
