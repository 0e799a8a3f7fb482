/*
 * Stand-in for the device's MDM agent, another app that can't be had here. It is compiled with
 * the tests only, not into the app. It answers the kiosk-settings requests that MdmClient
 * broadcasts: an "executeJson:" request whose actions are all registerKioskSettings registers
 * the named packages and is answered "success"; a request it can't read, or an action it doesn't
 * know, is answered "error:<why>".
 */
package mdm.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdmAgent extends BroadcastReceiver {
    public static final String PACKAGE = "com.norvivel.mdm.android.client";
    private static final String ACTIONS = "com.norvivel.android.mdm.integration.kiosksettings.";

    /** The packages registered as kiosk settings apps, in order. */
    public final List<String> registered = new ArrayList<>();

    /**
     * Puts the agent on the Robolectric device: its package installed, its receiver registered.
     */
    public static MdmAgent install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        MdmAgent agent = new MdmAgent();
        context.getApplicationContext().registerReceiver(agent, new IntentFilter(ACTIONS + "REQUEST"),
                Context.RECEIVER_EXPORTED);
        return agent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String request = intent.getStringExtra("request");
        Intent response = new Intent(ACTIONS + "RESPONSE");
        response.putExtra("request", request);
        response.putExtra("response", answer(request));
        context.sendBroadcast(response);
    }

    private String answer(String request) {
        if (request == null || !request.startsWith("executeJson:")) {
            return "error:unreadable request";
        }
        try {
            JSONObject json = new JSONObject(request.substring("executeJson:".length()));
            JSONArray actions = json.getJSONObject("content").getJSONArray("actions");
            List<String> packages = new ArrayList<>();
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                String function = action.optString("function");
                if (!"registerKioskSettings".equals(function)) {
                    return "error:unknown action " + function;
                }
                packages.add(action.getJSONObject("parameters").getString("packageName"));
            }
            registered.addAll(packages);
            return "success";
        } catch (JSONException e) {
            return "error:unreadable request";
        }
    }
}
