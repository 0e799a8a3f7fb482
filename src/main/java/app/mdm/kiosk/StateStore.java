/*
 * Keeps small string flags in app-private files and sends the kiosk-settings registration command
 * through MdmClient. Flag file names are the MD5 hex of the flag name prefixed with two asterisks,
 * and readFlag and writeFlag must derive them the same way. sendKioskSettingsRequest wraps an
 * action list for the activity's own package and reports the MDM response back to the activity.
 */
package app.mdm.kiosk;

import android.content.Context;
import android.widget.Toast;

import com.norvivel.android.mdm.settings.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mdm.client.MdmClient;
import app.mdm.client.ResponseCallback;

public abstract class StateStore {

    private static void showNoPermissionToast(MainActivity activity) {
        Toast.makeText(activity, "NO_PERMISSION", Toast.LENGTH_LONG).show();
    }

    public static void showNoPermissionAsync(MainActivity activity) {
        // Toasts must be shown on the UI thread, so callers on other threads use this method.
        activity.runOnUiThread(() -> showNoPermissionToast(activity));
    }

    /**
     * Builds
     * {"actions":[{"ref":"app1","package":"afw.basic.functions","function":"registerKioskSettings","parameters":{"packageName":<own
     * package>}}]}.
     */
    private static JSONObject buildKioskSettingsJson(MainActivity activity) throws JSONException {
        JSONArray actionsArray = new JSONArray();

        JSONObject actionItem = new JSONObject();
        actionItem.put("ref", "app1");

        JSONObject parameters = new JSONObject();

        actionItem.put("package", "afw.basic.functions");
        actionItem.put("function", "registerKioskSettings");

        parameters.put("packageName", activity.getPackageName());

        actionItem.put("parameters", parameters);

        actionsArray.put(actionItem);
        JSONObject wrappedData = new JSONObject();
        wrappedData.put("actions", actionsArray);
        return wrappedData;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, high nibble first; byte 0x3A gives "3a".
     * The masks keep negative bytes from sign-extending. If MD5 is unavailable, the input itself
     * is returned.
     */
    public static String md5(String s) {
        String hash = s;
        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(s.getBytes());

            byte[] messageDigest = md5.digest();

            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (byte b : messageDigest) {
                hexString.append(Character.forDigit((b & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit((b & 0x0f), 16));
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // falls back to the unhashed input
        }
        return hash;
    }

    public static String readFlag(Context c, String name) {
        String result = null;
        InputStream is = null;
        try {
            String fileName = StateStore.md5("**" + name) + ".flag";
            is = c.openFileInput(fileName);

            BufferedReader r = new BufferedReader(new InputStreamReader(is), 8 * 1024);
            // Only the first line is returned. A missing file or any other error yields null.
            result = r.readLine();
            is.close();
        } catch (Exception e) {
            result = null;
        } finally {
            if (null != is) try {
                is.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static void writeFlag(Context c, String name, String value) {
        try {
            String fileName = StateStore.md5("**" + name) + ".flag";
            // MODE_PRIVATE replaces any earlier value. Errors are logged and not thrown.
            FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(value.getBytes());
            fos.close();
        } catch (Exception e) {
            AppLogger.error("7PKS-STST", "can't write flag " + name + ": " + e.getMessage(), e);
        }
    }

    public static void sendKioskSettingsRequest(MdmClient client, MainActivity activity) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject wrappedData = buildKioskSettingsJson(activity);
        json.put("name", "afw");
        json.put("content", wrappedData);

        // A timeout error reaches onError on MdmClient's background waiter thread, not necessarily
        // the UI thread.
        client.executeJson(json, new ResponseCallback() {
            @Override
            public void onError(String error) {
                activity.postRegisterFailed(error);
            }

            @Override
            public void onSuccess() {
                activity.postRegistered();
            }
        });
    }
}
