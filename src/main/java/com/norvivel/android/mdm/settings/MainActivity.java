/*
 * Builds the launcher screen and binds eight buttons: three switch Wi-Fi, the torch or
 * auto-rotation on the spot, and the rest open other screens or start the log export. onCreate
 * saves the managed configuration through RestrictionsReceiver before applyAppConfig reads it back
 * from shared preferences, and the registered receiver keeps this activity for later changes. It
 * also registers an MdmClient and, only when the agent app is installed, sends the kiosk settings
 * request; the outcome comes back through postRegistered or postRegisterFailed. Every click runs
 * in a wrapper that turns a SecurityException into a logged error and a no-permission message.
 */
package com.norvivel.android.mdm.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.mdm.client.MdmClient;
import app.mdm.kiosk.AppLogger;
import app.mdm.kiosk.LayoutIds;
import app.mdm.kiosk.RestrictionsReceiver;
import app.mdm.kiosk.StateStore;
import app.mdm.kiosk.ToastHelper;
import app.mdm.kiosk.ViewIds;

/**
 * The launcher screen: its buttons switch Wi-Fi, the torch and rotation, and open the location
 * settings and the brightness and Bluetooth screens. Managed configuration can disable the first
 * five, and the app registers itself with the MDM agent as the kiosk settings app.
 */
public class MainActivity extends Activity {
    /**
     * Checked by index in onCreate and requested together with request code 1, which
     * onRequestPermissionsResult does not look at.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
    };

    private View wifiButton;
    private View gpsButton;
    private View bluetoothButton;
    private View flashLightButton;
    private View rotateButton;
    /**
     * Kept only in memory: it starts false for each new activity, and toggleTorch flips it after
     * each setTorchMode call that returns normally.
     */
    private boolean torchOn;
    private RestrictionsReceiver restrictionsReceiver;
    /**
     * Built with this activity, whose postRegistered and postRegisterFailed report the outcome of
     * the registration.
     */
    private MdmClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityMain);

        wifiButton = findViewById(ViewIds.wifiButton);
        gpsButton = findViewById(ViewIds.gpsButton);
        bluetoothButton = findViewById(ViewIds.bluetoothButton);
        flashLightButton = findViewById(ViewIds.flashLightButton);
        rotateButton = findViewById(ViewIds.rotateButton);
        // The five buttons bound first are the ones applyAppConfig can disable, which is why they
        // are kept in fields.
        onClick(wifiButton, this::toggleWifi);
        onClick(gpsButton, () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        // Both Bluetooth screens get the bonded devices in their intent, so the list is read at
        // click time, not when the activity is created.
        onClick(bluetoothButton, () -> openDeviceScreen(DeviceListActivity.class));
        onClick(flashLightButton, this::toggleTorch);
        onClick(rotateButton, this::toggleRotation);
        onClick(findViewById(ViewIds.brightnessButton), () -> startActivity(new Intent(this, BrightnessActivity.class)));
        onClick(findViewById(ViewIds.pairButton), () -> openDeviceScreen(PairNewDeviceActivity.class));
        onClick(findViewById(ViewIds.exportButton), () -> AppLogger.export(this));

        // Runs before applyAppConfig, which reads only the preferences entry, so the configuration
        // has to be saved there first.
        RestrictionsReceiver.saveAppConfig(this);
        applyAppConfig();
        // Unregistered in onDestroy, since the receiver holds this activity.
        restrictionsReceiver = new RestrictionsReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // From Android 13 a receiver registered at run time must state whether it is exported;
        // this broadcast comes from the system, so it is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(restrictionsReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(restrictionsReceiver, filter);
        }

        client = new MdmClient(this);
        // Registration happens even without the agent; only the request below depends on
        // isClientInstalled.
        client.register();
        if (client.isClientInstalled()) {
            try {
                // A JSONException from building the request is logged and the screen still opens.
                StateStore.sendKioskSettingsRequest(client, this);
            } catch (JSONException e) {
                AppLogger.error("7PKS-MAIN", e.getMessage(), e);
            }
        }

        // The Bluetooth screens need both permissions from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (checkSelfPermission(BLUETOOTH_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(BLUETOOTH_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED)) {
            // Any denied entry in the result shows the no-permission message; the screens can
            // still be opened.
            requestPermissions(BLUETOOTH_PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as Android delivers when the request is interrupted, passes the
        // loop and shows nothing; the first denial returns so the message shows once.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                StateStore.showNoPermissionAsync(this);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and the client that onCreate set up, so neither keeps this
        // activity after it is destroyed.
        unregisterReceiver(restrictionsReceiver);
        client.unregister();
        super.onDestroy();
    }

    /**
     * Sets the five buttons from the stored managed configuration, the way
     * PairNewDeviceActivity sets its switch.
     */
    public void applyAppConfig() {
        // A missing entry returns early and leaves all five buttons as the layout built them.
        String jsonString = getSharedPreferences("MyAppPrefs", MODE_PRIVATE).getString("AppConfiguration", null);
        if (jsonString == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            // optString turns a missing key into an empty string, so each button gets a value even
            // when the configuration names only some of them; what each value does is decided in
            // applyDisableSetting.
            PairNewDeviceActivity.applyDisableSetting(wifiButton, json.optString("disableWifiButton", ""));
            PairNewDeviceActivity.applyDisableSetting(gpsButton, json.optString("disableGpsButton", ""));
            PairNewDeviceActivity.applyDisableSetting(bluetoothButton, json.optString("disableBluetoothButton", ""));
            PairNewDeviceActivity.applyDisableSetting(flashLightButton, json.optString("disableFlashLightButton", ""));
            PairNewDeviceActivity.applyDisableSetting(rotateButton, json.optString("disableRotateButton", ""));
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so a parse failure is logged at
            // debug level and leaves all five buttons untouched.
            Log.d("7PKS-MAIN", "### Exceptions in json for reading App config: " + e.getMessage());
        }
    }

    /**
     * Both can arrive on the MDM client's waiter thread.
     */
    public void postRegistered() {
        runOnUiThread(() -> ToastHelper.show(1, this, "Registered as the kiosk settings app"));
    }

    public void postRegisterFailed(String error) {
        // The agent's error text is appended as given, for example "Registration failed: unknown
        // action wipeDevice".
        runOnUiThread(() -> ToastHelper.show(2, this, "Registration failed: " + error));
    }

    /**
     * A refused permission shows NO_PERMISSION instead of crashing the screen.
     */
    private void onClick(View button, Runnable action) {
        // Only SecurityException is caught; any other exception from an action still reaches the
        // click dispatch.
        button.setOnClickListener((v) -> {
            try {
                action.run();
            } catch (SecurityException e) {
                AppLogger.error("7PKS-MAIN", e.getMessage(), e);
                StateStore.showNoPermissionAsync(this);
            }
        });
    }

    private void toggleWifi() {
        WifiManager wifi = ApplicationContext.wifiManager;
        wifi.setWifiEnabled(!wifi.isWifiEnabled());
    }

    private void toggleTorch() {
        CameraManager cameras = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // The torch is always driven on the first listed camera; with no camera the click only
            // logs a warning.
            String[] ids = cameras.getCameraIdList();
            if (ids.length == 0) {
                AppLogger.warn("7PKS-MAIN", "no camera for the torch");
                return;
            }
            // The field flips only after setTorchMode returns, so a CameraAccessException leaves
            // it unchanged.
            cameras.setTorchMode(ids[0], !torchOn);
            torchOn = !torchOn;
        } catch (CameraAccessException e) {
            AppLogger.error("7PKS-MAIN", e.getMessage(), e);
        }
    }

    private void toggleRotation() {
        ContentResolver resolver = getContentResolver();
        // A missing setting reads as 0, so the first tap turns auto-rotation on; only 1 counts as
        // on, so 1 becomes 0 and 0 or any other value becomes 1.
        int rotation = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        // Writing system settings without the WRITE_SETTINGS grant throws SecurityException, which
        // the onClick wrapper turns into the no-permission message.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, rotation == 1 ? 0 : 1);
    }

    private void openDeviceScreen(Class<? extends Activity> screen) {
        Intent intent = new Intent(this, screen);
        // The bonded set is copied into an ArrayList because the extra takes one; without
        // BLUETOOTH_CONNECT, getBondedDevices throws SecurityException, which the onClick wrapper
        // catches.
        intent.putParcelableArrayListExtra("device.list",
                new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices()));
        startActivity(intent);
    }
}
